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
 * {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audioplayer_1588499111_b7a39adfe2_PlaylistManager extends IntentService {

    /**
     * Broadcasts
     */

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.broadcast.ERROR";

    /**
     * Intents
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.action.CANCEL";

    /**
     * Extras
     */
    public static final String EXTRA_PLAYLIST_ERROR_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID_KEY = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME_KEY = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Constants
     */
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; onHandleIntent widens it to long.
     */
    private static final int MAX_AGE_DEFAULT_MILLISECONDS = SECONDS_PER_DAY * MILLISECONDS_PER_SECOND; // 1 day
    private static final String PREFERENCES_NAME = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager";
    private static final String PREFERENCES_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499111_b7a39adfe2.PlaylistManager.";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * For storing current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile as might be modified by {@link #onStartCommand(android.content.Intent, int, int)} whilst reading in {@link #onDestroy()}, etc
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588499111_b7a39adfe2_PlaylistManager() {
        super("Audioplayer_1588499111_b7a39adfe2_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context     dependency injection
     * @param filename    filename of playlist to load
     * @return intent to load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1588499111_b7a39adfe2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age. The one-day default applies
        // only to intents that carry no max-age extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, (long)0);
        return intent;
    }

    /**
     * Loads playlist from file.
     *
     * @param filename      filename of file to load
     * @param maxAgeMillis  max age in milliseconds beyond which the playlist should not be loaded. If 0 or less then any age is valid.
     * @return a playlist loaded from file, null if not found, too old, cancelled or error loading.
     */
    @SuppressWarnings({"LoopStatementThatDoesntLoop"})
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile == null) {
            return playlist;
        }
        // This loop runs once. Every path ends in break or return, so break acts as an early exit
        // to the single return below.
        while (playlistFile != null) { // Single loop allows us to break on any condition that makes it impossible to continue.
            try {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    break; // Cancelled or failed.
                }

                // Decide whether playlist needs updating (or try and load anyway if no max age passed in)
                long playlistAge = now - playlistFile.lastModified;
                // With maxAgeMillis of 0 or less, any file loads. Otherwise the age must fall in
                // 0..maxAgeMillis, so a file dated in the future counts as stale. With the one-day
                // default, a file modified 90,000,000 ms ago is stale.
                if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
                    playlist = playlistFile.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before sendPlaylistLoaded sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    break;
                }
                // The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with status
                // STALE.
                setStatus(PlaylistStatus.STALE);
                break;
            }
            catch(FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            break;
        }
        return playlist;
    }

    /**
     * Gets the current playlist (might return null if not loaded yet).
     *
     * @return the current playlist (might return null if not loaded yet).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets status of this component.
     *
     * @param context dependency injection
     * @return status of this component.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The status lives in preferences, so the static checks below see the last setStatus even
        // when no service instance exists.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if((preferences != null) && preferences.contains(PREFERENCE_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Is currently expanding playlist with files?
     *
     * @param context dependency injection
     * @return true if currently expanding playlist with files.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is currently loading or expanding the playlist?
     *
     * @param context dependency injection
     * @return true if currently loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Is currently saving or expanding the playlist?
     *
     * @param context dependency injection
     * @return true if currently saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel if not already
        if((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isOpening() || playlistFile.isLoading())) {
            playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return; // No intent
        }
        final String action = intent.getAction();
        if (ACTION_PLAYLIST_LOAD.equals(action)) { // Loading playlist?
            // The status is persisted before any work, so isLoadingOrExpanding reports LOADING for
            // the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, MAX_AGE_DEFAULT_MILLISECONDS);
            if ((filename == null) || "".equals(filename)) { // Sanity check filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Already received cancel intent, or loading or expanding was cancelled?
            if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            // Send broadcast
            if (playlist != null) { // Loaded ok
                sendPlaylistLoaded(playlist, filename);
            }
            else {
                sendPlaylistNotLoaded(filename);
            }
        }

        else if (ACTION_PLAYLIST_EXPAND.equals(action)) { // Expanding playlist?
            setStatus(PlaylistStatus.EXPANDING);
            // The local copy keeps expansion on one playlist even if setCurrentPlaylist runs
            // meanwhile.
            Playlist playlist = currentPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            // The ID is kept so error broadcasts can still carry it after playlist is replaced or
            // set to null.
            final String playlistId = playlist.id;
            // A missing extra gives 0, which is not a valid resource ID, so getStringArray throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
            // A null filename passes this test. savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false));
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                playlist = null;
                return;
            } else {
                if(playlist == null) { // No playlist
                    playlist = null;
                }
                else {
                    Resources res = getResources();
                    if(res == null) { // No resources
                        playlist = null;
                    }
                    else {
                        // Kept in a field so onStartCommand and onDestroy can cancel it from the
                        // main thread.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(playlistExpander == null) {
                            playlist = null;
                        }
                        else {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The expanded playlist keeps the dates, description and base path of
                            // the current one.
                            expander.created = playlist.created;
                            expander.modified = playlist.modified;
                            expander.description = playlist.description;
                            expander.basePath = playlist.basePath;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Was expanding cancelled?
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }
            if(playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before sendPlaylistExpanded makes it
                // the current one.
                AudioService.onPlaylistExpanded(playlist);

                // Send expanded broadcast
                sendPlaylistExpanded(playlist);

                // Save playlist?
                if(saveAfterExpanding){
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        }

        else if (ACTION_PLAYLIST_SAVE.equals(action)) { // Save playlist?
            // If no playlist is current, savePlaylist reports ERROR_SAVING and broadcasts an
            // error.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
            savePlaylist(playlist, filename);
        }

        else if (ACTION_PLAYLIST_CANCEL.equals(action)) { // Cancel playlist?
            // handled by onStartCommand(Intent, int, int)
        }
    }

    /**
     * Save playlist to file.
     *
     * @param playlist the playlist to save to the file
     * @param filename the filename to save it to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Single pass. Success returns early, and every break falls through to the error report
        // below.
        do { // Single loop allows us to break if any condition is not met
            if((playlist == null) || (filename == null) || "".equals(filename)) {
                break; // Invalid arguments?
            }
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            break;
        } while(false);
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Sets and saves the status of this component.
     *
     * @param status status to set and save
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the write because sendError and sendPlaylistNotLoaded read
        // this.status for their extras.
        this.status = status;
        saveStatus(PREFERENCE_KEY_STATUS, status);
    }

    /**
     * Saves a preference under the key.
     *
     * @param key       key of preference
     * @param status    value of preference
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus called right after sees the new value. It
        // blocks the worker thread until then.
        editor.commit(); // Immediate save
    }

    /**
     * Sends broadcast of an error loading, expanding or saving a playlist.
     *
     * @param filename      filename of the playlist
     * @param playlistId    ID of the playlist
     */
    private void sendError(String filename, String playlistId) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status current at the time of the call, so callers must call setStatus
        // before sendError.
        intent.putExtra(EXTRA_PLAYLIST_ERROR_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME_KEY, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        }
        // LocalBroadcastManager delivers only to receivers in this process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends internal broadcast of playlist loaded.
     *
     * @param playlist the playlist loaded
     * @param filename the filename of the playlist loaded
     */
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is set before the broadcast, so receivers calling getCurrentPlaylist get
        // the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends internal broadcast of playlist NOT loaded.
     *
     * @param filename the filename of the playlist
     */
    private void sendPlaylistNotLoaded(String filename) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_PLAYLIST_ERROR_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends internal broadcast of playlist saved.
     *
     * @param filename the filename of the playlist saved
     */
    private void sendPlaylistSaved(String filename) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
	}

    /**
     * Sends internal broadcast of playlist expanded.
     *
     * @param playlist the playlist expanded
     */
    private void sendPlaylistExpanded(Playlist playlist) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist.
     *
     * @param newPlaylist the new playlist
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // reach an intent that onHandleIntent is already handling on the worker thread.
        if ((intent != null) && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            // Cancel load and expand operations, and stop service.
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start ID stops the service even if intents are still queued.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the name prefix used by this component.
     *
     * @return the name prefix used by this component.
     */
    public static String getPreferencesName() {
        // Returns the prefix, which ends in a dot, not PREFERENCES_NAME.
        return PREFERENCES_PREFIX;
    }
}
