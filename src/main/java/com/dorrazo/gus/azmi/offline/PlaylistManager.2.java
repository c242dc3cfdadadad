/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents. ACTION_CANCEL is intercepted in onStartCommand on the main thread, so it
 * can flag and stop the job that is already running. Every status change goes both to a volatile
 * field and to a private SharedPreferences entry, which lets the static isLoading, isSaving and
 * isExpanding checks answer without a service instance. The last loaded or expanded playlist sits
 * in a static field that expand and save read as their input, so those requests need an earlier
 * load or a setCurrentPlaylist call.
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
     * Prefix only for action and broadcast names; extras, the preferences file and the worker
     * thread name spell out their own strings, so changing this renames actions and broadcasts
     * alone.
     */
    private static final String PACKAGE_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.";

    // Actions
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	// Broadcasts

    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    // Extras
    public static final String EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. A value of 0 or below disables the age check in loadPlaylist, and when the
     * extra is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; the expanded playlist is then saved under
     * that name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding just the last status under KEY_STATUS, shared by every instance and
     * by the static status queries.
     */
    private static final String PREFS_NAME = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; set on a successful load or expand, and read
     * by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; sendError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist accept the file however
     * old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the request rather
                // than after a slow read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that threw nothing leaves status at the caller's
                // LOADING and returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    final long age = now - loader.timestamp;
                    // Any age passes when maxAge <= 0; otherwise age must lie in [0, maxAge], so a
                    // timestamp in the future is refused. Example: maxAge 86400000 and a file
                    // saved two days earlier give age 172800000, so status becomes STALE and null
                    // is returned.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts it,
                        // and even if a cancel is detected afterwards.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf needs the stored text to be an exact constant name; putStatus only ever
            // writes name() values.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist pl, final String filename) {

        // A null playlist or a null or empty name is refused with ERROR_SAVING and an error
        // broadcast, without touching storage.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, (String) null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (final IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, (String) null);
                }
            }
        }
    }

    /**
     * Call this before sendError or any broadcast that reads status, since those report the field
     * as it is at send time.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // and readStatus from another component sees it.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here, and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager() {
        super("Audioplayer_1588499108_3b46c1f7eb_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even with requests still queued,
                // so those requests are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Terminate any ongoing operations
        if (status != PlaylistStatus.SAVING) {
            // Skipped while status is SAVING, so a save in progress is left to finish writing its
            // file.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist pl;
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, (String) null);
                } else {
                    pl = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over the load result, even when
                    // loadPlaylist already returned a playlist.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, (String) null);
                    } else if (pl != null) {
                        if (pl != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later expand and save
                            // requests.
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a cancel or failure that threw nothing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist call.
                final Playlist src = getCurrentPlaylist();
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError((String) null, (String) null);
                } else {
                    final String srcId = src.id;
                    // Each resource id defaults to 0 when absent; the caller must supply all four
                    // string-array ids for the getStringArray calls below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save extra set, savePlaylist
                    // later rejects it and reports ERROR_SAVING after the expansion has succeeded.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, srcId);
                        pl = null;
                    } else if (src == null) {
                        pl = null;
                    } else {
                        final Resources res = getResources();
                        if (res == null) {
                            pl = null;
                        } else {
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander == null) {
                                pl = null;
                            } else {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata the constructor does not take is copied from the
                                // source, so the expanded playlist keeps it.
                                expander.description = src.description;
                                expander.coverArt = src.coverArt;
                                expander.author = src.author;
                                expander.category = src.category;
                                pl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand() takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, srcId);
                    } else if (pl == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError((String) null, srcId);
                    } else {
                        // Order: status first, then AudioService, then currentPlaylist and the
                        // broadcast, and only then the optional save, which writes pl directly.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(pl, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
}
