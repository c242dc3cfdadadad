/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * ACTION_CANCEL takes effect at once on the calling thread in onStartCommand(), which raises the
 * volatile cancelled flag and cancels the current loader or expander. Each step records its
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static status
 * checks can read progress through any ContextWrapper. Results go out as local broadcasts, and a
 * successful load or expand updates the static loadedPlaylist and its AudioService registration
 * before the broadcast is sent. Expanding and saving both work on whatever loadedPlaylist holds,
 * so a load or setLoadedPlaylist() call must come first.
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
import com.dorrazo.gus.azmi.offline.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist loader, expander and saver.
 * Requested operations are performed asynchronously on another thread,
 * using an IntentService subclass.
 * A running operation can be cancelled with ACTION_CANCEL, which is
 * handled in onStartCommand().
 * The loaded or expanded playlist is kept in the static field loadedPlaylist.
 */
public class Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager extends IntentService {
	/**
	 * Playlist file loader and saver
	 */
	private volatile PlaylistFile playlistLoader;

	/**
	 * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
	 * thread, hence volatile; nothing in this class resets it once it is raised.
	 */
	private volatile boolean cancelled;

	/**
	 * Expander for the running ACTION_EXPAND, kept in a field so onStartCommand() and onDestroy()
	 * can cancel it from another thread.
	 */
	private volatile PlaylistExpander playlistBuilder;

	/**
	 *  static variable non null when there is a loaded playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Broadcasts are sent with LocalBroadcastManager,
	 * not to be received by other components in the device
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last value given to setStatus(); broadcastError() and the NOT_LOADED broadcast send its name
	 * in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Name of the SharedPreferences file that keeps the persisted status under the key "STATUS".
	 */
	private final static String STATUS_PREF_KEY = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager";

	public final static String ACTION_PREFIX = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.";

	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The extra keys use a different prefix from the action and broadcast names.
	 */
	public final static String EXTRA_PREFIX = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.";

	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Maximum file age in milliseconds; 0 or less turns the age check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Array resource ids read with Resources.getStringArray() during expansion; each defaults to 0
	 * when absent.
	 */
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * When true and EXTRA_FILENAME is not empty, the expanded playlist is also written to that
	 * file.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager() {
		super("Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager");
	}

	// Playlist file management:

	static Intent createLoadIntent(Context context, String fileName) {
		// Builds an explicit ACTION_LOAD intent for this service. The max age is stored as 0,
		// which makes loadPlaylist() skip the staleness test and read the file whatever its age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);

		long durationMillis = 0L;	// force load
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, durationMillis);
		return intent;
	}

	/**
	 * Opens the file and reads it only if it is fresh enough, recording the outcome in the status.
	 * Every outcome except FRESH returns null. If the loader reports an error or a cancellation
	 * without throwing, the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecsMax) {
		Playlist loadedPlaylist = null;

		// Stored in the field before use so a concurrent cancel can flag this loader.
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before open(), so the age is measured from the start of the
				// request.
				long thisTimeMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, playlistFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Example: a file modified 30 minutes ago gives 1,800,000 ms, below an
					// 86,400,000 ms limit, so it is read. A modification time in the future gives
					// a negative age and counts as stale.
					long maschineFileAgeMillisecs = thisTimeMillisecs-playlistLoader.lastModifiedMillis;
					if (maxAgeMillisecsMax > 0L &&
							(maschineFileAgeMillisecs < 0L || maschineFileAgeMillisecs > maxAgeMillisecsMax)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Reached only when the check is off or the age lies between 0 and the
						// limit; the result is registered with AudioService straight away.
						loadedPlaylist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.registerPlaylist(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error, and the caller
				// then sends BROADCAST_PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus() call; it is UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				STATUS_PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// SharedPreferences aren't null
			if (sharedPreferences.contains("STATUS")) {
				String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored string is an enum name written by saveStatus() and converted back
				// with valueOf().
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist used by ACTION_EXPAND and ACTION_SAVE without registering it
	 * with AudioService.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.loadedPlaylist = playlist;
	}

	// Playlist building:

	private void savePlaylist(Playlist playlist, String fileName) {
		// Writes the playlist and broadcasts BROADCAST_PLAYLIST_SAVED. It sets ERROR_SAVING and
		// sends BROADCAST_ERROR when the playlist or name is missing or the write throws.
		if (playlist == null || fileName == null || "".equals(fileName)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new PlaylistFile wraps the playlist and replaces any loader left from an earlier
		// request.
		playlistLoader = new PlaylistFile(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Each status change is persisted immediately, so the static status queries see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String extraString, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				STATUS_PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// SharedPreferences aren't null
			SharedPreferences.Editor	editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(extraString, value.name());
				// commit() writes synchronously, so the value is stored before the worker goes on
				// to the next step.
				editor.commit();
			}
		}
	}

	/**
	 * Both identifiers are optional and are added only when non-null; the current status name is
	 * always included.
	 */
	private void broadcastError(String fileName, String playlistUUID) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistUUID != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistUUID);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so callers need no
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast helper uses it, and onCreate() runs before the first
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On destroy, a running read or write is flagged CANCELLED unless the status is SAVING, and a
	 * running expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading/expanding playlist still running
		if (status == PlaylistStatus.SAVING) {
			// Saving playlist cannot be cancelled
		}
		else {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.loadState = LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isExpanding() || playlistBuilder.isBuilding()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/**
	 * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
	 * ACTION_CANCEL is handled in onStartCommand().
	 * @param intent describes the work to be done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; a null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age falls back to 86,400,000 ms, one day, whereas
				// createLoadIntent() always sets 0.
				final long maxAgeMillisecsMax = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails before any file access, with status ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecsMax);
				// Cancellation is checked after loading, so a cancel during the read discards the
				// result and reports CANCELLED_LOADING, even though loadPlaylist() may already
				// have registered it with AudioService.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
						|| playlistBuilder != null && playlistBuilder.isCancelled()
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {

						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers of BROADCAST_PLAYLIST_LOADED find the
						// new playlist through getLoadedPlaylist().
						Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.loadedPlaylist = loadedPlaylist;

						localIntent.putExtra(EXTRA_FILENAME, fileName);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					// With no playlist, the status is STALE, NOT_FOUND or ERROR_LOADING. It is
					// still LOADING if the loader flagged an error without throwing. Receivers
					// read it from EXTRA_STATUS.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared playlist, so it fails with ERROR_EXPANDING when
				// nothing has been loaded or set.
				Playlist loadedPlaylist = Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts can name the playlist that was to be expanded.
				String originalUUID = loadedPlaylist.id;
				int titlesArrayID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int filenamesArrayID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsArrayID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist() then ends with ERROR_SAVING.
				boolean saveAfterBuilding =
						!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist builtPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the playlist id and name, and the lines below carry
						// over the current index, shuffle and repeat modes and playback position.
						playlistBuilder = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (playlistBuilder != null) {
							String[] titles = resources.getStringArray(titlesArrayID);
							String[] filenames = resources.getStringArray(filenamesArrayID);
							String[] descriptions = resources.getStringArray(descriptionsArrayID);
							String[] trackTypes = resources.getStringArray(trackTypesArrayID);
							playlistBuilder.currentIndex = loadedPlaylist.currentIndex;
							playlistBuilder.shuffleMode = loadedPlaylist.shuffleMode;
							playlistBuilder.repeatMode = loadedPlaylist.repeatMode;
							playlistBuilder.playbackPosition = loadedPlaylist.playbackPosition;
							// expand() takes filenames first and titles second, the reverse of the
							// order in which they are read above.
							builtPlaylist = playlistBuilder.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand() or build() takes precedence over any
				// result.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalUUID);
				}
				else if(builtPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The old playlist is unregistered before the expanded one is registered and
					// published as loadedPlaylist.
					AudioService.unregisterPlaylist(loadedPlaylist);
					AudioService.registerPlaylist(builtPlaylist);
					if (builtPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.loadedPlaylist = builtPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					// Save playlist, if requested:
					if (saveAfterBuilding) {
						// Saving runs on the same worker thread after BROADCAST_PLAYLIST_EXPANDED,
						// so the status moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(builtPlaylist, playlistFileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalUUID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds; a null playlist yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	// The return value of this method indicates what semantics the system should use for the startService() intent.
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so it takes effect while onHandleIntent() may
				// still be busy with an earlier intent.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.loadState = LoadState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		// Every intent, a cancel included, is still passed to IntentService for queuing, and
		// onHandleIntent() does nothing with ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
