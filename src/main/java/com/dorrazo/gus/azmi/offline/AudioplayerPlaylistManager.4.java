/*
 * Background worker that loads, expands and saves playlists one intent at a time on the
 * IntentService thread, reporting each outcome as a local broadcast. onHandleIntent branches on
 * the action. LOAD reads a file through Playlist.PlaylistFile and checks its age. EXPAND rebuilds
 * the playlist from four string-array resources through Playlist.PlaylistExpander. SAVE writes a
 * playlist to a file. EXPAND and SAVE work on the static currentPlaylist, so a LOAD or
 * setCurrentPlaylist must come first. Each setStatus call is mirrored to shared preferences for
 * readStatus. CANCEL is acted on in onStartCommand.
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

public class AudioplayerPlaylistManager
  extends IntentService
{
  private static final String ACTION_LOAD = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.action.CANCEL";
  /**
   * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
   * hence volatile.
   */
  private volatile PlaylistStatus status;
  /**
   * Holds both the loading and the saving file handle, so cancel paths check status to tell the
   * two apart.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and checked by the worker after loading and before expanding.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the last loaded or expanded playlist outlives this service instance and can be read
   * through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1588499108_8894161df5_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Every broadcast helper uses this manager, so broadcasts can only be sent after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running load is cancelled unless a save is under way. In that case the same
    // loader field holds the save, which is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no action and is ignored.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String playlistFileName = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
      // Without the extra, files older than 86,400,000 ms (24 hours) count as stale.
      long maxAgeMillisecs = intent.getLongExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((playlistFileName == null) || ("".equals(playlistFileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFileName, null);
        return;
      }
      Playlist pl = loadPlaylist(playlistFileName, maxAgeMillisecs);
      // Cancellation is checked after loading and wins over the result. Even a successfully read
      // playlist is then reported as CANCELLED_LOADING.
      if ((this.cancelled == true) || 
        ((this.loader != null) && (this.loader.isCancelled())) || 
        ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistFileName, null);
      }
      else if (pl != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is set before broadcasting, so receivers calling getCurrentPlaylist
        // already see the new playlist.
        currentPlaylist = pl;
        loadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", 
          playlistFileName);
        loadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", 
          pl.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
      }
      else
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // Carries the status loadPlaylist left behind. That is STALE, NOT_FOUND or ERROR_LOADING,
        // or still LOADING when the loader reported failure without throwing.
        notLoadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS", this.status
          .name());
        notLoadedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", 
          playlistFileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion always starts from the shared currentPlaylist, not from anything in the intent.
      Playlist pl = currentPlaylist;
      Playlist expandedPlaylist = null;
      if (pl == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String id = pl.id;
        int filesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String playlistFileName = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
        // A null file name passes this test, because "".equals(null) is false. savePlaylist then
        // rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(playlistFileName)) && (intent.getBooleanExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        // A cancel received earlier stops expansion before any resource array is read.
        if (this.cancelled == true)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pl.id);
        }
        else if (pl != null)
        {
          Resources res = getResources();
          
          String[] files = null;
          String[] titles = null;
          String[] desscriptions = null;
          String[] types = null;
          if (res != null)
          {
            // The expander starts from the source id and title and copies the author, image,
            // description and category. It then adds the tracks from the four arrays, and build
            // produces the new playlist.
            this.expander = 
              new Playlist.PlaylistExpander(pl.id, pl.title);
            if (this.expander != null)
            {
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              desscriptions = res.getStringArray(descriptionsResId);
              types = res.getStringArray(trackTypesResId);
              this.expander.author = pl.author;
              this.expander.imageUrl = pl.imageUrl;
              this.expander.description = pl.description;
              this.expander.category = pl.category;
              expandedPlaylist = this.expander.addTracks(files, titles, desscriptions, types)
                .build();
            }
          }
        }
        // A cancel that arrived while tracks were being added wins over the built playlist.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (expandedPlaylist != null) {
          // The order is status, AudioService, currentPlaylist, broadcast, then the optional save.
          // This way receivers see EXPANDED before the save moves the status on to SAVING and then
          // SAVED.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", 
            expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, playlistFileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds at this moment; savePlaylist checks both arguments.
      savePlaylist(currentPlaylist, intent
        .getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME"));
    }
    // Cancellation is handled in onStartCommand.
    else if (ACTION_CANCEL.equals(action)) {}
  }
  
  private void savePlaylist(Playlist pl, String playlistFileName)
  {
    // A missing playlist or file name fails at once with ERROR_SAVING, and the name (possibly
    // null) goes into the error broadcast.
    if ((pl == null) || (playlistFileName == null) || ("".equals(playlistFileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    // The loader field is reused for the save. onDestroy sees status SAVING and so leaves it
    // alone.
    this.loader = new Playlist.PlaylistFile(pl);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, playlistFileName);
      
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(playlistFileName);
    }
    catch (IOException e)
    {
      // Only IOException is turned into ERROR_SAVING; other exceptions propagate out of
      // onHandleIntent.
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    }
  }
  
  /**
   * Returns the loaded playlist with status FRESH. Otherwise it returns null and sets status to
   * NOT_FOUND, STALE or ERROR_LOADING, or leaves it unchanged when the loader is cancelled or
   * failed.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
  {
    this.loader = new Playlist.PlaylistFile();
    if (this.loader == null) {
      return null;
    }
    try
    {
      // The time is taken before the read, so the age is measured from the request and not from
      // the end of a slow load.
      long currentTime = System.currentTimeMillis();
      this.loader.load(this, playlistFileName);
      if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
        return null;
      }
      long fileAge = currentTime - this.loader.timestamp;
      // A non-positive max age skips the check. For example, with a max of 86,400,000 a file
      // stamped 90,000,000 ms ago is STALE. A timestamp in the future gives a negative age and is
      // stale as well.
      if ((maxAgeMillisecs > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillisecs)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist pl = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService learns of the playlist here, before the caller stores it in currentPlaylist
      // and broadcasts.
      AudioService.onPlaylistLoaded(pl);
      
      return pl;
    }
    catch (FileNotFoundException e)
    {
      // This catch must stay before the IOException one, because FileNotFoundException is a
      // subclass.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
    // job already running on the worker. The CANCEL intent is still passed on to super, and
    // onHandleIntent later ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels any remaining loader or expander.
      stopSelf();
    }
    return 
    
      super.onStartCommand(intent, flags, startId);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // The status is persisted under "STATUS", so other components can read it through readStatus
    // without binding to the service.
    putStatus("STATUS", this.status);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = 
      getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager", 
      0);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putString(key, value.name());
    // commit writes synchronously, so the new status can be read as soon as setStatus returns.
    editor.commit();
  }
  
  /**
   * Returns UNKNOWN when the preferences or the key are absent; otherwise it returns the last
   * persisted status.
   */
  static PlaylistStatus readStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
      cw.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager", 
      0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(
        prefs.getString("STATUS", 
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", 
      filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String playlistFileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The current status is always included; the file name and playlist id are added only when
    // non-null.
    intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS", status
      .name());
    if (playlistFileName != null) {
      intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", 
        playlistFileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", 
        playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Every action and broadcast name of this service begins with this prefix, so receivers can
   * build their filters from it.
   */
  public static String getActionPrefix()
  {
    return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.";
  }
  
  /**
   * An explicit intent aimed at this service. A max age of 0 makes LOAD accept a file of any age.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_8894161df5.PlaylistManager.action.LOAD", null, context, 
      AudioplayerPlaylistManager.class);
    
    intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", 
      filename);
    // A max age of 0 disables the staleness check.
    intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Lets callers provide the playlist that later EXPAND and SAVE intents operate on.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
  }
  
  /**
   * Like the two helpers below, this checks the persisted status, so it reports the last recorded
   * state even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) || 
      (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) || 
      (status == PlaylistStatus.EXPANDING);
  }
}
