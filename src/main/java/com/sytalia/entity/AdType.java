/*
 * Kinds of ad; NetworkManager.buildPayload sends the lowercase name as the ad_type field.
 */
package com.sytalia.entity;

public enum AdType {
    WINDOWAD, CUSTOM, NATIVE, VIDEO
}
