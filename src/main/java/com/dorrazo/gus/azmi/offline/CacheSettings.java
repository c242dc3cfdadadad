package com.dorrazo.gus.azmi.offline;

import android.content.Context;

import java.io.File;

/**
 * Settings of the offline cache. The cache directory is taken from the first Context that calls
 * init (AudioCacheService does in onCreate), as AudioCacheMap has no Context of its own.
 */
public class CacheSettings {

    private static volatile String directory = "";

    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    static String getDirectory() {
        return directory;
    }

    static boolean isEnabled() {
        return true;
    }
}
