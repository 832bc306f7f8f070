/*
 * Builds a tracking URL from an event URL plus query params and requests it on one shared
 * background thread, so reports go out one at a time in call order. The answer's status is only
 * logged, and failures are logged and dropped.
 */
package com.sytalia.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sytalia.utils.AdLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports ad events by requesting their tracking URLs.
 */
public class AdEventTracker {
    private static final String TAG = "AdEventTracker";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * While false no event is reported.
     */
    public static boolean reportEnabled = true;

    /**
     * GETs the URL with the params added to its query, off the main thread.
     */
    public static void track(Context context, String url, Map<String, String> params) {
        if (!reportEnabled || TextUtils.isEmpty(url)) {
            return;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        final String trackingUrl = builder.build().toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = NetworkManager.openConnection(trackingUrl);
                    // getResponseCode sends the GET and waits for its status; the body is never
                    // read.
                    AdLogger.debug(TAG, trackingUrl + " " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    AdLogger.info(TAG, "tracking failed: " + trackingUrl);
                }
            }
        });
    }
}
