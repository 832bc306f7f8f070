package com.sytalia.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the trackers of all ads. A unit has one tracker for its full screen ad, and a window ad keeps
 * every tracker of its requests, oldest first. Lookups take a placement id, which is its unit id.
 */
public class AdTrackerManager {
    private static final AdTrackerManager instance = new AdTrackerManager();

    private final Map<String, AdTracker> trackers = new HashMap<>();
    private final List<AdTracker> windowTrackers = new ArrayList<>();

    public static AdTrackerManager getInstance() {
        return instance;
    }

    public synchronized void addTracker(AdTracker tracker) {
        trackers.put(tracker.getUnitId(), tracker);
    }

    public synchronized void addWindowTracker(AdTracker tracker) {
        windowTrackers.add(tracker);
    }

    /**
     * The tracker whose response has arrived and whose ad has not been shown yet.
     */
    public synchronized AdTracker getPreloadedTracker(String placementId) {
        AdTracker tracker = trackers.get(AdTracker.toUnitId(placementId));
        if (tracker == null || tracker.getResponse() == null || tracker.getStatus() == 21) {
            return null;
        }
        return tracker;
    }

    public synchronized AdTracker getLoadingTracker(String placementId) {
        AdTracker tracker = trackers.get(AdTracker.toUnitId(placementId));
        if (tracker == null || tracker.getResponse() != null || tracker.getStatus() != 16) {
            return null;
        }
        return tracker;
    }

    public AdTracker getReadyTracker(String placementId) {
        return getPreloadedTracker(placementId);
    }

    /**
     * The newest window tracker whose material is ready.
     */
    public synchronized AdTracker getCachedWindowTracker(String placementId) {
        return findWindowTracker(placementId, 0);
    }

    /**
     * The window tracker of the ad before the newest one with material ready, such as the ad that
     * is on screen when a newer one has loaded.
     */
    public synchronized AdTracker getPreviousTracker(String placementId) {
        return findWindowTracker(placementId, 1);
    }

    private AdTracker findWindowTracker(String placementId, int skip) {
        String unitId = AdTracker.toUnitId(placementId);
        for (int i = windowTrackers.size() - 1; i >= 0; i--) {
            AdTracker tracker = windowTrackers.get(i);
            int status = tracker.getStatus();
            if (tracker.getUnitId().equals(unitId) && (status == 17 || status == 20 || status == 21)
                    && skip-- == 0) {
                return tracker;
            }
        }
        return null;
    }

    /**
     * Drops every tracker of the unit.
     */
    public synchronized void remove(String unitId) {
        trackers.remove(unitId);
        Iterator<AdTracker> iterator = windowTrackers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getUnitId().equals(unitId)) {
                iterator.remove();
            }
        }
    }

    public synchronized void clear() {
        trackers.clear();
        windowTrackers.clear();
    }
}
