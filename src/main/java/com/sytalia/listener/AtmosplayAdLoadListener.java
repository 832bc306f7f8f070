package com.sytalia.listener;

public interface AtmosplayAdLoadListener {
    /**
     * @param unitId id of the loaded ad, to pass to present
     */
    void onLoadFinished(String unitId);

    void onLoadFailed(int code, String msg);
}
