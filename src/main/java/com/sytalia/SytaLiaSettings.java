package com.sytalia;

/**
 * Process-wide settings of the SDK. An app sets them before it loads ads.
 */
public class SytaLiaSettings {
    /**
     * When true, every ad request first checks that the app holds the permissions the SDK needs.
     */
    public static boolean isCheckPermission = false;

    /**
     * Address that ad requests are posted to. An app points it at its ad server, either here or
     * with a "sytalia.server_url" meta-data entry in its manifest.
     */
    public static String serverUrl = "http://localhost:8080/ad";
}
