/*
 * Holds one process-wide entry point that preloads full screen ads per placement and presents
 * them. init creates the instance once and must run before getInstance returns anything. preload
 * registers a listener with AdStatusNotifier, sends an ad request and stores the response on an
 * AdTracker in AdTrackerManager, and each outcome is reported through the notifier keyed by unit
 * id. present then looks up a ready tracker for the placement and launches AtmosplayAdActivity
 * with its unit id, while preloadFromJson and preloadNative store an already parsed response
 * without any request.
 */
package com.sytalia;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdResponseParser;
import com.sytalia.entity.AdTracker;
import com.sytalia.entity.AdTrackerManager;
import com.sytalia.entity.AdType;
import com.sytalia.http.AdError;
import com.sytalia.http.AdRequest;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.net.AdEventTracker;
import com.sytalia.net.NetworkManager;
import com.sytalia.net.request.AdJsonRequest;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.utils.AdIntentLauncher;
import com.sytalia.utils.AdLogger;
import com.sytalia.utils.AdRequestParams.AdRequestBuilder;
import com.sytalia.utils.PreloadStatusManager;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.StringHasher;
import com.sytalia.utils.init.SdkInitializer;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * SytaLia is used to load video into memory cache and present full sreen vido dialog.
 */
public class SytaLia {
    private static final String TAG = "SytaLia";

    /**
     * Set only by init; getInstance returns null until then.
     */
    private static SytaLia instance;

    @NonNull
    private WeakReference<Context> contextRef;

    private String appId;
    private String channelId;

    public static SytaLia getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls build one instance. Later calls keep the instance and
     * its one-time setup, but replace the context and, when the new one is non-empty, the app id.
     */
    public static synchronized SytaLia init(Context context, String appId) {
        AdLogger.debug(TAG, "version: 3.2.1");
        if (instance == null) {
            instance = new SytaLia(context, appId);
        }
        instance.contextRef = new WeakReference<>(context);
        if (!TextUtils.isEmpty(appId)) {
            instance.appId = appId;
        }

        return instance;
    }

    /**
     * The return values of these calls are discarded; they run for their setup before any preload.
     */
    private SytaLia(Context context, String appId) {
        contextRef = new WeakReference<>(context);
        this.appId = appId;

        StorageManager.getInstance(context.getFilesDir().getPath()).initStorage();
        NetworkManager.getRequestQueue(context);
        PreloadStatusManager.getInstance(context);
        SdkInitializer.init(context);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * preload a video AD
     * @param placementId AD unique id, same as the advertising position ID
     * @param listener Load video ads status listener
     */
    public void preload(String placementId, @Nullable AtmosplayAdLoadListener listener) {
        // Public preloads always go out as "user" requests for video ads.
        preload(placementId, listener, "user", AdType.VIDEO);
    }

    /**
     * @param placementId AD unique id, same as the advertising position ID
     * @param listener Load video ads status listener
     * @param requestType request type sent with the ad request
     * @param type ad type
     */
    void preload(String placementId,
                 @Nullable AtmosplayAdLoadListener listener,
                 String requestType,
                 AdType type) {
        // context may be null once collected. The permission check still receives it, and the
        // listener is registered before the null check so the failure is sent through the
        // notifier.
        final Context context = contextRef.get();
        if (SytaLiaSettings.isCheckPermission) {
            AdIntentLauncher.checkPermissions(context);
        }
        if (listener != null) {
            AdStatusNotifier.getInstance().addLoadListener(placementId, listener);
        }
        if (context == null) {
            AdStatusNotifier.getInstance().notifyLoadStatus(AdTracker.toUnitId(placementId),
                    StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }
        // A placement that already has a preloaded ad is reported finished without a new request.
        AdTracker existTracker = AdTrackerManager.getInstance().getPreloadedTracker(placementId);
        if (existTracker != null) {
            AdStatusNotifier.getInstance().notifyLoadStatus(
                    existTracker.getUnitId(), StatusCode.PRELOAD_FINISHED);
            return;
        }

        // While a request for the placement is in flight, the call returns silently after having
        // registered the listener above.
        if (AdTrackerManager.getInstance().getLoadingTracker(placementId) != null) {
            Log.i(TAG, "ad is loading, wait some seconds please.");
            return;
        }

        requestPreload(context, placementId, requestType, type);
        // Preload status is recorded only when event reporting is enabled.
        if (AdEventTracker.reportEnabled) {
            PreloadStatusManager.getInstance(context).afterPreload();
        }
    }

    private void requestPreload(Context context,
                                String placementId,
                                String requestType,
                                AdType type) {
        // The tracker is registered before the payload is built, and setStatus is reached only
        // when a request is actually sent.
        final AdTracker adTracker = new AdTracker(AdTracker.toUnitId(placementId), type);
        AdTrackerManager.getInstance().addTracker(adTracker);
        AdRequestBuilder builder = new AdRequestBuilder(context, appId, placementId);
        builder.setAdType(type)
                .setRequestType(requestType)
                .setChannelId(channelId);

        String payload = NetworkManager.buildPayload(builder.build());
        if (TextUtils.isEmpty(payload)) {
            AdStatusNotifier.getInstance().notifyLoadStatus(adTracker.getUnitId(), StatusCode.REQUEST_ERROR);
        } else {
            adTracker.setStatus(16);
            NetworkManager.getRequestQueue(context).add(
                    new AdJsonRequest(payload,
                            new AdRequest.Listener<AdResponse>() {
                                @Override
                                public void onResponse(AdResponse response) {
                                    adTracker.setResponse(response);
                                    // Success here only means the response arrived and is stored
                                    // on the tracker.
                                    AdStatusNotifier.getInstance().notifyLoadStatus(adTracker.getUnitId(), StatusCode.PRELOAD_PAYLOAD_SUCCESS);
                                }
                    }, new AdRequest.ErrorListener() {
                        @Override
                        public void onErrorResponse(AdError error) {
                            handlePreloadError(error, adTracker.getUnitId());
                        }
                    }));
        }
    }

    private void handlePreloadError(AdError error, String unitId) {
        // The failed tracker is dropped, so a later preload of the placement sends a new request.
        AdTrackerManager.getInstance().remove(unitId);
        // The notifier's enabled flag is replaced by what PreloadStatusManager returns after a
        // no-ad or other error; getInstance is called with null here, while the constructor called
        // it with a context.
        if (error.statusCode == StatusCode.PRELOAD_NO_AD) {
            AdStatusNotifier.getInstance().setEnabled(
                    PreloadStatusManager.getInstance(null).afterNoAd());
            AdStatusNotifier.getInstance().notifyLoadStatus(unitId, StatusCode.PRELOAD_NO_AD);

            Log.d(TAG, "no " + TAG + "'s ad");
        } else {
            AdStatusNotifier.getInstance().setEnabled(PreloadStatusManager.getInstance(null).afterError());

            // Parameter errors are logged on their own; every other error is passed on with its
            // own status code.
            if (error.statusCode == StatusCode.REQUEST_PARAMS_ERROR) {
                Log.d(TAG, "request parameters error.");
                AdStatusNotifier.getInstance().notifyLoadStatus(unitId, StatusCode.REQUEST_PARAMS_ERROR);
            } else {
                AdLogger.info(TAG, "request payload has unknown error.");
                AdStatusNotifier.getInstance().notifyLoadStatus(unitId, error.statusCode);
            }
        }
    }

    /**
     * present full screen video AD
     * @param placementId AD unique id, same as the advertising position ID
     * @param listener Load video ads status listener
     */
    public void present(String placementId, AtmosplayAdListener listener) {
        Context context = contextRef.get();
        // With no context the call logs and returns before the listener is registered, so the
        // listener hears nothing.
        if (context == null) {
            Log.e(TAG, "presentAtmosplayAd: ", new IllegalArgumentException("context is null"));
            return;
        }

        if (listener != null) {
            AdStatusNotifier.getInstance().addAdListener(placementId, listener);
        }

        // The network check comes before the tracker lookup and reports straight to the listener,
        // not through the notifier.
        if (!AdIntentLauncher.isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onAdsError(
                        StatusCode.NETWORK_ERROR.code,
                        StatusCode.NETWORK_ERROR.toString());
            } else {
                Log.i(TAG, "presentAtmosplayAd: network error");
            }
            return;
        }

        // Only a tracker the manager returns as ready is presented; otherwise the not-preloaded
        // status goes through the notifier.
        AdTracker adTracker = AdTrackerManager.getInstance().getReadyTracker(placementId);
        if (adTracker == null) {
            AdStatusNotifier.getInstance().notifyPresentStatus(AdTracker.toUnitId(placementId),
                    StatusCode.PRESENT_ERROR_NOT_PRELOADED);
        } else {
            AtmosplayAdActivity.launch(context, adTracker.getUnitId());
        }
    }

    public boolean hasAd(String placementId) {
        // Uses the same lookup as present, so true means a present call would launch the activity,
        // given a context and a network.
        return AdTrackerManager.getInstance().getReadyTracker(placementId) != null;
    }

    public void setLogEnabled(boolean enabled) {
        // handlePreloadError overwrites this same flag, so a later preload error can change the
        // value set here.
        AdStatusNotifier.getInstance().setEnabled(enabled);
    }

    void setPreloadEnabled(boolean preloadEnabled) {
        AdStatusNotifier.getInstance().setPreloadEnabled(preloadEnabled);
    }

    /**
     * preload from original json
     * @param json The original JSON data
     * @param listener Load video ads status listener
     */
    public void preloadFromJson(JSONObject json, AtmosplayAdLoadListener listener) {
        AdResponseParser parser = new AdResponseParser(json);
        AdResponse response = parser.parse();
        if (response == null) {
            if (listener != null) {
                // An object that does not parse is reported with the status code's enum name, not
                // its toString text as elsewhere.
                listener.onLoadFailed(StatusCode.PRELOAD_NO_AD.code,
                        StatusCode.PRELOAD_NO_AD.name());
            }
            return;
        }
        String unitId;
        // The unit id comes from the listener's hash code, or from a fixed string when there is no
        // listener, so all calls without a listener share one unit id.
        if (listener == null) {
            unitId = StringHasher.hash("middle-transfer");
        } else {
            unitId = StringHasher.hash(String.valueOf(listener.hashCode()));
        }
        final AdTracker adTracker = new AdTracker(unitId, AdType.CUSTOM);
        adTracker.setResponse(response);
        AdTrackerManager.getInstance().addTracker(adTracker);
        // The listener is registered under the hashed unit id, not a placement id, and may be null
        // here.
        AdStatusNotifier.getInstance().addLoadListener(unitId, listener);
        AdStatusNotifier.getInstance().notifyLoadStatus(adTracker.getUnitId(),
                StatusCode.PRELOAD_BATE_TEST);

    }

    /**
     * Stores a response obtained elsewhere under the placement's unit id and reports it without a
     * request; no listener is registered here.
     */
    void preloadNative(String placementId, AdResponse response) {
        final AdTracker adTracker = new AdTracker(AdTracker.toUnitId(placementId), AdType.NATIVE);
        adTracker.setResponse(response);
        AdTrackerManager.getInstance().addTracker(adTracker);
        AdStatusNotifier.getInstance().notifyLoadStatus(adTracker.getUnitId(),
                StatusCode.PRELOAD_BATE_TEST);
    }

}
