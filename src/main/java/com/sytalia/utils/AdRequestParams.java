/*
 * Holds the fields of one ad request, set once through AdRequestBuilder and read by
 * NetworkManager.buildPayload. The builder takes the required ids and the app's package name in
 * its constructor and the optional fields through chained setters. build copies them into an
 * object whose fields are final.
 */
package com.sytalia.utils;

import android.content.Context;

import com.sytalia.entity.AdType;

/**
 * What an ad request tells the server.
 */
public class AdRequestParams {
    public final String appId;
    public final String placementId;
    public final String packageName;
    public final AdType adType;
    public final String requestType;
    public final String channelId;
    public final String requestAfterImp;

    /**
     * Private, so an instance only comes from build; later setter calls on the same builder do not
     * change params already built.
     */
    private AdRequestParams(AdRequestBuilder builder) {
        appId = builder.appId;
        placementId = builder.placementId;
        packageName = builder.packageName;
        adType = builder.adType;
        requestType = builder.requestType;
        channelId = builder.channelId;
        requestAfterImp = builder.requestAfterImp;
    }

    public static class AdRequestBuilder {
        private final String appId;
        private final String placementId;
        private final String packageName;
        private AdType adType;
        private String requestType;
        private String channelId;
        private String requestAfterImp;

        public AdRequestBuilder(Context context, String appId, String placementId) {
            this.appId = appId;
            this.placementId = placementId;
            // A null context leaves the package name unset, so buildPayload omits package_name.
            this.packageName = context == null ? null : context.getPackageName();
        }

        public AdRequestBuilder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public AdRequestBuilder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }

        public AdRequestBuilder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public AdRequestBuilder setRequestAfterImp(String requestAfterImp) {
            this.requestAfterImp = requestAfterImp;
            return this;
        }

        /**
         * Nothing is checked here; empty ids show up later, when buildPayload returns an empty
         * string.
         */
        public AdRequestParams build() {
            return new AdRequestParams(this);
        }
    }
}
