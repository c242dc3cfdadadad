/*
 * Background IntentService that loads a playlist file, expands the loaded playlist with tracks
 * taken from string-array resources, or saves it, handling one intent at a time on its worker
 * thread. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers, and
 * each outcome goes out as a local broadcast. A successful load or expand stores the playlist in
 * the static loadedPlaylist, which later expand and save intents read. Cancel intents are caught
 * in onStartCommand on the main thread, because the worker would only reach them after the current
 * intent finished.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Used as the SharedPreferences file name and, with a trailing dot, as the start of every
     * action and broadcast name; extras use EXTRA_PREFIX instead.
     */
    private static final String PREFS_NAME = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.dorrazo.gus.azmi.offline.PlaylistManager.";
    /**
     * Preference key under which the status enum's name is stored.
     */
    private static final String PS_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BC_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BC_ERROR = PREFIX + "broadcast.ERROR";

    /** Default maximum age of a loaded playlist (24 hours) */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so it outlives each service instance, which stops itself once its queue is empty.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; load and expand check it after their work.
     */
    private volatile boolean cancelRequested;

    public static String getPrefix() {
        return PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so these intents load the
        // file however old it is; the 24-hour default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status, so they work from any component even while the
     * service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PS_STATUS)) {
            // A missing file or key leaves UNKNOWN; a stored string that is not a constant name
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    prefs.getString(PS_STATUS, PlaylistStatus.UNKNOWN.name() ));
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1588499108_5ec5ac836a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager
                = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can reach work already
        // running in onHandleIntent: the file is forced to CANCELLED and the expander cancelled,
        // and the worker notices after its current call returns.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // service cancel request in this case
            cancelRequested = true;
            if (playlistFile != null) { playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Don't cancel an in-progress save
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null
                    && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, unlike the file above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can redeliver a null intent when it restarts the service; it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // An empty or null name ends at once in ERROR_LOADING; a null name is then left out of
            // the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist
                    = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loading, so a cancelled load reports CANCELLED_LOADING
            // even if a playlist was read, and loadedPlaylist keeps its old value.
            if (cancelRequested
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                broadcastLoadedPlaylist(playlist, filename);
            } else {
                // A null result is reported with the current status, for example STALE or
                // NOT_FOUND, or still LOADING when open left the file failed.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static loadedPlaylist; with none loaded it ends in
            // ERROR_EXPANDING with no playlist id.
            Playlist before = loadedPlaylist;
            String playlistId = null;
            if (before != null) {
                playlistId = before.id;
                // A missing extra yields id 0, which getStringArray cannot resolve and rejects
                // with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty; a null
                // filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist after = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, before.id);
                } else if (before != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander is kept in the field before building so a cancel intent or
                        // onDestroy can stop it mid-build; passing before.id keeps the expanded
                        // playlist's id.
                        expander = new Playlist.PlaylistExpander(before.id, before.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = before.description;
                            expander.author = before.author;
                            expander.imageUrl = before.imageUrl;
                            expander.category = before.category;

                            after = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during build takes precedence over a non-null result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (after != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist. loadedPlaylist switches to the
                    // expanded one only in broadcastExpandedPlaylist.
                    AudioService.onPlaylistExpanded(after);

                    if (after != null) {
                        broadcastExpandedPlaylist(after);
                    }

                    // Saving starts only after the expanded playlist is broadcast, and reports its
                    // own SAVED or ERROR_SAVING status.
                    if (saveAfter) {
                        savePlaylist(after, filename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Opens the file, rejects it as STALE when too old, otherwise reads it, marks it FRESH and
     * passes it to AudioService; every other path returns null.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel intent or onDestroy can mark it CANCELLED while open or
        // read runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // If open left the file cancelled or failed, null is returned and the status stays
                // LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // check for stale playlist
                    long ageMillisecs = now - playlistFile.savedAtMillis;
                    // With the 24-hour default, a file saved 25 hours ago gives 90,000,000 >
                    // 86,400,000 and is STALE; a negative age, where savedAtMillis lies ahead of
                    // the clock, is also STALE; a max age of 0 or less skips the check.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any path that does not reach SAVED falls through to ERROR_SAVING and an error broadcast,
     * including a null playlist, a null or empty filename and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this file alone so the write can finish.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step: broadcasts read the field, other
     * components read the preferences.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(PS_STATUS, s);
    }

    private void writeStatus(String key, PlaylistStatus v) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, v.name());
                // commit writes synchronously, so the new value is stored by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is replaced before sending, so receivers calling getLoadedPlaylist
            // see the new playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred; filename and id are added only
        // when not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }
}
