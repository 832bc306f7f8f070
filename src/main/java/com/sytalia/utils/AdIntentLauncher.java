/*
 * Helpers for clicks and request setup. checkPermissions only logs a missing internet or
 * network-state permission, and isNetworkAvailable asks the connectivity service for a connected
 * active network. launch and open pick an intent for an installed app, a deep link, a download or
 * a landing page and start it in a new task; they log instead of throwing when no activity can
 * handle it.
 */
package com.sytalia.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Permission and network checks, and the intents that a click on an ad starts.
 */
public class AdIntentLauncher {
    private static final String TAG = "AdIntentLauncher";

    public static void checkPermissions(Context context) {
        if (context == null) {
            return;
        }
        for (String permission : new String[]{Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE}) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                AdLogger.info(TAG, "missing permission " + permission);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Starts the installed app, at the deep link when one is given, or else opens its download URL.
     */
    public static void launch(Context context, String packageName, String downloadUrl, String deepLink) {
        Intent intent = TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A deep link is only tried when the package is installed, and setPackage binds it to that
        // package. With no launch intent, the download URL is used and the deep link is ignored.
        if (intent != null && deepLink != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).setPackage(packageName);
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        }
        start(context, intent);
    }

    /**
     * Opens the landing page, or starts the app when there is none.
     */
    public static void open(Context context, String landingUrl, String packageName) {
        if (TextUtils.isEmpty(landingUrl)) {
            // With no landing page, launch starts the installed app without a deep link.
            launch(context, packageName, landingUrl, null);
        } else {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)));
        }
    }

    private static void start(Context context, Intent intent) {
        // Set on every intent so that a context that is not an activity can start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AdLogger.info(TAG, "no activity for " + intent);
        }
    }
}
