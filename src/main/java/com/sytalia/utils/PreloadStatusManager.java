package com.sytalia.utils;

import android.content.Context;

/**
 * Counts this process's preloads and their failures. After FAILURE_LIMIT failures the status
 * log goes quiet, so an app without ads does not fill its log. The counts live in memory, so any
 * context, or null, may be passed.
 */
public class PreloadStatusManager {
    private static final int FAILURE_LIMIT = 5;
    private static PreloadStatusManager instance;
    private int preloads;
    private int failures;

    public static synchronized PreloadStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreloadStatusManager();
        }
        return instance;
    }

    public synchronized void afterPreload() {
        preloads++;
    }

    /**
     * @return whether the status log stays enabled
     */
    public boolean afterNoAd() {
        return afterFailure();
    }

    public boolean afterError() {
        return afterFailure();
    }

    private synchronized boolean afterFailure() {
        failures++;
        AdLogger.debug("PreloadStatusManager", failures + " of " + preloads + " preloads failed");
        return failures < FAILURE_LIMIT;
    }
}
