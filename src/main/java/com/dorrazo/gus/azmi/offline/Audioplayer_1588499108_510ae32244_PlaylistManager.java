/*
 * Background intent service that loads a stored playlist from a file, expands the current playlist
 * with tracks listed in string-array resources, and saves it back, handling one queued intent at a
 * time on a worker thread. Each step records its progress as a PlaylistStatus, held in a field and
 * also committed to shared preferences, so other components can query it through the static is…
 * helpers. Results go out as local broadcasts that carry only a filename, a playlist id or a
 * status. The playlist itself is passed through the static currentPlaylist. Cancel intents are
 * caught in onStartCommand before they are queued, and they stop a running file read or expansion.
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

public class Audioplayer_1588499108_510ae32244_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcast names share this prefix. Extras use their own EXTRA_PREFIX, and only
	 * EXTRA_FILENAME is public for receivers to read.
	 */
	private static final String ACTION_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_510ae32244.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String EXTRA_PREFIX = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The status is stored under STATUS_KEY in a private preferences file named by PREFS_NAME.
	 * readStatus and putStatus must both use the same two names, or a stored status is no longer
	 * found.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_510ae32244.PlaylistManager";
	
	/**
	 * 60 * 1000 * 60 * 24 = 86,400,000 ms, which is one day. It applies only when a load intent
	 * lacks the max-age extra, and createLoadIntent always sets that extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 1000 * 60 * 24;

	private LocalBroadcastManager broadcastManager;

	/**
	 * It is written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is set from onStartCommand on the main thread while onHandleIntent may be running. Once
	 * set, it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the most recent file reader or writer. onStartCommand and onDestroy mark it cancelled
	 * while it is in use.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Shared by all instances, and by other classes through getCurrentPlaylist and
	 * setCurrentPlaylist. It is set after a successful load or expansion and read by the expand
	 * and save actions.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1588499108_510ae32244_PlaylistManager() {
		super("Audioplayer_1588499108_510ae32244_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499108_510ae32244_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when the read succeeds and the file is fresh enough; every other
	 * outcome returns null and leaves the reason in status. Example: with maxAgeMillisecs
	 * 3,600,000 and a file stamped two hours ago, age is 7,200,000, so status becomes STALE and
	 * null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// On a cancelled read the status stays LOADING and null is returned, so the caller
				// broadcasts a cancellation. A failed read sets ERROR_LOADING and the caller broadcasts NOT_LOADED.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// A max age of 0 or less accepts the stored playlist whatever its age
					long age = now - playlistStore.timestamp;
					// When a limit applies, a timestamp later than now gives a negative age, and
					// that is treated as stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A status that was never stored reads as UNKNOWN. A stored value must be an exact constant
	 * name, because valueOf rejects any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (settings != null && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets other classes build or match this service's action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1588499108_510ae32244_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the write all end in
	 * ERROR_SAVING with an error broadcast. Only a completed write reports SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting every change lets the static query helpers see the status from any context,
		// not just from this instance.
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name goes along so receivers can tell which step failed. The filename
		// and id are added only when known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they work from any context without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through the local manager, so only receivers in this app's process get
		// them. It must be set here because onHandleIntent sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file operation is marked cancelled unless status is SAVING, so a running write is not
		// interrupted. A pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first so that isLoadingOrExpanding reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read before a
					// cancel is not broadcast as loaded. A cancelled builder left from an earlier
					// expansion in this instance also counts.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The broadcast carries only the filename and id. Receivers get
								// the playlist itself from getCurrentPlaylist, so it is set before
								// sending.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expansion. With none, it
				// ends in ERROR_EXPANDING and the error broadcast has no filename or id.
				Playlist playlist = currentPlaylist;
				final String playlistId;
				boolean saveAfterExpanding = false;
				String filename = null;
				if (playlist != null) {
					final Playlist sourcePlaylist = playlist;
					playlistId = playlist.id;
					// The four string arrays are read from these resource ids. Each extra is 0
					// when absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander builder = this.playlistBuilder;
								// The expanded playlist keeps the source's url, sourceId, ordinal
								// and defaultAudioType, along with its id and title.
								builder.url = playlist.url;
								builder.sourceId = playlist.sourceId;
								builder.ordinal = playlist.ordinal;
								builder.defaultAudioType = playlist.defaultAudioType;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// The builder may be cancelled from the main thread while it builds. Checking
					// status first avoids a second cancel broadcast after the early cancel above.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, which
							// currentPlaylist also becomes.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving happens only after the expanded broadcast, and it uses the
							// filename from this intent.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or goes straight to ERROR_SAVING when there is
				// no current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests act at once instead of waiting in the work queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// Cancel intents still pass to super, so they are also queued and reach onHandleIntent,
		// which ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
