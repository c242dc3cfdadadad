/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so getStatus, isLoading and the other static queries
 * work from any component. A successful load or expand is stored in the static loadedPlaylist,
 * which expand and save then read, so a load (or setLoadedPlaylist) must come before them. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets flags and states that the
 * busy worker checks after each step.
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

public class Audioplayer_1588499108_d4243323de_PlaylistManager extends IntentService
{
    /**
     * PACKAGE prefixes every action and broadcast name and is also the SharedPreferences file
     * name, while EXTRA_PACKAGE prefixes the extras; receivers must match these strings exactly,
     * and getActionPrefix returns PACKAGE plus "." for that purpose.
     */
    private static final String PACKAGE = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager";
    private static final String EXTRA_PACKAGE = "com.dorrazo.gus.azmi.offline.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME =
            EXTRA_PACKAGE + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PACKAGE + ".extra.STATUS";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED=
            PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED=
            PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR=
            PACKAGE + ".broadcast.ERROR";

    /**
     * Key under which setStatus stores the status enum name, read back by getStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate, so every broadcast below stays within this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance and other classes can reach it through
     * getLoadedPlaylist; it is written after a successful load or expand, and read by expand and
     * save.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; the broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588499108_d4243323de_PlaylistManager()
    {
        super("Audioplayer_1588499108_d4243323de_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads; if
     * the extra were absent, onHandleIntent would use 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent action = new Intent(Audioplayer_1588499108_d4243323de_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1588499108_d4243323de_PlaylistManager.class);
        action.putExtra(Audioplayer_1588499108_d4243323de_PlaylistManager.EXTRA_FILENAME, filename);
        action.putExtra(Audioplayer_1588499108_d4243323de_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return action;
    }

    /**
     * Returns a playlist only when the read succeeds and passes the age check, and leaves the
     * status at FRESH, STALE, NOT_FOUND or ERROR_LOADING; on success it also passes the playlist
     * to AudioService.onPlaylistLoaded before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        long updatedTime = 0;
        if ((loader = new Playlist.PlaylistFile()) != null)
        {
            try
            {
                // The time is taken before the read, so age is measured from when loading started.
                long curTimeMillis = System.currentTimeMillis();
                loader.read(this, filename);
                // A failed read is marked ERROR_LOADING; a cancelled one returns null without
                // changing status, and the caller reports it.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if ((loader.isCancelled()) || (loader.isFailed()))
                    return playlist;
                updatedTime = loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
                // curTimeMillis, age is 90,000,000, which exceeds the limit, so status becomes
                // STALE and null is returned; with maxAgeMillis 0 the branch is skipped.
                long age = curTimeMillis - updatedTime;
                // Too old, or dated in the future
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes nothing when the playlist is null or the filename is null or empty; every path that
     * does not reach SAVED ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        if ((playlist != null) &&
            (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a writer for this playlist means onDestroy sees it, but
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
            {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, in which case broadcastError leaves it out.
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent action = new Intent();
        action.setAction(BROADCAST_PLAYLIST_SAVED);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra(Audioplayer_1588499108_d4243323de_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(action);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first; that is how
     * receivers tell one failure reason from another, and null filename or id extras are simply
     * omitted.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent action = new Intent();
        action.setAction(BROADCAST_ERROR);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            action.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            action.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(action);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it needs no running service instance; it returns UNKNOWN if
     * no status was ever written, and valueOf throws IllegalArgumentException for a stored name
     * that is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            contextWrapper.getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREF_STATUS)))
        {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so while expanding isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return PACKAGE + ".";
    }

    /**
     * Field and preference are updated together; commit writes synchronously, so getStatus sees
     * the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * broadcastManager must exist before onHandleIntent runs, and onCreate guarantees that.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running loader is cancelled only if no save is in progress, so a write under way is not
     * marked cancelled; a running expander is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            ((loader.isStarted()) || (loader.isRunning())))
        {
            // Cancel loading because save hasn't been requested
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((expander != null) &&
            ((expander.isStarted()) || (expander.isRunning())))
        {
            // Cancel expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread as soon as an intent arrives, whereas onHandleIntent waits
     * behind the current job, so cancel reaches the running work here. The cancel intent is still
     * passed to super and later queued to onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each intent is handled to completion on the worker thread and dispatched on its action.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Load playlist file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ((filename != null) && (!"".equals(filename)))
                {
                    // This local hides the static field, which is set only after cancellation and
                    // a null result have been ruled out.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over a null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through the error broadcast, not as
                    // PLAYLIST_NOT_LOADED.
                    if ((cancelled) ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist == null)
                    {
                        // When there is no playlist and no cancellation, loadPlaylist has already
                        // set NOT_FOUND, STALE or ERROR_LOADING, and that status goes out in
                        // EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getLoadedPlaylist get the new playlist.
                            Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    // A null or empty filename fails at once, without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expanding needs a playlist already loaded; without one, the branch ends in
                // ERROR_EXPANDING with an error broadcast that carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the cancel and error broadcasts further down can include it.
                String loadedPlaylistId = loadedPlaylist.id;
                // Each of the four extras must name a string array resource; the arrays are passed
                // together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean isSaveAfterUnpacking = false;
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                if ((!"".equals(filename)) &&
                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                    isSaveAfterUnpacking = true;

                Playlist expandedPlaylist = null;
                // A cancel that arrives before expansion starts stops the job here, before any
                // resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null)
                        {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The loaded playlist's metadata is copied so the expanded playlist
                            // keeps it.
                            expander.description = loadedPlaylist.description;
                            expander.image = loadedPlaylist.image;
                            expander.creator = loadedPlaylist.creator;
                            expander.info = loadedPlaylist.info;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander's cancelled state is checked before the result, so a cancelled
                // build reports CANCELLED_EXPANDING even if it returned a playlist.
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one, so a later ACTION_SAVE
                        // writes the expanded version.
                        Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (isSaveAfterUnpacking)
                    {
                        // Save playlist immediately
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Save playlist file
                setStatus(PlaylistStatus.SAVING);
                // The save writes whatever the static field holds; if nothing was loaded, that is
                // null and the result is ERROR_SAVING.
                savePlaylist(Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Triggering cancellation using onStartCommand() instead
            }
        }
    }
}
