/*
 * Lifecycle callbacks of a window ad, from preparation through start, finish and click.
 */
package com.sytalia.listener;

public interface WindowAdListener {
    void onWindowAdPrepared();

    void onWindowAdPreparedFailed(int code, String msg);

    void onWindowAdStart();

    void onWindowAdFinished();

    void onWindowAdClicked();
}
