/*
 * Loads, expands and saves playlists on an IntentService worker thread, one request at a time, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, and readStatus and its helpers read that stored value. A
 * loaded or expanded playlist is published through a static shared playlist. EXPAND and SAVE read
 * that shared playlist as their input, so a load or setSharedPlaylist must come first. A cancel
 * request is acted on in onStartCommand, outside the queue, by flagging the current loader or
 * expander so that the running request can stop early.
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

public class PlaylistManager extends IntentService {

    /**
     * Actions of the broadcasts sent back through LocalBroadcastManager; every one is sent with
     * the DEFAULT category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                 = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions. LOAD, EXPAND and SAVE run on the worker thread in arrival order, while
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD     = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND   = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE     = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL   = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.action.CANCEL";

    /**
     * Keys for the extras of both the request intents and the broadcast intents.
     */
    private static final String EXTRA_FILENAME                  = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID               = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID              = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                    = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static hand-off slot. The loaded and expanded broadcasts write it; EXPAND and SAVE read it;
     * other components can set it through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current file reader or writer. Each load and each save replaces it, and a cancel marks its
     * state CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared prefix of every ACTION_ and BROADCAST_ name, so receivers can match all of them.
     */
    public static String getActionPrefix() {
        return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager.";
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as accepting a playlist
     * of any age. Without that extra, onHandleIntent would use 86400000 ms, which is 24 hours.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, not the field. They therefore work from other
     * components and keep showing the last saved value after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusAsName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusAsName);
            }
        }
        return result;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audioplayer_1588499111_50916e76cb_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than at field setup because it needs the service's Context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone here, while a load that has started or is running is
        // marked CANCELLED. An active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; each branch sets the status first,
     * so readStatus reflects the work at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A result is reported as loaded or not loaded only if none of the service
                    // flag, the loader or the expander is cancelled. A stale or missing file
                    // returns null and leads to the not-loaded broadcast, which carries the status
                    // loadPlaylist left, such as STALE or NOT_FOUND.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            broadcastPlaylistLoaded(newPlaylist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once with ERROR_LOADING, and no file is
                    // opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the shared playlist's metadata plus four
                // parallel string-array resources named in the extras. A missing id defaults to 0,
                // which getStringArray rejects with Resources.NotFoundException.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = PlaylistManager.getSharedPlaylist();
                if (sourcePlaylist != null) {
                    // The id is captured up front so the error broadcasts below can name the
                    // source playlist.
                    String sourcePlaylistId = sourcePlaylist.id;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, so with the flag set savePlaylist(newPlaylist, null) runs
                    // and ends in ERROR_SAVING.
                    boolean saveAfterExtracting = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResourceId);
                                    String[] titlesArray = resources.getStringArray(titlesResourceId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                                    expander.subtitle = sourcePlaylist.subtitle;
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.category = sourcePlaylist.category;
                                    newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that came before expansion began ends the request here, before
                        // any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    // Catches a cancel that arrived while addTracks or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (newPlaylist != null) {
                        // Order matters. The status becomes EXPANDED and AudioService is told
                        // about the source playlist. The broadcast then swaps the shared slot to
                        // the new playlist, so a later SAVE request writes the expanded one. An
                        // optional save then moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExtracting) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever the shared slot holds; if it is empty, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist sharedPlaylist = PlaylistManager.getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, before super queues the intent. A cancel therefore
     * reaches a load or expansion that is still running on the worker. The queued CANCEL intent
     * itself does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service regardless of other requests
                // already started.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file to read its timestamp and reads the whole playlist only if the age test
     * passes. For example, with a max age of 86400000 and a file one hour old, age is 3600000, so
     * the status is FRESH. A timestamp in the future gives a negative age, so the status is STALE
     * and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads; stale ones return null
                        // without reading.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The status is only overwritten after an exception or a failed open, so FRESH or
            // STALE set above is kept.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected before any file work, with
        // ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // loader now refers to this writer, so a cancel from onStartCommand marks it, while
            // onDestroy skips marking it as long as the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the broadcast extras, and the stored copy serves readStatus for other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String valueName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_50916e76cb.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(valueName, status.name());
                // commit writes synchronously, so the new status is in the preferences by the time
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // The shared slot is filled before the broadcast is sent, so receivers can fetch the
        // playlist through getSharedPlaylist by the id in the extra.
        PlaylistManager.setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name tells receivers why nothing was loaded: STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        // A null playlist sends nothing and leaves the shared slot unchanged.
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            PlaylistManager.setSharedPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name is always included; the filename and playlist id are added only when
     * non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
