/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a LocalBroadcastManager broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper. A static currentPlaylist links the actions: LOAD sets it from a file, EXPAND
 * builds a larger playlist from string-array resources and replaces it, and SAVE writes it out.
 * CANCEL is handled in onStartCommand on the main thread, where it sets a flag and cancels the
 * active store or expander.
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

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Namespace for the action and broadcast strings; extra keys below use a separate, shorter
	 * namespace.
	 */
	protected static final String PREFIX =
			"com.dorrazo.gus.azmi.offline.Audioplayer_1588499085_c4eeefed9e.PlaylistManager.";

	/**
	 * Returns a literal equal to PREFIX rather than the field, so the two strings must be kept
	 * identical by hand.
	 */
	public static String getPrefix()
	{
		return "com.dorrazo.gus.azmi.offline.Audioplayer_1588499085_c4eeefed9e.PlaylistManager.";
	}
	
	/**
	 * Receivers and senders must match these strings exactly; actions and broadcasts are built
	 * from PREFIX, extras are fixed literals.
	 */
	public static final String

		// Incoming actions
		
		ACTION_LOAD = PREFIX + "action.LOAD",

		ACTION_EXPAND = PREFIX + "action.EXPAND",
		
		ACTION_SAVE = PREFIX + "action.SAVE",
		
		ACTION_CANCEL = PREFIX + "action.CANCEL",
		
		// Extended data for incoming intents

		EXTRA_FILENAME = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
		
		EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
		
		EXTRA_FILES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID",
		
		EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		
		EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		

		BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",

		BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		
		BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
		
		BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
		
		BROADCAST_ERROR = PREFIX + "broadcast.ERROR",

		// Extended data for outgoing intents
		
		EXTRA_STATUS = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS",
		
		EXTRA_PLAYLIST_ID = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.PLAYLIST_ID"
		
		;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Store of the current or last load or save; onStartCommand and onDestroy mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	
	/**
	 * Expander of the current or last EXPAND, kept as a field so it can be cancelled from the main
	 * thread mid-run.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD checks it after its work and EXPAND
	 * checks it before.
	 */
	private volatile boolean cancelled;

	public AudioplayerPlaylistManager()
	{
		super("Audioplayer_1588499085_c4eeefed9e_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
	 * test in loadPlaylist, so a file of any age is accepted; leaving the extra out would give the
	 * one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent
			loadIntent = new Intent(AudioplayerPlaylistManager.ACTION_LOAD,
					null,
					context,
					AudioplayerPlaylistManager.class);

		loadIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);

		loadIntent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns a Playlist only when the store neither failed nor was cancelled and the file passes
	 * the age test; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING when the store reported failure or cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null)
		{

			try
			{
				// Taken before reading, so time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				playlistStore.load(AudioplayerPlaylistManager.this, filename);

				if (!playlistStore.isCancelled()
						&& !playlistStore.hasFailed())
				{
					// Example: with maxAgeMillis 86400000 and a file stamped two days earlier, the
					// age is about 172800000, so STALE; a timestamp in the future gives a negative
					// age and is also STALE.
					final long playlistAge = now - playlistStore.timestamp;
					
					if (maxAgeMillis > 0
							&& (playlistAge < 0
									|| playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.createPlaylist(AudioplayerPlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist here, before onHandleIntent decides
						// whether to broadcast it or report a cancel.
						AudioService.playlistLoaded(playlist);

					}
				}
				else
				{
					// Loading was cancelled or did not complete.
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Reads what putStatus wrote to the same preferences file, giving UNKNOWN when no STATUS key
	 * exists; Enum.valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences
			preferences = context.getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499085_c4eeefed9e.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null
				&& preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Static, so it is shared by every instance of this service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean error = true;

		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistFile(playlist);

			if (playlistStore == null)
			{
				return;
			}

			try
			{
				playlistStore.save(AudioplayerPlaylistManager.this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				// Reached only when save, the status change and the broadcast all completed
				// without an IOException.
				error = false;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so readStatus in other components sees the same
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent
			playlistLoadedIntent = new Intent();

		playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(playlistLoadedIntent);
	}

	/**
	 * Stores the enum name so readStatus can turn it back with valueOf; commit writes
	 * synchronously, and every caller runs from onHandleIntent on the worker thread.
	 */
	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences
			preferences = getSharedPreferences("com.dorrazo.gus.azmi.offline.Audioplayer_1588499085_c4eeefed9e.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor
				edit = preferences.edit();

			if (edit != null)
			{
				edit.putString(key, status.name());

				edit.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the status set just before the call, which tells receivers which step
	 * failed; filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent
			errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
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

	static Playlist getCurrentPlaylist()
	{
		return AudioplayerPlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both this and isSaving return true during EXPANDING, so a caller checking either one treats
	 * an expansion as busy.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus
			status = readStatus(context);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus
			status = readStatus(context);

		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a running load or save cancelled unless status is SAVING, in which case the store is
	 * left alone; a running or pending expander is cancelled in every case.
	 */
	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isLoading()
						|| playlistStore.isSaving()))
		{
			playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService runs this on one worker thread, one intent at a time in arrival order, so
	 * LOAD, EXPAND and SAVE never overlap within this service.
	 */
	@Override protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String
			action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String
				filename = intent.getStringExtra(EXTRA_FILENAME);

			// Missing extra defaults to one day: 1000 × 60 × 60 × 24 = 86400000 ms.
			final long
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				
			if (filename == null
					|| "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
			}
			else
			{
				final Playlist
					playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over any result, including a cancelled expander left from an
				// earlier EXPAND; a loaded playlist has already gone to
				// AudioService.playlistLoaded, but currentPlaylist is not replaced.
				if (cancelled
						|| (playlistStore != null
								&& playlistStore.isCancelled())
						|| (expander != null
								&& expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					final Intent
						playlistNotLoadedIntent = new Intent();

					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
				else
				{
					if (playlist != null)
					{
						final Intent
							playlistLoadedIntent = new Intent();

						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Builds an expanded playlist from four string-array resources plus the current
			// playlist's id, title and metadata.
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist
				currentPlaylist = AudioplayerPlaylistManager.currentPlaylist;

			Playlist
				expandedPlaylist = null;

			// Captured before currentPlaylist may be replaced, so error broadcasts name the
			// playlist that was being expanded.
			final String
				playlistId = currentPlaylist != null ? currentPlaylist.id : null;

			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				// Callers must pass all four ids; getStringArray throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				final int
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				final int
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				final int
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String
					filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes the empty-string test, so with the flag set it still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean
					saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// When already cancelled, no new expander is made and expandedPlaylist stays null
				// for the checks below.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, currentPlaylist.id);
				}
				else
				{
					if (currentPlaylist != null)
					{
						final Resources
							resources = getResources();

						if (resources != null)
						{
							// Stored in the field before expanding, so a CANCEL arriving on the
							// main thread can reach it mid-run.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (expander == null)
							{
								expandedPlaylist = null;
							}
							else
							{
								final String[]
									files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the metadata that the expander constructor does not take,
								// so the built playlist keeps it.
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								expander.author = currentPlaylist.author;
								expander.info = currentPlaylist.info;
							
								expandedPlaylist =
									expander.
										expand(files, titles, descriptions, trackTypes).
										build();

							}

						}
					}
				}

				// A cancel during expand shows up here through the expander and takes priority
				// over a built playlist.
				if (expander != null
						&& expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist == null)
				{

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
				else
				{
					// Status and AudioService are updated before currentPlaylist is replaced and
					// broadcast; an optional save then moves status on to SAVING and SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.playlistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						final Intent
							playlistExpandedIntent = new Intent();

						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						AudioplayerPlaylistManager.currentPlaylist = expandedPlaylist;

						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds; if nothing was loaded or expanded it is null
			// and the result is ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String
				filename = intent.getStringExtra(EXTRA_FILENAME);

			final Playlist
				playlist = AudioplayerPlaylistManager.currentPlaylist;

			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
	 * while onHandleIntent may still be busy. The intent is still passed to super and queued,
	 * reaching the empty branch in onHandleIntent, and stopSelf leads to onDestroy.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String
				action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					// Set directly from the main thread; loadPlaylist and onHandleIntent see it
					// through isCancelled once the worker's current step returns.
					playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
