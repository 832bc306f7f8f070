package com.sytalia.utils;

import java.io.File;

/**
 * The SDK's folders under the app's files dir. The first getInstance call fixes the files dir;
 * later calls may pass null.
 */
public class StorageManager {
    private static StorageManager instance;
    private final File rootDir;

    private StorageManager(String filesDir) {
        rootDir = new File(filesDir, "sytalia");
    }

    public static synchronized StorageManager getInstance(String filesDir) {
        if (instance == null) {
            instance = new StorageManager(filesDir);
        }
        return instance;
    }

    public void initStorage() {
        rootDir.mkdirs();
    }

    public void initWindowAdStorage() {
        getWindowAdDir().mkdirs();
    }

    public File getWindowAdDir() {
        return new File(rootDir, "window");
    }
}
