/*
 * Background worker that loads, expands and saves one shared playlist. It is driven by action
 * intents named with the TAG prefix plus LOAD, EXPAND, SAVE or CANCEL. Each handled action moves a
 * status through values such as LOADING, FRESH, EXPANDING or SAVED, and setStatus keeps that
 * status in a field and also commits it to private shared preferences, so the static helpers such
 * as getStatus can read it from any context. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name, and a successful load or expansion replaces the
 * static currentPlaylist that EXPAND and SAVE later read.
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
 * As an IntentService, onHandleIntent runs intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are what the two
 * sides share.
 */
public class Audioplayer_1588499095_2686bce0ab_PlaylistManager extends IntentService {

	/**
	 * Serves as the shared preferences file name that holds the status and, with a trailing dot,
	 * as the prefix of every action and broadcast name.
	 */
	private static final String TAG = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_2686bce0ab.PlaylistManager";
	/**
	 * Static, so it outlives any one service instance: EXPAND and SAVE act on whatever the last
	 * load, expansion or setCurrentPlaylist left here, and null makes EXPAND fail with
	 * ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1588499095_2686bce0ab_PlaylistManager() {
		super("Audioplayer_1588499095_2686bce0ab_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with max age 0, which loadPlaylist treats as accepting the saved file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audioplayer_1588499095_2686bce0ab_PlaylistManager.class);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Opens the file and reads it only if its timestamp lies within maxAgeMillis of the time taken
	 * just before opening. For example, with a max age of 3600000, a file stamped two hours
	 * earlier gives 7200000 > 3600000, so the status becomes STALE and null is returned. A future
	 * timestamp gives a negative difference and also counts as stale. A cancelled or invalid open
	 * returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				long refTime = System.currentTimeMillis();
				this.playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isInvalid()) {
					long durationSinceLastLoadMillis = refTime - playlistFile.timestampMillis;
					// a non-positive max age accepts the file regardless of its age
					if ((maxAgeMillis <= 0)
							|| ((durationSinceLastLoadMillis >= 0) && (durationSinceLastLoadMillis <= maxAgeMillis))) {
						playlist = this.playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends any
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Reads the status last committed by setStatus from any instance; it is UNKNOWN when nothing
	 * has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static public String getActionPrefix() {
		return TAG + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the file is left alone; otherwise an open or read still in progress is
		// marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (this.playlistFile != null)) {
			if ((playlistFile.isOpening()) || (playlistFile.isReading())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.isStarted()) || (this.playlistExpander.isExpanding()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// For LOAD, a missing or empty filename fails at once with ERROR_LOADING, and a
			// missing max age defaults to 86400000 ms, which is 24 hours.
			if ((TAG + ".action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a load interrupted by CANCEL
					// reports CANCELLED_LOADING through the error broadcast even when a playlist
					// came back.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// This covers STALE, NOT_FOUND, ERROR_LOADING and an invalid file;
							// receivers get the status name to tell these cases apart.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((TAG + ".action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// For EXPAND, the static playlist is read once into a local variable, and the four
				// string-array resource ids come from the intent; the caller must supply all four,
				// since a missing one reads as 0.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean shouldSave = false;
					String filename = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
					// Saving after expansion is requested only when the filename is not empty;
					// with a null filename the flag is still read, and savePlaylist then ends in
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								String[] initialFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.album = playlist.album;
								this.playlistExpander.artist = playlist.artist;
								this.playlistExpander.genre = playlist.genre;
								this.playlistExpander.coverArt = playlist.coverArt;
								// The expander takes album, artist, genre and cover art from the
								// current playlist and then expands using the four parallel
								// arrays.
								expandedPlaylist = this.playlistExpander.expand(initialFiles, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancelled expander takes precedence over any result. If nothing was
					// expanded and no CANCEL arrived, the outcome is ERROR_EXPANDING. A CANCEL
					// seen before the expander was created was already reported by the earlier
					// branch.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the shared one before the broadcast
							// goes out, so a receiver that calls getCurrentPlaylist sees the new
							// one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!this.cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((TAG + ".action.SAVE").equals(action)) {
				// For SAVE, the current static playlist is written; a null playlist or a null or
				// empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ((TAG + ".action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Only a successful write returns early, after setting SAVED and broadcasting; missing input
	 * and an IOException from write both fall through to the shared ERROR_SAVING path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			} else {
				try {
					this.playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TAG + ".broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		
		// The status name tells receivers which failure occurred; the filename and playlist id are
		// added only when they are known.
		broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		// The shared playlist is replaced here, so only a successful load that was not cancelled
		// changes it.
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Each change is also committed to preferences, which is how the static status queries see it
	 * from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS", this.status.name());
		broadcastIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here on the main thread as soon as it arrives, instead of waiting
			// behind the worker's queue, so a load or expansion in progress can be flagged partway
			// through.
			if ((TAG + ".action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so the new status is stored before the caller's
				// next step runs.
				editor.commit();
			}
		}
	}
}
