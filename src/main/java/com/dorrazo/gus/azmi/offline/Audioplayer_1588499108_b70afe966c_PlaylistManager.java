/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through LocalBroadcastManager broadcasts and records progress as a
 * PlaylistStatus. Each status change is also stored in private SharedPreferences, so the static
 * query methods can read it from any Context without a service instance. A loaded or expanded
 * playlist becomes the static current playlist, which EXPAND and SAVE then work on, so a load or
 * setCurrentPlaylist must have supplied one before either. CANCEL is handled in onStartCommand on
 * the main thread, setting flags and loader or expander state that the worker checks after each
 * step.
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

public class Audioplayer_1588499108_b70afe966c_PlaylistManager extends IntentService {
  private static final String PACKAGE_NAME
      = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c";

  // Extras use the plain package prefix, not the action prefix
  private static final String EXTRA_PREFIX = "com.dorrazo.gus.azmi.offline.PlaylistManager.";

  public static String getActionPrefix() {
    return PACKAGE_NAME + ".PlaylistManager."; }

  /**
   * The preferences file name is the action prefix without its trailing dot, e.g.
   * "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager".
   */
  private static final String PREFS_PLAYLIST_MANAGER = getActionPrefix().substring(
      0,getActionPrefix().length()-1);

  private static final String PREF_STATUS = "STATUS";

  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
      + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
      + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  public static final String EXTRA_MAX_AGE_MILLISECS
      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID
      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID
      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING
      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Static, so it outlives a single service instance; set by the loaded and expanded broadcasts
   * and by setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Written on the worker thread and read in onDestroy on the main thread; setStatus also mirrors
   * it into preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
   * loader or expander the worker last set.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcaster;

  /**
   * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so any
   * file that reads successfully is used.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1588499108_b70afe966c_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME,filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
    return loadIntent;
  }

  /**
   * Returns a playlist only when the read is neither cancelled nor failed and the file is young
   * enough; otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the
   * status unchanged on a cancelled or failed read.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    long loadTime;
    Playlist p = null;
    loader = new Playlist.PlaylistFile();
    if(loader!=null) {
      try {
        // Taken before reading so the age is measured from the start of the load.
        loadTime = System.currentTimeMillis();
        loader.read(this,filename);
        if(!loader.isCancelled() && !loader.isFailed()) {
          long age = loadTime - loader.timestamp;
          // A maxAge of 0 or less disables the check. Example: maxAge 86400000 and a file
          // timestamp 1000 ms before loadTime gives age 1000, which is accepted; a timestamp after
          // loadTime gives a negative age and counts as STALE.
          if(maxAge<=0L || (age>=0L && age<=maxAge)) {
            p = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation, so it
            // receives the playlist even when the request is then reported as cancelled.
            AudioService.onPlaylistLoaded(p);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fne) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
   * an IOException from the write falls through to the same outcome.
   */
  private void savePlaylist(Playlist p, String filename) {
    if(p==null || filename==null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(p);
    if(loader==null) {
      return;
    }
    try {
      loader.write(this,filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
    return;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws IllegalArgumentException
   * if the stored string is not a constant name.
   */
  static PlaylistStatus loadStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
        Context.MODE_PRIVATE);
    if(sp!=null && sp.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(
          sp.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Every status change goes through here so the field and the stored copy stay equal.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(PREF_STATUS,status);
  }

  private void storeStatus(String prefKey, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
        Context.MODE_PRIVATE);
    SharedPreferences.Editor spe;
    if(sp!=null) {
      spe = sp.edit();
      if(spe!=null) {
        spe.putString(prefKey,status.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows is sent.
        spe.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * These query the stored status, not a running instance, so they answer from any component
   * holding a ContextWrapper.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = loadStatus(cw);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper cw) {
    return (loadStatus(cw)==PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = loadStatus(cw);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  public Audioplayer_1588499108_b70afe966c_PlaylistManager() {
    super("Audioplayer_1588499108_b70afe966c_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this, so broadcasts can only be sent after onCreate.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  private void broadcastPlaylistLoaded(Playlist p, String filename) {
    Intent loadedIntent;
    if(p==null) return;
    loadedIntent = new Intent();
    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Becomes the playlist that later EXPAND and SAVE requests use.
    currentPlaylist = p;
    loadedIntent.putExtra(EXTRA_FILENAME,filename);
    loadedIntent.putExtra(EXTRA_PLAYLIST_ID,p.id);
    broadcaster.sendBroadcast(loadedIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent saveIntent = new Intent();
    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    saveIntent.putExtra(EXTRA_FILENAME,filename);
    broadcaster.sendBroadcast(saveIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent notLoadedIntent = new Intent();
    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the read
    // failed without an exception.
    notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
    notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
    broadcaster.sendBroadcast(notLoadedIntent);
  }

  /**
   * Either argument may be null and is then left out of the intent; the current status is always
   * included.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS,status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  private void broadcastPlaylistExpanded(Playlist p) {
    Intent expandedIntent;
    if(p==null) return;
    expandedIntent = new Intent();
    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = p;
    expandedIntent.putExtra(EXTRA_PLAYLIST_ID,p.id);
    broadcaster.sendBroadcast(expandedIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action;
    if(intent!=null) {
      action = intent.getAction();
      // Runs on the main thread, so it can reach a load or expansion that onHandleIntent is still
      // working on; super still queues the cancel intent, and onHandleIntent ignores it because it
      // matches no action.
      if(ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(loader!=null) {
          loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if(expander!=null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent,flags,startId);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while the status is SAVING; otherwise a read or write in progress is
    // marked cancelled.
    if(status!=PlaylistStatus.SAVING && loader!=null) {
      if(loader.isReading() || loader.isWriting()) {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if(expander!=null && (expander.isStarted() || expander.isExpanding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    String filename;
    String playlistId;
    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
    boolean saveAfterExpanding;
    Playlist p;
    Playlist expanded;
    Resources r;

    if(intent==null) return;

    action = intent.getAction();

    if(ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, files older than 86400000 ms (24 hours) count as stale;
      // createLoadIntent passes 0 to turn this off.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
      if(filename==null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename,null);
        return;
      }
      p = loadPlaylist(filename,maxAge);
      // Cancellation wins over a loaded result: even a non-null p is not broadcast as loaded.
      if(cancelled || (loader!=null && loader.isCancelled())
          || (expander!=null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename,null);
        return;
      }
      if(p!=null) {
        broadcastPlaylistLoaded(p,filename);
        return;
      }
      broadcastPlaylistNotLoaded(filename);
      return;
    } else if(ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      p = getCurrentPlaylist();
      if(p==null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,null);
        return;
      }
      playlistId = p.id;
      // Each id defaults to 0 when missing; Resources.getStringArray throws NotFoundException for
      // an id that does not exist, so callers must set all four.
      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, so with the flag set savePlaylist later rejects it with
      // ERROR_SAVING; only an empty string turns saving off.
      saveAfterExpanding = (!"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
      if(cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null,playlistId);
        expanded = null;
        return;
      } else if(p != null && (r = getResources()) != null
          && (expander = new Playlist.PlaylistExpander(p.id,p.title))!=null) {
        String[] files = r.getStringArray(filesResId);
        String[] titles = r.getStringArray(titlesResId);
        String[] descriptions = r.getStringArray(descriptionsResId);
        String[] trackTypes = r.getStringArray(trackTypesResId);
        // The new expander is kept in the field so a CANCEL that arrives during addTracks or build
        // can reach it.
        Playlist.PlaylistExpander playlistExpander = expander;
        playlistExpander.author = p.author;
        playlistExpander.description = p.description;
        playlistExpander.category = p.category;
        playlistExpander.artwork = p.artwork;
        expanded = playlistExpander.addTracks(files,titles,descriptions,trackTypes)
            .build();
      } else {
        expanded = null;
      }
      if(expander==null || !expander.isCancelled()) {
        if (expanded != null) {
          // Order on success: status, AudioService, then the broadcast (which makes the expanded
          // playlist current), then the optional save of that same playlist.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          broadcastPlaylistExpanded(expanded);
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,playlistId);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null,playlistId);
      return;
    } else if(ACTION_SAVE.equals(action)) {
      // Saves whatever playlist is current; savePlaylist sets SAVING again and handles a null
      // playlist or filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getCurrentPlaylist(),
          intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
  }
}
