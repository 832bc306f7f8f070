package com.sytalia.utils.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sytalia.SytaLiaSettings;
import com.sytalia.utils.AdLogger;

/**
 * Takes the app's settings for the SDK from its manifest, once per process: a
 * &lt;meta-data android:name="sytalia.server_url"&gt; points the SDK at that ad server.
 */
public class SdkInitializer {
    private static boolean initialized;

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("sytalia.server_url") != null) {
                SytaLiaSettings.serverUrl = info.metaData.getString("sytalia.server_url");
            }
        } catch (PackageManager.NameNotFoundException e) {
            AdLogger.info("SdkInitializer", "no settings in the manifest");
        }
    }
}
