/*
 * Callbacks of a window ad view; AtmosplayAdActivity starts the ad on onPrepared and replays it on
 * onVideoFinished.
 */
package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosWindowAdView;

public interface MultiWindowAdListener {
    void onPrepared(AtmosWindowAdView windowAdView);

    void onPreparedFailed(int code, String msg);

    void onVideoStart(boolean isReplay);

    void onVideoFinished(AtmosWindowAdView windowAdView, boolean isReplay);

    void onClicked();
}
