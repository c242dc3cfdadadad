/*
 * Background worker that loads a playlist file, expands the current playlist from string-array
 * resources into a full track list, and saves it, handling one queued intent at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static is/getStatus helpers.
 * Results go out as broadcasts through broadcastManager. The loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand on the main thread.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * Prefix for the action, broadcast, preference and worker names; the extra keys use only the
	 * package path as their prefix.
	 */
	private static final String PACKAGE_NAME = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_16e072381d";
	public static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_NAME
			+ ".PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = PACKAGE_NAME
			+ ".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME
			+ ".PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFS_NAME = PACKAGE_NAME
			+ ".PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000; the age limit a LOAD intent gets when it carries no age
	 * extra.
	 */
	public static final long ONE_DAY_MILLISECS = 86400000;
	/**
	 * A limit of 0 (or less) turns off the staleness check in loadPlaylist; createLoadIntent
	 * always passes this.
	 */
	static final long NO_TIME_LIMIT = 0;

	/**
	 * Static, so it outlives each service instance; it is replaced only by setCurrentPlaylist, a
	 * successful load or a successful expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile like the fields below.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.c broadcastManager;

	public PlaylistManager() {
		super("Audioplayer_1588499108_16e072381d_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service with no age limit, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_TIME_LIMIT);
		return intent;
	}

	/**
	 * Returns the file's playlist only when the load ends without cancel or error and the file is
	 * young enough. Otherwise it returns null, with the status left as STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING when the file flagged a cancel or error itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasError()) {
					long fileAgeMillis = now - playlistFile.timestamp;
					// Example: a limit of 86,400,000 with a file stamped 90,000,000 ms ago gives
					// STALE. A timestamp in the future (negative age) is STALE too, while a limit
					// of 0 skips both tests.
					if (maxAgeMillis > 0
							&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status stored by any instance, or UNKNOWN if none was stored; valueOf throws
	 * IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty name, or an IOException instead ends in ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field, used for broadcast extras, and the preference, used by the static queries,
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}

	private void putStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, val.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * The current status name rides along so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both queries read the shared preference, so they reflect the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent or a broadcast
		// helper.
		broadcastManager = android.support.v4.content.c.a(this);
	}

	@Override
	public void onDestroy() {
		// A file still loading or saving is marked cancelled, but not while the status is SAVING,
		// so a save under way is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		// Any pending or running expansion is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day limit applies; createLoadIntent sends 0 to lift
				// it.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a CANCEL that arrived during the load overrides
					// whatever the load returned.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.a(intent2);
					} else {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers reading
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(intent2);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last LOAD, EXPAND or setCurrentPlaylist left in the static
				// field.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each id must name a string-array resource; 0 is used when an extra is
					// absent.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not, so savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Snapshot of the cancel flag, so that a cancel seen here is reported once and
					// the result branch below does not report it again.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] fileUrls = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist takes artist, image, album and genre from
								// the source playlist; its tracks come from the four resource
								// arrays.
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(fileUrls,
										titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// A cancel that arrived during expansion shows up on the expander and gives
					// CANCELLED_EXPANDING; a null result with no cancel gives ERROR_EXPANDING.
					if (!cancelledBeforeExpanding
							&& (expander == null || !expander.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and
							// PLAYLIST_EXPANDED is broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intent2.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.a(intent2);
							}
							// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
							// first, then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if (!cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself unless the playlist or name is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing; handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent is delivered, while onHandleIntent may be busy.
	 * So CANCEL flags the running load or expansion at once instead of waiting in the queue. The
	 * CANCEL intent is still passed on and queued, where onHandleIntent ignores it, and stopSelf
	 * leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
