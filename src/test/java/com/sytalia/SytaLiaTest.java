/*
 * Exercises the SytaLia entry point: init, preloading with its cache, presenting in
 * AtmosplayAdActivity, failure codes, JSON preloads, the channel id and the status log switch. All
 * callbacks go to one Recorder, and preload waits for a new event, so last() then reads that
 * call's result. setUp's AdServerStub.start gives a new app id and points serverUrl back at the
 * local server, so printed counts only this test's lines.
 */
package com.sytalia;

import static com.sytalia.AdServerStub.await;
import static com.sytalia.AdServerStub.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdTrackerManager;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.presenter.widget.AtmosWindowAdView;
import com.sytalia.utils.StorageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class SytaLiaTest {
    private Application app;
    private SytaLia sytaLia;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        String appId = AdServerStub.start();
        AdTrackerManager.getInstance().clear();
        app = RuntimeEnvironment.getApplication();
        sytaLia = SytaLia.init(app, appId);
    }

    private void preload(String placementId) throws InterruptedException {
        // Waiting for the list to grow, rather than for a given event, also catches a preload that
        // calls back before it returns.
        int before = recorder.events.size();
        sytaLia.preload(placementId, recorder);
        await(() -> recorder.events.size() > before);
    }

    private String last() {
        return recorder.events.get(recorder.events.size() - 1);
    }

    @Test
    public void initMakesStorageAndKeepsOneInstance() throws Exception {
        // The first init of this process made the storage, under that test's files dir.
        assertTrue(StorageManager.getInstance(null).getWindowAdDir().getParentFile().isDirectory());
        // A second init returns the same instance, and the request below still names this test's
        // app id, so the empty id did not replace it.
        assertSame(sytaLia, SytaLia.init(app, ""));
        preload("video_1");
        assertEquals(1, printed("ad request"));
    }

    @Test
    public void preloadLoadsAnAdOnceAndHasAdUntilPresented() throws Exception {
        assertFalse(sytaLia.hasAd("video_1"));
        preload("video_1");
        assertEquals("loaded video_1", last());
        assertTrue(sytaLia.hasAd("video_1"));

        // Preloading an ad that is already held reports loaded again from the cache: the server
        // saw only one request.
        preload("video_1");
        assertEquals("loaded video_1", last());
        assertEquals(1, printed("ad request"));

        sytaLia.present("video_1", recorder);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AtmosplayAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AtmosplayAdActivity> controller =
                Robolectric.buildActivity(AtmosplayAdActivity.class, intent).setup();
        // Presenting uses up the preloaded ad.
        assertFalse(sytaLia.hasAd("video_1"));

        ViewGroup content = controller.get().findViewById(android.R.id.content);
        AtmosWindowAdView view = (AtmosWindowAdView) content.getChildAt(0);
        WebView webView = (WebView) view.getChildAt(0);
        // Robolectric fetches no pages, so the finished load is fired by hand; it makes the SDK
        // send the replay hit with replay_num=0.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        await(() -> printed("/track/replay?", "placement=video_1", "replay_num=0") == 1);
        view.videoDidFailPlaying();
        // Inside the activity, a playback failure arrives through onAdsError, not as a load
        // failure.
        await(() -> last().equals("error " + StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.code));
        // Back closes the ad, which sends a close hit and finishes the activity.
        controller.get().onBackPressed();
        await(() -> printed("/track/close?", "placement=video_1") == 1);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void failedPreloadsReportTheirCodeAndRequestAgain() throws Exception {
        preload("unknown");
        assertEquals("failed " + StatusCode.PRELOAD_NO_AD.code, last());
        // Failures are not cached: each preload of unknown sends its own request, two in all.
        preload("unknown");
        assertEquals("failed " + StatusCode.PRELOAD_NO_AD.code, last());
        assertEquals(2, printed("\"placement_id\":\"unknown\""));

        preload("");
        assertEquals("failed " + StatusCode.REQUEST_ERROR.code, last());

        // Nothing is expected to listen on port 1, so connecting fails; the next setUp points
        // serverUrl back at the server.
        SytaLiaSettings.serverUrl = "http://localhost:1/ad";
        preload("video_1");
        assertEquals("failed " + StatusCode.NETWORK_ERROR.code, last());
    }

    @Test
    public void presentWithoutAnAdOrNetworkReportsAnError() {
        // present reports before it returns, since last() is read with no await.
        sytaLia.present("video_1", recorder);
        assertEquals("error " + StatusCode.PRESENT_ERROR_NOT_PRELOADED.code, last());

        // There is still no ad here, yet the code is NETWORK_ERROR, so the network check comes
        // before the ad lookup and no activity starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        sytaLia.present("video_1", recorder);
        assertEquals("error " + StatusCode.NETWORK_ERROR.code, last());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void preloadFromJsonLoadsTheGivenAd() throws Exception {
        sytaLia.preloadFromJson(new JSONObject("{}"), recorder);
        assertEquals("failed " + StatusCode.PRELOAD_NO_AD.code, last());

        String ad = "{\"ad\": {\"html_url\": \"http://localhost/page.html\", \"width\": 640, \"height\": 360}}";
        // The unit id is made by the SDK and is known only from the loaded event, so it is cut out
        // of that event.
        sytaLia.preloadFromJson(new JSONObject(ad), recorder);
        String unitId = last().replace("loaded ", "");
        sytaLia.present(unitId, recorder);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(unitId, intent.getStringExtra("atmosplay.unitId"));
    }

    @Test
    public void channelIdGoesIntoTheRequestAndLogsFollowTheSwitch() throws Exception {
        sytaLia.setChannelId("channel-7");
        // With logging off, the request still carries channel-7, but AdStatusNotifier writes
        // nothing.
        sytaLia.setLogEnabled(false);
        preload("video_1");
        assertEquals(1, printed("\"channel_id\":\"channel-7\""));
        assertTrue(ShadowLog.getLogsForTag("AdStatusNotifier").isEmpty());

        sytaLia.setLogEnabled(true);
        preload("video_1");
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("AdStatusNotifier").get(0).type);
    }
}
