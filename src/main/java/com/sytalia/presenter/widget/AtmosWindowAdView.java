/*
 * Shows an HTML ad in a JavaScript-enabled WebView on top of AdContainer. It turns the container's
 * visibility codes into play/pause calls into the page and exposure notices, and it reports user
 * and page events to tracking URLs and a MultiWindowAdListener. The page comes from a local cache
 * path when one is set, else from the HTML URL, and a finished page load reports onPrepared. Page
 * script calls back through methods exposed as "atmosplay", and listener work from those calls is
 * posted to a main-looper handler. close and destroy both detach the view, drop the tracker from
 * AdTrackerManager and destroy the WebView; only close sends the close tracking URL.
 */
package com.sytalia.presenter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdData;
import com.sytalia.entity.AdTracker;
import com.sytalia.entity.AdTrackerManager;
import com.sytalia.listener.MultiWindowAdListener;
import com.sytalia.net.AdEventTracker;
import com.sytalia.utils.AdIntentLauncher;
import com.sytalia.utils.AdLogger;
import com.sytalia.util.web.AdWebView;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class AtmosWindowAdView extends AdContainer {
    /**
     * Written by the visibility listener and read in videoDidEndPlaying, which runs on a
     * JavaScript bridge thread, hence volatile.
     */
    private volatile boolean visible = false;
    /**
     * When true, becoming visible only updates the flags: no resume and no exposure notice.
     */
    private boolean hasHidden = false;
    private boolean videoStarted;
    private boolean videoFinishedNotified;
    private AdTracker tracker;
    private AdData adData;
    private ExposureListener exposureListener;
    private MultiWindowAdListener listener;
    private WebView webView;
    private boolean playbackStarted;
    private boolean destroyed = false;
    private boolean shown;
    /**
     * Sent as replay_num with every tracking call and incremented only after an end report while
     * visible.
     */
    private volatile int replayCount;
    /**
     * Runs listener and launcher calls on the UI thread and delays the API 29+ resume; both
     * teardown methods clear it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public AtmosWindowAdView(Context context, @NonNull AdTracker tracker, @NonNull MultiWindowAdListener listener) {
        super(context);
        AdLogger.log("caeate AtmosWindowAdView");
        this.tracker = tracker;
        this.adData = tracker.getResponse().getAdContent();
        webView = new AdWebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        replayCount = 0;
        // Makes the @JavascriptInterface methods below callable from page script under this name.
        webView.addJavascriptInterface(this, "atmosplay");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AdWebViewClient());
        this.listener = listener;
        visibilityListener = new AdContainer.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                AdLogger.log("visibility:" + visibility);
                // INVISIBLE and GONE both pause, and other codes are ignored. exposureListener is
                // notified on every VISIBLE while not hidden, not just the first one.
                if (visibility == View.VISIBLE) {
                    if (hasHidden) {
                        visible = true;
                        shown = true;
                        //不发送曝光
                        return;
                    } else {
                        visible = true;
                        shown = true;
                        //发送曝光
                    }
                    markPlaybackStarted();
                    resumeVideoAudio();
                    // On API 29+ resume once more after a short delay
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resumeVideoAudio();
                            }
                        }, 500);
                    } else {
                        resumeVideoAudio();
                    }
                    if (exposureListener != null) {
                        exposureListener.onExposed();
                    }
                } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                    visible = false;
                    pauseVideoAudio();
                    shown = false;
                }
            }
        };
        // TextUtils.isEmpty treats a null path as empty too, so both load the remote HTML URL.
        if (TextUtils.isEmpty(adData.getCachePath())) {
            AdLogger.log("load html:");
            webView.loadUrl(adData.getHtmlUrl());
        } else {
            AdLogger.log("load cachePath:");
            webView.loadUrl("file://" + adData.getCachePath());
        }
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public AdTracker getAdTracker() {
        return tracker;
    }

    public float getWindowWidth() {
        if (adData == null) {
            return 0;
        }
        return adData.getWidth();
    }

    public float getWindowHeight() {
        if (adData == null) {
            return 0;
        }
        return adData.getHeight();
    }

    /**
     * Relies on the layout params addView set in the constructor; sizes are in pixels and the
     * container is re-laid out.
     */
    public void refreshWebViewSize(int w, int h) {
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        lp.height = h;
        lp.width = w;
        webView.setLayoutParams(lp);
        requestLayout();
    }

    public void setExposureListener(ExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each ACTION_UP is taken as a click before children see it, and MOVE events return false
        // without dispatch, so the page never receives drags.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handleClick();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    int getCurrentReplayCount() {
        return replayCount;
    }

    private void markPlaybackStarted() {
        if (playbackStarted) {
            return;
        }
        playbackStarted = true;
    }

    /**
     * Replay is reported only while shown, whereas startAd reports it unconditionally.
     */
    public void videoReplay() {
        if (!shown) {
            return;
        }
        trackReplay();
    }

    private void trackReplay() {
        Map<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventTracker.track(getContext(), adData.getReplayUrl(), params);
    }

    private void handleClick() {
        Map<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventTracker.track(getContext(), adData.getClickUrl(), params);
        // Tracking runs on the calling thread, while the listener call and navigation are posted
        // to the main thread: an intent URL launches by package and download URL, otherwise the
        // landing page opens.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClicked();
                }
                if (adData.hasIntentUrl()) {
                    AdIntentLauncher.launch(getContext(), adData.getPackageName(), adData.getDownloadUrl(), null);
                } else {
                    AdIntentLauncher.open(getContext(), adData.getLandingUrl(), adData.getPackageName());
                }
            }
        });
    }

    public void startAd() {
        trackReplay();
        if (webView != null) {
            webView.loadUrl("javascript:startAd()");
        }
        if (listener != null) {
            // The first call passes false and later calls pass true, letting the listener tell a
            // first start from restarts; the flag moves only when a listener is set.
            listener.onVideoStart(videoStarted);
            videoStarted = true;
        }
    }

    public void pauseVideoAudio() {
        webView.loadUrl("javascript:pauseVideoAudio()");
    }

    public void resumeVideoAudio() {
        webView.loadUrl("javascript:resumeVideoAudio()");
    }

    @JavascriptInterface
    public void videoDidEndPlaying() {
        AdLogger.log("videoDidEndPlaying");
        // An end that arrives while hidden is neither tracked nor counted.
        if (!visible) {
            return;
        }
        Map<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventTracker.track(getContext(), adData.getEndUrl(), params);
        // Incremented after tracking, so the first end reports replay_num 0 and the events after
        // it report 1.
        replayCount++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Passes false the first time and true afterwards, the same pattern as
                    // onVideoStart.
                    listener.onVideoFinished(AtmosWindowAdView.this, videoFinishedNotified);
                    videoFinishedNotified = true;
                }
            }
        });
    }

    @JavascriptInterface
    public void videoDidFailPlaying() {
        AdLogger.log("videoDidFailPlaying");
        // A failure is tracked and reported whatever the visibility, and replayCount is left
        // unchanged.
        Map<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventTracker.track(getContext(), adData.getFailUrl(), params);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPreparedFailed(StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.code, StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.toString());
                }
            }
        });
    }

    public void setHasHidden(boolean hasHidden) {
        this.hasHidden = hasHidden;
    }

    public void close() {
        destroyed = true;
        Map<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventTracker.track(getContext(), adData.getCloseUrl(), params);
        // Dropping pending callbacks keeps posted listener and launcher work from running after
        // teardown; the close tracking above reads adData before this.
        handler.removeCallbacksAndMessages(null);
        webView.clearCache(false);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        AdTrackerManager.getInstance().remove(tracker.getUnitId());
        webView.destroy();
        exposureListener = null;
    }

    /**
     * Same teardown as close, but no close tracking is sent.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        webView.clearCache(false);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        AdTrackerManager.getInstance().remove(tracker.getUnitId());
        webView.destroy();
        exposureListener = null;
    }

    public boolean hasDestroy() {
        return destroyed;
    }

    /**
     * Detaches without destroying, so the WebView stays usable and the view can be added again.
     */
    public void removeViewForParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public boolean hasShown() {
        return shown;
    }

    public interface ExposureListener {
        void onExposed();
    }

    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) {
                listener.onPrepared(AtmosWindowAdView.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView on the ad page when a link is followed; taps reach
            // the ad through dispatchTouchEvent instead.
            return true;
        }
    }
}
