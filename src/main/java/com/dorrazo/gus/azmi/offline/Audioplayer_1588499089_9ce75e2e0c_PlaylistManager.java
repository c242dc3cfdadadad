/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, records each step as a PlaylistStatus and reports outcomes as local broadcasts. A caller
 * starts the service with an action intent, and createLoadIntent builds the load one.
 * onHandleIntent dispatches on the action: load and save go through a Playlist.PlaylistLoader held
 * in fileStore, and expansion goes through a Playlist.PlaylistExpander held in builder. The status
 * is kept both in a volatile field and in private SharedPreferences, so static helpers such as
 * isExpanding can read it with just a context and no service instance. Expansion and save read the
 * static currentPlaylist, and a successful load or expand replaces it just before its broadcast;
 * cancel intents are caught in onStartCommand on the main thread, so they reach a job that is
 * already running.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 *
 */
public class Audioplayer_1588499089_9ce75e2e0c_PlaylistManager extends IntentService {

    /**
     * Built from getActionPrefix, so callers must use this same prefix; the broadcast actions sent
     * further down share it too.
     */
    private static final String
    // Intent actions for service
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            ACTION_LOAD   = getActionPrefix() + "action.LOAD",
            ACTION_SAVE   = getActionPrefix() + "action.SAVE",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND"
    ;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; once set, it stays set for this instance.
     */
    private volatile boolean cancelled;
    
    private static final String
    // Intent extras
            EXTRA_FILES_RES_ID        = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID       = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID  = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID         = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILENAME            = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS   = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";

    // Keys for SharedPreferences
    private static final String
            STATUS = "STATUS";

    /**
     * Sets a max age of 0, which makes loadPlaylist skip its staleness check; without this extra
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context cxt, String filename) {
        return new Intent(ACTION_LOAD, null, cxt, Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0)
        ;
    }

    public static String getActionPrefix() {
        return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499089_9ce75e2e0c.PlaylistManager.";
    }

    // Mutable static state
    private static Playlist currentPlaylist;

    /**
     * Returns the playlist last published by a successful load or expand, or by
     * setCurrentPlaylist; it is null until one has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    // BEGIN Instance

/// PlaylistStatus Retrieval from SharedPreferences

    static PlaylistStatus readStatus(ContextWrapper cxt) {
        // Falls back to UNKNOWN when the key was never written; writeStatus stores status.name(),
        // so anything it wrote parses back with valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the file name in writeStatus, or readers here will only ever see UNKNOWN.
        SharedPreferences settings = cxt.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499089_9ce75e2e0c.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
// PlaylistStatus Retrieval from SharedPreferences END

// Keeping track of PlaylistStatus and persisting it via SharedPreferences

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    /**
     * Reads the persisted status rather than a field, so it works from any component with a
     * context and reflects the last setStatus even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.readStatus(cxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cxt) {
        PlaylistStatus status = Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.readStatus(cxt);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.readStatus(cxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

// Keeping track of PlaylistStatus and persisting it via SharedPreferences END

    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Like fileStore above, builder is kept in a field rather than a local so onStartCommand and
     * onDestroy on the main thread can cancel the job in progress; volatile makes the worker
     * thread's assignment visible to them.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Created in onCreate; every broadcast from this service goes through it and so stays inside
     * the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588499089_9ce75e2e0c_PlaylistManager() {
        super(Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel saves.
        final boolean isSaving = status == PlaylistStatus.SAVING;

        // The loader is stopped only when no save is running, and only if it is mid-read or
        // mid-write; the expander is cancelled whatever the save state.
        if (!isSaving) {
            if (fileStore != null) {
                if (fileStore.isReading() || fileStore.isWriting()) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so isLoadingOrExpanding reports it to other
                // components while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; 0 or a negative value turns off the age check in
                // loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading because a cancel during the read only flips state and
                // loadPlaylist may still return; this turns the outcome into CANCELLED_LOADING
                // instead of a loaded or not-loaded broadcast.
                if (cancelled || ((fileStore != null && fileStore.isCancelled()))
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // A null result covers stale, missing, unreadable and failed-header files; the
                    // broadcast carries whatever status loadPlaylist left.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = "";
                boolean saveAfterExpanding = false;

                // This local hides the static field for the rest of the branch, so expansion works
                // on the playlist reference taken here.
                Playlist currentPlaylist = Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept apart so the error broadcasts below report the id of the playlist that was
                // expanded on.
                String currentPlaylistId = currentPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag; a null filename passes this
                // test and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                Resources res = null;

                Playlist expandedPlaylist = null;

                // A cancel that arrived before this point ends the job before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // sending back the playlistId that was expanded on
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    res = getResources();
                    if (res != null) {
                        builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (builder != null) {
                            final String[] files  = res.getStringArray(filesResId),
                                           titles = res.getStringArray(titlesResId),
                                           descriptions = res.getStringArray(descriptionsResId),
                                           trackTypes = res.getStringArray(trackTypesResId);

                            // Only the track lists come from resources; description, source,
                            // category and version are copied from the current playlist, and id
                            // and name were passed to the constructor.
                            builder.description = currentPlaylist.description;

                            builder.source = currentPlaylist.source;
                            builder.category = currentPlaylist.category;
                            builder.version = currentPlaylist.version;

                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion takes priority over any built result, so a cancelled
                // expansion is not handed to AudioService or broadcast.
                if (builder != null && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // sending back the playlistId that was expanded on
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order matters here: status first, then AudioService, then the broadcast that
                    // also replaces the static playlist; any save runs last and moves status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // This gets the expanded playlist. The static current playlist becomes the
                    // expanded one only in the next call.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves the static current playlist, not one named in the intent; savePlaylist
                // sets SAVING again and handles a null playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every path that does not reach SAVED falls through to ERROR_SAVING and an error broadcast,
     * whether it is null or empty input or an IOException from writePlaylist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            // SAVING is also what makes onDestroy leave this write running.
            setStatus(PlaylistStatus.SAVING);

            // Stored in fileStore so a cancel from onStartCommand can reach the writer.
            if ((fileStore = new Playlist.PlaylistLoader(playlist)) == null) {
                return;
            }
            else {
                try {
                    fileStore.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory copy, which the broadcast methods put in EXTRA_STATUS, and the
     * persisted copy read by the static helpers; call it before broadcasting so the extra carries
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    /**
     * Reads the header first and the body only if the header passes, returning null on any early
     * exit; on success it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        if (null == (fileStore = new Playlist.PlaylistLoader())){
            return loadedPlaylist;
        }
        try {
            // Taken before readHeader, so the time spent reading does not count toward the age.
            long now = System.currentTimeMillis();

            fileStore.readHeader(this, filename);

            // On cancel or a failed header the status is left as it was; onHandleIntent detects
            // the cancellation itself.
            if (fileStore.isCancelled() || fileStore.isFailed()) {
                return loadedPlaylist;
            }

            // Example: with a max age of 86,400,000 ms and a header stamped 90,000,000 ms before
            // now, the result is STALE; a timestamp later than now gives a negative age, which is
            // also STALE; with a max age of 0 neither test runs.
            long ageInMillisecs = now - fileStore.timestamp;
            if (maxAgeMillisecs > 0) {
                if (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
            }

            loadedPlaylist = fileStore.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
            return loadedPlaylist;
        } catch (FileNotFoundException e) {
            // NOT_FOUND leads to a not-loaded broadcast, not an error broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }



// Broadcast methods
    private void broadcastError(String filename, String playlistId) {
        // Sent for both failures and cancellations; EXTRA_STATUS tells receivers which one, and
        // the filename and playlist id extras are added only when non-null.
        Intent errorStatus = new Intent();
        errorStatus.setAction(getActionPrefix() + "broadcast.ERROR");
        errorStatus.addCategory(Intent.CATEGORY_DEFAULT);
        errorStatus.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorStatus.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorStatus.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorStatus);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedStatus = new Intent();
            expandedStatus.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expandedStatus.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is replaced before sending so a receiver that calls
            // getCurrentPlaylist gets the expanded one.
            Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.setCurrentPlaylist(playlist);
            expandedStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(expandedStatus);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedStatus = new Intent();
        savedStatus.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedStatus.addCategory(Intent.CATEGORY_DEFAULT);

        savedStatus.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedStatus);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedStatus = new Intent();
            loadedStatus.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedStatus.addCategory(Intent.CATEGORY_DEFAULT);

            // As with expansion, the shared playlist is set before the broadcast so receivers read
            // the loaded one.
            Audioplayer_1588499089_9ce75e2e0c_PlaylistManager.setCurrentPlaylist(playlist);
            loadedStatus.putExtra(EXTRA_FILENAME, filename);
            loadedStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadedStatus);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
            Intent notLoadedStatus = new Intent();
            notLoadedStatus.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedStatus.addCategory(Intent.CATEGORY_DEFAULT);

            // The status lets receivers tell NOT_FOUND apart from STALE or ERROR_LOADING.
            notLoadedStatus.putExtra(EXTRA_STATUS, status.name());
            notLoadedStatus.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(notLoadedStatus);
    }
// Broadcast methods END



/// SharedPreferences Storage

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499089_9ce75e2e0c.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before setStatus returns and
                // any later readStatus sees it.
                editor.commit();
            }
        }
    }
// SharedPreferences Storage END



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would only see it after the current job finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // stop in-flight activities
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            // stopSelf leads to onDestroy; unlike onDestroy, this path cancels the loader even
            // while a save is running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, so onHandleIntent later receives it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
