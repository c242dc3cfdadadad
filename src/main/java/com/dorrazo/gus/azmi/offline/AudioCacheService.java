package com.dorrazo.gus.azmi.offline;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.dorrazo.gus.azmi.offline.CacheItem.State.CANCELLED;
import static com.dorrazo.gus.azmi.offline.CacheItem.State.DOWNLOADED;
import static com.dorrazo.gus.azmi.offline.CacheItem.State.DOWNLOADING;
import static com.dorrazo.gus.azmi.offline.CacheItem.State.ERROR;
import static com.dorrazo.gus.azmi.offline.CacheItem.State.QUEUED;
import static com.dorrazo.gus.azmi.offline.CacheItem.State.READY;

/**
 * Implements TrackInfoLoader so that bound clients, given this instance through the binder, can
 * query and change item state and start or cancel downloads without sending intents.
 */
public class AudioCacheService extends Service implements TrackInfoLoader
{
    /**
     * Fixed capacity argument passed to every AudioCacheMap this service creates, both for the
     * initial map and for maps built while switching caches.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Maps cache file names to their in-memory maps. It is created lazily on the first store and,
     * being static, is shared by every instance of the service in the process and survives
     * onDestroy. The saver is started with only a file name, after the map has been stored here
     * under that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, which
     * matters because ConcurrentHashMap rejects null values with an exception.
     */
    static public void putCacheMap(String filename, AudioCacheMap cachemap)
    {
        if((filename == null) || (filename.length() <= 0)) return;
        if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps == null) return;
        if(cachemap != null) cacheMaps.put(filename, cachemap);
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null both for an empty name and when nothing was ever stored, so callers cannot tell
     * the two apart and treat both as "not in memory".
     */
    static public AudioCacheMap getCacheMap(String filename)
    {
        if((filename == null) || (filename.length() <= 0)) return null;
        if(cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Records in the private preferences file "AudioCacheService" (mode 0 is MODE_PRIVATE) that a
     * cache file should not be loaded for merging again, under the key "notfound_" plus the file
     * name. mergeAndDelete reads this flag and returns early when it is set. apply writes
     * asynchronously, so the flag is visible in memory at once but reaches disk later.
     */
    @SuppressLint("ApplySharedPref")
    static private void markNotFound(@NonNull Context context, String filename)
    {
        if((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", 0);
        if(settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if(editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Name of the cache file whose map is in cacheMap. It starts empty, which selectCache treats
     * as "nothing selected yet" and answers by merging the current contents into the first
     * selected cache.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts loading this file once the running save ends,
     * whether it was saved, cancelled or failed; loadCache and the loader receiver clear it when
     * they handle the same name.
     */
    private String queuedFileName = "";
    /**
     * File the saver is currently writing, or empty. startSaver refuses to start a second save
     * under this name, and saver replies naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * File the loader is currently reading, or empty. loadCache refuses a second load of this
     * name, and loader replies for other files are ignored unless they are merge replies.
     */
    private String loadingFileName;
    /**
     * Keys handed to the downloader that have not yet reported an end. download returns early for
     * them. The set is created lazily and set back to null whenever it becomes empty, so null
     * means no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Used both to receive helper replies and to send this service's own broadcasts, so everything
     * stays within the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built once and reused, so each progress update rebuilds the same notification; settings made
     * by one caller persist into later builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Turns the delete result reported by a map into either a DELETED broadcast or an ERROR
     * broadcast with a localized message naming the path. activateCache and
     * readdResultIntoCurrentCacheMap attach it to each map they make current.
     */
    private AudioCacheMap.DeleteResultListener cacheEventListener = new AudioCacheMap.DeleteResultListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean result)
        {
            if(result) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Exists from construction, before onCreate, so the item accessors have a map to use; onCreate
     * replaces it only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheEventListener);
    /**
     * Optional external listener that receives the same state changes as the broadcast; it may be
     * null.
     */
    private TrackInfoLoader.StatusListener statusListener;
    /**
     * Each item state change in an attached map stamps lastChangeTime, which makes
     * hasUnsavedChanges true until a save started later completes, then broadcasts the change and
     * forwards it to the external listener if one is set.
     */
    private TrackInfoLoader.StatusListener itemStatusListener = new TrackInfoLoader.StatusListener()
    {
        @Override
        public final void onStatusChange(String key, CacheItem.State newState)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newState);
            if(statusListener != null) statusListener.onStatusChange(key, newState);
        }
    };

    /**
     * Number of downloads started while in the foreground. startForegroundNotification raises it;
     * the receivers lower it as downloads end, clamp it at zero and, on reaching zero, save and
     * leave the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last item change, also stamped when a cache is loaded or
     * merged so that result gets saved.
     */
    private long lastChangeTime;
    /**
     * Set to saveStartTime when the saver reports SAVED, never to the completion time.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds at which the latest save was started.
     */
    private long saveStartTime;

    /**
     * Gets the broadcast manager first, because every receiver registered below and every
     * broadcast helper uses it, and initializes CacheSettings before download or deleteCache query
     * whether caching is enabled.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Set up notification channel (Android 8.0 Oreo and up only):
        if(Build.VERSION.SDK_INT >= 26)
        {
            String name = getString(R.string.audio_manager_notification_channel);
            // The id must equal NOTIFICATION_CHANNEL_ID, which getNotificationBuilder uses; on
            // Android 8.0 and later a notification posted to a channel that does not exist is not
            // shown.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);  // IMPORTANCE_LOW = without sound
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY map with a private one so that state changes are not written
        // into a map other code may share.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheEventListener);
        // Attaching the listener here makes state changes in the initial map count toward unsaved
        // changes and reach clients as broadcasts.
        cacheMap.statusListener = itemStatusListener;
        // Each filter lists exactly the reply actions that the matching receiver's onReceive
        // compares against, so an action added to one place needs a branch or a filter entry in
        // the other to have any effect.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorrazo.gus.azmi.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorrazo.gus.azmi.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver for any name is allowed.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadCache for any name is allowed.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorrazo.gus.azmi.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorrazo.gus.azmi.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action. Save and load fall back to the current cache file when
     * the filename extra is missing or empty; download and delete read the source URI as the item
     * key.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals(ACTION_START))
        {
        }
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with currentFileName "a" and no filename extra, the save targets "a"; with
            // both empty, the name stays empty and startSaver returns without doing anything.
            if(((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With the flag unset the save runs unconditionally; with it set the save runs only
            // when an item changed after the last completed save started.
            if(!onlyIfChanged || hasUnsavedChanges()) saveCache(fileName);
        }
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if(((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) fileName = currentFileName;
            loadCache(fileName);
        }
        else if(action.equals(ACTION_SET_ITEM))
        {

        }
        else if(action.equals(AudioCacheService.ACTION_DOWNLOAD))
        {
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            // The autoplay PendingIntent is carried through the downloader and fired by a receiver
            // when the file is in place.
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(AudioCacheService.ACTION_DELETE))
        {
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCache(key);
        }
        // START_NOT_STICKY tells the system not to recreate the service for these commands if its
        // process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients get a binder constructed around this instance, which is how they reach the
        // TrackInfoLoader methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save so no helper reply arrives after
        // cleanup; clearing savingFileName here also means startSaver's in-flight check cannot
        // block that save.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, because the saver is handed the map stored under
        // currentFileName; the save runs in the separate saver service and its reply is no longer
        // received here.
        saveIfChanged();
        if(cacheMap != null)
        {
            // The map can stay reachable through the static cacheMaps after this service ends, so
            // its listeners are detached and it cannot call back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Prefixes for the actions, broadcasts and extras below. The helper services' own action and
     * broadcast strings appear as literals elsewhere in this class.
     */
    static private final String AUDIO_CACHE_SERVICE = "com.dorrazo.gus.azmi.offline.AudioCache";
    static private final String AUDIO_CACHE_ACTION = AUDIO_CACHE_SERVICE + ".action";
    static private final String AUDIO_CACHE_EXTRA = "com.dorrazo.gus.azmi.offline.extra";

    static private final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Sent to the downloader as the value for its accept header.
     */
    static private final String ACCEPT_HEADER = "audio/*";

    static final public String ACTION_START = AUDIO_CACHE_ACTION + ".START";
    static final public String ACTION_SAVE_CACHE = AUDIO_CACHE_ACTION + ".SAVE_CACHE";
    static final public String ACTION_LOAD_CACHE = AUDIO_CACHE_ACTION + ".LOAD_CACHE";
    static final public String ACTION_SET_ITEM = AUDIO_CACHE_ACTION + ".SET_ITEM";

    static final public String ACTION_DOWNLOAD = AUDIO_CACHE_ACTION + ".DOWNLOAD";
    static final public String ACTION_DELETE = AUDIO_CACHE_ACTION + ".DELETE";

    /**
     * Broadcasts this service sends to its clients through the local broadcast manager.
     */
    static final public String BROADCAST_ALREADY_IN_CACHE = AUDIO_CACHE_SERVICE + ".broadcast.ALREADY_IN_CACHE";
    static final public String BROADCAST_DOWNLOADING = AUDIO_CACHE_SERVICE + ".broadcast.DOWNLOADING";
    static final public String BROADCAST_DOWNLOADED = AUDIO_CACHE_SERVICE + ".broadcast.DOWNLOADED";
    static final public String BROADCAST_DELETED  = AUDIO_CACHE_SERVICE + ".broadcast.DELETED";
    static final public String BROADCAST_STATUS_CHANGE  = AUDIO_CACHE_SERVICE + ".broadcast.STATUS_CHANGE";

    static final public String BROADCAST_CACHE_SAVED = AUDIO_CACHE_SERVICE + ".broadcast.SAVED";
    static final public String BROADCAST_CACHE_LOADED = AUDIO_CACHE_SERVICE + ".broadcast.LOADED";
    /**
     * Sent by broadcastCancelled, which both the saver and the loader receivers use when their
     * helper reports cancellation.
     */
    static final public String BROADCAST_UPDATER_CANCELLED = AUDIO_CACHE_SERVICE + ".broadcast.CANCELLED";
    static final public String BROADCAST_ERROR = AUDIO_CACHE_SERVICE + ".broadcast.ERROR";

    /**
     * Extras shared by incoming commands, intents sent to helper services, helper replies and
     * outgoing broadcasts.
     */
    static final public String EXTRA_FROM_URI = AUDIO_CACHE_EXTRA + ".FROM_URI";
    static final public String EXTRA_TO_PATH = AUDIO_CACHE_EXTRA + ".TO_PATH";
    static final public String EXTRA_AUTOPLAY = AUDIO_CACHE_EXTRA + ".AUTOPLAY";
    static final public String EXTRA_AUTOPLAY_INTENT = AUDIO_CACHE_EXTRA + ".AUTOPLAY_INTENT";
    static final public String EXTRA_OVERWRITE = AUDIO_CACHE_EXTRA + ".OVERWRITE";
    static final public String EXTRA_FILENAME = AUDIO_CACHE_EXTRA + ".FILENAME";
    static final public String EXTRA_STATUS = AUDIO_CACHE_EXTRA + ".STATUS";
    static final public String EXTRA_FILE = AUDIO_CACHE_EXTRA + ".FILE";
    static final public String EXTRA_ONLY_IF_CHANGED = AUDIO_CACHE_EXTRA + ".ONLY_IF_CHANGED";
    static final public String EXTRA_ERROR_MESSAGE = AUDIO_CACHE_EXTRA + ".ERROR_MESSAGE";
    static final public String EXTRA_MERGE_AND_DELETE = AUDIO_CACHE_EXTRA + ".MERGE_AND_DELETE";
    static final public String EXTRA_ACCEPT_HEADER = AUDIO_CACHE_EXTRA + ".ACCEPT_HEADER";
    static final public String EXTRA_AUDIO_CACHE_FILENAME = AUDIO_CACHE_EXTRA + ".AUDIO_CACHE_FILENAME";
    static final public String EXTRA_TIMESTAMP = AUDIO_CACHE_EXTRA + ".TIMESTAMP";
    static final public String EXTRA_UNACCEPTABLE_MIME_TYPES = AUDIO_CACHE_EXTRA + ".UNACCEPTABLE_MIME_TYPES";
    static final public String EXTRA_KEY = AUDIO_CACHE_EXTRA + ".KEY";
    static final public String EXTRA_PATH = AUDIO_CACHE_EXTRA + ".PATH";
    static final public String EXTRA_PROGRESS_BYTES = AUDIO_CACHE_EXTRA + ".PROGRESS_BYTES";
    static final public String EXTRA_TOTAL_BYTES = AUDIO_CACHE_EXTRA + ".TOTAL_BYTES";

    /**
     * Switches the active cache to another file. An empty name and the already current name are
     * ignored. Otherwise the current map is stored under its name and saved before activateCache
     * replaces cacheMap, so its changes are not lost. Example: current "a", selecting "b" stores
     * and saves "a", then activates "b" without merging. With no map at all nothing is saved and
     * the new cache is activated without merging.
     */
    @Override
    public final void selectCache(String fileName)
    {
        if (fileName.length() <= 0) return;
        if (cacheMap != null)
        {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0)
            {
                // No cache file selected yet, so the current contents are merged into the new cache if it is in memory:
                activateCache(fileName, true);
                return;
            }
            // Save contents of current cache:
            AudioCacheService.putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        activateCache(fileName, false);
    }

    /**
     * If no map for the name is in memory, a fresh empty map becomes current, is stored under the
     * name and the loader is started; the merge flag has no effect in this path. When the loader
     * later reports LOADED for the current file, the receiver calls this again with merge set, and
     * whatever map is then stored under the name becomes current and absorbs the items of
     * cacheMap.
     */
    private void activateCache(String fileName, boolean merge)
    {
        // Retrieve new cache map from memory, or if needed from disk:
        AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
        if (newCache == null)
        {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheEventListener);
            cacheMap.statusListener = itemStatusListener;
            AudioCacheService.putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        }
        else
        {
            newCache.deleteListener = cacheEventListener;
            newCache.statusListener = itemStatusListener;
            // Items move from the old current map into the new one, never the other way round; the
            // identity check keeps a map from being merged into itself.
            if (merge && (cacheMap != null) && (newCache != cacheMap)) newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        // Set only after cacheMap has been replaced, so the name and map change together before
        // control returns.
        currentFileName = fileName;
    }

    /**
     * Allows one load per name at a time: loadingFileName is set before the loader starts and
     * cleared by the loader receiver when it replies. Clearing a matching queuedFileName keeps the
     * saver receiver from starting the same load again.
     */
    final void loadCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) queuedFileName = "";
    }

    @Override
    public final String getCacheDirectory()
    {
        // Returns an empty string when there is no map.
        String result = "";
        if (cacheMap != null) result = cacheMap.getDirectory();
        return result;
    }

    /**
     * Saves the current map under the given name regardless of whether anything changed.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Uses the same test as the ONLY_IF_CHANGED save command and targets the current cache file.
     */
    private void saveIfChanged()
    {
        if (!hasUnsavedChanges()) return;
        startSaver(currentFileName, cacheMap);
    }

    /**
     * The parameter shadows the field, so the map passed in, not necessarily the current one, is
     * stored under the file name and saved. The map is stored before the saver starts, and only
     * the name travels in the intent. saveStartTime is taken at launch so the SAVED reply marks as
     * saved only changes made before this moment. ContextCompat.startForegroundService uses
     * startForegroundService on Android 8.0 and later and startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName == null || fileName.length() <= 0) return;
        if(cacheMap == null) return;
        if(fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(fileName, cacheMap);
        intent.putExtra(EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    @SuppressLint("ApplySharedPref")
    public final void mergeAndDelete(String fileName)
    {
        // Loads the given cache file so it can be merged into the current cache and deleted afterwards,
        // unless that file is already known to be missing:
        if (fileName.length() <= 0) return;
        boolean notFound = false;
        if (fileName.length() > 0)
        {
            SharedPreferences settings = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) notFound = settings.getBoolean("notfound_" + fileName, false);
        }
        // A file flagged by markNotFound, either after an earlier successful merge or after the
        // loader reported it missing, is not loaded again.
        if (notFound) return;
        // The current file is not merged into itself; readdResultIntoCurrentCacheMap refuses that
        // name as well.
        if (fileName.equals(currentFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        // loadingFileName is not set here, so a merge load can run alongside a normal load; its
        // replies are told apart by the merge extra, which the loader receiver reads back.
        startService(intent);
    }

    //region Item state

    @Override
    public final void setItemState(String key, CacheItem.State newState)
    {
        if (cacheMap != null) cacheMap.setState(key, newState);
    }

    @Override
    public final void setItemSaved(String key, boolean saved)
    {
        if (cacheMap != null) cacheMap.setSaved(key, saved);
    }

    @Override
    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setItemProgressState(String key, int progress, CacheItem.State newState)
    {
        if (cacheMap != null) cacheMap.setProgressAndState(key, progress, newState);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers can use the
     * result without a null check.
     */
    @Override
    public final CacheItem getCacheItem(String key)
    {
        CacheItem result;
        if(cacheMap != null) result = cacheMap.getItem(key);
        else result = CacheItem.empty();
        return result;
    }

    //endregion Item state

    //region Internal tracking

    @Override
    public final boolean isItemTracked(String key)
    {
        boolean result = false;
        if(cacheMap != null) result = cacheMap.contains(key);
        return result;
    }

    @Override
    public final boolean isCached(String key)
    {
        boolean result = false;
        if(cacheMap != null) result = cacheMap.isCached(key);
        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    @Override
    public final String getCachePath(String key)
    {
        String result = "";
        if(cacheMap != null) result = cacheMap.getFilePath(key);
        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    @Override
    public final String getCacheName(String key)
    {
        String result = "";
        if(cacheMap != null) result = cacheMap.getName(key);
        return result;
    }

    //endregion Internal tracking

    //region Download

    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False when no set exists, which is how an emptied set is represented, and for a null key.
     */
    final boolean isPendingDownload(String key)
    {
        boolean result = false;
        if(pendingDownloads == null) return false;
        if(key == null) return false;
        if(pendingDownloads.contains(key)) result = true;
        return result;
    }

    /**
     * Starts a download without overwriting, without autoplay and without a PendingIntent.
     */
    @Override
    public final boolean requestDownload(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the request is handled: already pending, already cached with its file
     * present, or a download started. Returns false without a map, for an empty key, or when
     * caching is disabled. Example: a key the map reports as cached whose file exists, with
     * overwrite false, becomes READY and an ALREADY_IN_CACHE broadcast is sent without touching
     * the network; if that file was removed from disk, the request falls through and downloads it
     * again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent)
    {
        if(isPendingDownload(key)) return true;
        if (cacheMap != null)
        {
            if ((key != null) && (key.length() > 0))
            {
                // Check for existing file:
                if (!overwrite && cacheMap.isCached(key))
                {
                    String fileName = cacheMap.getFilePath(key);
                    if ((new File(fileName)).exists())
                    {
                        cacheMap.setState(key, READY);
                        broadcastAlreadyInCache(key, fileName);
                        return true;
                    }
                }
                // Download:
                if (CacheSettings.isEnabled())
                {
                    // QUEUED is set before the downloader starts, so cancelDownload, which acts
                    // only on QUEUED or DOWNLOADING items, can cancel the request at once.
                    cacheMap.setState(key, QUEUED);
                    final String cacheDirString = cacheMap.getDirectory();
                    File cacheDir = new File(cacheDirString);
                    // The result of mkdirs is not checked; it also returns false when the
                    // directory already exists.
                    cacheDir.mkdirs();
                    // The generated name is stored in the map before the intent is built, because
                    // the destination path below is read back from the map with getFilePath.
                    final String cacheFileString = cacheMap.createFileName(key);
                    cacheMap.setFileName(key, cacheFileString);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                    i.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getFilePath(key));
                    i.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, AudioCacheService.ACCEPT_HEADER);
                    i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    // The active cache file name travels with the download and comes back in every
                    // downloader reply, where the receiver compares it with currentFileName to
                    // tell whether the download belongs to the active cache.
                    i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    i.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (intent != null) i.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, intent);
                    i.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add(("text/html"));
                    i.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    // The foreground notification is posted and the count raised before the
                    // downloader starts, so replies from the downloader always find the count
                    // already raised for this download.
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    startForegroundNotification(notification);
                    startService(i);
                    // The DOWNLOADING reply adds the key again, which the set ignores.
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a CANCELLED
     * broadcast from the downloader, which sets the item to CANCELLED and lowers the active
     * download count.
     */
    @Override
    public final void cancelDownload(String key)
    {
        if (cacheMap != null)
        {
            if ((key != null) && (key.length() > 0))
            {
                CacheItem.State newState = cacheMap.getState(key);
                if ((newState == QUEUED) || (newState == DOWNLOADING))
                {
                    Intent i = new Intent("com.dorrazo.gus.azmi.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    i.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                    i.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(i);
                }
            }
        }
    }

    /**
     * Returns false when there is nothing to delete (no map, empty key, caching disabled or item
     * not cached) and true otherwise. An item without a path returns true unchanged. The actual
     * deletion finishes later and its result is reported by broadcast. Afterwards the item stays
     * tracked as READY with saved cleared, so it can be downloaded again.
     */
    @Override
    public final boolean deleteCache(String key)
    {
        if(cacheMap == null) return false;
        if((key == null) || (key.length() <= 0)) return false;
        if(!CacheSettings.isEnabled()) return false;
        if(!cacheMap.isCached(key)) return false;
        final String fileName = cacheMap.getFilePath(key);
        if((fileName == null) || (fileName.length() <= 0)) return true;
        File file = new File(fileName);
        if(file.exists())
        {
            // The callback runs after the delete task finishes, by which time this method has
            // already returned true.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onDeleted(boolean result)
                {
                    if(result)
                    {
                        cacheMap.setSaved(key, false);
                        cacheMap.setState(key, READY);
                        broadcastDeleted(key, fileName);
                    }
                    else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                }
            }).execute(fileName);
        }
        else
        {
            cacheMap.setSaved(key , false);
            cacheMap.setState(key , READY);
        }
        return true;
    }

    private void startForegroundNotification(Notification notification)
    {
        // Every download that is started raises this count. The receivers lower it as downloads
        // end, and they leave the foreground state once it reaches zero.
        ++activeDownloads;
        // The same notification id is used by progress updates in FileDownloaderReceiver, so those
        // updates replace this foreground notification rather than adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Tells clients the item's file is already present, giving the source URI and the local path.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name string and the item key under EXTRA_FILE.
     */
    private void broadcastStatusChange(String key, CacheItem.State newState)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newState.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by deleteCache's callback and by cacheEventListener when a map reports a
     * successful delete.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 ms and a save started at 1500 ms that reports SAVED give 1000 >
     * 1500 false, so nothing is unsaved; a later change at 1600 ms makes it true again. Both
     * values start at zero, so a fresh service has nothing unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification base once on the "audio_cache" channel as an ongoing, alert-once
     * notification; callers then set the content text and progress they need before build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //endregion Download

    // Merges a cache that was loaded for merging into the current cache, then deletes its file.
    private boolean readdResultIntoCurrentCacheMap(String fileName)
    {
        if ((fileName == null) || (fileName.length() <= 0) || fileName.equals(currentFileName)) return false;
        AudioCacheMap loadedCache = AudioCacheService.getCacheMap(fileName);
        if (loadedCache == null) return false;
        loadedCache.deleteListener = cacheEventListener;
        loadedCache.statusListener = itemStatusListener;
        // Same merge direction as in activateCache: the current items go into the loaded map, and
        // the identity check keeps a map from being merged into itself.
        if ((loadedCache != cacheMap) && (cacheMap != null)) loadedCache.merge(cacheMap);
        cacheMap = loadedCache;
        AudioCacheService.putCacheMap(currentFileName, cacheMap);
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();
        if (file.exists())
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onDeleted(boolean result)
                {
                }
            }).execute(path);
        }
        AudioCacheService.markNotFound(this, fileName);
        if (cacheMaps != null) cacheMaps.remove(fileName);
        return true;
    }

    //region Broadcast receivers

    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients a cache file was loaded or merged into the current cache.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both saver and loader cancellations, carrying the file name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_UPDATER_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty EXTRA_FILE, so it names no particular item and
     * carries no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item key and a message, unlike the generic error.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader replies. A reply is acted on when it names the current cache file or the
     * active map already tracks its key. The action branches are separate if statements, but an
     * action equals at most one of the strings, so at most one runs. cacheMap is read without a
     * null check; onDestroy unregisters this receiver before setting cacheMap to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = false;
            if ((audioFileName != null) && (audioFileName.equals(currentFileName))) isCurrent = true;
            if ("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        cacheMap.setState(key, DOWNLOADING);
                        // A download reported as running becomes pending here even if it was
                        // started before the key was added by download.
                        addPendingDownload(key);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                        i.putExtra(AudioCacheService.EXTRA_TO_PATH, fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        cacheMap.setSaved(key, true);
                        cacheMap.setState(key, DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        // A CanceledException from send is ignored; the download is still recorded
                        // as finished.
                        if (autoplay)
                        {
                            PendingIntent pi = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) try
                            {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                        // Only downloads of the current cache, or keys still pending, lower the
                        // count. Example: two downloads raised it to 2; the first end lowers it to
                        // 1 and the service stays in the foreground; the second reaches 0, so
                        // changes are saved and stopForeground(true) removes the notification.
                        boolean updatePending = false;
                        if (isCurrent || isPendingDownload(key)) updatePending = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, fileName);
                        if (updatePending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // The save is started while the service is still in the
                                // foreground, before the notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent)
                    {
                        // The download belongs to another cache file, so let the updater store it there:
                        String audioCacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
                        String downloadedPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The updater is asked only when the cache file name, the key and the
                        // downloaded path are all non-empty. A download for another cache file
                        // whose key is also tracked in the active map is handled by both the block
                        // above and this one.
                        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty())
                        {
                            if ((key != null) && !key.isEmpty())
                            {
                                if ((downloadedPath != null) && !downloadedPath.isEmpty())
                                {
                                    Intent i = new Intent("com.dorrazo.gus.azmi.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // The downloader's extras are copied first, so the autoplay
                                    // flag and PendingIntent reach the updater; its SAVED reply
                                    // then fires autoplay in AudioCacheUpdaterReceiver.
                                    if (intent != null) i.putExtras(intent.getExtras());
                                    i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                                    i.putExtra(AudioCacheService.EXTRA_KEY, key);
                                    i.putExtra(AudioCacheService.EXTRA_PATH, downloadedPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        // Byte counts default to zero when the downloader omits them, and are cast
                        // to int for the notification progress bar.
                        long progress = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                        long max = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (fileName == null) fileName = "";
                        else
                        {
                            // Only the last path segment is shown, with backslash as a fallback
                            // separator; example: "/x/y/song.mp3" becomes "song.mp3", and a name
                            // with no separator is shown unchanged.
                            int separator = fileName.lastIndexOf('/');
                            if (separator < 0) separator = fileName.lastIndexOf('\\');
                            if (separator >= 0) fileName = fileName.substring(separator + 1);
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                        // Posting with the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        // The key leaves the pending set and lowers the count in the same way as a
                        // completed download, but no download broadcast is sent; clients see the
                        // CANCELLED state through the status broadcast.
                        cacheMap.setState(key, CANCELLED);
                        boolean updatePending = false;
                        if (isCurrent || isPendingDownload(key)) updatePending = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (updatePending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The downloader's own message is passed on when present; otherwise a generic error
            // without an item key is broadcast. Bookkeeping then matches the other end states.
            if ("com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        cacheMap.setState(key, ERROR);
                        String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) broadcastErrorMessage(key, errorMessage);
                        else broadcastError();
                        boolean updatePending = false;
                        if (isCurrent || isPendingDownload(key)) updatePending = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (updatePending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. Only replies naming savingFileName are acted on, so a late reply for
     * an older save is ignored. Each end state clears savingFileName and starts any queued load,
     * so a queued load waits until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dorrazo.gus.azmi.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Example: with savingFileName "a", a SAVED reply for "b" leaves every field
                // unchanged.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if((fileName != null) && (fileName.equals(savingFileName)))
                {
                    // lastSaveTime takes the time the save started, so item changes made while the
                    // saver was writing still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction(BROADCAST_CACHE_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if("com.dorrazo.gus.azmi.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if((fileName != null) && (fileName.equals(savingFileName)))
                {
                    // lastSaveTime is left unchanged, so the changes still count as unsaved and
                    // the next save will include them.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if("com.dorrazo.gus.azmi.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if((fileName != null) && (fileName.equals(savingFileName)))
                {
                    // As with cancellation, the changes still count as unsaved; the generic error
                    // broadcast does not name the file.
                    broadcastError();
                    savingFileName = "";
                    if((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Replies carrying the merge extra come from mergeAndDelete and are
     * matched by that flag, because mergeAndDelete does not set loadingFileName; other replies are
     * matched against loadingFileName or currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0))
                {
                    boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (merge)
                    {
                        // lastChangeTime is stamped only when the merge took place, so the merged
                        // items get saved by the next change-dependent save.
                        if(readdResultIntoCurrentCacheMap(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // The loaded map replaces the empty placeholder made by activateCache and
                        // absorbs any items added while loading.
                        activateCache(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) loadingFileName = "";
                }
            }
            if ("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName)))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Flagging the name keeps mergeAndDelete from asking the loader for this missing
                // file again; no error is broadcast for merge loads.
                if (merge) AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                else
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast or flag, so a later
                // mergeAndDelete for the same name tries again.
                if (!merge)
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads stored into another cache file. These replies carry
     * the key under EXTRA_KEY and the path under EXTRA_PATH rather than the downloader extras, and
     * the branches act only on a non-empty key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorrazo.gus.azmi.offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    // Autoplay for downloads of another cache file fires here, after the updater
                    // has recorded the file, using the PendingIntent copied from the downloader
                    // reply.
                    if (autoplay)
                    {
                        PendingIntent pi = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) try
                        {
                            pi.send();
                        }
                        catch (PendingIntent.CanceledException ignored)
                        {
                        }
                    }
                    // If the downloader receiver already removed the key, this reply only
                    // rebroadcasts DOWNLOADED; otherwise it also ends the pending entry and lowers
                    // the count, leaving the foreground at zero.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            if ("com.dorrazo.gus.azmi.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // Only bookkeeping is done for a cancelled update; no broadcast is sent to
                    // clients.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dorrazo.gus.azmi.offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // Only bookkeeping is done for a failed update; no error broadcast is sent to
                    // clients.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //endregion Broadcast receivers

}
