/*
 * Each request runs on the IntentService worker thread. It names a cache index file, which is read
 * through AtomicFile and parsed by AudioCacheMap.read, and the parsed map is handed to
 * AudioCacheService. A local broadcast then reports the outcome, with the file name and the merge
 * flag carried along so the receiver can decide what to do with the loaded map.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files directory, publishes it with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR. Requests run one
 * at a time, in order.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // AtomicFile.openRead falls back to a leftover backup if a write was interrupted. A
        // missing file throws FileNotFoundException, which is caught before the general
        // IOException because it is a subclass of it.
        try (FileInputStream in = new AtomicFile(getFileStreamPath(fileName)).openRead()) {
            // putCacheMap is reached only after a complete parse, so a truncated file or one with
            // the wrong version never replaces the map the service holds.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is the action suffix, for example BROADCAST followed by LOADED.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag defaults to false when the request lacks it, and it is echoed back unchanged.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
