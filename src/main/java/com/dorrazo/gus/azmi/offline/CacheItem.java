package com.dorrazo.gus.azmi.offline;

/**
 * One entry of the offline cache, keyed by the track's uri in AudioCacheMap. The player screen
 * and AudioCacheService share the one State enum.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** File name inside the cache directory, "" until a download is started. */
    public String fileName = "";
    public State state = State.NONE;
    /** True while the cached file is complete on storage. */
    public boolean saved;
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        state = other.state;
        saved = other.saved;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
