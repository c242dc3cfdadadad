/*
 * Persists a cache index from memory to disk on the IntentService worker thread. onHandleIntent
 * looks up the map AudioCacheService publishes under the requested file name and writes it through
 * writeCacheFile, which AudioCacheUpdater also uses. The service goes to the foreground on each
 * start command and leaves it in onDestroy, once the queue of requests is drained. A missing map
 * and a failed write both end as ERROR.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService published under EXTRA_FILENAME to that file in
 * the app's files directory, and reports SAVED or ERROR. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.dorrazo.gus.azmi.offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification AudioCacheSaver and AudioCacheUpdater show while they write. */
    static Notification savingNotification(Context context) {
        // Posted on the "audio_cache" channel id, and ongoing so it cannot be swiped away while
        // the write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes map to fileName in the files directory, replacing it only once complete. */
    static void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // Until finishWrite commits, the previous file contents stay recoverable. failWrite rolls
        // back to them, so a reader gets either the old index or the complete new one.
        FileOutputStream out = file.startWrite();
        try {
            // AudioCacheMap.write is synchronized on the map, so changes made to its items on
            // other threads wait until the whole snapshot is written.
            map.write(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            // Rethrown after the rollback so that callers can report ERROR.
            throw e;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before super queues the intent, so the notification is showing before the worker
        // thread starts writing.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default; it remains when no map is published under the name or when the
        // write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                writeCacheFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
