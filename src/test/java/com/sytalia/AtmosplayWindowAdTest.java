/*
 * Runs a window ad through load, show, click, page events, close and destroy under Robolectric,
 * against the ad server that AdServerStub starts. Each test gets a fresh app id, so printed counts
 * only that test's requests and tracking hits. Robolectric's WebView fetches nothing, so load
 * fires onPageFinished itself, and show reports the window as visible. Retries and next requests
 * come due only when idleFor advances the main looper's clock.
 */
package com.sytalia;

import static com.sytalia.AdServerStub.await;
import static com.sytalia.AdServerStub.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdTrackerManager;
import com.sytalia.presenter.widget.AtmosWindowAdView;
import com.sytalia.utils.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AtmosplayWindowAdTest {
    /**
     * JUnit makes a new test instance for each test, so events hold only this test's callbacks.
     */
    private final Recorder recorder = new Recorder();
    private Activity activity;
    private String appId;
    private AtmosplayWindowAd windowAd;

    @Before
    public void setUp() throws Exception {
        appId = AdServerStub.start();
        AdTrackerManager.getInstance().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void create(String placementId) {
        // The constructor starts loading at once, so callers wait on isReady or on recorder events
        // rather than calling a load method.
        windowAd = new AtmosplayWindowAd(activity, appId, placementId);
        windowAd.setWindowAdListener(recorder);
    }

    /**
     * The view built for the newest ad: AtmosplayWindowAd keeps it to itself until it shows it.
     */
    private AtmosWindowAdView currentView() {
        try {
            // The private field is read by name, so renaming currentView in AtmosplayWindowAd
            // breaks these tests with an AssertionError.
            Field field = AtmosplayWindowAd.class.getDeclaredField("currentView");
            field.setAccessible(true);
            return (AtmosWindowAdView) field.get(windowAd);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Loads window_1 and finishes its page load as the WebView would.
     */
    private AtmosWindowAdView load() throws Exception {
        create("window_1");
        await(windowAd::isReady);
        AtmosWindowAdView view = currentView();
        // The ad view holds its WebView as child 0.
        WebView webView = (WebView) view.getChildAt(0);
        // Passing the last loaded URL acts as a finished load of the page the SDK chose.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return view;
    }

    private AtmosWindowAdView show() throws Exception {
        AtmosWindowAdView view = load();
        windowAd.show(activity, 10, 20, 320);
        // Runs the work that show posted, so the view is attached before the visibility change is
        // dispatched to it.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps the window GONE; the system tells the views when it shows.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(view.hasShown());
        return view;
    }

    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadDownloadsThePageAndPrepares() throws Exception {
        AtmosWindowAdView view = load();
        String url = shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + StorageManager.getInstance(null).getWindowAdDir()));
        assertTrue(new File(url.substring("file://".length())).isFile());
        assertEquals("prepared", recorder.events.get(0));
        // download_state=1 is the success hit, expected exactly once for this load.
        await(() -> printed("/track/download_state?", "placement=window_1", "download_state=1") == 1);
    }

    @Test
    public void failedLoadsReportTheirCodeAndRetry() throws Exception {
        // The server has no entry for placement unknown and answers with an empty object, which
        // reaches the listener as PRELOAD_NO_AD.
        create("unknown");
        await(() -> recorder.events.contains("failed " + StatusCode.PRELOAD_NO_AD.code));
        // Advancing 30 s of looper time fires the retry, so a second request naming placement
        // unknown is printed.
        idleFor(30);
        await(() -> printed("\"placement_id\":\"unknown\"") == 2);

        // Replacing the window ad dir with a plain file makes storing the page fail, because no
        // directory can be made at that path; listFiles gives null when the dir does not exist,
        // hence the empty array.
        File windowDir = StorageManager.getInstance(null).getWindowAdDir();
        File[] pages = windowDir.listFiles();
        for (File page : pages == null ? new File[0] : pages) {
            page.delete();
        }
        windowDir.delete();
        assertTrue(windowDir.createNewFile());
        try {
            create("window_1");
            // A page that can't be stored is reported as REQUIRE_STORAGE_PERMISSION, and
            // download_state=0 is tracked.
            await(() -> recorder.events.contains("failed " + StatusCode.REQUIRE_STORAGE_PERMISSION.code));
            await(() -> printed("download_state=0") == 1);
            idleFor(20);
            await(() -> printed("\"request_type\":\"auto_retry\"") >= 2);
        } finally {
            // Deleting the file in finally lets later tests in this process store pages again,
            // since StorageManager hands every test the same dir.
            windowDir.delete();
        }
    }

    @Test
    public void showAddsTheViewAtItsMarginsAndQueuesTheNextRequest() throws Exception {
        AtmosWindowAdView view = show();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(content, view.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(320, params.width);
        // show takes no height: 180 is the height the SDK sets for window_1's ad at a width of
        // 320.
        assertEquals(180, params.height);
        assertEquals(1, recorder.events.stream().filter("start"::equals).count());
        // After 2 s the request for the next ad goes out, tagged request_type sdk.
        idleFor(2);
        await(() -> printed("\"request_type\":\"sdk\"") == 1);
    }

    @Test
    public void clickTracksAndOpensTheAdsApp() throws Exception {
        AtmosWindowAdView view = show();
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (5, 5), with no down before it, is enough to count as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        await(() -> recorder.events.contains("clicked"));
        await(() -> printed("/track/click?", "placement=window_1", "replay_num=0") == 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The click starts an activity whose data is the ad's store address.
        assertEquals("https://store.example/com.example.game", intent.getDataString());
    }

    @Test
    public void pageEventsTrackFinishOnceSwapInTheNewerAdAndReportFailure() throws Exception {
        AtmosWindowAdView first = show();
        // 2 s after show, the next ad is loaded into a new view, which replaces currentView while
        // the first view is still attached.
        idleFor(2);
        await(() -> currentView() != first);
        AtmosWindowAdView second = currentView();

        // Ending the first ad puts the newer view in its place.
        first.videoDidEndPlaying();
        await(() -> second.getParent() != null);
        // A second end event on the same view must add no second finished callback and no second
        // end hit.
        first.videoDidEndPlaying();
        shadowOf(Looper.getMainLooper()).idle();
        // The end hit of the first ad carries replay_num=1, while the click hit in the click test
        // carries 0.
        await(() -> printed("/track/end?", "placement=window_1", "replay_num=1") == 1);
        assertEquals(1, recorder.events.stream().filter("finished"::equals).count());

        // A failure on the newer view reports VIDEO_DID_FAILE_PLAYING_ERROR to the listener and
        // sends a fail hit.
        second.videoDidFailPlaying();
        await(() -> recorder.events.contains("failed " + StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.code));
        await(() -> printed("/track/fail?", "placement=window_1", "replay_num=0") == 1);
    }

    @Test
    public void closeTracksAndRemovesTheView() throws Exception {
        AtmosWindowAdView view = show();
        // No looper idle runs before these checks, so closeWindowAd must detach the view and clear
        // hasShown before it returns.
        windowAd.closeWindowAd();
        assertNull(view.getParent());
        assertFalse(windowAd.hasShown());
        await(() -> printed("/track/close?", "placement=window_1") == 1);
    }

    @Test
    public void destroyDropsRetriesAndRequests() throws Exception {
        AtmosWindowAdView view = show();
        windowAd.destroy();
        assertTrue(view.hasDestroy());
        assertFalse(windowAd.isReady());
        // 60 s of looper time, plus 500 ms of real time for any request on another thread, would
        // let the queued next request through; the single printed ad request shows that destroy
        // dropped it.
        idleFor(60);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, printed("ad request"));
        // destroy itself fires no callback.
        assertEquals("[prepared, start]", recorder.events.toString());
    }
}
