/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time. A load reads a playlist file, keeps it only if it is young enough, and publishes it in the
 * static currentPlaylist. An expand builds a new playlist from four string-array resources and
 * replaces currentPlaylist, optionally saving it, while a save writes currentPlaylist to a file.
 * Each stage writes its PlaylistStatus to private SharedPreferences, read back by the static
 * getStatus helpers, and results go out as local broadcasts. Cancel intents are caught in
 * onStartCommand, which sets a volatile flag and cancels the file operation or expander that the
 * worker thread checks.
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
     * Request actions and result broadcasts share this prefix, which getActionPrefix returns.
     */
    private final static String INTENT_ACTION_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_bc84a36c21.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.dorrazo.gus.azmi.offline.PlaylistManager.";
    /**
     * Preferences file holding only the STATUS key, which setStatus writes and getStatus reads.
     */
    private final static String PREFS_NAME = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_bc84a36c21.PlaylistManager";

    /**
     * Requests handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private final static String ACTION_LOAD =           INTENT_ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND=          INTENT_ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE=            INTENT_ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL=          INTENT_ACTION_PREFIX + "action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT and a filename and/or playlist id extra.
     */
    private final static String ACTION_LOADED=          INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_NOT_LOADED=      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_EXPANDED=        INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_SAVED=           INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_ERROR=           INTENT_ACTION_PREFIX + "broadcast.ERROR";

    private final static String EXTRA_FILENAME=         EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID=     EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID=    EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name; it is sent with both error and not-loaded broadcasts.
     */
    private final static String EXTRA_STATUS=           EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID=      EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Used only by load: a value of 0 or less accepts a file of any age. A load intent without
     * this extra gets a limit of one day (86400000 ms).
     */
    private final static String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String PREF_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread. It is never
     * reset, so a cancel sticks for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The file operation and expander in progress, kept so that onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Process-wide playlist shared between requests: a successful load or expand sets it, and save
     * and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets the max age to 0, so loadPlaylist accepts the stored file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public PlaylistManager() {
        // The IntentService worker thread gets this name.
        super("Audioplayer_1588499108_bc84a36c21_PlaylistManager");
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or an empty filename fails at once. The error broadcast carries the
        // filename only when it is non-null.
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);

        if (this.playlistFile!=null) {

            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the file load finishes without being cancelled and the file
     * passes the age check. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result=null;

        this.playlistFile=new Playlist.PlaylistFile();

        if (this.playlistFile!=null) {
            try {
                // The clock is read before loading, so a slow load does not add to the file's
                // measured age.
                long now = System.currentTimeMillis();

                this.playlistFile.load(this, filename);
                // A cancelled or unfinished load returns null without touching status, which stays
                // LOADING as set by onHandleIntent.
                if (this.playlistFile.isCancelled() || !this.playlistFile.isFinished()) {
                    ; // no result
                } else {

                    // Example with maxAgeMillis 86400000: a file stamped 3600000 ms before now is
                    // accepted. One stamped 90000000 ms before is STALE. A future timestamp gives
                    // a negative age and is also STALE, unless maxAgeMillis is 0 or less.
                    long age = now - this.playlistFile.timestamp;

                    if (maxAgeMillis<=0 ||
                       (age >=0 && age <= maxAgeMillis)) {

                        result = this.playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the fresh playlist before onHandleIntent stores it
                        // as currentPlaylist.
                        AudioService.onPlaylistLoaded(result);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                        // no result
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Updates the field used by the broadcasts and persists the same value for getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status is stored. valueOf throws if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs!=null && prefs.contains(PREF_KEY_STATUS)) {
            String value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result=PlaylistStatus.valueOf(value);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last stage written, not this
        // instance's field.
        return getStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() { return INTENT_ACTION_PREFIX; }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.a(broadcast);
    }

    /**
     * The error broadcast carries the current status name, which tells which stage failed.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename!=null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.a(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager is set only here, and every broadcast helper depends on it; the service
        // lifecycle runs onCreate before any intent is delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the file operation is not marked cancelled. Otherwise a running or loading
        // file operation is marked CANCELLED.
        boolean stopping = (this.status!=null && this.status == PlaylistStatus.SAVING);

        if (!stopping) {
            if (this.playlistFile!=null && (this.playlistFile.isRunning() || this.playlistFile.isLoading())) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is running or pending, whatever the status.
        if (this.expander!=null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename!=null && !"".equals(filename)    ) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and outranks any result, so a playlist
                    // read before the cancel arrived is dropped.
                    if (this.cancelled ||
                        (this.playlistFile!=null && this.playlistFile.isCancelled()) ||
                        (this.expander!=null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // NOT_LOADED carries the status loadPlaylist left: NOT_FOUND, STALE,
                    // ERROR_LOADING, or LOADING when the file load did not finish.
                    if (playlist==null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.a(broadcast);

                        return;
                    }

                    if (playlist!=null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting, so the playlist is already available through
                        // getCurrentPlaylist when LOADED is delivered.
                        PlaylistManager.currentPlaylist=playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.a(broadcast);

                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {

                // Expanding works on currentPlaylist, so it needs an earlier successful load or
                // expand in this process. With none, it fails with ERROR_EXPANDING and no ids.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = PlaylistManager.currentPlaylist;

                if (playlist!=null) {
                    String playlistId = playlist.id;

                    // These four string-array resources supply the files, titles, descriptions and
                    // track types passed to expand; each id defaults to 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Example: with the flag set, a missing filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING. An empty filename turns
                    // saving off.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded=null;

                    // A cancel received before expansion starts ends the request with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist!=null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander takes the playlist's id and folder and is given its
                            // name, type, description and extra.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (this.expander != null) {
                                String[] names = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.name = playlist.name;
                                this.expander.type = playlist.type;
                                this.expander.description = playlist.description;
                                this.expander.extra = playlist.extra;

                                // Expansion and build run synchronously here; a cancel from
                                // onStartCommand marks the expander cancelled, which is checked
                                // next.
                                expanded = this.expander.expand(names, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation outranks a built result, so a late-cancelled expansion is
                    // discarded.
                    if (this.expander!=null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded!=null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before it replaces
                        // currentPlaylist and before EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded!=null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            PlaylistManager.currentPlaylist=expanded;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.a(broadcast);

                        }

                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // A null result without cancellation, such as when resources are
                        // unavailable, is reported as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and deals with a null playlist or filename
                // itself.
                savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while the worker is still busy with an earlier request.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile!=null) {
               this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander!=null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels the expander and, unless saving, the
            // file operation.
            stopSelf();
        }

        // The cancel intent is still handed to IntentService, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }


}
