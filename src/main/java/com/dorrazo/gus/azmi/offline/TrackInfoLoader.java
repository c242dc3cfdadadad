/*
 * Declares what the offline cache offers, keyed by track uri: choosing its index file, reading and
 * setting an item's state, saved flag and progress, checking whether a track is tracked or cached,
 * and requesting, cancelling or deleting downloads.
 */
package com.dorrazo.gus.azmi.offline;

/**
 * What the offline cache offers its clients. Keys are track uris.
 */
public interface TrackInfoLoader {

    interface StatusListener {
        void onStatusChange(String key, CacheItem.State newState);
    }

    void selectCache(String fileName);

    String getCacheDirectory();

    void setItemState(String key, CacheItem.State newState);

    void setItemSaved(String key, boolean saved);

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, CacheItem.State newState);

    CacheItem getCacheItem(String key);

    boolean isItemTracked(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    String getCacheName(String key);

    boolean requestDownload(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);
}
