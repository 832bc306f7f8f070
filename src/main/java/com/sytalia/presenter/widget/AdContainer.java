/*
 * Merges window-visibility, screen on/off and first-size events into one visibility callback, and
 * records whether this FrameLayout sits inside the app's content area. Until the view first grows
 * in area, events are only recorded and not delivered. The first growth marks it size-ready and
 * replays the last window visibility. visibilityListener has no default, so a subclass assigns it
 * before layout, as AtmosWindowAdView does in its constructor.
 */
package com.sytalia.presenter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.sytalia.utils.AdLogger;

@SuppressLint("ViewConstructor, do not use others constructor")
class AdContainer extends FrameLayout {
    /**
     * Receives View.VISIBLE, INVISIBLE or GONE codes, and only once sizeReady is true.
     */
    VisibilityListener visibilityListener;
    /**
     * Set to 1 when the container's global visible rectangle lies inside the content view's,
     * otherwise 0; recomputed by refreshStatus on each event.
     */
    private int currentStatus = 0;
    /**
     * Starts as GONE, so a size-ready delivery before any window report tells the listener to stay
     * hidden.
     */
    private int windowVisibility = View.GONE;
    /**
     * Set once on the first growth in area and never cleared; it gates every delivery to the
     * listener.
     */
    private boolean sizeReady;

    public AdContainer(Context context) {
        super(context);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        refreshStatus();
        // Cached even while not size-ready, so onSizeChanged and a later screen-on can replay the
        // latest window state.
        windowVisibility = visibility;
        if (!sizeReady) {
            return;
        }
        AdLogger.logWithTag("AdContainer", "onWindowVisibilityChanged: "+visibility);
        visibilityListener.onVisibilityChanged(visibility);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        refreshStatus();
        if (!sizeReady) {
            return;
        }
        AdLogger.logWithTag("AdContainer", "onScreenStateChanged: "+screenState);
        // Screen off is sent as GONE; screen on replays the cached window visibility rather than
        // assuming VISIBLE.
        if (screenState == View.SCREEN_STATE_OFF) {
            visibilityListener.onVisibilityChanged(View.GONE);
        } else {
            visibilityListener.onVisibilityChanged(windowVisibility);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Areas are compared, for example 0x0 to 300x250 gives 75000 > 0 and fires; any later size
        // change is ignored because sizeReady stays true.
        if (w * h > oldw * oldh && !sizeReady) {
            sizeReady = true;
            //show view if ready
            refreshStatus();
            visibilityListener.onVisibilityChanged(windowVisibility);
        }
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Measures against android.R.id.content when the hierarchy root holds it, falling back to the
     * root itself.
     */
    private View getRootViewFromView() {
        View rootView = getRootView();
        if (rootView == null) {
            return null;
        }
        View contentView = rootView.findViewById(android.R.id.content);
        if (contentView != null) {
            return contentView;
        }
        return rootView;
    }

    private void refreshStatus() {
        View parentView = getRootViewFromView();
        if (parentView == null) {
            currentStatus = 0;
            return;
        }
        Rect window = new Rect();
        Rect location = new Rect();
        getGlobalVisibleRect(location);
        parentView.getGlobalVisibleRect(window);
        if (window.contains(location)) {
            currentStatus = 1;
        } else {
            currentStatus = 0;
        }
        AdLogger.logWithTag("AdContainer", "refreshStatus: "+currentStatus);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }
}
