package com.dorrazo.gus.azmi.offline;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: track uri to CacheItem, oldest first. When it holds more than cacheSize items,
 * the oldest is dropped and its cached file deleted, reported through deleteListener.
 * <p/>
 * AudioCacheService changes it on the main thread while the loader, saver and updater read or
 * write it on their worker threads, so every access is synchronized. The status listener is called
 * outside the lock.
 * <p/>
 * File format (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater): DataOutputStream with int
 * version 1, int count, then per item UTF key, UTF fileName, boolean saved, UTF state name, int
 * progress.
 */
public class AudioCacheMap {

    private static final int VERSION = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    TrackInfoLoader.StatusListener statusListener;
    DeleteResultListener deleteListener;

    private final int cacheSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int cacheSize, DeleteResultListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /** Puts other's items into this map; they replace items under the same key. */
    void merge(AudioCacheMap other) {
        List<String> keys = new ArrayList<>();
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                copies.add(new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) items.put(keys.get(i), copies.get(i));
            trim();
        }
    }

    /** Item for key; a new one is added when key is not tracked yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    void setState(String key, CacheItem.State state) {
        TrackInfoLoader.StatusListener listener;
        synchronized (this) {
            item(key).state = state;
            listener = statusListener;
        }
        if (listener != null) listener.onStatusChange(key, state);
    }

    synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressAndState(String key, int progress, CacheItem.State state) {
        TrackInfoLoader.StatusListener listener = null;
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            if (item.state != state) listener = statusListener;
            item.state = state;
        }
        if (listener != null) listener.onStatusChange(key, state);
    }

    /** A copy of the item, or CacheItem.empty() for a key that is not tracked. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** Full path of the item's cached file, or "" when it has none. */
    synchronized String getFilePath(String key) {
        String name = getName(key);
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** A file name unique to the uri: the MD5 of the uri, plus the extension of its path. */
    String createFileName(String key) {
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
                extension = segment.substring(dot);
            }
        }
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return name + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(key.hashCode()) + extension;
        }
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** Drops the oldest items while there are more than cacheSize, deleting their files. */
    private void trim() {
        while (items.size() > cacheSize) {
            String key = items.keySet().iterator().next();
            String path = getFilePath(key);
            if (items.remove(key).saved && path.length() > 0) {
                boolean result = new File(path).delete();
                if (deleteListener != null) deleteListener.onDeleteResult(key, path, result);
            }
        }
    }

    /**
     * Path of the cached copy of key in the cache index fileName, or "" when there is none on
     * storage. The index is the one AudioCacheService keeps in memory, else the one it saved.
     */
    static String findCachedFile(Context context, String fileName, String key) {
        CacheSettings.init(context);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            try (FileInputStream in = new AtomicFile(context.getFileStreamPath(fileName)).openRead()) {
                map = read(in);
            } catch (IOException e) {
                return "";
            }
        }
        String path = map.isCached(key) ? map.getFilePath(key) : "";
        return !path.isEmpty() && new File(path).exists() ? path : "";
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeBoolean(item.saved);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != VERSION) throw new IOException("Unknown cache file version");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            item.fileName = data.readUTF();
            item.saved = data.readBoolean();
            try {
                item.state = CacheItem.State.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
