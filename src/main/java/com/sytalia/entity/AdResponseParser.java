/*
 * Turns the ad server's JSON answer into an AdResponse holding an AdData, filling their
 * package-private fields directly. The opt getters give an empty string or zero for absent keys,
 * so only a missing ad object or page URL makes the result null.
 */
package com.sytalia.entity;

import org.json.JSONObject;

/**
 * Reads an ad server answer, such as
 * {"ad": {"html_url": ..., "width": 640, "height": 360, "click_url": ..., ...},
 * "download_state_url": ..., "retry_interval": 30, "fail_retry_interval": 10}.
 */
public class AdResponseParser {
    private final JSONObject json;

    public AdResponseParser(JSONObject json) {
        this.json = json;
    }

    /**
     * @return the response, or null when the JSON holds no ad
     */
    public AdResponse parse() {
        JSONObject ad = json == null ? null : json.optJSONObject("ad");
        // An ad without a page URL counts as no ad, and AdJsonRequest turns the null into
        // PRELOAD_NO_AD.
        if (ad == null || ad.optString("html_url").isEmpty()) {
            return null;
        }
        AdData data = new AdData();
        data.htmlUrl = ad.optString("html_url");
        data.width = ad.optInt("width");
        data.height = ad.optInt("height");
        data.replayUrl = ad.optString("replay_url");
        data.clickUrl = ad.optString("click_url");
        data.endUrl = ad.optString("end_url");
        data.failUrl = ad.optString("fail_url");
        data.closeUrl = ad.optString("close_url");
        data.landingUrl = ad.optString("landing_url");
        data.packageName = ad.optString("package_name");
        data.downloadUrl = ad.optString("download_url");

        AdResponse response = new AdResponse();
        response.adContent = data;
        // These keys are read from the top-level json, not from ad; json cannot be null here
        // because ad was found in it.
        response.downloadStateUrl = json.optString("download_state_url");
        response.retryInterval = json.optInt("retry_interval");
        response.failRetryInterval = json.optInt("fail_retry_interval");
        return response;
    }
}
