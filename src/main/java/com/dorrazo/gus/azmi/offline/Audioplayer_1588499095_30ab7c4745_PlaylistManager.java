/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the volatile status field and in SharedPreferences. That lets static helpers such as
 * isLoadingOrExpanding answer other components without a reference to the service. A load or
 * expand leaves its playlist in a static field, and later expand and save requests work on
 * whatever is there, so they must follow one. Cancel requests are caught in onStartCommand on the
 * main thread and reach the worker through volatile flags and task states.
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

public class Audioplayer_1588499095_30ab7c4745_PlaylistManager
	extends IntentService
{
	public static String getPrefix()
	{
		return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_30ab7c4745.PlaylistManager.";
	}


	static final String ACTION_CANCEL =
			getPrefix() + "action.CANCEL";

	static final String ACTION_EXPAND =
			getPrefix() + "action.EXPAND";

	static final String ACTION_LOAD =
			getPrefix() + "action.LOAD";

	static final String ACTION_SAVE =
			getPrefix() + "action.SAVE";

	/**
	 * 60*60*1000*24 = 86,400,000 ms. It is used as the load max age only when the intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long DEFAULT_SAVED_PLAYLIST_CACHE_MILLISECS =
			60 * 60 * 1000 * 24; //24 hours

	static final String ERROR_BROADCAST_ACTION =

			getPrefix() + "broadcast.ERROR";

	static final String EXPAND_BROADCAST_ACTION =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_FILENAME =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";

	static final String EXTRA_FILES_RES_ID =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";

	static final String EXTRA_TITLES_RES_ID =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String LOAD_BROADCAST_ACTION =
			getPrefix() + "broadcast.PLAYLIST_LOADED";

	static final String LOAD_ERROR_BROADCAST_ACTION =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Process-wide playlist, written after a successful load or expand and read by ACTION_EXPAND
	 * and ACTION_SAVE. Being static, it is not tied to one service instance.
	 */
	private static Playlist sharedPlaylist;

	static final String PREFS =
			"com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_30ab7c4745.PlaylistManager";

	static final String PREF_KEY_STATUS =
			"STATUS";

	static final String SAVE_BROADCAST_ACTION =
			getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * The max age is 0, which turns off the staleness check in loadPlaylist, so any readable saved
	 * file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1588499095_30ab7c4745_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result =
				PlaylistStatus.UNKNOWN;
		final SharedPreferences s = context.getSharedPreferences(PREFS,
				MODE_PRIVATE);
		if (s != null)
		{
			if (s.contains(PREF_KEY_STATUS))
			{
				result = PlaylistStatus.valueOf(s.getString(PREF_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setSharedPlaylist(final Playlist value)
	{
		sharedPlaylist = value;
	}

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Current expand and file tasks, kept in fields so that onStartCommand and onDestroy can
	 * cancel whichever one is in progress.
	 */
	private volatile Playlist.Builder expander;
	private volatile Playlist.FileTask playlistFile;

	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;


	public Audioplayer_1588499095_30ab7c4745_PlaylistManager()
	{
		super(
				"Audioplayer_1588499095_30ab7c4745_PlaylistManager"
				);
	}

	/**
	 * Reads the file header first and reads the full playlist only when the header is usable and
	 * fresh. It returns null whenever it stops early. The reason is then in status: STALE,
	 * NOT_FOUND or ERROR_LOADING, or still LOADING when the header read was cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		playlistFile =
				new Playlist.FileTask();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the header read, so the file's age is measured from the start of
				// the request.
				final long now = System.currentTimeMillis();
				playlistFile.readHeader(this, filename);
				if (playlistFile.isCancelled() == false && playlistFile.isFailed() == false)
				{
					final long diff = now - playlistFile.timestamp;
					// A positive maxAge rejects files older than it and files stamped in the
					// future. With the 86,400,000 ms default, a file written 25 hours ago gives
					// diff = 90,000,000 > maxAge, so the status is STALE and null is returned. A
					// maxAge of 0 skips the check.
					if (0 < maxAge && (0 > diff || maxAge < diff))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Persists each status change with a synchronous commit, so readStatus elsewhere sees it once
	 * this returns. broadcastError and the load-error broadcast read the status field, so
	 * setStatus must run before them.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed. A pending or running
		// load and a running expander are cancelled.
		if (status != PlaylistStatus.SAVING &&
				null != playlistFile &&
				(playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.FileTask.State.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// LOAD ends in one of three broadcasts: LOAD_BROADCAST_ACTION with the filename and
			// playlist id, LOAD_ERROR_BROADCAST_ACTION with the final status, or
			// ERROR_BROADCAST_ACTION for an empty name or a cancel.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_SAVED_PLAYLIST_CACHE_MILLISECS);
				// Null and empty names fail before any file access, with status ERROR_LOADING.
				if (filename == null || "".equals(filename) == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Every cancel path is checked after loading: the flag, a cancelled file task
					// and a cancelled expander. Any of them may be set from the main thread while
					// the read runs.
					if (!cancelled
							&& (playlistFile == null
									|| playlistFile.isCancelled() == false)
							&& (expander == null
									|| expander.isCancelled() == false))
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(LOAD_BROADCAST_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver that calls getSharedPlaylist on
							// this broadcast already finds the new playlist.
							Audioplayer_1588499095_30ab7c4745_PlaylistManager.setSharedPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						else
						{
							// Reached when loadPlaylist returned null without a cancel.
							// EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
							// when the header read failed silently.
							Intent loadIntent;
							loadIntent = new Intent();
							loadIntent.setAction(LOAD_ERROR_BROADCAST_ACTION);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND rebuilds the shared playlist with tracks taken from four string-array
				// resources named by intent extras. Description, category, author and artwork are
				// copied from the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = sharedPlaylist;
				if (current != null)
				{
					final String taskId = current.id;
					// Each id defaults to 0 when absent. Each must name a string-array resource,
					// since getStringArray throws Resources.NotFoundException for an unknown id.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a name other than "". A null name passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean shouldSave = "".equals(filename) == false &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// A cancel that arrived before the build starts skips the build and reports
					// CANCELLED_EXPANDING with the playlist id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else if (current != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.Builder(current.id,
									current.title);
							if (expander != null)
							{
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.category = current.category;
								expander.author = current.author;
								expander.artwork = current.artwork;
								playlist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// The expander's cancelled state is checked before the result, so a cancel
					// during addTracks discards any built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, taskId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// and before any save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(EXPAND_BROADCAST_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1588499095_30ab7c4745_PlaylistManager.setSharedPlaylist(playlist);

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (shouldSave)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, taskId);
					}
				}
				else
				{
					// No playlist was loaded, so there is nothing to expand; the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Writes whatever playlist the last load or expand left in sharedPlaylist.
				// savePlaylist reports ERROR_SAVING when there is none.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Do nothing here, onStartCommand should capture this
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier job. The cancel intent is still passed on
		// and later reaches onHandleIntent, where it does nothing.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != playlistFile)
			{
				playlistFile.state = Playlist.FileTask.State.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success, reports SAVED and sends SAVE_BROADCAST_ACTION. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && "".equals(filename) == false)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistFile. With status SAVING, onDestroy leaves this write running.
			playlistFile = new Playlist.FileTask(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here means the error steps below run only for rejected input or a
				// failed write.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the status is stored before the caller continues. Every
	 * caller runs on the worker thread inside onHandleIntent.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences s = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (s != null)
		{
			final SharedPreferences.Editor e = s.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Carries the current status field as EXTRA_STATUS and adds the filename and playlist id only
	 * when they are non-null, so receivers must handle either extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(SAVE_BROADCAST_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
}
