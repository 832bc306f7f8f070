package com.sytalia.entity;

import android.text.TextUtils;

/**
 * The ad itself: its page, size, tracking URLs and where a click leads.
 */
public class AdData {
    String htmlUrl;
    int width;
    int height;
    String replayUrl;
    String clickUrl;
    String endUrl;
    String failUrl;
    String closeUrl;
    String landingUrl;
    String packageName;
    String downloadUrl;
    private volatile String cachePath;

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getEndUrl() {
        return endUrl;
    }

    public String getFailUrl() {
        return failUrl;
    }

    public String getCloseUrl() {
        return closeUrl;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * An app ad carries the URL to install its app from; a click then launches that app.
     */
    public boolean hasIntentUrl() {
        return !TextUtils.isEmpty(downloadUrl);
    }

    /**
     * Local copy of the ad page, once it has been downloaded.
     */
    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }
}
