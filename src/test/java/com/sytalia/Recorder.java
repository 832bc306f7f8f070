/*
 * Turns every listener callback into a short string in one list that tests read in order. Load
 * failures and window prepare failures both write "failed <code>", so the text does not show which
 * callback fired, while playback errors write "error <code>".
 */
package com.sytalia;

import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.WindowAdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener of every kind that writes down what it hears, such as "loaded video_1" or
 * "failed 1001".
 */
class Recorder implements AtmosplayAdLoadListener, AtmosplayAdListener, WindowAdListener {
    /**
     * A copy-on-write list lets await conditions and toString read the list while callbacks may
     * still be adding to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onLoadFinished(String unitId) {
        events.add("loaded " + unitId);
    }

    @Override
    public void onLoadFailed(int code, String msg) {
        events.add("failed " + code);
    }

    @Override
    public void onAdsError(int code, String msg) {
        events.add("error " + code);
    }

    @Override
    public void onWindowAdPrepared() {
        events.add("prepared");
    }

    @Override
    public void onWindowAdPreparedFailed(int code, String msg) {
        // This gives the same text as onLoadFailed.
        events.add("failed " + code);
    }

    @Override
    public void onWindowAdStart() {
        events.add("start");
    }

    @Override
    public void onWindowAdFinished() {
        events.add("finished");
    }

    @Override
    public void onWindowAdClicked() {
        events.add("clicked");
    }
}
