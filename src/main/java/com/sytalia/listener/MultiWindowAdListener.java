package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosWindowAdView;

public interface MultiWindowAdListener {
    void onPrepared(AtmosWindowAdView atmosWindowVideoView);

    void onPreparedFailed(int code, String msg);

    void onVideoStart(boolean isReplay);

    void onVideoFinished(AtmosWindowAdView atmosWindowVideoView, boolean isReplay);

    void onClicked();
}
