/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An expand takes the
 * static loadedPlaylist, rebuilds it with tracks from four string-array resources through
 * Playlist.PlaylistExpander, and can then save it; a save writes loadedPlaylist through a new
 * loader. Each request moves status through setStatus, which also writes it to shared preferences
 * so the static status queries can read it from any context. A cancel intent is handled in
 * onStartCommand, which flags the loader and expander held in the volatile fields.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588499108_81337201b5_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.";
    private static final String ACTION_LOAD = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_ERROR = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    
    /**
     * The action and broadcast strings all begin with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1588499108_81337201b5_PlaylistManager() {
        super("Audioplayer_1588499108_81337201b5_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper below can use it; local
        // broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset in this class, so once set, every later load or expand handled by
                // this instance reports cancellation.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
            //Don't load the file if it is older than the number of milliseconds supplied here.
            //By default, 24 hours.
            long maxPlayListAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            // A null or empty name fails at once with ERROR_LOADING; when the name is null the
            // error broadcast carries no filename.
            if (filenameExtra == null || "".equals(filenameExtra)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameExtra, null);
                return;
            }
            Playlist playlist = loadPlaylist(filenameExtra, maxPlayListAge);

            // Checked after loading, so a cancel that arrives mid-load wins over a loaded result;
            // a cancelled expander left from an earlier expand also counts.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filenameExtra, null);
                return;
            }
            // When nothing was loaded, the broadcast's status extra gives the reason: NOT_FOUND,
            // STALE or ERROR_LOADING.
            if (playlist != null) {
                notifyPlaylistLoaded(playlist, filenameExtra);
            } else {
                notifyPlaylistNotLoaded(filenameExtra);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // Copied once into a local so the whole expand works from one snapshot of the static
            // field.
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                // Absent resource ids default to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(filenameExtra) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));                    
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source id and title, copies the remaining
                        // metadata, then adds tracks from four parallel arrays; it is stored in
                        // the field first so a cancel can reach it during addTracks or build.
                        playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistBuilder != null) {
                            Playlist.PlaylistExpander builder = playlistBuilder;
                            builder.description = sourcePlaylist.description;
                            builder.artwork = sourcePlaylist.artwork;
                            builder.author = sourcePlaylist.author;
                            builder.category = sourcePlaylist.category;
                            playlist = builder.addTracks(
                                resources.getStringArray(filesResId),
                                resources.getStringArray(titlesResId),
                                resources.getStringArray(descriptionsResId),
                                resources.getStringArray(trackTypesResId))
                            .build();
                        }
                    }
                }
                // A cancel during building wins over a built playlist, which is then dropped.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and loadedPlaylist all get the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    notifyPlaylistExpanded(playlist);
                    // The save runs after the expanded broadcast, so listeners see EXPANDED before
                    // SAVED or an error.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filenameExtra);
                    }                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No loaded playlist to expand, so the error carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static field holds; a null field ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, filenameExtra);
        }
    }
    
    /**
     * Success returns right after the SAVED broadcast; a null playlist, a null or empty name, or
     * an IOException all end at ERROR_SAVING with an error broadcast. The new loader is kept in
     * playlistFile, which onDestroy leaves uncancelled while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filenameExtra) {
        if (playlist != null && filenameExtra != null && !"".equals(filenameExtra)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);            
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filenameExtra);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenameExtra);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } 
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameExtra, null);
    }
    
    /**
     * Returns null when the file is not found, stale, failing, cancelled or flagged with an error.
     * When cancelled the status stays LOADING here, and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filenameExtra, long maxPlayListAge) {
        Playlist playlist = null;        
        // Stored in the field before loading so a cancel from the main thread can mark this
        // loader.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus loaderStatus = null;
            try {
                // Taken before the read, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filenameExtra);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long playlistAge = now - playlistFile.timestamp;
                    // With the default maximum of 86,400,000 ms and a timestamp 3,600,000 ms
                    // before now, the age is 3,600,000 and the file is fresh; a timestamp later
                    // than now gives a negative age and counts as stale; a maximum of 0 or less
                    // accepts any age.
                    if (maxPlayListAge <= 0 || (playlistAge >= 0 && playlistAge <= maxPlayListAge)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller's
                        // cancellation check and before loadedPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        loaderStatus = PlaylistStatus.STALE;
                    }
                } else if (!playlistFile.isCancelled()) {
                    loaderStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException, of which it is a subclass, so a missing file gets
                // its own status.
                loaderStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loaderStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (loaderStatus != null) {
                setStatus(loaderStatus);
            }
        }
        return playlist;
    }

    private void notifyPlaylistNotLoaded(String filenameExtra) {
        if (filenameExtra != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name tells the receiver why nothing was loaded.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filenameExtra);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void notifyPlaylistLoaded(Playlist playlist, String filenameExtra) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Later expand and save requests start from this static field; the broadcast carries
            // only the filename and id, not the playlist.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filenameExtra);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the source playlist, so a following save writes the expanded version.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filenameExtra) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filenameExtra);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filenameExtra, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always present; filename and id are added only when non-null, so
        // receivers must cope with either one missing.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filenameExtra != null) {
            i.putExtra(EXTRA_FILENAME, filenameExtra);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    static Intent createLoadIntent(Context context, String filenameExtra) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499108_81337201b5_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filenameExtra);
        //Default is 0 (to always load).
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;    
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Lets other code choose the playlist that the next expand or save will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * The field feeds the broadcasts in this instance, and the preference copy serves getStatus
     * callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // Mode 0 is a private preferences file; UNKNOWN is returned until a status has been
        // stored.
        SharedPreferences p = context.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager", 0);
        if (p != null) {
            if (p.contains("STATUS")) {
                retval = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_81337201b5.PlaylistManager", 0);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True for LOADING and also for EXPANDING.
        return (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
    }      

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True for SAVING and also for EXPANDING, the state that can go on into a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }    
}
