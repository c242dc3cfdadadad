/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept in a status value that
 * setStatus also commits to SharedPreferences, so static queries from other components can read it
 * without a service instance. The playlist from the last successful load or expansion lives in a
 * static field: LOAD fills it from a saved file, EXPAND rebuilds it from string-array resources,
 * and SAVE writes it out, so expanding and saving need a prior load or a setLoadedPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, which sets flags that the worker checks
 * after each job.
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

public class Audioplayer_1588499108_57019fbc13_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and the preferences name are built from this prefix, but extra keys use
     * a shorter literal prefix, so senders and receivers must use these constants rather than
     * rebuilding the strings.
     */
    private static final String PACKAGE_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_57019fbc13";
    /**
     * Preferences file holding the persisted status under STATUS_KEY; getPackagePrefix returns
     * this name plus a dot.
     */
    private static final String SHARED_PREFS = PACKAGE_PREFIX + ".PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";

    /**
     * setStatus stores the enum constant's name under this key, and getStatus turns it back with
     * valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the static getters and later service instances see it; written on LOAD or EXPAND
     * success and by setLoadedPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread; it is never cleared
     * within an instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value, used for the EXTRA_STATUS extra and by
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current jobs are kept in fields so that onStartCommand and onDestroy can cancel them
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1588499108_57019fbc13_PlaylistManager() {
        super("Audioplayer_1588499108_57019fbc13_PlaylistManager");
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as no age limit; without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
            ACTION_LOAD, null, context,
            Audioplayer_1588499108_57019fbc13_PlaylistManager.class);
        intent.putExtra(
            Audioplayer_1588499108_57019fbc13_PlaylistManager.EXTRA_FILENAME,
            filename);
        intent.putExtra(
            Audioplayer_1588499108_57019fbc13_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads only the header first to get the save timestamp, and reads the whole playlist only if
     * it is fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING.
     * Example: with maxAge 86400000 and a file saved 3600000 ms ago, the playlist is read and
     * marked FRESH; a file saved 172800000 ms ago is STALE. A negative age, from a timestamp later
     * than now, is STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.readHeader(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = currentTimeMillis - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component and returns UNKNOWN if no status
     * was ever stored; valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks see only the persisted status, so a value such as LOADING stays in place until
     * the next setStatus call.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler path sends through this manager, so it must be set before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so callers see progress at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A null or empty filename gives ERROR_LOADING and an error broadcast without
                // touching the file system.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlistToLoad = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, from the flag or from the
                    // loader or expander cancelled by onStartCommand; a playlist that did load is
                    // then dropped and the static field keeps its old value.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlistToLoad != null) {
                            if (playlistToLoad != null) {
                                final Intent intentOut = new Intent();
                                intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only here, so a failed or stale
                                // load leaves the previous one in place.
                                loadedPlaylist = playlistToLoad;
                                intentOut.putExtra(EXTRA_FILENAME, filename);
                                intentOut.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
                                broadcastManager.sendBroadcast(intentOut);
                            }
                        }
                        else {
                            // The status extra holds what loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                            final Intent intentOut = new Intent();
                            intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            intentOut.putExtra(EXTRA_STATUS, status.name());
                            intentOut.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentOut);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // A local copy of the shared playlist keeps a concurrent setLoadedPlaylist from
                // changing it in the middle of the expansion.
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // A missing resource extra gives 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename2)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrives before the expansion starts skips reading the
                    // resources, so expandedPlaylist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else if (playlistToExpand != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander copies id, title and the other metadata from the loaded
                            // playlist, then withTracks takes the four arrays as parallel
                            // per-track values.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = playlistExpander.withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is checked for cancellation even when build returned a
                    // playlist, so a cancel during the expansion drops the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the broadcast carries only the id, so
                        // receivers read the playlist through getLoadedPlaylist after the field is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intentOut2 = new Intent();
                            intentOut2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentOut2.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            intentOut2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentOut2);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so the status moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename2);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist, expansion fails at once and the error broadcast has
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the playlist held at this moment; savePlaylist does the null and
                // empty checks.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = loadedPlaylist;
                final String filename3 = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename3);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes the preferences at once and blocks the worker, so once this returns, getStatus
     * in other components sees the new value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        persistStatus(STATUS_KEY, playlistStatus);
    }

    /**
     * The playlist is wrapped in a new PlaylistLoader that replaces the field, so cancellation and
     * onDestroy act on the writer; a null playlist or an empty filename gives ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        if ((playlistLoader = new Playlist.PlaylistLoader(playlistToSave)) == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intentOut = new Intent();
        intentOut.setAction(BROADCAST_PLAYLIST_SAVED);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentOut);
    }

    /**
     * The status extra comes from the field, so callers set the status first; the filename and id
     * extras are added only when non-null, so receivers must expect them to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intentOut = new Intent();
        intentOut.setAction(BROADCAST_ERROR);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentOut.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentOut.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
     */
    private void persistStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns SHARED_PREFS plus a dot, that is PACKAGE_PREFIX + ".PlaylistManager.", not
     * PACKAGE_PREFIX itself.
     */
    public static String getPackagePrefix() {
        return SHARED_PREFS + ".";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE act on without running a LOAD.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1588499108_57019fbc13_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Runs on the main thread as each start request arrives, so a CANCEL takes effect without
     * waiting behind the running job in the queue; super still queues the intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is left alone while the status is SAVING, so a write in progress is not marked
     * cancelled; otherwise any loader still reading or writing and any pending or running expander
     * are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
