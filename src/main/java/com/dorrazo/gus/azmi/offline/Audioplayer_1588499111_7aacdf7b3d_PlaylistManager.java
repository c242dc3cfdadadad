package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for managing playlists
 */
public class Audioplayer_1588499111_7aacdf7b3d_PlaylistManager extends IntentService {

    /**
     * the extras fields
     */
    
    private static final String EXTRA_PREFIX = "com.dorrazo.gus.azmi.offline.PlaylistManager";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    
    /**
     * the actions supported in start commands / intents sent to the service
     */
    
    private static final String ACTION_PREFIX =
            "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_7aacdf7b3d.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * the actions supported by broadcasts sent by the service
     */
    
    private static final String BROADCAST_ACTION_PREFIX = 
            ACTION_PREFIX + "broadcast.";
    
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    
    private static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    
    /**
     * the shared preferences file name / keys
     */
    
    private static final String SHARED_PREFS_FILE_NAME = 
            "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_7aacdf7b3d.PlaylistManager";
    
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    
    /**
     * the playlist currently being managed by this service
     */
    private static Playlist currentPlaylist;
    
    /**
     * The playlist loader (if any)
     */
    private volatile Playlist.PlaylistFile loader;
    
    /**
     * The playlist expander (if any)
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * The playlist manager status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Whether a cancel intent has been received.
     */
    private volatile boolean cancelled;
    
    /**
     * The broadcast manager used to broadcast results back to the UI (if still
     * existing)
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Create an intent that will result in a load of the playlist with the given
     * filename.
     * @param context the context
     * @param filename the filename
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so the load action is delivered to this service and no
        // other.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588499111_7aacdf7b3d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // load the playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Create an IntentService with the given name
     */
    public Audioplayer_1588499111_7aacdf7b3d_PlaylistManager() {
        // IntentService uses this name for its single worker thread.
        super(Audioplayer_1588499111_7aacdf7b3d_PlaylistManager.class.getSimpleName());
    }
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void onCreate() {
        // The broadcast manager is set here, before any intent reaches onHandleIntent, which
        // relies on it.
        super.onCreate();
        
        // create a broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

            
    /**
     * Load the playlist with the given filename
     * @param filename the name of the playlist file storing the playlist
     * @return the loaded playlist, or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        // create a playlist file
        Playlist playlist = null;
        // Kept in a volatile field so onStartCommand and onDestroy, on the main thread, can mark
        // this load cancelled while the worker thread runs it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // load the playlist file
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    
                    // Age of the saved file. For example, with a max age of 86,400,000 ms and a
                    // save made 90,000,000 ms ago, the result is 90,000,000, so the playlist is
                    // STALE. A save timestamp in the future gives a negative age, which is also
                    // STALE.
                    long savedTime = (currentTime - loader.savedTimeMillis);
                    
                    // check whether the playlist is up-to-date
                    if ((maxAgeMillisecs > 0L) && ((savedTime < 0L) || (savedTime > maxAgeMillisecs))) {
                        
                        // the playlist was saved too long ago (or before
                        // current time due to time being out of sync...)
                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        
                        // the playlist is up-to-date, so load it
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService hears of the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for stale, missing, unreadable, cancelled or failed loads. A cancelled or failed
        // load sets no status here, so it stays LOADING.
        return playlist;
    }
    
    /**
     * Save the given playlist to the given file
     * @param playlist the playlist
     * @param filename the name of the file to store the playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist, a null or empty filename, or an IOException. All of
        // these end in ERROR_SAVING and an error broadcast.
        boolean saved = false;
        
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	
            // the playlist and filename are valid
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving. onDestroy leaves it running while the status
            // is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Sent after SAVED is stored, so receivers calling readStatus already see
                    // SAVED.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Set the status of the playlist manager to the given status and save it in the
     * shared preferences associated with the playlist manager
     * @param status the playlist manager status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read it. It
        // is also persisted so other components can read it through readStatus.
        this.status = status;
        saveStatus(SHARED_PREFS_KEY_STATUS, status);
    }
    
    /**
     * Send a local broadcast message describing the playlist save
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Save the status with the given preferences key
     * @param key the preferences key
     * @param status the status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error intent
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the failing status so receivers can tell the kind of failure apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Handle the intent
     * @param intent the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long MAX_NUM_MILLISECS_IN_A_DAY = 1000L * 60L * 60L * 24L;
                // Without the extra, a load accepts saves up to one day old (86,400,000 ms).
                // createLoadIntent passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_NUM_MILLISECS_IN_A_DAY);
                
                // check that a non-empty filename is given
                if ((filename == null) || "".equals(filename)) {
                    // Rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                
                // check whether the operation was cancelled
                if (cancelled || 
                        ((loader != null) && loader.isCancelled()) || 
                        ((expander != null) && expander.isCancelled())) {
                    // Checked after the load returns. cancelled is set only by a cancel intent and
                    // is never cleared on this instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    
                    // if the playlist was loaded, broadcast a message
                    // describing the loaded playlist
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Static, so the playlist outlives this service instance and is shared
                        // through getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING if the
                    // loader cancelled or failed without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding requires an earlier successful load or setCurrentPlaylist.
                Playlist inputPlaylist = currentPlaylist;
                
                // make sure that the current playlist is not null
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String inputPlaylistId = inputPlaylist.id;
                // All four array resource ids default to 0, which getStringArray cannot resolve,
                // so callers must supply each one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename forces this off. A null filename still follows the extra
                // and then ends in ERROR_SAVING.
                boolean savePlaylistAfterExpanding = 
                        ("".equals(filename)) ? 
                                false : 
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // expand the current playlist and save it
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if ((inputPlaylist != null) && (getResources() != null)) {
                    expander = new Playlist.PlaylistExpander(
                            inputPlaylist.id, inputPlaylist.name);
                    if (expander != null) {
                        String[] filenames = getResources().getStringArray(filesResId);
                        String[] titles = getResources().getStringArray(titlesResId);
                        String[] descriptions = getResources().getStringArray(descriptionsResId);
                        String[] trackTypes = getResources().getStringArray(trackTypesResId);
                        expander.description = inputPlaylist.description;
                        expander.author = inputPlaylist.author;
                        expander.category = inputPlaylist.category;
                        expander.imageName = inputPlaylist.imageName;
                        expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do, cancel intents are handled in onStartCommand
            }
        }
    }
    
    /** 
     * Override onStartCommand to handle cancel intents that interrupt any
     * running loading/expanding tasks that might be going on
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
            // takes effect while the worker is still busy. The intent is still queued and reaches
            // onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state; the expander through cancel().
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish.
        if (status != PlaylistStatus.SAVING) {
	        if ((loader != null) && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	        }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return the actionPrefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @param playlist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588499111_7aacdf7b3d_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * @param context the context
     * @return the current playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                Audioplayer_1588499111_7aacdf7b3d_PlaylistManager.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
        	// valueOf throws IllegalArgumentException if the stored name no longer matches a
        	// PlaylistStatus constant.
        	status = PlaylistStatus.valueOf(
                    prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * @param context the context
     * @return true if the playlist manager is currently expanding an expandable
     * playlist, or otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context the context
     * @return true if the playlist manager is currently loading a playlist,
     * or otherwise false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param context the context
     * @return true if the playlist manager is currently saving a playlist,
     * or otherwise false
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand can finish with a save.
        return (status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING);
    }
}
