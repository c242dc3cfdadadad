/*
 * Handles playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, choosing the work by the action string of each start intent. Each step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, so the static
 * readStatus helpers can query progress from any ContextWrapper, and each outcome is reported by a
 * local broadcast. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE then read, so those actions depend on an earlier load or a setCurrentPlaylist
 * call. Cancellation is acted on in onStartCommand on the main thread by flagging the service and
 * the running loader or expander.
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

public class Audioplayer_1588499108_cb660043db_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the last status under the STATUS key; saveStatus and
	 * readStatus both use it, so the status outlives this service instance.
	 */
	private static final String PROPERTIES = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.broadcast.ERROR";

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
	 * Static so it outlives each service instance: an IntentService stops once its queue is
	 * drained, and EXPAND and SAVE read whatever the last load or expand left here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so once set every later LOAD and
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Builds a LOAD request whose max age of 0 switches off the staleness check in loadPlaylist; a
	 * LOAD intent without that extra falls back to one day instead.
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
										 Audioplayer_1588499108_cb660043db_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	public Audioplayer_1588499108_cb660043db_PlaylistManager() {
		super("Audioplayer_1588499108_cb660043db_PlaylistManager");
	}

	// Common prefix of this service's names.
	public static String getPrefix() {
		return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_cb660043db.PlaylistManager.";
	}

	/**
	 * Returns null on staleness, cancellation, failure or a missing file, leaving the reason in
	 * status. Example: maxAgeMillis 3600000 and a file stamped two hours earlier give age 7200000
	 * > 3600000, so STALE and nothing is read; a timestamp in the future gives a negative age and
	 * also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename,
							   	  final long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread while open or read runs here.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open sets no status here; onHandleIntent then reports
				// cancellation, or NOT_LOADED with LOADING still as the status.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long age = now - loader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts PLAYLIST_LOADED.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every status change goes through here so the field and the persisted copy stay equal.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void saveStatus(final String key,
							final PlaylistStatus playlistStatus) {
		final SharedPreferences sp = getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been saved; a stored name goes back through valueOf, which
	 * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS)) {
			final String name = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last step written by any
	 * instance of this service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus playlistStatus = readStatus(cw);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus playlistStatus = readStatus(cw);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
	 * and an ERROR broadcast; only a completed write reaches SAVED.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onStartCommand can reach the writer too; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends ERROR with the current status name; the second argument, when not null, travels under
	 * EXTRA_PLAYLIST_ID, which the expand paths fill with the playlist id.
	 */
	private void broadcastError(final String filename,
			   					final String logContext) {
		final Intent logIntent = new Intent();
		logIntent.setAction(ACTION_ERROR);
		logIntent.addCategory(Intent.CATEGORY_DEFAULT);
		logIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			logIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (logContext != null) {
			logIntent.putExtra(EXTRA_PLAYLIST_ID, logContext);
		}
		broadcaster.sendBroadcast(logIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is under way.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 × 60 × 60 × 1000 = 86400000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							Audioplayer_1588499108_cb660043db_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason left by loadPlaylist, such as STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Each id names a string array resource; the four arrays go to addTracks in
					// matching order.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here and then fails in savePlaylist
					// with ERROR_SAVING.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL in onStartCommand can reach it
							// during addTracks and build.
							Audioplayer_1588499108_cb660043db_PlaylistManager.this.expander = new Playlist.PlaylistExpander(originalPlaylist.id,
																	originalPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] types = resources.getStringArray(typesId);
								// Id and title came from the original above; these four fields
								// carry over too, while the tracks come from the resource arrays.
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
								expander.language = originalPlaylist.language;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after building, since a CANCEL can arrive while addTracks runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1588499108_cb660043db_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs within the same intent after the EXPANDED broadcast, so
						// status moves on to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The flags set above make onHandleIntent report the running load or expand as
				// cancelled.
				stopSelf();
			}
		}
		// The intent is still passed on, so a CANCEL is also queued and reaches the empty branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
