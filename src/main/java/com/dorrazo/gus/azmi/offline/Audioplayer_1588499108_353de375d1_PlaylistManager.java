/*
 * Runs playlist load, expand and save requests one at a time as an IntentService, reporting each
 * outcome through broadcastManager and recording a PlaylistStatus after every step. A load reads a
 * PlaylistFile and turns it into a Playlist. An expand builds a new Playlist from the loaded one
 * plus four string-array resources. A save writes a Playlist back through a PlaylistFile. The
 * static loadedPlaylist links these steps: successful loads and expands store their result there,
 * and expand and save read from it, while cancel requests are acted on in onStartCommand as they
 * arrive.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorrazo.gus.azmi.offline.Playlist.PlaylistExpander;
import com.dorrazo.gus.azmi.offline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588499108_353de375d1_PlaylistManager extends IntentService {
  private static final String NAME_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.";
  /**
   * Shared-preferences file that holds the status; saveStatus writes it and readStatus reads it,
   * both under the key STATUS.
   */
  private static final String PREFS_NAME = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_353de375d1.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives any one service instance: it is set by setLoadedPlaylist and by the
   * loaded and expanded broadcasts, and read by EXPAND, SAVE and getLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * This field and the three volatile fields below are shared between the worker thread running
   * onHandleIntent and the main thread running onStartCommand and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistFile playlistStore;
  private volatile PlaylistExpander playlistExpander;
  private volatile boolean cancelRequested;

  public Audioplayer_1588499108_353de375d1_PlaylistManager() {
    super("Audioplayer_1588499108_353de375d1_PlaylistManager");
  }

  /**
   * A zero max age turns off the staleness check in loadPlaylist, so intents built here load a
   * file of any age; the one-day default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(final Context context, final String str) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499108_353de375d1_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, str);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the read finishes without cancel or failure and passes the age
   * check; on that path it sets FRESH and hands the playlist to AudioService.onPlaylistLoaded. A
   * cancelled or failed read returns null and keeps the status the caller set, a missing file sets
   * NOT_FOUND, and any other IOException sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String str, final long j) {
    Playlist playlist2 = null;
    this.playlistStore = new PlaylistFile();
    if(this.playlistStore == null) {
      return null;
    }
    try {
      // The clock is read before the file, so the age is measured from the start of the read.
      long j2 = System.currentTimeMillis();
      this.playlistStore.read(this, str);
      if(!this.playlistStore.isCancelled()) {
        if(!this.playlistStore.hasFailed()) {
          // A positive maximum age rejects files saved too long ago or in the future.
          long j3 = j2 - this.playlistStore.timestamp;
          // Example: with j = 86400000 and a file stamped 90000000 ms before the read, j3 =
          // 90000000 > j, so the result is STALE; a timestamp 5000 ms in the future gives j3 =
          // -5000, which is also STALE.
          if(j > 0 && (j3 < 0 || j3 > j)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist2 = this.playlistStore.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist2);
          return playlist2;
        }
      }
    } catch(final FileNotFoundException unused) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch(final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist2;
    }
    return playlist2;
  }

  /**
   * Returns UNKNOWN when nothing was saved; the literal key matches KEY_STATUS. If the stored name
   * is not a PlaylistStatus constant, valueOf throws IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  public static String getNamePrefix () {
    return NAME_PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Has to be set before any intent is handled, because every broadcast helper passes its intent
    // to broadcastManager.a.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  /*
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A running save is left to finish, while a pending or running read and any pending or running
    // expansion are cancelled.
    if(status != PlaylistStatus.SAVING &&
    playlistStore != null &&
    (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = PlaylistFile.State.CANCELLED;
    }
    if(playlistExpander != null &&
    (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(final Intent intent) {
    if(intent == null) {
      return ;
    }
    final String action = intent.getAction();
    // LOADING is recorded before the filename is checked, so status readers see the attempt even
    // when it fails at once.
    if(ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // 86400000 ms is one day (24 × 60 × 60 × 1000), used only when the intent lacks the extra.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if(fileName == null ||
      "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return ;
      }
      final Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked before the null result, so a cancelled load reports
      // CANCELLED_LOADING through broadcastError rather than sending a not-loaded broadcast.
      if(cancelRequested ||
      (playlistStore != null && playlistStore.isCancelled()) ||
      (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The not-loaded broadcast carries the current status, such as STALE or NOT_FOUND, so
      // receivers can tell why nothing loaded.
      if(playlist == null) {
        broadcastPlaylistNotLoaded(fileName);
        return ;
      }
      broadcastPlaylistLoaded(playlist, fileName);
      return ;
    }
    if(ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the static loadedPlaylist, so a load, an expand or a
      // setLoadedPlaylist call must have stored one first.
      final Playlist playlist = loadedPlaylist;
      if(playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return ;
      }
      final String playlistId = playlist.id;
      // Each resource id defaults to 0 when absent, and getStringArray(0) throws
      // Resources.NotFoundException, so callers must supply all four ids.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off; a null one keeps the flag as sent, and savePlaylist
      // then reports ERROR_SAVING.
      final boolean doSave = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expandedPlaylist = null;
      // A cancel request is reported here and ends the handling of this intent.
      if(cancelRequested) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return ;
      } else if(playlist != null) {
        final Resources resources = getResources();
        if(resources != null) {
          playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
          if(playlistExpander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Everything except id and title is copied field by field from the loaded playlist.
            playlistExpander.author = playlist.author;
            playlistExpander.description = playlist.description;
            playlistExpander.imageUrl = playlist.imageUrl;
            playlistExpander.infoUrl = playlist.infoUrl;
            expandedPlaylist = playlistExpander.addTracks(files,
                                                  titles,
                                                  descriptions,
                                                  trackTypes)
            .build();
          }
        }
      }
      // A cancel that arrived during building wins over a built playlist: the result is dropped
      // and CANCELLED_EXPANDING is reported with the old playlist id.
      if(playlistExpander != null &&
      playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return ;
      }
      if(expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService, the broadcast and loadedPlaylist all receive the expanded playlist.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        broadcastPlaylistExpanded(expandedPlaylist);
        // Saving comes after the broadcast, so receivers learn of the expansion before the write
        // starts; the save then sends its own saved or error broadcast.
        if(doSave) {
          savePlaylist(expandedPlaylist, fileName);
        }
        return ;
      }
      // Reached when no playlist was built, for example when getResources returned null.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return ;
    }
    if(ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever loadedPlaylist holds at this moment; savePlaylist reports an error if it is
      // null or the filename is missing.
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return ;
    }
    // The cancel work already happened in onStartCommand, so the queued intent needs nothing more.
    if(ACTION_CANCEL.equals(action)) {
      return ;
    }
  }

  /**
   * Sets SAVED and sends the saved broadcast only after write returns without IOException; a null
   * playlist or a null or empty name sets ERROR_SAVING before anything is written.
   */
  private void savePlaylist(final Playlist playlist, final String str) {
    if(playlist == null ||
    str == null ||
    "".equals(str)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(str, null);
      return ;
    }
    // SAVING is set again here because the expand path calls this method directly, without going
    // through ACTION_SAVE; onDestroy relies on it to leave the write running.
    setStatus(PlaylistStatus.SAVING);
    playlistStore = new PlaylistFile(playlist);
    if(playlistStore == null) {
      return ;
    }
    try {
      playlistStore.write(this, str);
    } catch(final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(str, null);
      return ;
    }
    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(str);
  }
  static void setLoadedPlaylist(final Playlist loadedPlaylist) {
    Audioplayer_1588499108_353de375d1_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }
  /**
   * Every status change is written through to shared preferences, so readStatus returns the same
   * value as this field.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  }
  private void saveStatus(final String str, final PlaylistStatus playlistStatus) {
    SharedPreferences sp = getSharedPreferences(PREFS_NAME
    , Context.MODE_PRIVATE);
    if(sp == null) {
      return ;
    }
    final SharedPreferences.Editor editor = sp.edit();
    if(editor == null) {
      return ;
    }
    editor.putString(str, playlistStatus.name());
    // commit writes synchronously, so the stored status is current when the next step runs or
    // another component reads it.
    editor.commit();
  }
  private void broadcastPlaylistLoaded(final Playlist playlist, final String str) {
    if(playlist == null) {
      return ;
    }
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory("android.intent.category.DEFAULT");
    // Storing the playlist here makes it the input for later EXPAND and SAVE intents.
    loadedPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, str);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.a(intent);
  }
  private void broadcastPlaylistNotLoaded(final String property) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, property);
    broadcastManager.a(intent);
  }
  private void broadcastPlaylistExpanded (Playlist playlist) {
    if(playlist == null) { return ; }
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.a(intent);
  }
  private void broadcastPlaylistSaved (final String str) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, str);
    broadcastManager.a(intent);
  }
  private void broadcastError (final String fileName
  , final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed, for example ERROR_SAVING or
    // CANCELLED_EXPANDING; filename and id are added only when known.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if(fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if(playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.a(broadcastIntent);
  }
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final String action;
    if (intent != null) {
      action = intent.getAction();
      // A cancel is handled here as the intent arrives instead of waiting behind the intent being
      // processed: the flag is raised, the store and expander are told to stop, and stopSelf is
      // called.
      if(ACTION_CANCEL.equals(action)) {
        this.cancelRequested = true;
        if(playlistStore != null) {
          playlistStore.state = PlaylistFile.State.CANCELLED;
        }
        if(playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  /**
   * These checks read the stored status, so they work from any context even when the service is
   * not running, and they reflect only the last recorded step.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }
}
