/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The three jobs share the static
 * currentPlaylist: LOAD fills it from a file, EXPAND reads it and replaces it with the expanded
 * list, and SAVE writes whatever it holds. Every status change is also written to
 * SharedPreferences, so the static readStatus helpers can report progress to other components
 * without a service instance. CANCEL is acted on in onStartCommand on the main thread, so the
 * fields the worker checks for cancellation are volatile.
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

public class Audioplayer_1588499095_da77b66f25_PlaylistManager
        extends IntentService
{
    /**
     * Set by a CANCEL intent and never cleared, so once true every later LOAD or EXPAND handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
     * error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * The current expander and file job, replaced per request; onStartCommand and onDestroy read
     * them from the main thread to cancel whatever the worker is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Shared through the static accessors; holds the last loaded or expanded playlist, or whatever
     * setSharedPlaylist stored, and stays null until one of those happens.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1588499095_da77b66f25_PlaylistManager()
    {
        super("Audioplayer_1588499095_da77b66f25_PlaylistManager");
        // Sets only the in-memory value; the persisted status is untouched until the first
        // setStatus, so readStatus can still return the value an earlier instance wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Carries the current status name so receivers can tell failure kinds apart by STATUS;
     * filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null)
        {
            intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null)
        {
            intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here so the field and the persisted value stay equal;
     * commit writes synchronously, before the worker takes its next step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        this.saveStatusPref("STATUS", newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus value)
    {
        // Mode 0 is MODE_PRIVATE; readStatus must use this same file name and the STATUS key for
        // the two to agree.
        SharedPreferences prefs = this.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager", 0);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Called from onDestroy: marks an unfinished file job cancelled unless status is SAVING, in
     * which case the file job is not marked, and cancels an unfinished expander.
     */
    private void cancelPendingWork()
    {
        if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
        {
            this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
    }

    /**
     * Returns the playlist, or null when the file is missing, unreadable, stale, cancelled or
     * failed; the status tells these apart, except that a cancelled or failed load leaves it at
     * LOADING as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL handled on the main thread can mark this
        // job cancelled while load runs.
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist.PlaylistFile file = this.playlistFile;
        if(file != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before load runs, so time spent loading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if(!this.playlistFile.isCancelled() && !this.playlistFile.isFailed())
                {
                    // A maxAgeMillis of 0 or less turns the check off, and a timestamp later than
                    // now gives a negative age, which also counts as stale. Example: with 86400000
                    // and a file stamped 90000000 ms before now, age exceeds the limit, so status
                    // becomes STALE and null is returned without telling AudioService.
                    long age = now - this.playlistFile.timestamp;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = this.playlistFile.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the two catch blocks; the success and stale paths have already
            // returned.
            this.setStatus(failure);
        }

        return playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty filename, or an IOException from save all end as ERROR_SAVING with an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Held in the field where onDestroy can see it; cancelPendingWork does not mark it
            // because status is now SAVING.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if(this.playlistFile == null)
            {
                return;
            }

            try
            {
                this.playlistFile.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(filename);
                // Returning here skips the shared failure steps below.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    /**
     * Max age 0 disables the staleness check in loadPlaylist, so a load started with this intent
     * never ends STALE; a LOAD intent without this extra gets the 86400000 ms default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1588499095_da77b66f25_PlaylistManager.class);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored string is a name() written by
     * saveStatusPref, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager", 0);
        if(prefs != null && (prefs.contains("STATUS")))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Common prefix of the action and broadcast strings used here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        Audioplayer_1588499095_da77b66f25_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getSharedPlaylist()
    {
        return Audioplayer_1588499095_da77b66f25_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they need no service instance and
     * reflect the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every handler path broadcasts through this manager, and onCreate runs before any intent
        // is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks running jobs cancelled before the service is torn down.
        this.cancelPendingWork();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, one queued intent at a time in arrival order.
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding reports it for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, used when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename))
                {
                    Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only if neither the service flag, the file job nor
                    // the expander is cancelled; the expander field keeps its value between
                    // intents, so one cancelled during an earlier EXPAND also makes this load end
                    // as CANCELLED_LOADING.
                    if(!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
                    {
                        if(loaded != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before broadcasting so receivers can read it through
                            // getSharedPlaylist.
                            Audioplayer_1588499095_da77b66f25_PlaylistManager.currentPlaylist = loaded;
                            loadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else
                        {
                            // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load still at
                            // LOADING; the STATUS extra tells receivers which one.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
                else
                {
                    // Reached for a null or empty filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
            }
            else if("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expands currentPlaylist using four string-array resources whose ids come from
                // the intent, then optionally saves the result.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist source = Audioplayer_1588499095_da77b66f25_PlaylistManager.currentPlaylist;
                if(source != null)
                {
                    String playlistId = source.id;
                    // The four resource ids default to 0 when absent; each must name a string
                    // array for getStringArray to return one.
                    int filesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and filename is not empty; a null
                    // filename passes this test and savePlaylist then ends it as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
                    Playlist expanded = null;
                    // With the flag set no expansion runs and expanded stays null, so the checks
                    // below still send a second broadcast, CANCELLED_EXPANDING or ERROR_EXPANDING
                    // depending on the expander field.
                    if(this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, source.id);
                    }
                    else if(source != null)
                    {
                        Resources resources = this.getResources();
                        if(resources != null)
                        {
                            // Stored in the field so a CANCEL on the main thread can stop it; the
                            // source's metadata is copied onto it before expand runs.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if(this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = source.description;
                                playlistExpander.copyright = source.copyright;
                                playlistExpander.author = source.author;
                                playlistExpander.artwork = source.artwork;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if(this.expander != null && (this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                    else if(expanded != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replacing currentPlaylist means a later SAVE intent writes the
                            // expanded list.
                            Audioplayer_1588499095_da77b66f25_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if(saveAfterExpanding)
                        {
                            // Runs in this same worker step, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    // Reached when there is no current playlist; a LOAD or setSharedPlaylist must
                    // come first.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            }
            else if("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves currentPlaylist; a null playlist or missing filename ends as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1588499095_da77b66f25_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME"));
            }
            else if("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_da77b66f25.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                this.cancelled = true;
                if(this.playlistFile != null)
                {
                    this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if(this.expander != null)
                {
                    this.expander.cancel();
                }

                // stopSelf leads to onDestroy, where cancelPendingWork acts on the same fields
                // again.
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
