package com.sytalia.net;

import android.content.Context;
import android.text.TextUtils;

import com.sytalia.http.RequestQueue;
import com.sytalia.utils.AdRequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's one request queue, and the JSON payload of ad requests.
 */
public class NetworkManager {
    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue();
        }
        return requestQueue;
    }

    /**
     * @return the payload, or an empty string when the app id or placement id is empty
     */
    public static String buildPayload(AdRequestParams params) {
        if (TextUtils.isEmpty(params.appId) || TextUtils.isEmpty(params.placementId)) {
            return "";
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("app_id", params.appId);
            payload.put("placement_id", params.placementId);
            payload.put("package_name", params.packageName);
            payload.put("ad_type", params.adType == null ? null : params.adType.name().toLowerCase());
            payload.put("request_type", params.requestType);
            payload.put("channel_id", params.channelId);
            payload.put("request_after_imp", params.requestAfterImp);
            return payload.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
