/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static isLoading, isExpanding and isSaving checks can
 * read progress from any context without a service instance. The static loadedPlaylist carries the
 * result of a load or expand into later EXPAND and SAVE requests and out to callers of
 * getLoadedPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, which flags
 * the running work through the volatile fields while onHandleIntent is still busy.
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

public class Audioplayer_1588499108_873eba46f2_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast goes through it, so results stay inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest status of this instance; broadcastError and the NOT_LOADED broadcast copy its name,
	 * so it must be set before they are called.
	 */
	private volatile 	PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the file the
	 * worker thread is using as cancelled.
	 */
	private volatile	Playlist.PlaylistFile	playlistCache;
	private volatile	Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so work still queued on this instance sees it
	 * as well.
	 */
	private volatile	boolean			cancelled;
	/**
	 * Static so it outlives the service, which IntentService stops once its queue is empty.
	 */
	private	static		Playlist		loadedPlaylist;

	/**
	 * Sets the max age to 0, which loadPlaylist treats as accepting the file whatever its age;
	 * when the extra is absent, onHandleIntent falls back to one day instead.
	 */
	static Intent createLoadIntent (final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588499108_873eba46f2_PlaylistManager.class);

		intent.putExtra	(EXTRA_FILENAME, filename);
		intent.putExtra	(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getPrefix ()
	{
		return PACKAGE_PREFIX + ".";
	}

	static void setLoadedPlaylist (final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the parsed playlist only when the file loaded, the cache is neither active nor
	 * cancelled, and its age fits; otherwise returns null and leaves a status saying why. Example:
	 * maxAgeMillis 86400000 with lastModified two days back gives fileAge 172800000, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist (final String fileName, final long maxAgeMillis)
	{
		Playlist playlist = null;

		if	(
				(	(playlistCache = new Playlist.PlaylistFile())
				!=	 null
				)
			)
		{
			try
			{
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				playlistCache.load(this, fileName);

				// If the cache is still active or was cancelled, nothing is read, the status stays
				// LOADING and null is returned, leaving onHandleIntent to decide what to report.
				if	(
						(	(playlistCache.isActive() == false)
						&&	(playlistCache.isCancelled() == false)
						)
					)
				{
					// A lastModified later than now gives a negative age, which the test below
					// rejects unless maxAgeMillis is 0 or less.
					final long fileAge = now - playlistCache.lastModified;

					if	(
							(	(maxAgeMillis <= 0L)
							||	(	(	(fileAge >= 0L)
								&&	(fileAge <= maxAgeMillis)
								)
							)
							)
						)
					{
						playlist	= playlistCache.read(this);
						setStatus(PlaylistStatus.FRESH);

//						- Make the playlist available to the AudioService -

						AudioService.setPlaylist(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}

			catch (FileNotFoundException e)
			{
				// The NOT_LOADED broadcast later carries this NOT_FOUND status in its status
				// extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist and announces PLAYLIST_SAVED; a null playlist, a null or empty name, or
	 * an IOException from the write all end in ERROR_SAVING plus an error broadcast carrying the
	 * name.
	 */
	private void savePlaylist (final Playlist playlist, final String fileName)
	{
		if	(
				(playlist != null)
			&&	(fileName != null)
			&&	("".equals(fileName) == false)
			)
		{
			setStatus(PlaylistStatus.SAVING);
			playlistCache = new Playlist.PlaylistFile(playlist);

			if	(playlistCache == null)
			{
				return;
			}

			try
			{
				playlistCache.write(this, fileName);
				// Returning here skips the error path below, which serves both invalid arguments
				// and failed writes.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			}

			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Keeps the field and the stored copy in step; the field is assigned first, inside the call's
	 * argument.
	 */
	private void setStatus (final PlaylistStatus status)
	{
		writeStatus(KEY_STATUS, this.status = status);
	}

	private void writeStatus (final String key, final PlaylistStatus status)
	{
		// The same preferences file name is read back by readStatus, and commit() blocks until
		// written, so the stored status is current before any broadcast that follows.
		final SharedPreferences preferences = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

		if	(preferences != null)
		{
			final android.content.SharedPreferences.Editor editor = preferences.edit();

			if	(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static so other components can poll progress; returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus (final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

		if	(
				(	(preferences != null)
				&&	(preferences.contains(KEY_STATUS))
				)
			)
		{
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastSaved (final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name with whichever of the file name and playlist id is non-null,
	 * so callers set the status first.
	 */
	private void broadcastError (final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if	(fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if	(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}

	/**
	 * Counts both LOADING and EXPANDING as loading.
	 */
	static boolean isLoading (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return	((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding	(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return	((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audioplayer_1588499108_873eba46f2_PlaylistManager ()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1588499108_873eba46f2_PlaylistManager");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Runs before any intent is handled, which matters because every broadcast uses this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy ()
	{
		// Marks an in-progress load or save on the cache as cancelled, except while this
		// instance's status is SAVING, so a save begun by savePlaylist is left to finish.
		if	(
				(	(status != PlaylistStatus.SAVING)
				&&	(playlistCache != null)
				)
			&&	(	(playlistCache.isLoading() == true)
				||	(playlistCache.isSaving() == true)
				)
			)
		{
			playlistCache.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		// A running expansion, or a save by the expander, is cancelled before the service goes
		// away.
		if	(
				(	(playlistExpander != null)
				&&	(	(playlistExpander.isExpanding() == true)
					||	(playlistExpander.isSaving() == true)
					)
				)
			)
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, in the order the intents arrived.
	 */
	@Override
	protected void onHandleIntent (final Intent intent)
	{
		if	(intent != null)
		{
			final String action = intent.getAction();

			if	(ACTION_LOAD.equals(action))
			{
				// The status becomes LOADING before any checks, so even a missing name passes
				// through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName	= intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent, since createLoadIntent
				// always sets 0.
				final long maxAge		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// Default = 1 day

				if	(
						(fileName != null)
					&&	("".equals(fileName) == false)
					)
				{
					final Playlist playlist = loadPlaylist(fileName, maxAge);

					// A set cancel flag, or a cache or expander that is still active, turns the
					// outcome into CANCELLED_LOADING even when a playlist was read.
					if	(
							(cancelled == false)
						&&	(
								(playlistCache == null)
							||	(playlistCache.isActive() == false)
							)
						&&	(
								(playlistExpander == null)
							||	(playlistExpander.isActive() == false)
							)
						)
					{
						if	(playlist == null)
						{
							// Its status extra tells receivers why nothing was loaded, as
							// loadPlaylist left it.
							final Intent newIntent = new Intent();
							newIntent.setAction		(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory	(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra		(EXTRA_STATUS, status.name());
							newIntent.putExtra		(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(newIntent);
						}
						else	// playlist != null
						{
//							- Alert the world that the playlist has been loaded -

							if	(playlist != null)
							{
								final Intent newIntent = new Intent();
								newIntent.setAction	(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getLoadedPlaylist get
								// this playlist.
								loadedPlaylist			= playlist;
								newIntent.putExtra(EXTRA_FILENAME, fileName);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(newIntent);
							}
						}
					}
					else
					{
//						- Loading was cancelled -

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
//					- No filename specified -

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if	(ACTION_EXPAND.equals			(action))
			{
				// Expansion works on the static loadedPlaylist, so an earlier load or
				// setLoadedPlaylist must have supplied one; otherwise it ends in ERROR_EXPANDING
				// with neither file name nor id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist parentPlaylist = loadedPlaylist;

				if	(parentPlaylist != null)
				{
					final	String	parentPlaylistId	= parentPlaylist.playlistId;
					// Each resource id defaults to 0 when its extra is missing.
					final	int		filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final	int		titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final	int		descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final	int		trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final	String	fileName			= intent.getStringExtra(EXTRA_FILENAME);
					// A null fileName passes this test, and savePlaylist then ends it in
					// ERROR_SAVING.
					final	boolean	saveAfterExpanding	= ("".equals(fileName) == false)
														&&	(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
							Playlist	newPlaylist;

					// A cancel that arrived before expansion began leaves newPlaylist null and the
					// status CANCELLED_EXPANDING, which the last branch below checks so a second
					// error is not sent.
					if	(cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.playlistId);
						newPlaylist = null;
					}
					else if	(parentPlaylist != null)
					{
						final Resources res = getResources();

						if	(
								(res != null)
							&&	(	(playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.playlistId, parentPlaylist.playlistName))
								!=	 null
								)
							)
						{
							final String[] files			= res.getStringArray(filesResId);
							final String[] titles			= res.getStringArray(titlesResId);
							final String[] descriptions		= res.getStringArray(descriptionsResId);
							final String[] trackTypeNames	= res.getStringArray(trackTypesResId);
							//noinspection ConstantConditions
							{
									playlistExpander.basePath	= parentPlaylist.basePath;
									playlistExpander.baseName	= parentPlaylist.baseName;
									playlistExpander.cacheDir	= parentPlaylist.cacheDir;
									playlistExpander.ownerId	= parentPlaylist.ownerId;
							};
							newPlaylist	= playlistExpander.expand(files, titles, descriptions, trackTypeNames).build();
						}
						else
						{
							newPlaylist = null;
						}
					}
					else
					{
						newPlaylist = null;
					}

					// An expander still active after build counts as cancelled, and that outranks
					// a non-null result.
					if	(
							(playlistExpander != null)
						&&	(playlistExpander.isActive() == true)
						)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
					else if	(newPlaylist != null)
					{
//						- Alert the world that the playlist has been expanded -

						setStatus(PlaylistStatus.EXPANDED);

						// The audio service gets the new playlist, and loadedPlaylist is replaced,
						// before the broadcast goes out, so listeners see the expanded playlist.
						AudioService.replacePlaylist(newPlaylist);

						if	(newPlaylist != null)
						{
//							- Save the expanded playlist to the loadedPlaylist static -

							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID,	newPlaylist.playlistId);
							broadcastManager.sendBroadcast(newIntent);
						}

						// Saving comes after EXPANDED has been broadcast and moves the status on
						// to SAVED or ERROR_SAVING.
						if	(saveAfterExpanding == true)
						{
//							- Save the expanded playlist -

							savePlaylist(newPlaylist, fileName);
						}
					}
					else if	(status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Reached when expansion produced nothing and had not already been
						// reported as cancelled.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if	(ACTION_SAVE.equals	(action))
			{
				// With no loaded playlist, savePlaylist ends this in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if	(ACTION_CANCEL.equals	(action))
			{
//				- Handled in onStartCommand -
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work already running in onHandleIntent; the intent is still passed on and later reaches the
	 * empty CANCEL branch there.
	 */
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		if	(
				(intent != null)
			&&	(ACTION_CANCEL.equals(intent.getAction()))
			)
		{
			cancelled = true;

			if	(playlistCache != null)
			{
				playlistCache.state = Playlist.PlaylistFile.State.CANCELLED;
			}

			if	(playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every action and broadcast name starts with this prefix, and it also names the preferences
	 * file that holds the status.
	 */
	public static final String	PACKAGE_PREFIX					= "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager";
	public static final String	ACTION_CANCEL					= PACKAGE_PREFIX + ".action.CANCEL";
	public static final String	ACTION_LOAD						= PACKAGE_PREFIX + ".action.LOAD";
	public static final String	ACTION_SAVE						= PACKAGE_PREFIX + ".action.SAVE";
	public static final String	ACTION_EXPAND					= PACKAGE_PREFIX + ".action.EXPAND";
	public static final String	EXTRA_MAX_AGE_MILLISECS			= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	BROADCAST_ERROR					= PACKAGE_PREFIX + ".broadcast.ERROR";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_LOADED		= PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_FILENAME					= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_FILES_RES_ID				= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_PLAYLIST_ID				= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS					= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_TITLES_RES_ID				= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * setStatus stores the status enum's name under this key.
	 */
	public static final String	KEY_STATUS						= "STATUS";
}
