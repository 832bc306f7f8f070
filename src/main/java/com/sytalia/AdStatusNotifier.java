package com.sytalia;

import com.sytalia.constants.StatusCode;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.utils.AdLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands load and present results to the listeners registered for an id. A placement's unit id is
 * the placement id itself, so listeners added by either are found by the unit id.
 */
public class AdStatusNotifier {
    private static final String TAG = "AdStatusNotifier";
    private static final AdStatusNotifier instance = new AdStatusNotifier();

    private final Map<String, AtmosplayAdLoadListener> loadListeners = new HashMap<>();
    private final Map<String, AtmosplayAdListener> adListeners = new HashMap<>();
    private boolean enabled = true;
    private boolean preloadEnabled = true;

    public static AdStatusNotifier getInstance() {
        return instance;
    }

    public synchronized void addLoadListener(String id, AtmosplayAdLoadListener listener) {
        loadListeners.put(id, listener);
    }

    public synchronized void addAdListener(String id, AtmosplayAdListener listener) {
        adListeners.put(id, listener);
    }

    /**
     * Success statuses reach onLoadFinished, every other one onLoadFailed. Nothing is delivered
     * while preloading is disabled.
     */
    public void notifyLoadStatus(String unitId, StatusCode status) {
        log(unitId, status);
        AtmosplayAdLoadListener listener;
        synchronized (this) {
            listener = loadListeners.get(unitId);
        }
        if (listener == null || !preloadEnabled) {
            return;
        }
        if (status.isSuccess()) {
            listener.onLoadFinished(unitId);
        } else {
            listener.onLoadFailed(status.code, status.toString());
        }
    }

    public void notifyPresentStatus(String unitId, StatusCode status) {
        log(unitId, status);
        AtmosplayAdListener listener;
        synchronized (this) {
            listener = adListeners.get(unitId);
        }
        if (listener != null) {
            listener.onAdsError(status.code, status.toString());
        }
    }

    private void log(String unitId, StatusCode status) {
        if (enabled) {
            AdLogger.info(TAG, unitId + ": " + status + " (" + status.code + ")");
        }
    }

    /**
     * Switches the notifier's log lines on and off.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }
}
