package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorrazo.gus.azmi.offline.Playlist.PlaylistExpander;
import com.dorrazo.gus.azmi.offline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588499108_e6f9b7e3c6_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets action and broadcast names be built by appending to the prefix; with
     * that dot cut off, the same string names the SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_e6f9b7e3c6" + ".PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance: only a successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it, so one of those must have run first.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistFile loader;

    private volatile PlaylistExpander expander;

    /**
     * Only a CANCEL intent sets this and nothing here clears it, so once set it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this extra
     * onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499108_e6f9b7e3c6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the header first and checks its timestamp before reading the body, so a stale file is
     * never fully read. It returns null when the file is stale, missing or unreadable, and also
     * when the loader is cancelled or fails after the header; in that last case no status is set
     * here and the caller's LOADING remains.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistFile();
        if (loader != null) {
            final long currentTime = System.currentTimeMillis();
            try {
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistFileAge = currentTime - loader.timestamp;
                    // A maxAgeMillis of 0 or less skips the age check. Otherwise the age must lie
                    // in 0..maxAgeMillis: with a max of 500 ms, a file written 1000 ms ago is
                    // STALE, and a timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0 || playlistFileAge >= 0 && playlistFileAge <= maxAgeMillis) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf would throw on a string that is
     * not a constant name, but saveStatus only stores name() values.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences stickyPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (stickyPrefs != null && stickyPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(stickyPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1588499108_e6f9b7e3c6_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; success returns early after the SAVED broadcast, and
     * an IOException falls through to the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * broadcastError and the not-loaded broadcast read the status field, so callers set the status
     * before sending them.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences stickyPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (stickyPrefs != null) {
            final SharedPreferences.Editor editor = stickyPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status as its reason, so callers set the failure status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast." + "ERROR");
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than a running instance, so they report the last
     * status written even when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1588499108_e6f9b7e3c6_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1588499108_e6f9b7e3c6_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, and it is ready before onHandleIntent runs,
        // because the service is created before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled; otherwise a loader still
        // reading or writing is marked cancelled, and a waiting or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            if (ACTION_LOAD.equals(intentAction)) {
                // LOADING is stored before the filename is checked, so even a request with no
                // filename passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand, or a loader or expander already in the
                    // cancelled state, turns the result into CANCELLED_LOADING, even if a playlist
                    // was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the loader failed after reading
                            // the header.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(intentAction)) {
                // EXPAND works on the shared playlist; with none stored it ends in ERROR_EXPANDING
                // with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four array IDs must be in the intent: the default 0 is not a
                    // valid resource, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it passes this test; with the flag
                    // set, savePlaylist then gets null and reports ERROR_SAVING after a successful
                    // expand.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while expand is running.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                // The expanded playlist takes its id, title and metadata from the
                                // current playlist and its tracks from the four resource arrays.
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expand is checked before the result, so nothing
                    // is set as current, announced or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out
                        // and before the shared playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                // savePlaylist sets SAVING again itself when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel request takes effect at once instead of waiting in the work queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is read by onHandleIntent for the intent now running and any intent handled
            // after it in this instance.
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent still reaches super.onStartCommand and is queued, but onHandleIntent has
        // no branch for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
