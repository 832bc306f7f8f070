/*
 * Loads window ads for one placement over the shared request queue and checks each response's
 * material on a background task. It builds an AtmosWindowAdView for each accepted response and
 * places that view into an activity's content at a saved position. Two view slots rotate:
 * currentView holds the newest built view, and lastView holds the one it replaces or the one kept
 * after a swap. Each view attach, material check and failed request posts one delayed message to
 * retryHandler, which calls requestWindowAd again. Loading therefore repeats until destroy removes
 * pending messages and cancels the requests tagged with this object.
 */
package com.sytalia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdTracker;
import com.sytalia.entity.AdTrackerManager;
import com.sytalia.entity.AdType;
import com.sytalia.http.AdError;
import com.sytalia.http.AdRequest;
import com.sytalia.http.RequestQueue;
import com.sytalia.listener.MultiWindowAdListener;
import com.sytalia.listener.WindowAdListener;
import com.sytalia.net.AdEventTracker;
import com.sytalia.net.NetworkManager;
import com.sytalia.net.request.AdJsonRequest;
import com.sytalia.presenter.widget.AtmosWindowAdView;
import com.sytalia.utils.AdIntentLauncher;
import com.sytalia.utils.AdLogger;
import com.sytalia.utils.AdRequestParams.AdRequestBuilder;
import com.sytalia.utils.DownloadStatusTask;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.init.SdkInitializer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Loads window ads for a placement and shows them inside an activity at a given position and width.
 * You can set a WindowAdListener by the setWindowAdListener method to listen window ad status, like prepared, start, finished and clicked.
 * Call the show method to add the window ad to the activity, closeWindowAd to close it and destroy to release it.
 */
public class AtmosplayWindowAd {

    /**
     * Bundle keys under which postRetryMessage stores the request type and the after-impression
     * flag; retryHandler reads them back.
     */
    private static final String REQUEST_TYPE = "atmosplay.requestType";
    private static final String REQUEST_AFTER_IMP = "atmosplay.requestafterimp";
    /**
     * Seconds before a failed request is retried.
     */
    private static final int FAIL_RETRY_INTERVAL = 30;

    /**
     * Held weakly, so get may return null once the context is collected; requestWindowAd and
     * createWindowAdView pass that result on without checking it.
     */
    @NonNull
    private WeakReference<Context> contextRef;

    private String placementId;
    private String appId;
    private String channelId;
    private WindowAdListener listener;

    private RequestQueue requestQueue;

    /**
     * currentView is the view built from the newest accepted response. lastView is the previous
     * one, kept so show can re-attach it and so showView can remove it 300 ms after a newer view
     * starts.
     */
    private AtmosWindowAdView lastView, currentView;

    private Handler mainHandler;

    /**
     * Position and width saved by the latest showView call, reused when onVideoFinished swaps in a
     * newer view without a show call.
     */
    private int width;
    private int marginLeft;
    private int marginTop;

    private Activity activity;
    /**
     * Set by closeWindowAd; retryHandler clears it on the next message and then ignores that
     * message's stored values, requesting with "sdk" and "N".
     */
    private boolean closed = false;
    /**
     * True until the first showView that attaches currentView; that attach posts its follow-up
     * request with "Y", and later user shows post "N".
     */
    private boolean firstShow;

    /**
     * Runs on the main looper, so retried requests and the listener callbacks they trigger happen
     * on the main thread. Only what 0 is handled, which is the only value postRetryMessage sends.
     */
    @SuppressLint("HandlerLeak")
    private Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bundle extras = msg.getData();
                // A message without both keys, or any message after closeWindowAd, falls back to
                // an "sdk" request with "N" and resets closed so later retries use their stored
                // values again.
                if (extras == null ||
                        extras.getString(REQUEST_TYPE) == null ||
                        extras.getString(REQUEST_AFTER_IMP) == null ||
                        closed) {

                    closed = false;
                    requestWindowAd("sdk", "N");
                    return;
                }
                String requestType = extras.getString(REQUEST_TYPE);
                String requestAfterImp = extras.getString(REQUEST_AFTER_IMP);
                requestWindowAd(requestType, requestAfterImp);
            }
        }
    };

    /**
     * The first request starts before the constructor returns, so no listener or channel id can be
     * set yet. A payload that fails to build at this point is reported to nobody, and the first
     * request carries no channel id.
     */
    public AtmosplayWindowAd(Context context, String appId, String placementId) {
        mainHandler = new Handler(Looper.getMainLooper());
        contextRef = new WeakReference<>(context);
        this.appId = appId;
        this.placementId = placementId;

        firstShow = true;

        requestQueue = NetworkManager.getRequestQueue(context.getApplicationContext());
        StorageManager.getInstance(context.getFilesDir().getPath()).initWindowAdStorage();
        SdkInitializer.init(context);
        requestAd();
    }

    private void requestAd() {
        requestWindowAd("user", "N");
    }

    /**
     * Every request gets a fresh tracker. On success the material is checked before a view is
     * built; on failure a retry is scheduled with the failure interval. A request whose payload
     * cannot be built is only reported.
     */
    private void requestWindowAd(String requestType, String requestAfterImp) {
        Context context = contextRef.get();
        if (SytaLiaSettings.isCheckPermission) {
            AdIntentLauncher.checkPermissions(context);
        }
        // A "user" request while a built view exists only re-reports prepared and sends nothing;
        // the retry types "sdk" and "auto_retry" go on to request a newer ad.
        if (currentView != null && requestType.equals("user")) {
            if (listener != null) {
                listener.onWindowAdPrepared();
            }
            return;
        }
        AdRequestBuilder builder = new AdRequestBuilder(context, appId, placementId);
        builder.setAdType(AdType.WINDOWAD)
                .setRequestType(requestType)
                .setChannelId(channelId)
                .setRequestAfterImp(requestAfterImp);

        String payload = NetworkManager.buildPayload(builder.build());
        if (TextUtils.isEmpty(payload)) {
            if (listener != null) {
                listener.onWindowAdPreparedFailed(
                        StatusCode.REQUEST_PARAMS_ERROR.code,
                        StatusCode.REQUEST_PARAMS_ERROR.toString());
            }
            return;
        }

        // The tracker is registered before sending, so createWindowAdView can find it later
        // through getCachedWindowTracker; an error response removes it again by unit id.
        final AdTracker adTracker = new AdTracker(AdTracker.toUnitId(placementId), AdType.WINDOWAD);
        AdTrackerManager.getInstance().addWindowTracker(adTracker);
        adTracker.setStatus(16);
        AdJsonRequest request = new AdJsonRequest(payload,
                new AdRequest.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse response) {
                        adTracker.setResponse(response);
                        verifyMaterial(adTracker, requestAfterImp);
                    }
                },
                new AdRequest.ErrorListener() {
                    @Override
                    public void onErrorResponse(AdError error) {
                        if (listener != null) {
                            listener.onWindowAdPreparedFailed(error.statusCode.code, error.statusCode.toString());
                        }
                        AdTrackerManager.getInstance().remove(adTracker.getUnitId());
                        scheduleFailureRetry(adTracker, requestAfterImp);
                    }
                });
        // Tagging with this object lets destroy cancel the requests this instance still has in the
        // queue.
        request.setTag(this);
        requestQueue.add(request);
    }

    @SuppressLint("StaticFieldLeak")
    private void verifyMaterial(final AdTracker adTracker, final String requestAfterImp) {
        // The download status task runs on the thread pool with the tracker, and AsyncTask
        // delivers its result array to onPostExecute on the main thread. Index 1 selects the
        // outcome and index 2 is reported as download_state.
        new DownloadStatusTask() {

            protected void handleResult(final String[] code) {
                // Calls the base class onPostExecute, not the override below, so this does not
                // loop back into handleResult.
                super.onPostExecute(code);
                final String firstItemCode = code[1];

                HashMap<String, String> params = new HashMap<>(1);
                params.put("download_state", String.valueOf(code[2]));
                AdEventTracker.track(null, adTracker.getResponse().getDownloadStateUrl(), params);
                AdLogger.debug("AtmosplayWindowAd", "onPostExecute: " + Arrays.toString(code));
                // Only "to" builds a view. When a view already exists, the previous tracker is
                // marked and the current view moves to lastView first, so the new view replaces
                // currentView while the older one stays available to show.
                if (TextUtils.equals(firstItemCode, "to")) {
                    adTracker.setStatus(17);
                    if (currentView == null) {
                        createWindowAdView(requestAfterImp);
                    } else {
                        AdTracker lastAdTracker = AdTrackerManager.getInstance()
                                .getPreviousTracker(placementId);
                        if (lastAdTracker != null) {
                            lastAdTracker.setStatus(19);
                        }
                        lastView = currentView;
                        createWindowAdView(requestAfterImp);
                    }
                } else {
                    // Any other code waits the response's retry interval before asking again and
                    // reports one failure: "tsf" as a storage permission error, "tte" or "tne" as
                    // a network error, anything else as unknown.
                    scheduleSuccessRetry(adTracker, requestAfterImp);
                    if (TextUtils.equals(firstItemCode, "tsf")) {
                        if (listener != null) {
                            listener.onWindowAdPreparedFailed(
                                    StatusCode.REQUIRE_STORAGE_PERMISSION.code,
                                    StatusCode.REQUIRE_STORAGE_PERMISSION.toString());
                        }
                    } else if (TextUtils.equals(firstItemCode, "tte") || TextUtils.equals(firstItemCode, "tne")) {
                        if (listener != null) {
                            listener.onWindowAdPreparedFailed(
                                    StatusCode.NETWORK_ERROR.code,
                                    StatusCode.NETWORK_ERROR.toString());
                        }
                    } else {
                        if (listener != null) {
                            listener.onWindowAdPreparedFailed(
                                    StatusCode.UNKNOWN.code,
                                    StatusCode.UNKNOWN.toString());
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(String[] code) {
                handleResult(code);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adTracker);

    }

    private void createWindowAdView(final String requestAfterImp) {
        // The view is built from the placement's cached tracker, looked up again here rather than
        // passed in from verifyMaterial.
        AdTracker adTracker = AdTrackerManager.getInstance().getCachedWindowTracker(placementId);
        if (adTracker == null
              || adTracker.getResponse() == null
                || adTracker.getResponse().getAdContent() == null) {
            AdLogger.info("AtmosplayWindowAd", "create WindowAdView error not ad cached.");
            if (listener != null) {
                listener.onWindowAdPreparedFailed(
                        StatusCode.AD_MATERIALS_ERROR.code,
                        StatusCode.AD_MATERIALS_ERROR.toString());
            }
            return;
        }

        AdLogger.info("AtmosplayWindowAd", "create WindowAdView width:" + width);
        Context context = contextRef.get();
        currentView = new AtmosWindowAdView(context, adTracker, new MultiWindowAdListener() {
            @Override
            public void onPrepared(AtmosWindowAdView windowAdView) {
                adTracker.setStatus(20);
                if (listener != null) {
                    listener.onWindowAdPrepared();
                }
            }

            @Override
            public void onPreparedFailed(int code, String msg) {
                if (listener != null) {
                    listener.onWindowAdPreparedFailed(code, msg);
                }
            }

            @Override
            public void onVideoStart(boolean isReplay) {
                // Replays skip the start and finished callbacks, so the listener hears them once
                // per ad.
                if (listener != null && !isReplay) {
                    listener.onWindowAdStart();
                }
            }

            @Override
            public void onVideoFinished(AtmosWindowAdView windowAdView, boolean isReplay) {
                if (listener != null && !isReplay) {
                    listener.onWindowAdFinished();
                }
                // start show current view, hide last view(exist),
                if (currentView != null && !currentView.hasShown()) {
                    // The swap calls showView with selfShow false and the activity, margins and
                    // width saved by the last showView, so show must have run before. When
                    // currentView has already been shown, the finished view is replayed instead.
                    showView(activity, false, marginLeft, marginTop, width);
                } else {
                    windowAdView.videoReplay();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onWindowAdClicked();
                }
            }
        });
    }

    /**
     * True while either slot holds a view not yet destroyed, so a view that has already been shown
     * still counts as ready.
     */
    public boolean isReady() {
        return (currentView != null && !currentView.hasDestroy()) || (lastView != null && !lastView.hasDestroy());
    }

    public void show(Activity activity,
                     int marginLeft,
                     int marginTop,
                     int width) {
        // selfShow true is what lets showView re-attach a kept lastView; automatic swaps pass
        // false.
        showView(activity, true, marginLeft, marginTop, width);
    }

    private void showView(Activity activity,
              boolean selfShow,
              int marginLeft,
              int marginTop,
              int width) {
        this.activity = activity;
        this.width = width;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;

        // A destroyed lastView is dropped so it is never re-attached.
        if (lastView != null && lastView.hasDestroy()) {
            lastView = null;
        }
        // A user show with a kept lastView detaches it from any parent, resizes it and adds it
        // again, resuming its audio instead of starting a new ad; currentView is left untouched in
        // that case.
        if (lastView != null && selfShow) {
            AdLogger.info(AtmosplayWindowAd.class.getSimpleName(), " show mlastAtmosWindowVideoView:" + width);
            // Height keeps the ad's aspect ratio: for width 600 and a window of 320 by 180, 600 *
            // 180 / 320 gives 337.
            int height = (int) (width * lastView.getWindowHeight() / lastView.getWindowWidth());
            lastView.removeViewForParent();
            lastView.refreshWebViewSize(width, height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = marginLeft;
            params.topMargin = marginTop;

            lastView.setHasHidden(false);
            lastView.setLayoutParams(params);
            lastView.setVisibility(View.VISIBLE);
            activity.addContentView(lastView, params);
            lastView.resumeVideoAudio();
        } else if (currentView != null && !currentView.hasShown()) {
            AdLogger.info(AtmosplayWindowAd.class.getSimpleName(), " show mAtmosWindowVideoView:" + width);
            int height = (int) (width * currentView.getWindowHeight() / currentView.getWindowWidth());
            AdTracker adTracker = currentView.getAdTracker();
            adTracker.setStatus(21);
            currentView.removeViewForParent();
            currentView.refreshWebViewSize(width, height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = marginLeft;
            params.topMargin = marginTop;
            currentView.setLayoutParams(params);
            currentView.setVisibility(View.VISIBLE);
            activity.addContentView(currentView, params);
            currentView.startAd();
            // After 300 ms the older view is hidden and destroyed, and currentView then becomes
            // lastView, so a later user show re-attaches it.
            if (lastView != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lastView != null && currentView != null) {
                            lastView.setVisibility(View.GONE);
                            lastView.destroy();
                            lastView = null;
                        }
                        if (lastView == null) {
                            lastView = currentView;
                        }
                    }
                }, 300L);
            }
            // Each new attach schedules the next request after 2000 ms. A user show other than the
            // first sends "N", while the first show and any swap from onVideoFinished send "Y" and
            // clear firstShow.
            if (selfShow && !firstShow) {
                postRetryMessage(2000L, "sdk", "N");
            } else {
                postRetryMessage(2000L,"sdk", "Y");
                firstShow = false;
            }
        }
    }

    public void closeWindowAd() {
        // closed makes the next retry message request with "sdk" and "N". A currentView that has
        // not been shown yet is kept, so a newer ad can still be shown after closing.
        closed = true;
        if (lastView != null) {
            lastView.close();
            lastView = null;
        }
        if (currentView != null && currentView.hasShown()) {
            currentView.close();
            currentView = null;
        }
    }

    public boolean hasShown() {
        // lastView takes precedence: when it exists, its state is returned whatever the state of
        // currentView.
        if (lastView != null) {
            return lastView.hasShown();
        } else if (currentView != null) {
            return currentView.hasShown();
        }
        return false;
    }

    public void setWindowAdListener(WindowAdListener listener) {
        this.listener = listener;
    }

    private void scheduleSuccessRetry(AdTracker adTracker, String requestAfterImp) {
        // Retry intervals come in seconds; an interval of 10 gives a delay of 10000 ms.
        postRetryMessage(adTracker.getResponse().getRetryInterval()*1000, "auto_retry", requestAfterImp);
    }

    private void scheduleFailureRetry(AdTracker adTracker, String requestAfterImp) {
        // A failed request got no response, so its retry waits the default failure interval.
        AdResponse response = adTracker.getResponse();
        // Without a response the 30 second default gives 30000 ms.
        int interval = response == null ? FAIL_RETRY_INTERVAL : response.getFailRetryInterval();
        postRetryMessage(interval*1000, "auto_retry", requestAfterImp);
    }

    private void postRetryMessage(long delayMillis, String requestType, String requestAfterImp) {
        // Clears every pending message on this handler first, so at most one retry is waiting and
        // the latest call replaces any earlier one.
        retryHandler.removeCallbacksAndMessages(null);
        Message message = retryHandler.obtainMessage();
        message.what = 0;
        Bundle bundle = new Bundle();
        bundle.putString(REQUEST_TYPE, requestType);
        bundle.putString(REQUEST_AFTER_IMP, requestAfterImp);
        message.setData(bundle);
        retryHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Applies to requests built after this call; the constructor's first request has already been
     * built without it.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void destroy() {
        // Pending retries are removed first, so no new request starts while the views are being
        // released.
        retryHandler.removeCallbacksAndMessages(null);
        // clear is called on the shared tracker manager instance, the same one every load path
        // here registers trackers with.
        AdTrackerManager.getInstance().clear();
        requestQueue.cancelAll(this);
        if (currentView != null) {
            currentView.destroy();
            currentView = null;
        }
        if (lastView != null) {
            lastView.destroy();
            lastView = null;
        }
    }

}
