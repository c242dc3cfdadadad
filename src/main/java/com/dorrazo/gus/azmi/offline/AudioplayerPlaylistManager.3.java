/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in a private SharedPreferences file, which the static isLoadingOrExpanding,
 * isSavingOrExpanding and isExpanding helpers read back for other components. A load or expand
 * result is kept in the static currentPlaylist, which a later expand uses as its source and a
 * later save writes out, so a load must come before an expand or save. Cancel requests skip the
 * queue: onStartCommand flags the live PlaylistFile and expander directly.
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

public class AudioplayerPlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_7583f3ba7e.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = BCAST_PREFIX + "ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PREFIX =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 24 hours (86,400,000 ms); used for LOAD intents that carry no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String PREFS_FILENAME =
			"com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_7583f3ba7e.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist; only a successful load or
	 * expand sets it, and it stays null until then.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only onStartCommand sets this; LOAD and EXPAND check it after their work begins.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string goes through valueOf, so a
	 * name that is not a PlaylistStatus constant throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returned = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				returned = PlaylistStatus.valueOf(statusName);
			}
		}
		return returned;
	}

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1588499108_7583f3ba7e_PlaylistManager");
		playlistFile = null;
		expander = null;
		status = PlaylistStatus.UNKNOWN;
		broadcastManager = null;
		cancelled = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
							  int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread instead of waiting behind it. The cancel
		// intent is still passed to super and queued, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ( AudioplayerPlaylistManager.ACTION_CANCEL.equals(
					action) ) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager is set only here, so every broadcast relies on onCreate, which the
		// service lifecycle runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the file is left to finish writing; otherwise a load or save
		// still in progress is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.state = PlaylistFile.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander != null)) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD: status goes to LOADING and is persisted before any file work, so
			// isLoadingOrExpanding reports it meanwhile. An absent or empty filename ends in
			// ERROR_LOADING with no file access.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and CANCELLED_LOADING is broadcast instead.
					if (cancelled ||
							((playlistFile != null) && (playlistFile.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so
								// receivers calling getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// EXTRA_STATUS carries whatever loadPlaylist left in status: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the file reported
							// failure.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				return;
			}

			// EXPAND works on the playlist a previous LOAD or EXPAND stored; without one it fails
			// at once with ERROR_EXPANDING.
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = getCurrentPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourcePlaylistId = source.id;
				// The four resource ids default to 0 when absent; getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply every one.
				final int playlistFilesResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID,
						0);
				final int trackTitlesResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID,
						0);
				final int trackDescriptionsResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
						0);
				// EXTRA_FILENAME doubles as the save target. An empty string turns saving off
				// whatever EXTRA_SAVE_AFTER_EXPANDING says; a missing one leaves the flag in
				// charge, and savePlaylist then reports ERROR_SAVING.
				final String savePlaylistAfterExpanding =
						intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME);
				final boolean saveAfterExpanding;
				if ("".equals(savePlaylistAfterExpanding)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else {
					if (source != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// on the main thread can call expander.cancel() mid-expansion.
							expander = new PlaylistExpander(source.id,
									source.title);
							if (expander != null) {
								String[] files =
										resources.getStringArray(
												playlistFilesResourceId);
								String[] titles =
										resources.getStringArray(
												trackTitlesResourceId);
								String[] descriptions =
										resources.getStringArray(
												trackDescriptionsResourceId);
								String[] trackTypes =
										resources.getStringArray(
												trackTypesResourceId);

								expander.description = source.description;
								expander.author = source.author;
								expander.category = source.category;
								expander.artwork = source.artwork;

								expanded = expander.expand(files, titles,
										descriptions, trackTypes).toPlaylist();
							}
						}
					}
				}
				// A cancelled expander wins over any result, and the error carries the source
				// playlist id captured before expansion.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else {
					if (expanded != null) {
						// AudioService is handed the result first; then currentPlaylist is
						// replaced by the expanded playlist before the broadcast, so the source is
						// no longer reachable through getCurrentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.playlistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast and moves status on through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded,
									savePlaylistAfterExpanding);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; a null playlist or a missing or
				// empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String activePlaylistFileName = intent.getStringExtra(
						AudioplayerPlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, activePlaylistFileName);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the named file and builds a Playlist, returning null when the read is cancelled,
	 * failed, stale, missing or unreadable. minimumTimestamp is compared with the file's age in
	 * milliseconds as an upper limit; 0 or below skips that check.
	 */
	private Playlist loadPlaylist(String filename, long minimumTimestamp) {
		playlistFile = new PlaylistFile();
		Playlist returned = null;
		if (playlistFile != null) {
			PlaylistStatus status;
			try {
				// now is taken before the read, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() &&
						!playlistFile.hasFailed()) {
					long savedAt = playlistFile.timestamp;
					long playlistAge = now - savedAt;
					// Example: now 1,000,000 and timestamp 900,000 give age 100,000, well under
					// the default 86,400,000, so the playlist is FRESH. A timestamp later than now
					// gives a negative age and is treated as STALE.
					if ( ( minimumTimestamp > 0 ) &&
							( ( playlistAge < 0 ) ||
									( playlistAge > minimumTimestamp ) ) ) {
						setStatus(PlaylistStatus.STALE);
						return returned;
					}
					returned = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.playlistLoaded(returned);
				}
				return returned;
			} catch (FileNotFoundException notFound) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return returned;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist,
							  String filename) {
		if ((playlist == null) ||
				(filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new PlaylistFile replaces the field so a CANCEL during the write can mark it;
			// onDestroy leaves it alone while status is SAVING.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so
	 * readStatus elsewhere sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so each caller sets the failure status first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourcePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Max age 0 disables the staleness check in loadPlaylist, so a load from this intent accepts a
	 * saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context,
								   String filename) {
		Intent returned = new Intent(ACTION_LOAD,
				null, context, AudioplayerPlaylistManager.class);
		returned.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		returned.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return returned;
	}
}
