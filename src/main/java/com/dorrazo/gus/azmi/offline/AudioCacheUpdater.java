/*
 * Patches one entry of a cache index file after its download has finished, on an IntentService
 * worker thread. It uses the map AudioCacheService has in memory for that file name, else the
 * stored file, else a new empty map when no file exists. It then marks the key as saved and
 * DOWNLOADED under the downloaded file's name, and rewrites the whole file through
 * AudioCacheSaver.writeCacheFile.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) as saved and DOWNLOADED in the cache file
 * it was started for (EXTRA_AUDIO_CACHE_FILENAME), when that is not the current cache, and
 * reports SAVED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.dorrazo.gus.azmi.offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses AudioCacheSaver's notification but under a separate id, so both services can hold
        // the foreground at the same time.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "SAVED";
        try {
            // When the service holds this map in memory, the changes below are made on that shared
            // instance as well as in the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try (FileInputStream in = new AtomicFile(getFileStreamPath(fileName)).openRead()) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // The first download recorded for a file that does not exist yet starts from
                    // an empty map, with the default size and no delete listener.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the name is stored; getFilePath later joins it with the cache directory. For
            // example, a path ending in /abc.mp3 is stored as abc.mp3.
            map.setFileName(key, new File(path).getName());
            map.setSaved(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request, key and path included, are copied so that the receiver can
        // match the result to its download.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
