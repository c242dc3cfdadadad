/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus in the volatile field and in a private SharedPreferences file, so the static
 * helpers getStatus, isLoading, isExpanding and isSaving can read progress from any ContextWrapper
 * without a service instance. The last loaded or expanded playlist lives in a static field that
 * ACTION_EXPAND and ACTION_SAVE read, so a successful load or a setLoadedPlaylist call must come
 * first. ACTION_CANCEL is handled in onStartCommand, which sets the cancelled flag and cancels the
 * current PlaylistFile or PlaylistExpander while onHandleIntent may still be working.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588499108_ced0b03637_PlaylistManager extends IntentService {

	/**
	 * Request actions and broadcast actions share ACTION_PREFIX, which getActionPrefix exposes,
	 * while extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_ced0b03637.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dorrazo.gus.azmi.offline.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Each broadcast sent by this service uses one of these actions and adds CATEGORY_DEFAULT, so
	 * receivers must register filters for them with the LocalBroadcastManager.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// 1 day
	public static final long DEFAULT_MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;
	/**
	 * Shared by all service instances and the static accessors; set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread and reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * the limit is positive; without this extra, onHandleIntent falls back to
	 * DEFAULT_MAX_PLAYLIST_AGE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499108_ced0b03637_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audioplayer_1588499108_ced0b03637_PlaylistManager() {
		super(Audioplayer_1588499108_ced0b03637_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Load the playlist from the given file
	 * @param filename The filename to load the playlist from
	 * @param maxAgeMillisecs If positive and the file was written more than maxAge milliseconds ago, it is not loaded
	 */	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field rather than a local so a cancel arriving through onStartCommand or
		// onDestroy can mark this reader cancelled.
		playlistFile = new Playlist.PlaylistFile();
		Playlist result = null;
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled or failed open returns null without touching the status, so the
				// caller's LOADING stays in place and onHandleIntent decides which broadcast to
				// send.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return result;
				}
				// Example: with the one-day limit of 86,400,000 ms and a file written 90,000,000
				// ms ago, the status becomes STALE and null is returned; a timestamp in the future
				// gives a negative age and is also treated as stale.
				long durationMillisecs = now - playlistFile.timestamp;
				if (maxAgeMillisecs > 0L) {
					if (durationMillisecs < 0 || durationMillisecs > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// either way null is returned and the not-loaded broadcast carries the status set
				// here.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 
		return result;
	}

	/**
	 * Reads the same preferences file and "STATUS" key that persistStatus writes and returns
	 * UNKNOWN if nothing has been stored yet; valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_ced0b03637.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, and nothing is written.
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is stored before the write so isSaving reports it, and so onDestroy leaves this
		// file alone and lets the write finish.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both copies; persistStatus uses commit(), which writes synchronously, so the new
	 * value is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_ced0b03637.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells the receiver which step failed; the filename and playlist id
	 * are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and as saving in isSaving, because an expand may be followed by
	 * a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any request is handled, because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the file is not marked cancelled so the write can finish; otherwise a read
		// or write in progress is marked cancelled and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile!=null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (expander!=null) {
			if (expander.isReading() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Playlist result = null;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing the limit is one day; createLoadIntent passes 0 to skip
			// the check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			result = loadPlaylist(filename, maxAgeMillisecs);
			// Any of the three cancel signals turns the result into CANCELLED_LOADING and an error
			// broadcast, even if a playlist was read.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled() || (expander != null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (result != null) {
					broadcastPlaylistLoaded(filename, result);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static loaded playlist; with none loaded the request ends
			// with ERROR_EXPANDING.
			Playlist defaultPlaylist = loadedPlaylist;
			String defaultPlaylistId = null;
			if (defaultPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			defaultPlaylistId = defaultPlaylist.id;
			// Resource ids default to 0 when the extras are absent.
			int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs a filename other than "" and the boolean extra set to true; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename);
			saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, defaultPlaylist.id);
			} else if (defaultPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander copies id, name and the metadata fields from the loaded
					// playlist and builds the new playlist from the four arrays read from the
					// given resource ids.
					expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
					if (expander != null) {
						String[] tracks = resources.getStringArray(tracksResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						expander.description = defaultPlaylist.description;
						expander.website = defaultPlaylist.website;
						expander.author = defaultPlaylist.author;
						expander.imageUrl = defaultPlaylist.imageUrl;
						result = expander.expand(tracks, titles, descriptions, types).toPlaylist();
					}
				}
			}
			// A cancel that arrives during expansion is detected here, so nothing is stored,
			// broadcast or saved.
			if (expander != null && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, defaultPlaylistId);
				return;
			}
			// On success broadcastPlaylistExpanded also replaces the static loaded playlist, so a
			// later ACTION_SAVE writes the expanded version.
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and the save all use the expanded playlist.
				AudioService.onPlaylistExpanded(result);
				broadcastPlaylistExpanded(result);
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, defaultPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is currently held in the static field, which may be null.
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so that receivers calling getLoadedPlaylist see this playlist.
			loadedPlaylist = playlist;
			result.putExtra(EXTRA_FILENAME, filename);
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(result);
		}
	}
	
	/**
	 * At the end of expanding a playlist, record it as the loaded
	 * playlist and broadcast its id.
	 * @param playlist  The expanded playlist
	 */
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(result);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs as soon as the intent arrives, so a cancel takes effect while an
		// earlier request is still in onHandleIntent instead of waiting in the queue behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile!=null) {
					playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any remaining reader or expander; the
				// cancel intent is still passed to super and queued, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

}
