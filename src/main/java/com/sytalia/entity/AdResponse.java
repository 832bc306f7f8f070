package com.sytalia.entity;

/**
 * The ad server's answer to an ad request. Intervals are in seconds.
 */
public class AdResponse {
    AdData adContent;
    String downloadStateUrl;
    int retryInterval;
    int failRetryInterval;

    public AdData getAdContent() {
        return adContent;
    }

    public String getDownloadStateUrl() {
        return downloadStateUrl;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getFailRetryInterval() {
        return failRetryInterval;
    }
}
