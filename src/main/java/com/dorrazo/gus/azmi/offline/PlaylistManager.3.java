/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. onHandleIntent
 * handles LOAD, EXPAND and SAVE, while CANCEL is caught earlier on the main thread in
 * onStartCommand. Each status change is written both to a volatile field and to private shared
 * preferences, so the static readStatus helpers can report progress without a service reference.
 * Results go out as local broadcasts whose actions begin with prefix(). The last loaded or
 * expanded playlist sits in a static field: EXPAND reads it, SAVE writes it to a file, and LOAD
 * and EXPAND also hand their results to AudioService.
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
     * Static, so it outlives any one service instance. It is written by setLoaded after a
     * successful LOAD or EXPAND and read by EXPAND and SAVE through getLoaded.
     */
    private static Playlist          loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy set its state to CANCELLED on the main thread
     * while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistFile    playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean         cancelled;

    /** Broadcaster to other interested components */
    private LocalBroadcastManager broadcaster;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus  status;

    public PlaylistManager() {
        // The string passed to IntentService names its worker thread.
        super("Audioplayer_1588499108_64eec7b86c_PlaylistManager");

        // Only the field is reset here; the preferences keep whatever status an earlier instance
        // stored until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Create an intent that asks the PlaylistManager to load a playlist
     * regardless of its age.
     *
     * @param context the context from which to create the intent passed to the
     *            PlaylistManager
     * @param filename the name of the file containing a serialized playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent aimed at this service; its action must match the LOAD string compared
        // in onHandleIntent.
        final Intent intent =
                new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager.action.LOAD",
                        null, context, PlaylistManager.class);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);

        // A max age of zero disables the age check
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Load playlist from file.
     *
     * @param filename name of file containing a file list
     * @param maxAgeMillis return without loading if file age exceeds
     *            this
     * @return the loaded Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A fresh PlaylistFile is stored in the field before loading, so a CANCEL or onDestroy
        // arriving meanwhile can mark this load CANCELLED.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isLoaded() && !playlistFile.isFailed()) {
                    // Example: with maxAgeMillis 86400000 (the onHandleIntent default, one day), a
                    // file modified 90000000 ms ago gives STALE. A lastModified in the future
                    // makes ageMillis negative, also STALE. A maxAgeMillis of 0 skips both tests.
                    final long ageMillis = currentTimeMillis - playlistFile.lastModified;

                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent runs its
                        // cancellation check, so it is set even when that load is then reported as
                        // CANCELLED_LOADING.
                        AudioService.setPlaylist(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Return the status from the shared preferences.
     *
     * @return the last status
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Reads the same preferences name and STATUS key that putStatus writes, and gives UNKNOWN
        // when nothing is stored. valueOf throws IllegalArgumentException if the stored string is
        // not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(
                        "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every broadcast action is this prefix plus a suffix such as broadcast.ERROR, so receivers
     * must register the same full strings.
     */
    public static String prefix() {
        return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager.";
    }

    /**
     * Remember the given {@link Playlist} as the loaded one.
     */
    static void setLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails at once. The error broadcast
        // includes FILENAME only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // onDestroy leaves this file alone while status is SAVING, so a running write is not
        // marked CANCELLED.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                // The early return means the ERROR_SAVING lines after the catch run only when
                // write threw.
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * After construction every status change in this class goes through here, keeping the field
     * and the persisted copy equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
        // Relies on broadcaster, which is set in onCreate; Android runs onCreate before any
        // onHandleIntent.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Store the status under the given key in the shared preferences.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value as soon as this returns; apply would return before the write.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Callers set the failure status first, because its current name is sent as the STATUS extra
     * for receivers to tell which stage failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Send broadcast to notify local parties of the failure
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(prefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Retrieve the loaded playlist.
     *
     * @return The last loaded playlist
     */
    static Playlist getLoaded() {
        return loadedPlaylist;
    }

    /**
     * Is a playlist currently expanding?
     *
     * @return true if so
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently being loaded or expanding?
     *
     * @return true if so
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // Reads preferences rather than the service field, so it answers even when no service
        // instance is running.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently being saved or expanding?
     *
     * @return true if so
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every send path uses broadcaster, so this must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any loading/expansion.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; only a load whose file reports busy or pending is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isBusy() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || //
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored without changing the status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager.action.LOAD"
                .equals(action)) {
            // LOADING is persisted before the filename is checked, so status readers see the
            // attempt even if it fails right away.
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
            // With no extra the age limit defaults to 86400000 ms, one day; createLoadIntent
            // passes 0 to turn the check off.
            final long maxAgeMillis = intent.getLongExtra(
                    "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is tested only after loadPlaylist returns, so a CANCEL during the load
            // lets it finish. The result is then discarded and CANCELLED_LOADING is broadcast.
            if (cancelled || ((playlistFile != null && playlistFile.isLoaded()) ||
                    (playlistExpander != null && playlistExpander.isLoaded()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    // Send broadcast to notify local parties that playlist has
                    // loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Remember the loaded playlist
                    setLoaded(loadedPlaylist);

                    broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id);
                    // Sent after setLoaded, so receivers that call getLoaded get this playlist.
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // Send broadcast to notify local parties that playlist was not
                // loaded
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                        filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager.action.EXPAND"
                .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist loadedPlaylist = getLoaded();
            // EXPAND works on the static loaded playlist and fails with ERROR_EXPANDING if no LOAD
            // or EXPAND has stored one.
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = loadedPlaylist.id;

            // All four resource ids must be supplied. With the default 0, getStringArray throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(
                    "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(
                    "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
                    "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                    "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename =
                    intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
            // A null filename passes this test because "".equals(null) is false; savePlaylist then
            // rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(
                            "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            // Unlike LOAD, EXPAND checks for cancellation before doing any work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    playlistExpander =
                            new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The loaded playlist's auto settings are copied onto the expander before
                        // tracks are added.
                        playlistExpander.autoConnect = loadedPlaylist.autoConnect;
                        playlistExpander.autoCastResId = loadedPlaylist.autoCastResId;
                        playlistExpander.autoStart = loadedPlaylist.autoStart;
                        playlistExpander.autoShuffle = loadedPlaylist.autoShuffle;

                        expandedPlaylist = playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // This test comes before the result check, so an expander reporting isLoaded gives
            // CANCELLED_EXPANDING even if a playlist was built.
            if (playlistExpander != null && playlistExpander.isLoaded()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // setLoaded below replaces the stored playlist with the expanded one, so a later
                // SAVE writes the expanded version.
                AudioService.setExpandedPlaylist(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Send broadcast to notify local parties that playlist has
                    // been expanded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Remember the expanded playlist
                    setLoaded(expandedPlaylist);

                    broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The optional save moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager.action.SAVE"
                .equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whichever playlist LOAD or EXPAND stored last; if there is none, savePlaylist
            // sets ERROR_SAVING.
            savePlaylist(getLoaded(),
                    intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME"));
        } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager.action.CANCEL"
                .equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each start request, before IntentService queues the intent.
     * CANCEL therefore takes effect while onHandleIntent is still busy with an earlier intent. The
     * CANCEL intent is still passed to super and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_64eec7b86c.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Setting the flag, the file state and the expander cancel together covers all
                // three points where the worker thread checks for cancellation.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop our service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
