/*
 * Runs playlist work as an IntentService. Load, expand and save requests arrive as intents and are
 * handled one at a time on the worker thread in onHandleIntent, and each outcome is passed to
 * broadcaster as an intent carrying filename, playlist id or status extras. Every status change
 * goes through setStatus, which keeps it in a field and also commits it to a private
 * SharedPreferences file, so the static isExpanding-style queries can answer from any component.
 * The static currentPlaylist hands work between steps: a load sets it, an expand reads and
 * replaces it, and a save writes it out. Cancel requests skip the queue in onStartCommand.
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

/**
 * Manages loading, expanding and saving of playlists on a worker thread.
 */
public class Audioplayer_1588499111_5e892a8c5d_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and callers; set by a successful load or expand or by
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Every action and broadcast name starts with this prefix; with its trailing dot removed it
     * also names the SharedPreferences file that holds the status.
     */
    private static String    actionPrefix = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_5e892a8c5d.PlaylistManager.";

    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use their own fixed prefix, not actionPrefix, so receivers have to read them with
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Obtained in onCreate; every result intent built in this class is handed to it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status        = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile    loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean         cancelled    = false;

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist so any saved copy is
     * accepted; without this extra, onHandleIntent falls back to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499111_5e892a8c5d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Loads the playlist from the specified filename
     * 
     * @param filename the filename to load from
     */
    private Playlist loadPlaylist(String filename, long max_age_to_accept_millisecs) {
        Playlist playlist = null;
        PlaylistStatus loadStatus = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Captured before load, so the time spent reading does not count toward the file's
                // age.
                long file_timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long file_age_millisecs = file_timestamp - loader.timestamp;
                    // A max age of 0 or less skips the check. Example: with the 86,400,000 ms
                    // default, an age of 7,200,000 ms is accepted, while a negative age
                    // (loader.timestamp ahead of now) counts as stale.
                    if (max_age_to_accept_millisecs > 0
                            && (file_age_millisecs < 0 || file_age_millisecs > max_age_to_accept_millisecs)) {
                        // cached copy is stale
                        loadStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // no saved playlist file
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Applied once after the try, so each failure path above records its status through a
            // single call.
            if (loadStatus != null) {
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any context, and falls back to UNKNOWN
     * when none is stored. valueOf needs the stored string to be a PlaylistStatus constant name,
     * which is what saveStatusPref writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is actionPrefix minus its trailing dot, matching saveStatusPref.
        SharedPreferences prefs = context.getSharedPreferences(actionPrefix
                .substring(0, actionPrefix.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * IntentService uses this string to name its worker thread.
     */
    public Audioplayer_1588499111_5e892a8c5d_PlaylistManager() {
        super("Audioplayer_1588499111_5e892a8c5d_PlaylistManager");
    }

    /**
     * Validates the arguments, marks SAVING, writes through a PlaylistFile wrapper and reports
     * SAVED. A rejected argument or an IOException falls through to ERROR_SAVING and an error
     * intent carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (savePlaylistParamCheck(playlist, filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader. onDestroy leaves it alone while status is SAVING, so a shutdown
            // does not cancel a write in progress.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Single point for status changes: the field feeds this instance's error intents, and the
     * prefs feed the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(broadcastIntent);
    }

    /**
     * commit() persists before returning, so a readStatus call made right afterwards sees the new
     * value.
     */
    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(actionPrefix.substring(0, actionPrefix
                .lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Also rejects an empty filename, so a save with no current playlist or no filename ends as
     * ERROR_SAVING.
     */
    private boolean savePlaylistParamCheck(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            return false;
        }
        return true;
    }

    /**
     * The status extra reflects whatever setStatus stored last, so each caller sets the failure
     * status first. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.a(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, not the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A shutdown cancels an in-flight load but not a save, and cancels any running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit; createLoadIntent's 0 removes the limit.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // respond with an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation takes priority over the result: even a loaded playlist is
                    // dropped, currentPlaylist is left as it was, and the outcome is reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(p != null){
                        if(p != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the intent is handed on, so receivers reacting to it
                            // can read getCurrentPlaylist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.a(broadcastIntent);
                        }
                    } else {
                        // notify failure to all interested parties
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                        // still LOADING if the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.a(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setCurrentPlaylist cannot swap the playlist partway
                // through the expansion.
                Playlist localPlaylist = currentPlaylist;
                if (localPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String expandedPlaylistID = null;
                String expansionPlaylistID = localPlaylist.id;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypes = 0;
                String filename = null;
                Resources resources = null;
                boolean saveAfterExpanding = false;

                // Each ID defaults to 0 when absent; the four arrays are read in this order and
                // passed together to addTracks.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename also passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!("".equals(filename))) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expansionPlaylistID);
                } else if (localPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Starts from the current playlist's id and title and copies its
                        // description, artwork, author and category, so the built result keeps
                        // that metadata alongside tracks from the resource arrays.
                        expander = new Playlist.PlaylistExpander(localPlaylist.id,localPlaylist.title);
                        if(expander != null){
                            String[] playlistFiles = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] tracktypes = resources.getStringArray(trackTypes);
                            expander.description = localPlaylist.description;
                            expander.artwork = localPlaylist.artwork;
                            expander.author = localPlaylist.author;
                            expander.category = localPlaylist.category;
                            expandedPlaylist = expander.addTracks(playlistFiles, titles, descriptions, tracktypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel that arrived during build wins over a
                // built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expansionPlaylistID);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later ACTION_SAVE
                        // writes it.
                        currentPlaylist = expandedPlaylist;
                        expandedPlaylistID = expandedPlaylist.id;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistID);
                        broadcaster.a(broadcastIntent);
                    }
                    // Saving happens after the expanded intent, so receivers see EXPANDED before
                    // SAVING, SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expansionPlaylistID);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = null;
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                Playlist localPlaylist = getCurrentPlaylist();

                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(localPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel the running job straight away instead of queueing the request
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
