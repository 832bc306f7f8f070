/*
 * Holds the lazily created RequestQueue shared by every caller and turns AdRequestParams into the
 * JSON body of an ad request. It also opens and drains HTTP connections, each opened with ten
 * second connect and read limits.
 */
package com.sytalia.net;

import android.content.Context;
import android.text.TextUtils;

import com.sytalia.http.RequestQueue;
import com.sytalia.utils.AdRequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's one request queue, the JSON payload of ad requests, and the connections that every
 * request opens.
 */
public class NetworkManager {
    private static RequestQueue requestQueue;

    /**
     * Synchronized so that two first callers cannot each create a queue.
     */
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
            // JSONObject.put with a null value removes the key, so unset fields such as a missing
            // ad type are left out of the payload rather than sent as null; VIDEO is sent as
            // "video".
            payload.put("ad_type", params.adType == null ? null : params.adType.name().toLowerCase());
            payload.put("request_type", params.requestType);
            payload.put("channel_id", params.channelId);
            payload.put("request_after_imp", params.requestAfterImp);
            return payload.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the stream in 8 KiB chunks until read reports the end of the stream with -1; the
        // stream is closed only when reading ends without an exception.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
