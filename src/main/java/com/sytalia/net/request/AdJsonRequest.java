/*
 * Performs one ad request on a RequestQueue worker. It posts the prepared JSON payload to the
 * server URL from SytaLiaSettings, reads the whole answer as UTF-8 and parses it with
 * AdResponseParser. Each way the request can fail becomes an AdError, whose status code the error
 * listener receives.
 */
package com.sytalia.net.request;

import com.sytalia.SytaLiaSettings;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdResponseParser;
import com.sytalia.http.AdError;
import com.sytalia.http.AdRequest;
import com.sytalia.net.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts an ad request payload to the ad server. An answer without an ad is PRELOAD_NO_AD, a 400
 * answer REQUEST_PARAMS_ERROR and a failed connection NETWORK_ERROR.
 */
public class AdJsonRequest extends AdRequest<AdResponse> {
    private final String payload;

    public AdJsonRequest(String payload, Listener<AdResponse> listener, ErrorListener errorListener) {
        super(listener, errorListener);
        this.payload = payload;
    }

    @Override
    protected AdResponse perform() throws AdError {
        String body;
        try {
            // serverUrl is read when the request runs, so a change in SytaLiaSettings affects
            // requests that have not started yet.
            HttpURLConnection connection = NetworkManager.openConnection(SytaLiaSettings.serverUrl);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.close();
            // Reading the status code also finishes sending the body. Only 400 gets its own code;
            // other error statuses make getInputStream throw and end as NETWORK_ERROR.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new AdError(StatusCode.REQUEST_PARAMS_ERROR, null);
            }
            body = new String(NetworkManager.readAll(connection.getInputStream()), "UTF-8");
            connection.disconnect();
        } catch (IOException e) {
            throw new AdError(StatusCode.NETWORK_ERROR, e);
        }
        try {
            AdResponse response = new AdResponseParser(new JSONObject(body)).parse();
            if (response == null) {
                throw new AdError(StatusCode.PRELOAD_NO_AD, null);
            }
            return response;
        } catch (JSONException e) {
            // A body that is not valid JSON gives UNKNOWN.
            throw new AdError(StatusCode.UNKNOWN, e);
        }
    }
}
