/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and an AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by the companion PlaylistManager
 * service, whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the audio service and registers three local receivers, and onStop undoes all of that and
 * saves the playlist. Player state broadcasts then update the seek bar, the title and the buttons.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the activity's
 * playlist and the service's playlist. Context menu actions set ringtones through a permission
 * flow, share text, fetch track metadata into a dialog and manage cached downloads.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1588499108_b70afe966c extends AndromoActivity

	implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent activity can be
	 * reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	private int toolbarColor;

	/**
	 * Brings the cache state of every playlist item in line with the files on disk and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist, services and recycler view the task reads and updates. Both
		 * doInBackground and onPostExecute dereference it without a null check, so it must be
		 * assigned before execute is called.
		 */
		Audioplayer_1588499108_b70afe966c activity;

		/**
		 * Walks every playlist item and reconciles its cache record, returning a Boolean that is
		 * true when at least one record changed. With an audio service it also copies the live
		 * playback state onto the current item; without one only saved and downloaded flags are
		 * checked. The loop checks isCancelled on each pass, so cancel(true) from onStop ends it
		 * early.
		 */
		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			Playlist currentPlaylist = activity.playlist;
			boolean bool = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Read once per run. When caching is not allowed, every saved or downloaded item
				// is handled as if its file were missing, so it loses its saved flag or drops back
				// to NONE.
				boolean bool2 = CacheSettings.isCacheAllowed();
				boolean bool3 = CacheSettings.isQueueAllowed();
				if (activity.audioService != null) {
					// bool4 is true only when the service is playing this same playlist. Otherwise
					// an empty item stands in as the comparison target, so per-item playback
					// updates are driven by bool4 being false.
					boolean bool4 = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem = bool4 ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int j = activity.playlist.size();
					for (int i = 0; i < j && !isCancelled(); i++) {
						AudioItem audioItem1 = activity.playlist.getItem(i);
						if (audioItem1 != null) {
							String str = audioItem1.uri;
							boolean bool5 = audioItem1.isSameAs(audioItem);
							if (activity.cacheService.isItemTracked(str)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(str);
								// A saved item keeps its flag only while caching is allowed and
								// its file still exists on disk; for example, a deleted cache file
								// turns saved to false and marks the list as changed.
								if (cacheItem.saved) {
									if (!(bool2 && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemSaved(str, false);
										bool = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (bool2 && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(str, true);
									} else {
										activity.cacheService.setItemState(str, CacheItem.State.NONE);
									}
									bool = true;
								}
								// The state is taken from the CacheItem fetched before the updates
								// above, so a record just reset to NONE can still be seen here
								// with its earlier state.
								CacheItem.State cacheItemState1 = cacheItem.state;
								// Queued items get a download request only when queueing is
								// allowed and the item is cacheable and not a live stream. This
								// does not set the change flag, since the record itself is not
								// altered here.
								if (bool3 && cacheItemState1 == CacheItem.State.QUEUED) {
									if (audioItem1.isCacheable() && !audioItem1.streamType.isStream()) {
										activity.cacheService.requestDownload(audioItem1.uri);
									}
								} else if ((cacheItemState1 == CacheItem.State.PLAYING || cacheItemState1 == CacheItem.State.STREAMING) && (!bool4 || !bool5)) {
									activity.cacheService.setItemState(str, CacheItem.State.STOPPED);
									bool = true;
								}
							}
							// The service's current item takes its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other player state the item is skipped and keeps whatever state it
							// had.
							if (bool4 && bool5) {
								CacheItem.State cacheItemState1;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheItemState1 = CacheItem.State.STREAMING;
									} else {
										cacheItemState1 = CacheItem.State.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheItemState1 = CacheItem.State.PAUSED;
								}
								activity.cacheService.setItemState(str, cacheItemState1);
								bool = true;
							}
						}
					}
				} else {
					// No audio service is bound, so only the file checks run; playback states are
					// left untouched because nothing tells which item is current.
					int j = activity.playlist.size();
					for (int i = 0; i < j && !isCancelled(); i++) {
						AudioItem audioItem1 = activity.playlist.getItem(i);
						if (audioItem1 != null) {
							String str = audioItem1.uri;
							if (activity.cacheService.isItemTracked(str)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(str);
								if (cacheItem.saved) {
									if (bool2 && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemSaved(str, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (bool2 && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(str, true);
									} else {
										activity.cacheService.setItemState(str, CacheItem.State.NONE);
									}
								}
								bool = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; onPostExecute casts it back to decide whether to refresh.
			return bool;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object paramObject) {
			// The adapter is refreshed only when something changed and the task was not cancelled
			// in the meantime, so a cancelled run never touches the views.
			Boolean bool = (Boolean) paramObject;
			if (!isCancelled() && bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}


	/**
	 * Starting value for both tint colors until applyThemeColors replaces them from the toolbar
	 * theme or the palette swatch.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
	 * playTrackAt reads it to choose between binding and refreshing the seek bar.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private CacheStateListener cacheListener;
	private boolean playlistExpandable;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	/**
	 * Requests playing the first track once both the playlist and the service exist; onCreate sets
	 * it to false, and onServiceConnected or refreshPlaylistView clear it once acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. When present
	 * it takes priority over autoPlayPending, and it is reset to -1 once handled.
	 */
	private int pendingAutoPlayTrack;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private TextView timeTotalView;
	private CacheSyncTask cacheTask;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	private boolean shareAvailable = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = false;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance state, and compared against the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;
	private BlinkHelper blinker;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Context menu group of a ringtone request (1 ringtone, 2 notification, 3 alarm) that waits
	 * for a permission or settings answer; -1 means nothing is waiting.
	 */
	private int permissionRequest = -1;
	/**
	 * Track index belonging to permissionRequest; both are reset together whenever the request
	 * finishes, is refused or is cancelled.
	 */
	private int permissionTrackIndex = -1;
	private PlaybackType playerType;
	private Toast toast;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private Runnable seekRunnable;

	/**
	 * Passed to StationInfo.getStationName for the fallback share text when no track description
	 * is available.
	 */
	int stationIndex = -1;
	/**
	 * The fields below hold the track info dialog's contents and state so onSaveInstanceState and
	 * onCreate can carry them across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last stream whose metadata fetch failed; isNewHtml returns false for it, so
	 * asking again shows title-only info at once instead of fetching again. Marked volatile so
	 * writes from the task callbacks are seen by other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Builds the two service connections and the two runnables here because they capture the
	 * activity's fields; all of them are in place before onCreate runs.
	 */
	public Audioplayer_1588499108_b70afe966c() {
		this.playerType = PlaybackType.STREAM;
		this.toast = null;
		this.pendingAutoPlayTrack = -1;
		this.audioServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder1) {
				// The binder carries a reference to the service object. The checks that follow
				// test audioService for null before use, so a cleared reference only skips the
				// playlist and auto-play steps.
				audioService = (AudioService) ((ServiceBinder) paramIBinder1).serviceRef.get();
				serviceBound = true;
				updateSeekBar();
				if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}

				// If the service already holds a non-empty playlist matching ours, the activity
				// adopts the service's instance so both share its current index and state. If the
				// service holds nothing, ours is handed to it. A different non-empty playlist in
				// the service is left alone.
				if (playlist != null && audioService != null) {
					Playlist playlist1 = audioService.getPlaylist();
					if (playlist1 != null && playlist1.size() != 0) {
						if (playlist.matches(playlist1)) {
							playlist = playlist1;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
							if (trackListAdapter != null) {
								trackListAdapter.setPlaylist(playlist1);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}

					// Pending auto-play is consumed here when the service arrives after the
					// playlist: an explicit track index wins, otherwise autoPlayPending plays
					// track 0.
					if (pendingAutoPlayTrack >= 0) {
						playTrackAt(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}

				// Refreshed last because getShuffleMode and getRepeatMode can fall back to the
				// service's values now that it is bound.
				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName paramComponentName) {
				serviceBound = false;
			}

		};

		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName paramComponentName, IBinder binder) {
				// Selects the shared cache file and then merges this activity's own cache file
				// into it; the order matters because the merge targets the selected cache.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeCache("Audioplayer_1588499108_b70afe966c_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName paramComponentName) {
				cacheBound = false;
				// The listener is tied to the old connection, so it is dropped when the service
				// goes away.
				cacheListener = null;
			}
		};

		// Each tick flips blinkVisible and shows or hides the current-time label, making it flash
		// while playback is paused; showCurrentTimeLabel stops it and leaves the label visible.
		this.blinker = new BlinkHelper(new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});
		// Polls the service once a second. It posts itself again only while isPlaying is true, so
		// polling stops on its own after pause or stop. A position of -1 means no position is
		// known, shown as "0:00".
		this.seekRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int i = audioService.getPosition();
						if (i != -1) {
							seekBar.setProgress(i);
							setCurrentTime(TimeFormatter.format(i));
						} else {
							seekBar.setProgress(i);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(seekRunnable, 1000L);
						}
					}
				}
			}
		};
	}


	/**
	 * "mounted" is the value Environment.getExternalStorageState reports when external storage can
	 * be read and written; setRingtoneFor refuses to run otherwise.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share text "Title (artist, album, year)", listing only the parts that are
	 * non-empty. For example, title "Song" with artist "A", no album and year "1999" gives "Song
	 * (A, 1999)"; a title with only a year gives "Song (1999)". Streams get their uri appended
	 * after a space, and an item with no title falls back to its uri alone. The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem paramAudioItem) {
		String str = "";
		if (paramAudioItem != null) {
			String str1 = paramAudioItem.title;
			if (str1 != null && str1.length() > 0) {
				String str2 = paramAudioItem.artist;
				String str3 = paramAudioItem.album;
				String str4 = paramAudioItem.year;
				boolean bool1 = str2 != null && str2.length() > 0;
				boolean bool3 = str3 != null && str3.length() > 0;
				boolean bool5 = str4 != null && str4.length() > 0;

				if (bool1 || bool3 || bool5) {
					String text = str1 + " (";
					if (bool1) {
						text = text + str2;
						if (bool3) {
							text = text + ", " + str3;
						}
						if (bool5) {
							text = text + ", " + str4;
						}
					} else if (!bool3) {
						if (bool5) {
							text = text + str4;
						}
					} else {
						text = text + str3;
						if (bool5) {
							text = text + ", " + str4;
						}
					}

					str1 = text + ")";
				}

				if (paramAudioItem.isStream()) {
					str = (str1.length() > 0 ? str1 + " " : str1) + paramAudioItem.uri;
				} else {
					str = str1;
				}

			} else {
				String str1a = paramAudioItem.uri;
				if (str1a != null && str1a.length() > 0) {
					str = paramAudioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, str);
	}


	/**
	 * Named preferences file opened in private mode that stores REPEAT_MODE and PLAYLIST_MODE; the
	 * list position uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dorrazo.gus.azmi.offline.AudioActivity", 0);
	}

	/**
	 * Saved preferences win. Because getSavedRepeatMode falls back to OFF's name whenever the
	 * preferences exist, the playlist and service fallbacks here are reached only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved value first, then the playlist, then the service, then
	 * SEQUENTIAL when none of them is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stored as the enum's name. valueOf throws IllegalArgumentException if the stored text is not
	 * a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String i = Playlist.RepeatMode.OFF.name();
			repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", i));
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	/**
	 * Shuffle mode is stored under "PLAYLIST_MODE"; a missing key reads as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String i = Playlist.ShuffleMode.SEQUENTIAL.name();
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", i));
		} else {
			shuffleMode = null;
		}
		return shuffleMode;

	}


	/**
	 * Scrolls back to the first fully visible row that saveListIndex stored, defaulting to the
	 * top.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}

		}
	}

	/**
	 * Remembers the first fully visible row, storing 0 when no row is fully visible (the layout
	 * manager returns -1). When a playlist exists it also records its playback state and current
	 * index. commit writes synchronously, so the values are on disk before onPause returns.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			SharedPreferences.Editor editor;
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null && (editor = prefs.edit()) != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist is loaded, and the service is playing a
	 * playlist that matches it; most controls use this to decide whether to act on the service or
	 * only on the local list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean rVal = ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
		return rVal;
	}

	/**
	 * Write-settings access needs an explicit grant only from Android M onward; on older versions
	 * it is always reported as available.
	 */
	private boolean canWriteSettings() {
		boolean rVal = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rVal = Settings.System.canWrite(this);
		}

		return rVal;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
	 * device that cannot take calls, which blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		boolean rVal = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return rVal;
	}

	/**
	 * Returns false for null and for the uri that last failed, so a stream known to fail is not
	 * fetched again.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, a file name is known and the file exists under
	 * the cache service's path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the PlaylistManager service to rebuild the playlist from the track resource arrays and
	 * save it afterwards. The expander's key, source, modes and class name are handed over through
	 * the manager's static current playlist before the service starts, so the service can read
	 * them. The result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
	 * refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588499108_b70afe966c_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.key = "Audioplayer_1588499108_b70afe966c/playlist_34";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();

		Audioplayer_1588499108_b70afe966c_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588499108_b70afe966c_track_files);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588499108_b70afe966c_track_titles);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588499108_b70afe966c_track_descriptions);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588499108_b70afe966c_track_types);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1588499108_b70afe966c_playlist.json");
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Asks the PlaylistManager to load the saved playlist file if it is not older than the given
	 * age in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long paramLong) {
		Intent localIntent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.action.LOAD", null, this, Audioplayer_1588499108_b70afe966c_PlaylistManager.class);
		localIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1588499108_b70afe966c_playlist.json");
		localIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
		startService(localIntent);
	}


	/**
	 * Attaches a TrackListAdapter the first time and afterwards only swaps its playlist, then
	 * restores the scroll position. When the service is present, pending auto-play starts only if
	 * the service reports a pending play, or is paused on a different playlist. The flags are
	 * cleared whether or not playback started, except that without autoPlayPending the method
	 * returns before clearing anything.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588499108_b70afe966c));
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (this.pendingAutoPlayTrack >= 0) {
				boolean bool = playlist.matches(audioService.getPlaylist());
				if (this.audioService.isPendingPlay() || this.audioService.isPaused() && !bool) {
					playTrackAt(this.pendingAutoPlayTrack);
				}
				this.pendingAutoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean bool = playlist.matches(audioService.getPlaylist());
				if (this.audioService.isPendingPlay() || this.audioService.isPaused() && !bool) {
					playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}


	/**
	 * Called from the metadata callbacks. It clears trackInfoTask and trackInfoItem first, so the
	 * progress dialog's cancel handler finds no task to cancel. The dialog swap is posted to the
	 * activity's handler, which closes the progress dialog, fills the fields, resets the scroll
	 * and opens the info dialog.
	 */
	private void loadTrackInfo(final AudioItem paramAudioItem, final FetchResult paramFetchResult) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(paramAudioItem, paramFetchResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(paramAudioItem.uri);
				}

			});
		}
	}

	/**
	 * With a real fetch result, the title gets the fetched description below a blank line, and a
	 * status block lists online or offline (status other than 0 counts as online), listener
	 * counts, peak, maximum and bitrate, one per line. Without a result only the item's title is
	 * kept. Artist, album and year are always blanked, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem paramAudioItem, FetchResult paramFetchResult) {
		String shoutcast;
		if ((paramFetchResult != null) && (paramFetchResult != FetchResult.empty())) {
			String str = System.getProperty("line.separator");
			if (paramFetchResult.description().length() > 0) {
				trackInfoTitle = (paramAudioItem.title + str + str + paramFetchResult.description());
			} else {
				trackInfoTitle = paramAudioItem.title;
			}
			shoutcast = getString(paramFetchResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ str + getString(R.string.metadata_current_listeners,
							Integer.valueOf(paramFetchResult.currentListeners), Integer.valueOf(paramFetchResult.uniqueListeners))
					+ str + getString(R.string.metadata_peak_listeners, Integer.valueOf(paramFetchResult.peakListeners))
					+ str + getString(R.string.metadata_max_listeners, Integer.valueOf(paramFetchResult.maxListeners))
					+ str + getString(R.string.metadata_bitrate, Integer.valueOf(paramFetchResult.bitrate));
		} else {
			trackInfoTitle = paramAudioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = paramAudioItem.description;
	}


	/**
	 * Shuffle on is shown by tinting the icon with the primary color; sequential and any other
	 * mode reload the plain icon in the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (paramShuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and then to the service's playlist. The
	 * service's list is shuffled only when it does not hold the same items as the activity's list,
	 * so when both share items the order produced by the first shuffle is kept. The mode is then
	 * persisted, and a toast is shown only for a non-empty message; the menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = paramShuffleMode;
			if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist playlist1 = null;
		if (this.audioService != null) {
			playlist1 = this.audioService.getPlaylist();
		}
		if (playlist1 != null) {
			playlist1.shuffleMode = paramShuffleMode;
			if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean bool2 = false;
				if (this.playlist != null) {
					bool2 = true;
				}

				if (!bool2 || !playlist1.hasSameItems(this.playlist)) {
					playlist1.shuffle();
				}
			}
		}

		updateShuffleIndicator(paramShuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor localEditor = prefs.edit();
			if (localEditor != null) {
				localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
				localEditor.commit();
			}
		}

		if ((paramString != null) && (paramString.length() > 0)) {
			showToast(paramString);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the accent color; ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS to the plain icon, both tinted with the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (paramRepeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ScreenUtils.resolveAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, persists it under "REPEAT_MODE" and
	 * shows the message only when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(paramRepeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = paramRepeatMode;
		}

		updateRepeatIndicator(paramRepeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor localEditor = prefs.edit();
			if (localEditor != null) {
				localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
				localEditor.commit();
			}
		}

		if ((paramString != null) && (paramString.length() > 0)) {
			showToast(paramString);
		}
	}


	/**
	 * Both buttons share the one listener, which tells them apart by the which argument;
	 * dismissing the dialog any other way goes to the cancel listener.
	 */
	private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(paramString)
				.setPositiveButton(android.R.string.ok, paramOnClickListener)
				.setNegativeButton(android.R.string.cancel, paramOnClickListener)
				.setOnCancelListener(paramOnCancelListener)
				.create()
				.show();
	}

	/**
	 * Checks run in order: external storage mounted, playlist loaded, track selectable, not a live
	 * stream, and for type 1 (ringtone) a device with telephony. Only then is SetRingtoneService
	 * started with the item, the playlist's folder and the type. Types are 1 ringtone, 2
	 * notification and 4 alarm, matching getRingtoneTypeName. Toast duration 1 is LENGTH_LONG.
	 */
	private void setRingtoneFor(int trackIndex, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
		} else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} else {
			AudioItem audioItem = null;
			if (this.playlist.isSelectable(trackIndex)) {
				audioItem = this.playlist.getItem(trackIndex);
			}

			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
			} else if (audioItem.streamType.isStream()) {
				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
			} else if (this.hasTelephony() || type != 1) {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_TYPE", type);
				this.startService(intent);
			} else {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
			}
		}

	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package. The screen is started with request code 50, and onActivityResult resumes the
	 * ringtone flow from the stored values. Refusing or cancelling clears them.
	 */
	private void requestWriteSettingsAndSet(int type, final int trackIndex) {
		this.permissionRequest = type;
		this.permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface paramDialogInterface, int paramInt1) {
				switch (paramInt1) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						localIntent.setData(Uri.parse("package:com.dorrazo.gus.azmi.offline"));
						Audioplayer_1588499108_b70afe966c.this.startActivityForResult(localIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequest = -1;
						permissionTrackIndex = -1;
						break;
					default:
						permissionRequest = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface paramDialogInterface) {
				permissionRequest = -1;
				permissionTrackIndex = -1;
			}
		});
	}


	/**
	 * Second step of the ringtone flow, run once write-settings access is available. Without
	 * storage permission it either explains first (when the system says a rationale should be
	 * shown) or requests directly, using the group number as the request code so
	 * onRequestPermissionsResult knows which sound to set. With permission it sets the sound at
	 * once; group 3 maps to alarm type 4.
	 */
	private void requestRingtonePermissionAndSet(final int type, final int trackIndex) {
		this.permissionRequest = type;
		this.permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
						switch (paramInt) {
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequest was set to the same group number above, so the
								// request code matches the cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audioplayer_1588499108_b70afe966c.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequest = -1;
								permissionTrackIndex = -1;
								break;
							default:
								permissionRequest = -1;
								permissionTrackIndex = -1;
								break;
						}

					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface paramDialogInterface) {
						permissionRequest = -1;
						permissionTrackIndex = -1;
					}

				});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}

		} else {
			switch (type) {
				case 1:
					setRingtoneFor(trackIndex, 1);
					break;
				case 2:
					setRingtoneFor(trackIndex, 2);
					break;
				case 3:
					setRingtoneFor(trackIndex, 4);
					break;
				default:
					break;
			}
			permissionRequest = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's position. Callers
	 * assign the playlist field before calling, so the field and the argument are the same
	 * playlist here. When the service holds a different instance that matches, the current index
	 * is carried over: the service's own index if its item is still the playing track, otherwise a
	 * search of the new list by item and then by uri. A non-matching service playlist is left
	 * untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playlist1 = audioService.getPlaylist();
			if (playlist1 != null) {
				Playlist.initialize();
				if (!playlist1.isSameAs(playlist)) {
					if (!playlist1.matches(newPlaylist)) {
						return;
					}
					int i = playlist1.getCurrentIndex();
					if (i == -1 || !AudioItem.isSameTrack(playlist1.getItem(i), audioService.getCurrentItem())) {
						AudioItem audioItem1 = audioService.getCurrentItem();
						if (audioItem1 != null) {
							i = newPlaylist.indexOf(audioItem1);
							if (i == -1) {
								i = newPlaylist.indexOf(audioItem1.uri);
							}
						} else {
							i = -1;
						}
					}
					// The index is applied only when it is selectable, so a track that is absent
					// from the new list (index -1) leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isSelectable(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// Also applied when the service's playlist is the same instance, so the new
				// playlist always reflects whether the service is playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused and only its text changes, so quick repeated messages (shuffle on,
	 * shuffle off) replace each other instead of queuing. Duration 0 is LENGTH_SHORT.
	 */
	private void showToast(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}

			if (this.toast != null) {
				this.toast.setText(paramString);
				this.toast.show();
			}

		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when the caller says playback is
	 * running and the service is on this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean paramBoolean) {
		boolean bool1;
		if (paramBoolean && isPlayingCurrentPlaylist()) {
			bool1 = true;
		} else {
			bool1 = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (!bool1) {
				this.playButton.setVisibility(View.VISIBLE);
			} else {
				this.playButton.setVisibility(View.GONE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (!bool1) {
				this.pauseButton.setVisibility(View.GONE);
			} else {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A color of -1 means none was supplied, so the primary color is taken from the toolbar theme
	 * if it resolves. The accent starts equal to the primary and is replaced by the theme's
	 * secondary color when the theme resolves. Transport buttons, the title and both time labels
	 * get the primary color; the shuffle and repeat indicators get the accent.
	 */
	private void applyThemeColors(int paramInt) {
		int i;
		if (paramInt == -1) {
			i = ScreenUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (i != 0) {
				this.primaryColor = ScreenUtils.getPrimaryColor(ScreenUtils.obtainTheme(this, i));
			}
		} else {
			this.primaryColor = paramInt;
		}

		this.accentColor = this.primaryColor;
		i = ScreenUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (i != 0) {
			this.accentColor = ScreenUtils.getSecondaryColor(ScreenUtils.obtainTheme(this, i), this.primaryColor);
		}


		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

	}

	/**
	 * The label is looked up once and cached; onStop does not clear it, while the seek bar and
	 * title views are cleared there.
	 */
	private void setCurrentTime(String currentTime) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);

		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(currentTime);
		}

	}

	private void setTotalTime(String currentTime) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) this.findViewById(R.id.time_total);

		}

		if (this.timeTotalView != null) {
			this.timeTotalView.setText(currentTime);
		}

	}


	/**
	 * statusText is recorded even when the view cannot be found, so the text survives in the
	 * instance state and later placeholder checks still see it.
	 */
	private void setTrackTitle(String paramString) {
		this.statusText = paramString;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(paramString);
		}

	}

	/**
	 * Sets the index on the local playlist, then reads the item through the adapter, so
	 * recyclerView must already exist. Only when an item is found and the service is bound is the
	 * playlist pushed to the service and a play intent started with the index. The cached title
	 * view is cleared so it is looked up again. If not bound yet, it binds with the same intent
	 * using flag 1 (BIND_AUTO_CREATE); otherwise it refreshes the seek bar.
	 */
	private void playTrackAt(int paramInt) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(paramInt);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(paramInt) : null;
		if ((audioItem != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", paramInt);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.audioServiceConnection, 1);
			} else {
				this.updateSeekBar();
			}
		}

	}

	/**
	 * Accepts only 1, 2 and 4 and throws for anything else, including 3; callers map context menu
	 * group 3 to type 4 before reaching this method.
	 */
	private String getRingtoneTypeName(int paramInt) {
		String str = null;
		switch (paramInt) {
			case 1:
				str = getString(R.string.ringtone);
				break;
			case 2:
				str = getString(R.string.notification_sound);
				break;
			case 4:
				str = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + paramInt);
		}
		return str;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Reads both modes through the usual fallbacks so the indicators match the stored preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	/**
	 * Looks up the seek bar again every time because onStop drops the cached reference. When the
	 * service plays this playlist it enables the bar, sets the maximum to the duration and shows
	 * position and duration (-1 shows as "0:00"). The title is replaced only when none or the
	 * placeholder is shown. Polling starts only while playing. Otherwise everything returns to the
	 * no-track state and the blinking stops.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}

					String str;
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						str = TimeFormatter.format(i);
					} else {
						seekBar.setProgress(0);
						str = "0:00";
					}

					setCurrentTime(str);
					i = audioService.getDuration();
					if (i != -1) {
						str = TimeFormatter.format(i);
					} else {
						str = "0:00";
					}

					setTotalTime(str);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000L);
					}

				} else {
					this.seekBar.setProgress(0);
				}

				// Attached again on every call; fromUser is true only for drags, so programmatic
				// setProgress calls from polling and broadcasts do not seek.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
						// Seeking is sent to the service only when it plays this playlist, but the
						// time label follows the drag either way.
						if ((paramBoolean) && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(paramInt);
							}

							setCurrentTime(TimeFormatter.format(paramInt));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar paramSeekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar paramSeekBar) { }

				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.showCurrentTimeLabel();
				// The recycler view is dereferenced here, so this branch requires onCreate to have
				// found it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();

				}
			}

		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, so the service finds it when it handles the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.action.SAVE", null, this, Audioplayer_1588499108_b70afe966c_PlaylistManager.class);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1588499108_b70afe966c_playlist.json");
		Audioplayer_1588499108_b70afe966c_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Only acts once the label has been cached by setCurrentTime; before that there is no blinking
	 * to stop.
	 */
	private void showCurrentTimeLabel() {
		if (this.blinker != null && this.timeCurrentView != null) {
			this.blinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * If the refresh menu item already exists the helper is called on it right away and nothing is
	 * left pending. Otherwise refreshSpinning is set so onCreateOptionsMenu starts the spinner
	 * once the item exists.
	 */
	private void startRefreshSpinner() {
		boolean bool = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.g.b(this.refreshMenuItem);
			bool = false;
		}
		this.refreshSpinning = bool;
	}

	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.g.a(this.refreshMenuItem);
		}

		this.refreshSpinning = false;
	}

	/**
	 * Negative positions are ignored; any other row starts playing at that index and records a
	 * "Play" analytics event.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_b70afe966c");
	}

	/**
	 * The group id tells which action was picked and the item id carries the track position;
	 * onContextItemSelected reads both back. The ringtone entry is added only on devices with
	 * telephony, and nothing is added for an unselectable position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isSelectable(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Handles player broadcasts only while the service plays this activity's playlist, so another
	 * player's events never change this screen. Preparing and Playing show the pause button,
	 * Paused starts blinking the time label, and Stopped resets the seek bar and blanks a real
	 * title. After every state change the list is redrawn so row indicators follow the player.
	 */
	public final class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			String extraStr;
			if ("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED".equals(action)) {
				extraStr = paramIntent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.STATE");
				paramIntent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState constant
				// name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extraStr);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTimeLabel();
						// Only a real title is blanked; the no_track placeholder stays so the bar
						// still reads as having no track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int i = paramIntent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTime(TimeFormatter.format(i));
				}
				return;
			}
			if ("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				extraStr = paramIntent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder. While stopped, a real title already on
				// screen causes the new text to be blanked, for example a late metadata update
				// after stop.
				if (extraStr == null || extraStr.length() == 0) {
					extraStr = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
					boolean bool = !statusText.equals(getString(R.string.no_track));
					if (bool) {
						extraStr = "";
					}
				}
				setTrackTitle(extraStr);
				return;
			}
			if (!"com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED".equals(action)) {
				// Errors replace the title line with the service's message; a broadcast without a
				// message is ignored.
				if ("com.dorrazo.gus.azmi.offline.broadcast.ERROR".equals(action)) {
					extraStr = paramIntent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.ERROR_MESSAGE");
					if (extraStr != null) {
						setTrackTitle(extraStr);
					}
				}
			}

		}
	}


	/**
	 * Routes PlaylistManager results. NOT_LOADED starts an expansion. EXPANDED and LOADED both
	 * adopt the manager's playlist, keep the current modes, sync it into the service and redraw;
	 * only LOADED also saves it and refreshes the seek bar, since expansion was requested with
	 * save-after-expanding. ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public final class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context paramContext, Intent paramIntent) {
			String str;
			boolean bool;
			String action = paramIntent.getAction();
			if (!"com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
					return;
				}
				if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// Decided before the playlist field is replaced: the new playlist is pushed to
					// the service afterwards only when the service has none or was playing the old
					// one.
					bool = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
					// Modes are read before the swap so the new playlist keeps the user's current
					// shuffle and repeat settings instead of the ones stored in the file.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist playlist1 = Audioplayer_1588499108_b70afe966c_PlaylistManager.getCurrentPlaylist();
					if (playlist1 != null) {
						playlist = playlist1;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						updateModeIndicators();
						if (bool) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					stopRefreshSpinner();
					return;
				}
				if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					return;
				}
				if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.ERROR".equals(action)) {
					str = paramIntent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS");
					if (str != null) {
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(str);
						switch (playlistStatus) {
							case ERROR_EXPANDING:
								stopRefreshSpinner();
								break;
							default:
								break;
						}

					}
				}
				return;
			}
			// Same rule as for EXPANDED: taken against the old playlist, before the field is
			// replaced.
			bool = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist playlist1 = Audioplayer_1588499108_b70afe966c_PlaylistManager.getCurrentPlaylist();
			if (playlist1 != null) {
				playlist = playlist1;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				updateModeIndicators();
				savePlaylist();
				if (bool) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
				updateSeekBar();
				// A service already paused on this playlist gets the blinking time label restored
				// after the reload.
				if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
		}
	}

	public final class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context paramContext, Intent paramIntent) { }
	}


	public final class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context paramContext, Intent paramIntent) {
			String str = paramIntent.getAction();
			if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET".equals(str)) { }
			else if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR".equals(str)) { }
		}
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588499108_b70afe966c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared checker with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen with access granted, the stored request continues
	 * into the storage-permission step, which stores the same values again. Without access the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when asking for the write-settings permission
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && permissionTrackIndex != -1) {
					requestRingtonePermissionAndSet(permissionRequest, permissionTrackIndex);
				}
			} else {
				permissionRequest = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes the playlist to the service and starts its current index (0 when there is no
	 * playlist). Previous and next go to the service only when it plays this playlist; otherwise
	 * they move the local selection and redraw the list, or show an error when no playlist exists.
	 * Shuffle toggles between sequential and shuffle. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_b70afe966c");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The item id holds the track index and the group id the action. Groups 1 to 3 set sounds,
	 * asking for write-settings access first when it is missing. Group 4 shares, 6 opens track
	 * info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or
	 * rewind, and 19 deletes the cached file. Handled groups return true even when a guard skips
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean bool = false;
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem currentItem;
		String type;
		switch (menuItem.getGroupId()) {
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestRingtonePermissionAndSet(1, trackIndex);
					} else {
						requestWriteSettingsAndSet(1, trackIndex);
					}
				}
				break;
			case 2:
				if (this.allowNotificationSound) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermissionAndSet(2, trackIndex);
					} else {
						this.requestWriteSettingsAndSet(2, trackIndex);
					}
				}
				break;
			case 3:
				if (this.allowAlarmSound) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermissionAndSet(3, trackIndex);
					} else {
						this.requestWriteSettingsAndSet(3, trackIndex);
					}
				}
				break;
			case 4:
				if (this.allowShare) {
					Intent intent = null;
					if (this.playlist != null) {
						currentItem = this.playlist.getItem(trackIndex);
						if (currentItem != null) {
							type = this.describeItem(currentItem);
							// Falls back to the station name when the description is empty.
							if (type.length() == 0) {
								type = this.getString(R.string.listening_to, StationInfo.getStationName(this, stationIndex));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", type);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Stored before showDialog(3) because onPrepareDialog reads this field to
						// decide which metadata fetch to start.
						this.trackInfoItem = currentItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isCacheable() && !currentItem.streamType.isStream()) {
						// Downloads the track and then plays it. The play request is wrapped in a
						// PendingIntent for AudioService carrying the index, playlist id, manager
						// prefix, title and a second PendingIntent that reloads the playlist file.
						// Each PendingIntent takes a fresh NotificationIds request code, so they
						// are not merged with earlier ones.
						int requestId = NotificationIds.nextId();
						Playlist playlist1 = this.playlist;
						String title = currentItem.title;
						Intent handleIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.PLAY", null, this, AudioService.class);
						handleIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", trackIndex);
						handleIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
						if (playlist1 != null) {
							handleIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_ID", playlist1.playlistId);
						}

						handleIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588499108_b70afe966c_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							handleIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1588499108_b70afe966c_PlaylistManager.createLoadIntent(this, "Audioplayer_1588499108_b70afe966c_playlist.json");
						handleIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
						PendingIntent playTrackService = PendingIntent.getService(this, requestId, handleIntent, 0);

						if (playTrackService != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
							// service, carrying the same play request.
							if (cacheService != null) {
								cacheService.download(currentItem.uri, false, true, playTrackService);
							} else {
								Intent cacheIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", currentItem.uri);
								cacheIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY_INTENT", playTrackService);
								startService(cacheIntent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_b70afe966c");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isCacheable() && !currentItem.streamType.isStream()) {
						// Same as the group above but with no autoplay: an unbound cache service
						// is started with AUTOPLAY false.
						if (cacheService == null) {
							Intent cacheIntent1 = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent1.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", currentItem.uri);
							cacheIntent1.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", false);
							startService(cacheIntent1);
						} else {
							cacheService.requestDownload(currentItem.uri);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && cacheService != null) {
					currentItem = this.playlist.getItem(trackIndex);
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrackAt(trackIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_b70afe966c");
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing; on any other row they do nothing.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Rewinds the playing track with seekTo(0) and clears its stored progress. On
					// a row that is not playing, only the stored progress is cleared, which needs
					// the cache service. The list is redrawn only when one of these happened.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
						bool = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						bool = true;
					}

					if (bool) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Deletes through the bound cache service, or starts it with a DELETE
						// intent when it is not bound.
						if (this.cacheService != null) {
							this.cacheService.deleteCache(currentItem.uri);
						} else {
							Intent deleteCacheFileIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteCacheFileIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", currentItem.uri);
							startService(deleteCacheFileIntent);
						}

					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}


	@Override
	protected void onRestoreInstanceState(Bundle paramBundle) {
		super.onRestoreInstanceState(paramBundle);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	/**
	 * Controls are looked up only after the music_controls stub is inflated, since the buttons are
	 * found after that step. Inflated id -1 (NO_ID) lets the inflated layout keep its own id. The
	 * recycler view is used without a null check, so the layout must contain it. Saved dialog and
	 * title state is restored before the playlist is set up.
	 */
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1588499108_b70afe966c_activity_title);

		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) this.findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		boolean isShowingTrackInfo = false;
		if (paramBundle != null) {
			// A saved trackInfoItem means a metadata fetch was in progress, so it counts as
			// showing track info too.
			isShowingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = isShowingTrackInfo;
			this.lastBadHtml = paramBundle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) paramBundle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				isShowingTrackInfo = true;
			}

			this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
			this.trackInfoYear = paramBundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
			this.statusText = paramBundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinning = paramBundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
		}

		Intent localIntent = this.getIntent();
		if (localIntent != null) {
			// -1 when the launching intent asks for no particular track.
			this.pendingAutoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
			localIntent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// If the PlaylistManager is idle, tracks that can be expanded load the saved playlist with
		// a maximum age of 86400000 ms, that is 24 hours, or age 0 while track info is being shown
		// or fetched. Otherwise the playlist is built at once from the resource arrays. If the
		// manager is busy, the playlist comes later by broadcast and only the refresh flags and
		// spinner are set up here.
		if (!Audioplayer_1588499108_b70afe966c_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audioplayer_1588499108_b70afe966c_track_types, R.array.Audioplayer_1588499108_b70afe966c_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long l =
						(!this.showingTrackInfo && !isShowingTrackInfo) ? 86400000L : 0L;
				this.startPlaylistLoad(l);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audioplayer_1588499108_b70afe966c/playlist_34";
				playlistExpander =
						playlistExpander.withResources(this, R.array.Audioplayer_1588499108_b70afe966c_track_files, R.array.Audioplayer_1588499108_b70afe966c_track_titles, R.array.Audioplayer_1588499108_b70afe966c_track_descriptions, R.array.Audioplayer_1588499108_b70afe966c_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = this.getShuffleMode();
				playlistExpander.repeatMode = this.getRepeatMode();
				playlistExpander.className = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.refreshPlaylistView();
			}
		} else {
			// Flags are recomputed only on a fresh start; after recreation the values restored
			// from the bundle are kept.
			if (paramBundle == null) {
				this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audioplayer_1588499108_b70afe966c_track_types, R.array.Audioplayer_1588499108_b70afe966c_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audioplayer_1588499108_b70afe966c_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}

		// Lets the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so it is not
	 * reopened after recreation. Dialog 3 is the indeterminate progress shown while metadata
	 * loads; cancelling it aborts the task only if one is still running.
	 */
	@Override
	protected Dialog onCreateDialog(int paramInt) {
		Dialog alertDialog = null;
		switch (paramInt) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				alertDialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
						Audioplayer_1588499108_b70afe966c.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface paramDialogInterface) {
						Audioplayer_1588499108_b70afe966c.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				alertDialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface paramDialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}

					}

				});
				break;
			default:
				alertDialog = super.onCreateDialog(paramInt);
				break;
		}

		return alertDialog;
	}

	/**
	 * Cancels any running metadata fetch so its callbacks do not post dialogs for a destroyed
	 * activity, and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For dialog 2 the views are filled from the trackInfo fields; each of the five sections shows
	 * its heading, divider and text together, or hides all three when its text is empty. For
	 * dialog 3 the matching metadata fetch is started: stream, asset or file.
	 */
	@Override
	protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
		super.onPrepareDialog(paramInt, paramDialog);
		if (paramInt == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView == null) {
					return;
				}

				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);

					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);

					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);

					}

				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once could be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audioplayer_1588499108_b70afe966c.this.trackInfoScrollY);
								}
							});
						}

					}

				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			return;
		}

		if (paramInt != 3) {
			return;
		}

		// Without an item there is nothing to fetch. Removing the dialog is posted because it is
		// still being prepared at this point.
		final AudioItem localAudioItem = this.trackInfoItem;
		if (localAudioItem == null) {
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
			return;
		}

		// Streams are fetched only when not known to fail. A failure records the uri and still
		// opens the info dialog with empty data, and a repeat request for a failed uri opens it at
		// once without fetching.
		if (localAudioItem.streamType.isStream()) {
			if (isNewHtml(localAudioItem.uri)) {
				this.trackInfoItem = localAudioItem;
				StreamMetadataTask streamTask = new StreamMetadataTask(new MetadataTask.Listener() {
					@Override
					public final void onMetadataLoaded(FetchResult fetchResult) {
						loadTrackInfo(localAudioItem, fetchResult);
					}

					@Override
					public final void onMetadataFailed() {
						lastBadHtml = localAudioItem.uri;
						loadTrackInfo(localAudioItem, FetchResult.empty());
					}

				});
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[]{localAudioItem.uri});
			} else {
				loadTrackInfo(localAudioItem, FetchResult.empty());
			}
			return;
		}

		this.trackInfoItem = localAudioItem;
		// For files and assets a failure closes the progress dialog without showing any info.
		MetadataTask.Listener resolveListener = new MetadataTask.Listener() {
			@Override
			public final void onMetadataLoaded(FetchResult fetchResult) {
				loadTrackInfo(localAudioItem, fetchResult);
			}

			@Override
			public final void onMetadataFailed() {
				trackInfoTask = null;
				trackInfoItem = null;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}

		};

		if (localAudioItem.isAsset()) {
			AssetMetadataTask assetTask = new AssetMetadataTask(resolveListener);
			this.trackInfoTask = assetTask;
			try {
				// Asset paths are the track uri under the playlist's folder when one is set, for
				// example folder "music" and uri "a.mp3" give "music/a.mp3". The playlist must be
				// loaded here, since its folder is read directly.
				String str1 = localAudioItem.uri;
				String str2 = playlist.folder;
				String path = str2 != null && !"".equals(str2) ? str2 + "/" + str1 : str1;
				assetTask.execute(new AssetFileDescriptor[]{
						this.getAssets().openFd(path)
				});
			} catch (IOException ioException) {
				ioException.printStackTrace();
				this.trackInfoTask = null;
				this.trackInfoItem = null;
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			return;
		}

		FileMetadataTask fileTask = new FileMetadataTask(resolveListener);
		this.trackInfoTask = fileTask;
		fileTask.execute(new String[]{
				localAudioItem.uri
		});
	}

	/**
	 * Handled items return true; shuffle items and unknown ids return false, so the superclass
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean rVal = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rVal = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the refresh so it can be restored after the
				// expanded playlist is displayed.
				saveListIndex();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1588499108_b70afe966c");
				rVal = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode rmAll = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rmAll, null);
					rVal = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode rmOff = Playlist.RepeatMode.OFF;
					setRepeatMode(rmOff, null);
					rVal = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode rmSingle = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rmSingle, null);
					rVal = true;
				}
				break;
			case R.id.share:
				String message = "";
				// Prefers what the service is playing: its title (unless it is the placeholder)
				// plus the uri for streams. Otherwise the local current item is described, and an
				// empty result falls back to the station name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationInfo.getStationName(this, stationIndex));
				}
				Intent sendMessage = new Intent("android.intent.action.SEND");
				sendMessage.setType("text/plain");
				sendMessage.putExtra("android.intent.extra.TEXT", message);
				startActivity(sendMessage);
				rVal = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode smOff = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(smOff, null);
				rVal = false;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode smOn = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(smOn, null);
				rVal = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				rVal = true;
				break;
			default:
				rVal = false;
				break;

		}
		return rVal || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The share entry is kept only when shareAvailable is set. The refresh entry is kept only when
	 * needRefreshAction is set, and a spinner deferred by startRefreshSpinner is started now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
	 * reflects changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu paramMenu) {
		MenuItem shuffleMenu = paramMenu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}

			}

		}

		MenuItem repeatMenu = paramMenu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(paramMenu);
	}


	/**
	 * Request codes 1 to 3 come from requestRingtonePermissionAndSet; code 3 sets the alarm sound,
	 * type 4. The pending request is cleared afterwards for every code, whether or not permission
	 * was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
		switch (paramInt) {
			case 1:
				if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtoneFor(this.permissionTrackIndex, 1);
				}
				break;
			case 2:
				if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtoneFor(this.permissionTrackIndex, 2);
				}
				break;
			case 3:
				if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtoneFor(this.permissionTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
				break;

		}

		this.permissionRequest = -1;
		this.permissionTrackIndex = -1;
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds the service, unregisters all three receivers and drops
	 * cached views, so onStart can bind and register again cleanly.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			boolean savingOrExpanding = Audioplayer_1588499108_b70afe966c_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding) {
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();

	}

	/**
	 * -1 means no toolbar color was found, so the controls background is left as is; the palette
	 * color is then passed to applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int paletteColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(paletteColor);
	}

	@Override
	protected void onUserLeaveHint() { }


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * The keys match those read back in onCreate. The scroll offset is taken from the live dialog
	 * only while it is showing; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle paramBundle) {
		super.onSaveInstanceState(paramBundle);
		if (this.trackInfoItem != null) {
			paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		paramBundle.putString("LastBad7Html", this.lastBadHtml);
		paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
		paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
		paramBundle.putString("TrackInfoYear", this.trackInfoYear);
		paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
		paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		paramBundle.putString("StatusText", this.statusText);

	}

	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}


	/**
	 * On return to the activity, an expandable playlist is refreshed: a playlist last expanded is
	 * expanded again, and a saved one is reloaded if under 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audioplayer_1588499108_b70afe966c_PlaylistManager.loadStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}

	}


	/**
	 * Binds once with a START intent and flag 1 (BIND_AUTO_CREATE), then registers the player,
	 * ringtone and playlist receivers on the local broadcast manager. updateSeekBar runs last so
	 * the bar shows the no-track state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlaybackType(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.audioServiceConnection, 1);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_b70afe966c.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		this.updateSeekBar();
	}


}
