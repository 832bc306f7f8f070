/*
 * Full-screen activity for one unit: launch passes the unit id in the intent. onCreate takes the
 * unit's preloaded tracker, marks it shown and puts an AtmosWindowAdView on screen. The view's
 * listener starts the ad once prepared, replays it whenever it finishes, and reports a failed
 * preparation to the unit's ad listener.
 */
package com.sytalia.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sytalia.AdStatusNotifier;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdTracker;
import com.sytalia.entity.AdTrackerManager;
import com.sytalia.listener.MultiWindowAdListener;
import com.sytalia.presenter.widget.AtmosWindowAdView;

/**
 * Shows a preloaded ad's page full screen. Back closes it.
 */
public class AtmosplayAdActivity extends Activity {
    private static final String EXTRA_UNIT_ID = "atmosplay.unitId";

    private AtmosWindowAdView adView;

    public static void launch(Context context, String unitId) {
        Intent intent = new Intent(context, AtmosplayAdActivity.class);
        intent.putExtra(EXTRA_UNIT_ID, unitId);
        // Needed because launch may be given a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String unitId = getIntent().getStringExtra(EXTRA_UNIT_ID);
        AdTracker tracker = AdTrackerManager.getInstance().getReadyTracker(unitId);
        if (tracker == null) {
            // With no response yet, or with the ad already shown, there is nothing to display, so
            // the activity closes at once and no error is notified.
            finish();
            return;
        }
        // Status 21 marks the ad shown, so getPreloadedTracker returns null for it afterwards and
        // a second launch closes at once.
        tracker.setStatus(21);
        adView = new AtmosWindowAdView(this, tracker, new MultiWindowAdListener() {
            @Override
            public void onPrepared(AtmosWindowAdView windowAdView) {
                windowAdView.startAd();
            }

            @Override
            public void onPreparedFailed(int code, String msg) {
                AdStatusNotifier.getInstance().notifyPresentStatus(unitId,
                        StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR);
            }

            @Override
            public void onVideoStart(boolean isReplay) {
            }

            @Override
            public void onVideoFinished(AtmosWindowAdView windowAdView, boolean isReplay) {
                windowAdView.videoReplay();
            }

            @Override
            public void onClicked() {
            }
        });
        setContentView(adView);
    }

    @Override
    public void onBackPressed() {
        if (adView != null) {
            adView.close();
        }
        super.onBackPressed();
    }
}
