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
 * PlaylistManager is an Intent-Service to handle PlaylistFile's to load/save data as a
 * background task. Also handles playlist-expansion by expanding a playlist in the background
 * {@link Playlist.PlaylistExpander}
 * Status is saved in preferences and broadcast using the LocalBroadcastManager.
 * PlaylistManager broadcasts the following events based on their status:
 * (use broadcastError)
 * - error saving playlist
 * - error loading playlist
 * - error expanding playlist
 * - loading or expanding was cancelled
 * <p/>
 * (use broadcastPlaylistSaved)
 * - after playlist is saved
 * <p/>
 * (PLAYLIST_LOADED)
 * - after playlist is loaded
 * <p/>
 * (PLAYLIST_EXPANDED)
 * - after playlist is expanded
 * <p/>
 * (PLAYLIST_NOT_LOADED)
 * - after playlist has not been loaded (for example, stale, not found or unreadable)
 * <p/>
 * Actions that can be handled:
 * LOAD - load a playlist from file (use extras to specify)
 * EXPAND - expand a Playlist
 * SAVE - save a Playlist - (use extras to specify)
 * CANCEL - cancel loading/saving/expanding
 */
public class AudioplayerPlaylistManager extends IntentService
{

    /**
     * Prefix for the intent extras and for MANAGER_NAME, so every action, broadcast and extra of
     * this service starts with it.
     */
    private static final String ACTION_PREFIX = "com.dorrazo.gus.azmi.offline.";
    private static final String TAG = "PlaylistManager";
    /**
     * Name used for the preferences, the actions and the broadcasts
     */
    private static final String MANAGER_NAME = ACTION_PREFIX + "Audioplayer_1588499108_96d94348e1." + TAG;
    /**
     * Intent extras
     */
    private static final String EXTRA_FILENAME = ACTION_PREFIX + TAG + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = ACTION_PREFIX + TAG + ".extra" +
            ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX + TAG + ".extra" +
            ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX + TAG +
            ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX + TAG + ".extra" +
            ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX + TAG + ".extra" +
            ".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX + TAG +
            ".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX + TAG + ".extra" +
            ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = ACTION_PREFIX + TAG + ".extra" +
            ".STATUS";

    /**
     * Broadcast actions that can be sent after play-list loading/saving/expanding is complete
     */
    private static final String ACTION_BROADCAST = MANAGER_NAME + ".broadcast" +
            ".";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_BROADCAST + "ERROR";

    /**
     * Key inside the MANAGER_NAME preferences. Its value is a PlaylistStatus name(), which
     * getStatus turns back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions that can be sent to this IntentService
     */
    private static final String ACTION_LOAD = MANAGER_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = MANAGER_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = MANAGER_NAME + ".action.CANCEL";
    private static final String ACTION_EXPAND = MANAGER_NAME + ".action.EXPAND";

    /**
     * The Playlist that has been loaded or expanded last
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status. Broadcasts read this field, while the static helpers read the
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public AudioplayerPlaylistManager()
    {
        // The name only labels the IntentService worker thread.
        super("Audioplayer_1588499108_96d94348e1_PlaylistManager");
    }

    /**
     * Create Intent to load a Playlist from the PlaylistManager
     */
    static Intent createLoadIntent(Context context, String filename)
    {

        Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero overrides the one-day default in onHandleIntent, so loads started through this
        // intent accept a file of any age.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Load a Playlist, rejecting it if it is older than the age specified
     *
     * @param filename        The name of the file the Playlist is being loaded from.
     * @param maxAgeMilliSecs The maximum age of the loaded file, measured from the time stored
     *                        by the PlaylistFile; 0 or less means any age is accepted.
     * @return The Playlist that loaded. Null is returned if:
     * - the load was canceled
     * - the file didn't exist
     * - the file couldn't be loaded because of
     * file read problems
     * - the file wasn't recent enough
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // Age is measured from the time before reading. Example: maxAge 86,400,000 ms and
                // age 90,000,000 ms gives STALE. A modifiedTime in the future gives a negative
                // age, which is also STALE.
                long modTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load sets no status here and returns null, so the caller's
                // LOADING status is left as is; a failed load sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.isFailed()))
                {
                    // Make sure loaded file isn't stale
                    long fileAgeMilliSecs = modTime - loader.modifiedTime;
                    if (maxAgeMilliSecs > 0 &&
                            (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.generatePlaylistFromFile(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Send playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Load current status from shared preferences
     *
     * @param context the current Context
     * @return PlaylistStatus loaded from shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                MANAGER_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for any stored string that is not a
        // PlaylistStatus name.
        if (pref != null && pref.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(pref.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Receivers can match every action and broadcast of this manager with this prefix, since all
     * of them begin with MANAGER_NAME + ".".
     */
    public static String getActionPrefix()
    {
        return MANAGER_NAME + ".";
    }

    /**
     * loadedPlaylist is static, so it outlives a service instance and is what EXPAND and SAVE work
     * on.
     */
    static void setLoadedPlaylist(Playlist p)
    {
        loadedPlaylist = p;
    }

    /**
     * Save a playlist to a file
     *
     * @param playlist Playlist to be saved, may be null
     * @param filename File to be written
     */
    private void savePlaylist(Playlist playlist, String filename)
    {

        // Without a playlist or a non-empty filename, ERROR_SAVING is broadcast and no file is
        // touched.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING also keeps onDestroy from marking the loader cancelled while it writes.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
        } else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * The field and the preference are always updated together, so EXTRA_STATUS and getStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Receivers read the reason from EXTRA_STATUS, so setStatus must run before this. Filename and
     * id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, which keeps its last value after the service stops.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // broadcastManager is set only here, so broadcasting before onCreate would fail.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy()
    {

        // Tell the PlaylistFile not to continue
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
        {
            // Only a running or pending load is marked cancelled; a loader that is saving is left
            // to finish.
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap.
        // CANCEL takes effect through onStartCommand instead.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Persisting LOADING first keeps isLoadingOrExpanding true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // No older than 1 day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after the load, so a CANCEL received meanwhile wins even if a playlist
                // was read, and loadedPlaylist stays unchanged. cancelled stays true for the rest
                // of this service instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Process loaded playlist if not null
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getLoadedPlaylist get this
                        // playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static loadedPlaylist. With none, control falls through
                // to ERROR_EXPANDING with no extras.
                Playlist dirty = loadedPlaylist;

                if (dirty != null)
                {
                    String playlistId = dirty.id;
                    Playlist playlist = null;

                    // Resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must be valid array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saving can be requested without one;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, dirty.id);
                    } else if (dirty != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(dirty.id,
                                    dirty.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Add previous config
                                expander.options = dirty.options;
                                expander.flags = dirty.flags;
                                expander.extras = dirty.extras;
                                expander.metadata = dirty.metadata;

                                playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Don't continue if cancellation was requested
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Process expanded Playlist
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Send dirty playlist to AudioService
                        AudioService.onPlaylistExpanded(dirty);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // clean Playlist
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, and its SAVING and SAVED
                        // statuses overwrite EXPANDED in preferences.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Returning here limits the ERROR_EXPANDING fallback below to the case with no
                    // loaded playlist.
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Save a playlist
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save playlist and broadcast if playlist is saved
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * All data is passed as an Intent; may be null.
     *
     * @param intent  The Intent with instructions of what needs to be done;
     *                may be null
     * @param flags   Flags for how to deliver the Intent's from the queue
     * @param startId A unique id representing this request
     * @return How the service should behave.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Process cancellation request immediately to stop loading/expanding process
        if (intent != null)
        {
            // Runs on the main thread as soon as the intent is sent, ahead of queued intents, so
            // it can interrupt the work in onHandleIntent.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {

                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Intents still waiting in the queue are not handled once the service is stopped.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
