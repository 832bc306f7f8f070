/*
 * Receives present errors through AdStatusNotifier.notifyPresentStatus, as a code and the status
 * name.
 */
package com.sytalia.listener;

public interface AtmosplayAdListener {
    void onAdsError(int code, String msg);
}
