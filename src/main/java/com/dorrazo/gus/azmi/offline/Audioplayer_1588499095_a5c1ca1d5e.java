/*
 * Shows one playlist in a RecyclerView with a Now Playing panel, and drives playback through a
 * bound AudioService and downloads through an AudioCacheService. The playlist is either built at
 * once from resource arrays or requested from the PlaylistManager service with LOAD, EXPAND and
 * SAVE intents. Results come back as local broadcasts to PlaylistManagerReceiver, which installs
 * the playlist and hands it to the audio service through syncServicePlaylist. AudioServiceReceiver
 * mirrors service state, position and text into the panel, but only while the service plays this
 * activity's playlist. onStart binds the service and registers the receivers, and onStop undoes
 * both. Context menu actions cover sounds (after a write-settings then storage permission chain),
 * track info dialogs filled by background tasks, and cache operations.
 */
package com.dorrazo.gus.azmi.offline;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audioplayer_1588499095_a5c1ca1d5e
        extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackPlayListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Static, so it is shared by every instance of this activity in the process.
     */
    private static boolean enabled = true;

    /**
     * Shared theme helper; isParentReachable asks it whether the current theme is the "material"
     * one.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by playerConnection when the binder arrives and cleared on disconnect or in onStop;
     * playTrackAt and onStart read it to decide whether a new bindService call is needed.
     */
    private boolean serviceBound = false;

    /**
     * Tracks cacheConnection in the same way serviceBound tracks playerConnection.
     */
    private boolean cacheBound = false;

    /**
     * Taken from the binder's serviceReference in onServiceConnected and nulled in onDestroy;
     * almost every method checks it for null, because it stays null until the asynchronous bind
     * completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver serviceReceiver;

    /**
     * Registered in onStart and unregistered in onStop, like serviceReceiver and playlistReceiver;
     * a non-null value means the receiver is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background pass that reconciles cache states with the playlist; onStop cancels it and clears
     * the reference so it cannot touch the list after the activity stops.
     */
    private CacheSyncTask cacheTask;

    private int backgroundColor;

    /**
     * The trackInfo* fields hold the text of the track info dialog (id 2). showTrackInfo or the
     * asset callback in onPrepareDialog fills them, onPrepareDialog copies them into the views,
     * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * rebuilt.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Vertical scroll offset of the description ScrollView; captured in onSaveInstanceState and
     * reapplied with a posted scrollTo once the dialog is laid out, and reset to 0 for every newly
     * loaded track.
     */
    int trackInfoScrollY;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to start the loader, and it is cleared when the loader finishes,
     * fails or is cancelled. It is saved as "GettingTrackInfo", and a non-null value on restore
     * counts as restoring track info.
     */
    AudioItem pendingTrack;

    /**
     * The running info task. Callbacks only act while it is non-null, so cancelling the progress
     * dialog (which nulls it) makes a late result be ignored.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Compared against a stream's URI in hasNewHtml: when they match, no metadata request is made
     * and an empty result is shown instead. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the PlaylistManager must expand. onStop
     * then saves the playlist and onRestart reloads or re-expands it; otherwise the playlist is
     * built directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played as soon as both the
     * service and the playlist are available; onServiceConnected and refreshAdapter clear it after
     * use.
     */
    private boolean autoPlayPending;

    /**
     * Set true when the activity hands over a non-configuration instance for recreation, and false
     * again in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi treats null or the "no track" string as meaning nothing meaningful is
     * shown yet.
     */
    private String statusText;

    /**
     * The refresh menu item, present only when refreshEnabled; it is null before the options menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Records that a refresh animation was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; it is also saved across recreation.
     */
    private boolean refreshAnimating;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set when the playlist is
     * expandable and restored from saved state.
     */
    private boolean refreshEnabled;

    /**
     * True while the track info dialog should be shown; cleared by its OK button or cancellation,
     * saved across recreation, and checked by onPrepareDialog before filling the views.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;

    /**
     * The playlist this activity shows. It may be the very instance the service holds, as
     * onServiceConnected adopts the service's copy when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataRequest cachedInfo;

    /**
     * The panel views below are looked up lazily with findViewById and cached. onStop nulls
     * seekBar and trackTitleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Passed to StationLabels.getLabel when building share text, as the fallback when no track
     * text could be built.
     */
    int artResId = -1;

	/**
	 * Request code and track index of a sound request that is waiting on a permission answer.
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context menu group ids,
	 * and -1 in both means no request is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType preferenceMode = PlayerType.STREAM;

    /**
     * One Toast is reused so that quick repeated messages replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Default color for panel controls and highlighted indicators until applyToolbarTheme replaces
     * it.
     */
    private int foregroundColor = 0xdfffffff;

    /**
     * Color for indicators in their normal state; applyToolbarTheme sets it from the toolbar
     * theme, or to foregroundColor when no toolbar theme is found.
     */
    private int iconTint = 0xdfffffff;

    /**
     * True once bindService has been called, so onStart does not bind a second time before the
     * connection arrives; onStop clears it along with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * These flags decide which sound and share entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuItemShown = false;

    /**
     * Alternates on each blinker tick, so the current time view toggles between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so posted runnables run on the main looper; task
	 * callbacks use it to swap dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once the
	 * service connects or the playlist arrives, and reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;

    /**
     * Playback connection. On connect it refreshes the panel, resumes blinking if our playlist is
     * paused, reconciles the service's playlist with ours, and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; if
            // that reference is already empty, audioService stays null and the guarded steps below
            // are skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused track of our playlist shows a blinking time, the same behavior
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If playlist has changed, use new playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service is given our playlist with playback not started, so play and
                // next have something to act on.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the generic auto-play of track 0,
                // and both flags are cleared so refreshAdapter cannot start playback a second
                // time.
                if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;

    /**
     * Cache connection. It records the bound AudioCacheService and points it at a shared cache
     * file plus one file specific to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audioplayer_1588499095_a5c1ca1d5e_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping cachedInfo on disconnect keeps stale cache data from outliving the service
            // that produced it.
            cachedInfo = null;
        }
    };
    /**
     * Blink action for the paused state: each tick shows or hides the current time view according
     * to blinkVisible, then flips the flag. Blinker.start is called on pause, and resetBlinker
     * stops it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress loop: reads the service position into the seek bar and time label, then posts
     * itself again after 1000 ms while the service reports playing. The loop ends by itself when
     * playback stops or the service reference is gone, and refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means none is known; the label then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Builds share text for one track: the title, then album, artist and year in that order,
     * comma-separated in parentheses for whichever are non-empty. Example: title "Song", album
     * "Live", artist "Band", no year gives "Song (Live, Band)"; artist only gives "Song (Band)".
     * Items for which isShoutcast() holds get a space and the URI appended. With no title the URI
     * is used alone, and a null track leaves the text empty; in every case the result goes into
     * R.string.listening_to.
     */
    private String describeTrack(AudioItem track) {
        String result = "";

        if (track != null) {
            String trackTitle = track.title;

            if (trackTitle != null  &&  (trackTitle.length() > 0)) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;

                boolean hasAlbum = trackAlbum != null  &&  (trackAlbum.length() > 0);
                boolean hasArtist = trackArtist != null  &&  (trackArtist.length() > 0);
                boolean hasYear = trackYear != null  &&  (trackYear.length() > 0);

                result = trackTitle;

                if (hasAlbum  ||  hasArtist  ||  hasYear) {
                    String resultTemp = trackTitle;

                    resultTemp += " (";

                    if (hasAlbum) {
                        resultTemp += trackAlbum;

                        if (hasArtist) {
                            resultTemp += ", ";
                            resultTemp += trackArtist;
                        }

                        if (hasYear) {
                            resultTemp += ", ";
                            resultTemp += trackYear;
                        }
                    } else if (hasArtist) {
                        resultTemp += trackArtist;

                        if (hasYear) {
                            resultTemp += ", ";
                            resultTemp += trackYear;
                        }
                    } else if (hasYear) {
                        resultTemp += trackYear;
                    }

                    resultTemp += ")";

                    // Put this string in final result
                    result = resultTemp;
                }

                if (track.isShoutcast()) {
                    // Add the track's URI
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.uri;
                }
            } else {
                // Use URI as our info string

                String trackUri = track.uri;

                if ((trackUri != null) && (trackUri.length() > 0)) {
                    result = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }


	/**
	 * Second step of the sound permission chain, after write-settings access. It records the
	 * pending request, then either explains and asks for storage access, asks directly, or, if
	 * access is already granted, sets the sound at once and clears the pending data. Asking ends
	 * in onRequestPermissionsResult with the same request code.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to write to external storage

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				String message = getString(R.string.file_save_permission_request);

				// Only BUTTON_POSITIVE goes on to the system permission prompt, using the stored
				// pendingRequestCode; any other button or a cancel clears the pending request so
				// later results find nothing to finish.
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Ask for the permission
										ActivityCompat.requestPermissions(Audioplayer_1588499095_a5c1ca1d5e.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

										break;
									default:
										// Clear request data
										pendingRequestCode = -1;
										pendingTrackIndex = -1;

										break;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear request data
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already granted -- finish origin request
			switch (requestCode) {
				// Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other
				// code clears the pending data without doing anything.
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);

					break;
				default:

					break;
			}

			// Clear request data
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to read the saved playlist JSON if it is no older than
	 * maxAgeMillis. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0 when track info is
	 * being restored, and 24 * 60 * 60 * 1000 = 86,400,000 ms otherwise.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		// Load saved playlist, if it is not older than the given age
		final Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.action.LOAD", null, this, Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.class);

		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1588499095_a5c1ca1d5e_playlist.json");
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Finishes a stream info request: clears the loader and pending track, then on the main
	 * handler replaces progress dialog 3 with info dialog 2. The title gets the stream's current
	 * song, and trackInfoShoutcast gets status, listener counts and bitrate lines. Artist, album
	 * and year are blanked, since this path has no such data.
	 */
	private void showTrackInfo(final AudioItem track, final AudioResult info) {
        trackInfoLoader = null;
        pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove this dialog so we can set new title and message
                    removeDialog(3);
                    String trackShoutcast;
                    // AudioResult.empty() is compared by reference, so only that instance counts
                    // as having no metadata.
                    if ((info != null) &&  (info != AudioResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        String infoText = info.getSongTitle();

                        if (infoText.length() > 0) {
                            // Example: title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A non-zero info.status selects the online text and zero selects the
                        // offline text.
                        trackShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        trackShoutcast += lineSeparator;
                        trackShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackShoutcast += lineSeparator;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackShoutcast += lineSeparator;
                        trackShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackShoutcast += lineSeparator;
                        trackShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackShoutcast = "";
                    }

                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(track.uri);
                }
            });
        }
    }

	/**
	 * Colors the shuffle button for the mode: SEQUENTIAL and unknown modes get the shuffle icon
	 * tinted with iconTint, while SHUFFLE keeps the current icon and tints it with foregroundColor
	 * to mark it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Update shuffle indicator in Now Playing panel
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					// Show sequential play indicator with normal overlay
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:
					// Show shuffle indicator with highlighted overlay
					shuffleIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
					// Show shuffle indicator with normal overlay
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, persists the mode under "PLAYLIST_MODE", and shows playlistModeString when it is
	 * non-empty (menu actions pass null for no toast).
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String playlistModeString) {
        // Update shuffle mode of playlist and audio service
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders the playlist now; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides share the same underlying playlist it was already shuffled
                // above; shuffling again would reshuffle the same list.
                if ((playlist == null)  ||  !servicePlaylist.isSharedWith(playlist)) {
                    // Not sharing playlist, so shuffle the service's copy
                    servicePlaylist.shuffle();
                }
            }
        }

		updateShuffleIndicator(shuffleMode);

        // Persist shuffle mode
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((playlistModeString != null)  &&  (playlistModeString.length() > 0)) {
			showToast(playlistModeString);
		}
	}

	/**
	 * Shows the repeat mode: OFF uses the repeat icon with iconTint, ONE_TRACK the repeat-one icon
	 * with foregroundColor, ALL_TRACKS the repeat icon ending with foregroundColor, and unknown
	 * modes the repeat icon with iconTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update repeat indicator in Now Playing panel
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					// Show normal overlay
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

					break;
				case ONE_TRACK:
					// Show overlay with highlighted overlay
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:
					// Show overlay with highlighted overlay
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
					// Show overlay with normal overlay
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and to the activity's playlist, updates the indicator
	 * and persists it under "REPEAT_MODE", which getRepeatMode reads back first. A non-empty
	 * repeatModeString is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeString) {
        // Update repeat mode of playlist and audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

		updateRepeatIndicator(repeatMode);

        // Persist repeat mode
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((repeatModeString != null)  &&  (repeatModeString.length() > 0)) {
			showToast(repeatModeString);
		}
	}

	/**
	 * Shows a message with OK and Cancel actions. Callers' click listeners switch on which and
	 * only go on for BUTTON_POSITIVE; dismissing the dialog without a button reaches
	 * cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.b(message)
				.a(android.R.string.ok, okListener)
				.b(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.c()
				.show();

	}

    /**
     * Shows exactly one of play or pause. The requested playing state is ANDed with
     * isPlayingCurrent, so when the service plays another activity's playlist this panel still
     * offers play.
     */
    private void updatePlayPauseButtons(boolean play) {
        play  &= isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. With lastBadHtml null, any non-null
     * string passes.
     */
    private boolean hasNewHtml(String html) {
        boolean result = (html != null)  &&  (! html.equals(lastBadHtml));

        return result;
    }

	/**
	 * Null or empty messages are ignored. The shared Toast is created with an empty text and
	 * filled in on each call.
	 */
	private void showToast(String message) {
		if ((message != null)  &&  (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * First step of the sound permission chain on API 23 and up: after the user confirms, opens
	 * the system write-settings screen for this package with request code 50. onActivityResult
	 * then checks again and continues into handleStoragePermission with the stored request.
	 */
	private void handleSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dorrazo.gus.azmi.offline"));

								startActivityForResult(intent, 50);

								break;
							default:
								// Clear request data
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear request data
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Looks the total time view up lazily and does nothing while the layout lacks it.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Colors the Now Playing controls. A value of -1 means derive the text color from the toolbar
	 * theme attribute; any other value is used as is. iconTint starts equal to foregroundColor and
	 * is refined from the toolbar theme when one exists. onCreate calls this with -1 and
	 * onToolbarSwatchReady with the swatch text color.
	 */
	private void applyToolbarTheme(int toolbarThemeColor) {
		if (toolbarThemeColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				// Get text and icon color from toolbar theme
				foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			foregroundColor = toolbarThemeColor;
		}

		iconTint = foregroundColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
            // Get color to tint icons on Now Playing panel
            iconTint = ThemeUtils.getIconTint(ThemeUtils.getThemeStyle(this, toolbarTheme), foregroundColor);
		}

        ImageView playButtonView = (ImageView) findViewById(R.id.play);

        if (playButtonView != null) {
            playButtonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);

        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(foregroundColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(foregroundColor);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);

        if (prevButtonView != null) {
            prevButtonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);

        if (nextButtonView != null) {
            nextButtonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(foregroundColor);
        }
    }

    /**
     * Validates a request before handing it to SetRingtoneService: external storage must be
     * mounted, the playlist must exist, the index must be valid and the track must not be a live
     * stream. Ringtones also need telephony (phone type not NONE), while notification and alarm
     * sounds do not. Each failed check shows its own long toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;

				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						// Can't set a live stream as a user-selected sound
						Toast.makeText(Audioplayer_1588499095_a5c1ca1d5e.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (isCellularAvailable()  ||  (soundType != RingtoneManager.TYPE_RINGTONE)) {
							// The service receives the track, the playlist's audio folder and the
							// RingtoneManager type; its outcome is broadcast to
							// SetRingtoneReceiver.
							Intent intent = new Intent(Audioplayer_1588499095_a5c1ca1d5e.this, SetRingtoneService.class);

							intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(intent);
						} else {
							Toast.makeText(Audioplayer_1588499095_a5c1ca1d5e.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audioplayer_1588499095_a5c1ca1d5e.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the current time view up lazily; progressUpdater, the seek listener and
	 * AudioServiceReceiver all write through here.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Starts playback of one playlist position. It moves the playlist's current index, gets the
	 * row item from the adapter, gives the whole playlist to the service, and sends the play
	 * action with TRACK_INDEX. recyclerView must already exist, so this must not run before
	 * onCreate sets it up. Nothing happens while the service is unbound or the adapter has no item
	 * there.
	 */
	private void playTrackAt(int position) {
        // Update selection in playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if ((selectedItem != null)  &&  (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            startIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Nulling the view makes the next refreshPlaybackUi see trackTitleView == null and
            // take the title from the service's now-playing text instead of keeping the old title.
            this.trackTitleView = null;

            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the panel; when already bound, the panel is refreshed
            // now.
            if (! serviceBound) {
                serviceBinding = true;

                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

	/**
	 * Produces "audio_event" by lowercasing "Audio" and adding a suffix.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any type other than alarm,
	 * notification or ringtone throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId = 0;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;

				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;

				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;

				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resourceId);
	}

	/**
	 * The text is always kept in statusText, so it survives in saved state even when the title
	 * view is missing.
	 */
	private void setTrackTitle(String title) {
		// Always remember it
		statusText = title;

		// Only set it to view if it has view, and is visible on screen
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the PlaylistManager service to rebuild the playlist from the resource arrays and save
	 * it afterwards. The expander carrying name, trigger and current modes is stored in the
	 * manager's static slot before startService, so it is in place when the service handles
	 * EXPAND. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audioplayer_1588499095_a5c1ca1d5e/playlist_18";
		expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588499095_a5c1ca1d5e_track_files);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588499095_a5c1ca1d5e_track_titles);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588499095_a5c1ca1d5e_track_descriptions);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588499095_a5c1ca1d5e_track_types);
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1588499095_a5c1ca1d5e_playlist.json");
		intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list: it creates the adapter the first time, passing this
	 * activity as context and both listeners, and afterwards only swaps the playlist. It then
	 * restores the saved scroll position and runs any pending auto-play.
	 */
	private void refreshAdapter() {
        // Refresh rows in recycler view
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1588499095_a5c1ca1d5e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		restoreScroll();

		// Play first track if auto-play was pending but array
		// of track names and URIs was not ready back then
		if (playlist != null  &&  audioService != null) {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist, so a session already playing or paused on this playlist is not
            // interrupted. autoPlayTrack is reset after one check either way.
            if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  (! samePlaylist))) {
                    // Audio service is idle or paused on another playlist, so we can start it for this track
                    playTrackAt(autoPlayTrack);
                }

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  (! samePlaylist))) {
                    // Audio service is idle or paused on another playlist, so we can start it for this track
                    playTrackAt(0);
                }
            } else {
				// With nothing pending, the method ends here and autoPlayPending is left as it is.
				return;
			}

			autoPlayPending = false;
		}
    }

	/**
	 * One private preferences file stores both the repeat and the shuffle mode.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorrazo.gus.azmi.offline.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Gives the persisted repeat mode first. loadRepeatMode falls back to OFF's name when nothing
	 * is stored, so the playlist, service and OFF fallbacks below are only reached when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = loadRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: persisted value first, then playlist, then service, then
     * SEQUENTIAL, with the later steps only reached without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode result = loadShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

	/**
	 * valueOf throws IllegalArgumentException if the stored string does not name a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(modeName);
        }

        return result;
    }

	/**
	 * valueOf throws IllegalArgumentException if the stored string does not name a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        return result;
    }

	/**
	 * Reads the activity's own preferences file (getPreferences), not the shared file from
	 * getPrefs, and scrolls to the stored first visible row; 0 when none was saved.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			// Scroll list to selected track
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
	 * together with the playlist's player state and current index when a playlist exists.
	 */
	private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

	/**
	 * True only when the service exists and holds a playlist that isSamePlaylist calls the same as
	 * ours; most UI updates and service commands depend on this.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null)  &&  (playlist != null)  &&  playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so access is assumed.
	 */
	private boolean canWriteSettings() {
		return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this)
				: true;
	}

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a device whose phone type
     * is NONE cannot have a ringtone set.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = true;

        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the animation call is made at once and the pending flag is
     * cleared; otherwise the flag records the request for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared whether or not the menu item exists, so a later onCreateOptionsMenu does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }

        refreshAnimating = false;
    }

	/**
	 * Rebuilds the Now Playing panel from the service. When the service is missing or plays
	 * another playlist, the panel is reset to "no track" with a disabled seek bar and the list is
	 * redrawn. Otherwise seek range, times and title come from the service, the progress loop is
	 * scheduled if playing, and a seek listener is installed. The seek bar is looked up fresh, so
	 * nothing happens while the layout lacks it.
	 */
	private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService == null)  ||  (! isPlayingCurrent())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();

            // Force refresh of list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is only replaced when nothing meaningful is shown, so an error message
                // or status text set by a broadcast is not overwritten on every refresh.
                if ((trackTitleView == null)  ||
                        (statusText == null)  ||
                        statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    setTrackTitle(nowPlayingText);
                }

                int position = audioService.getPosition();
                String time = "0:00";

                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(time);

                // A duration of -1 means unknown and leaves the total label at "0:00"; for example
                // 95000 is formatted by TimeFormat for the total label.
                int duration = audioService.getDuration();

                time = "0:00";

                if (duration != -1) {
                    time = TimeFormat.format(duration);
                }

                setTotalTime(time);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
        public void onStartTrackingTouch(SeekBar sb) {
        }

        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            // Only user drags act. The service seeks only while it plays our playlist, but the
            // time label follows the thumb in both cases.
            if (fromUser && (audioService != null)) {
                if (isPlayingCurrent()) {
                    audioService.seekTo(progress);
                }

                setCurrentTime(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
        }
    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * Saving uses the same static handoff as expanding: the playlist is stored in the manager
	 * before the SAVE intent is sent, and completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
        // Save playlist, so it restores later
        final Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.action.SAVE", null, this, Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.class);

        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1588499095_a5c1ca1d5e_playlist.json");
        Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blink and forces the time view visible, so it is never left hidden mid-cycle; it
     * does nothing until the time view has been looked up.
     */
    private void resetBlinker() {
		if ((blinker != null)  &&  (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hand a newly loaded playlist to the audio service, keeping the service's
    // current track and player state when it plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When called from the playlist receiver, playlist already equals newPlaylist, so the
        // instance check below asks whether the service already holds this exact object.
        if ((audioService != null)  &&  (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (! servicePlaylist.isSameInstance(playlist)) {
                    // A service playing some other playlist keeps it; the new one is not handed
                    // over.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the new playlist is searched by item,
                    // then by URI. Example: the service plays item X, its stale index says 3, and
                    // X sits at 5 in the new playlist, so the new playlist's current index becomes
                    // 5.
                    if ((trackIndex == -1)
                            ||  ! AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so the panel and rows
                // show the real state after the swap.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onTrackPlay(int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Send analytics event on user selection
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1588499095_a5c1ca1d5e");
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected decodes. Entries appear only when the position is valid, each sound
     * entry needs its allow flag, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null)  &&  playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed  &&  isCellularAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588499095_a5c1ca1d5e_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only under the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				boolean hasPermission = canWriteSettings();

				if (hasPermission) {
					if ((pendingRequestCode != -1)  &&  (pendingTrackIndex != -1)) {
						// Permission granted -- finish original request
						handleStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Clear request data
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			default:

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Panel button handler. Play hands the playlist to the service and starts at the playlist's
     * current index, or 0 with no playlist. Previous and next go to the service while it plays our
     * playlist, and otherwise only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                startIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is the same value onStart and the download-and-play intent send.
                startIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                // Send analytics event on user selection
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1588499095_a5c1ca1d5e");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        Intent intent;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound groups 1 to 3 first make sure settings may be written, then go through the
            // storage permission step, which ends in setAsSound.
            case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// Settings permission already granted
						handleStoragePermission(1, trackIndex);
					} else {
						// Get permission first, using a user-friendly dialog when possible
						handleSettingsPermission(1, trackIndex);
					}
				}

                break;
            case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						// Settings permission already granted
						handleStoragePermission(2, trackIndex);
					} else {
						// Get permission first, using a user-friendly dialog when possible
						handleSettingsPermission(2, trackIndex);
					}
				}

                break;
            case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						// Settings permission already granted
						handleStoragePermission(3, trackIndex);
					} else {
						// Get permission first, using a user-friendly dialog when possible
						handleSettingsPermission(3, trackIndex);
					}
				}

                break;
            // Share sends describeTrack's text; if that text is empty the station label from
            // artResId is used.
            case 4:
				if (shareAllowed) {
					String trackInfo = "";
					AudioItem track = null;

					if (playlist != null) {
						track = playlist.getItem(trackIndex);

						if (track != null) {
							trackInfo = describeTrack(track);
							if (trackInfo.length() == 0) {
								// Get station name or something
								trackInfo = getString(R.string.listening_to, StationLabels.getLabel(this, artResId));
							}


							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

                break;
            // Opening progress dialog 3 is what starts the info download: onPrepareDialog reads
            // pendingTrack and starts the matching task.
            case 6:
                AudioItem info = null;

                if (playlist != null) {
                    info = playlist.getItem(trackIndex);
                }

				if (info != null) {
					pendingTrack = info;

					showDialog(3);
				}

                break;
            // Download and then play. The play intent is wrapped in a PendingIntent and given to
            // the cache service, which starts playback when the file is ready. A second
            // PendingIntent lets the playlist be reloaded from its saved file. Each PendingIntent
            // gets its own id from RequestIdGenerator so they stay separate.
            case 11:
                if (playlist != null) {
                    // Download track and play it after download finishes
                    AudioItem itemToPlay = playlist.getItem(trackIndex);

                    // Make sure item exists and has a valid URL
                    if ((itemToPlay != null)
                            &&  itemToPlay.hasValidUri()
                            &&  (! itemToPlay.type.isLiveStream())) {
                        int requestId = RequestIdGenerator.next();
                        String trackTitle = itemToPlay.title;

                        // Create intent to play track on success
                        Intent playIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        // Attach track's index
                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX",
                                trackIndex);

                        // Where should track play?
                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE",
                                0);

                        // Add playlist ID, if available
                        if (playlist != null) {
                            playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        // Add manager prefix
                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.getPrefix());

                        // If it has one, add track's title
                        if ((trackTitle != null)  &&  (! trackTitle.isEmpty())) {
                            playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TITLE",
                                    trackTitle);
                        }

                        // Add PendingIntent for reloading playlist
						Intent loadIntent = Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.createLoadIntent(this, "Audioplayer_1588499095_a5c1ca1d5e_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestIdGenerator.next(),
                                loadIntent,
                                0);

                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // Send playIntent to cache service as a PendingIntent
                        // for it to start playback when the download finishes
                        PendingIntent startPendingIntent =
                                PendingIntent.getService(this,
                                        requestId,
                                        playIntent,
                                        0);

                        if (startPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true, which also starts the
                            // service if needed.
                            if (cacheService != null) {
                                cacheService.download(itemToPlay.uri,
                                        false,
                                        true,
                                        startPendingIntent);
                            } else {
                                // Start cache service if necessary, have it play the file if possible
                                intent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", itemToPlay.uri);
                                intent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", true);
                                intent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY_INTENT", startPendingIntent);

                                startService(intent);
                            }

                            // Send analytics event on user selection
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1588499095_a5c1ca1d5e");
                        } else {
                            // Creating a pending intent failed (probably an internal error)
                            Toast.makeText(Audioplayer_1588499095_a5c1ca1d5e.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Queues a download without playback; like group 11 it skips missing items, invalid
            // URIs and live streams.
            case 12:
                if (playlist != null) {
                    // Download selected track to cache
                    AudioItem itemToCache = playlist.getItem(trackIndex);

                    // Make sure item exists and is not stream
                    if ((itemToCache != null)
                            &&  itemToCache.hasValidUri()
                            &&  (! itemToCache.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(itemToCache.uri);
                        } else {
                            // Start cache service if necessary, have it download the file
                            intent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", itemToCache.uri);
                            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            // Copying to the device needs a bound cache service; without one nothing happens.
            case 13:
                if ((playlist != null)  &&  (cacheService != null)) {
                    AudioItem itemToCopy = playlist.getItem(trackIndex);

                    if (itemToCopy != null) {
                        cacheService.copyToDevice(itemToCopy.uri);
                    }
                }

                break;
            case 14:
            case 15:
                {
                    // Play selected track
                    playTrackAt(trackIndex);

                    // Send analytics event on user selection
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1588499095_a5c1ca1d5e");

                    break;
                }
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing, so choosing another row cannot pause unrelated playback.
			case 16:
				{
					// Pause currently playing track
					if ((audioService != null)
                            &&  (playlist != null)
							&&  isPlayingCurrent()
                            &&  playlist.isCurrent(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						Intent startIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());

						startService(startIntent);
					}

					break;
				}
			case 17:
				{
					// Stop currently playing track
					if ((audioService != null)
							&&  (playlist != null)
							&&  isPlayingCurrent()
                            &&  playlist.isCurrent(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						Intent startIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());

						startService(startIntent);
					}

					break;
				}
			// Resets a track's saved position to 0. For the service's current track of our
			// playlist, playback is also moved to 0, with the cache position reset when the cache
			// is bound. For other tracks only the cache copy is reset. The list redraws only when
			// something changed.
			case 18:
                {
                    // Reset the saved position of the track, and the service's
                    // position too if this is its current track.
                    boolean changed = false;

                    if ((audioService != null)  &&  (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrent(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
            // Removes the track's cached file, through the bound service or a DELETE intent that
            // starts the service.
            case 19:
                if (playlist != null) {
                    // Remove selected track from cache
                    final AudioItem itemToUncache = playlist.getItem(trackIndex);

                    if (itemToUncache != null) {
                        if (cacheService != null) {
                            cacheService.delete(itemToUncache.uri);
                        } else {
                            // Start cache service if necessary, have it delete the file
                            intent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", itemToUncache.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            default:

                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls stub, wires the panel buttons, sets up the list and
     * restores saved state. It then gets a playlist: by asking the PlaylistManager to load (or
     * expand) when the playlist is expandable, or by building it at once from resources otherwise.
     * Results of manager work arrive through receivers that onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588499095_a5c1ca1d5e_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);

        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so later
            // findViewById(R.id.music_controls) in onToolbarSwatchReady finds the controls layout.
            controlsView.setInflatedId(android.view.View.NO_ID);

            View inflatedPhone = controlsView.inflate();

            if (inflatedPhone == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButtonView = (ImageButton) findViewById(R.id.prev);

        if (prevButtonView != null) {
            prevButtonView.setOnClickListener(this);
        }

        ImageButton nextButtonView = (ImageButton) findViewById(R.id.next);

        if (nextButtonView != null) {
            nextButtonView.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setOnClickListener(this);
        }

        ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorView != null) {
            repeatIndicatorView.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // recyclerView is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // Keys read here must match those written in onSaveInstanceState. A non-null pending track
        // counts as restoring track info even when the dialog flag was false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get track number to play, if passed to activity
		Intent intent = getIntent();

		if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so onServiceConnected and refreshAdapter only auto-play when autoPlayTrack
        // came from the intent.
        autoPlayPending = false;

        // Start manager to get playlist or expand it, if necessary
        if (! Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.isActive(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audioplayer_1588499095_a5c1ca1d5e_track_types,
                            R.array.Audioplayer_1588499095_a5c1ca1d5e_track_files);

            if (playlistExpandable) {
                refreshEnabled = true;

                // Use saved playlist if it's not older than a day, unless track info is being restored
				long maxAge = (! showingTrackInfo  &&  ! restoringTrackInfo) ?
                        (24L * 60L * 60L * 1000L)
                        : 0L;

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Use song titles from strings.xml if we have them
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audioplayer_1588499095_a5c1ca1d5e/playlist_18";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1588499095_a5c1ca1d5e_track_files,
                        R.array.Audioplayer_1588499095_a5c1ca1d5e_track_titles,
                        R.array.Audioplayer_1588499095_a5c1ca1d5e_track_descriptions,
                        R.array.Audioplayer_1588499095_a5c1ca1d5e_track_types);

                resourceExpander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                // The resource-built playlist is available at once, so the adapter is filled
                // immediately instead of waiting for a broadcast.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // On recreation these flags were already restored from the bundle; they are only
            // computed again on a fresh start.
            if (savedInstanceState == null) {
                refreshEnabled =
                        Playlist.isExpandable(this,
                                R.array.Audioplayer_1588499095_a5c1ca1d5e_track_types,
                                R.array.Audioplayer_1588499095_a5c1ca1d5e_track_files);

                playlistExpandable = refreshEnabled;
            }

            if (Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad banner
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The ad banner is loaded into the content ad layout again in onDelayedAdLoad.
        AdManager.loadBanner(this, adLayout);

        // Get window rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView and both OK and cancel
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels
     * the loader and removes the dialog so its result is ignored.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case 2:
				// Create track info view and save reference so we can update it on demand
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.a(R.string.track_info_dialog_title)
						.a(trackInfoView)
						.a(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				result = builder.c();

				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(Audioplayer_1588499095_a5c1ca1d5e.this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});

				result = progressDialog;

				break;
			default:

				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Inflates the options menu, then removes share unless shareMenuItemShown and removes refresh
	 * unless refreshEnabled. An animation requested before the menu existed starts now that
	 * refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or remove share action
        if (shareMenuItemShown) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
				// Show share action
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad banner
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

	@Override
	public void onDestroy() {
        // Cancelling the loader and dropping pendingTrack keep a late task callback from showing
        // dialogs on a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

	/**
	 * Handles options menu items. Repeat items count as unhandled without a playlist and go to the
	 * superclass. Shuffle items apply the mode but still report unhandled, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }

                break;
            case R.id.repeat_mode_off:
                {
                    repeatMode = Playlist.RepeatMode.OFF;

                    if (playlist != null) {
                        setRepeatMode(repeatMode, null);
                    } else {
                        handled = false;
                    }
                }

                break;
            case R.id.repeat_mode_single:
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    if (playlist != null) {
                        setRepeatMode(repeatMode, null);
                    } else {
                        handled = false;
                    }
                }

                break;
            case R.id.repeat_mode_all:
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    if (playlist != null) {
                        setRepeatMode(repeatMode, null);
                    } else {
                        handled = false;
                    }
                }

                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);

                handled = false;

                break;
            case R.id.shuffle_mode_on:
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    setPlaylistMode(shuffleMode, null);

                    handled = false;

                    break;
                }
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the service's now-playing text while it has a track, adding
            // the URI for items where isShoutcast() holds; otherwise from the playlist's current
            // track. Empty text falls back to the station label.
            case R.id.share:
				{
					String trackInfo = "";

					if ((audioService != null)  &&  audioService.hasTrack()) {
						trackInfo = audioService.getNowPlayingText();

						if ((trackInfo != null)  &&  (trackInfo.length() > 0) &&
								(! trackInfo.equals(getString(R.string.no_track)))) {
							trackInfo = getString(R.string.listening_to, trackInfo);
						} else {
							trackInfo = "";
						}

						AudioItem player = audioService.getCurrentItem();

						if ((player != null)  &&  player.isShoutcast()) {
							if (trackInfo.length() > 0) {
								trackInfo += " ";
							}

							trackInfo += player.uri;
						}
					} else {
						if ((playlist != null)  &&  (playlist.getCurrentIndex() != -1)) {
							// Build track info from current playlist track
							AudioItem track = playlist.getCurrentItem();

							trackInfo = describeTrack(track);
						}
					}

					if (trackInfo.length() == 0) {
						// Get station name or something
						trackInfo = getString(R.string.listening_to, StationLabels.getLabel(this, artResId));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackInfo);

					startActivity(intent);
				}


				break;
            // The scroll position is saved before expanding so refreshAdapter can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
				{
					// Remember selection position in list
					saveScroll();

					expandPlaylist();

					// Send analytics event on user selection
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Refresh", "Audioplayer_1588499095_a5c1ca1d5e");

					break;
				}
            default:
                handled = false;
                break;
        }

        if (! handled) {
            return super.onOptionsItemSelected(item);
        }


        return true;
    }

    /**
     * Saving here keeps the list position in the activity preferences even if the process ends
     * while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

		// Remember last position in list
		saveScroll();

		retainedInstance = false;
    }

    /**
     * Fills dialogs before each display. For 2 it writes the stored trackInfo* strings into the
     * view and hides the heading, line and text of each empty section. For 3 it starts the
     * background task that fetches info for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
				if (showingTrackInfo  &&  (trackInfoView != null)) {
					// Set the title of the dialog
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						String title = (trackInfoTitle == null)  ||  (trackInfoTitle.length() == 0) ?
								getString(R.string.track_has_no_title)
								: trackInfoTitle;

						titleTextView.setText(title);
					}

					// Set the artist info of the dialog
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null)  &&  (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					// Set the album info of the dialog
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null)  &&  (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					// Set the year info of the dialog
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null)  &&  (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

                    // Set the SHOUTcast info of the dialog, if any
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null)  &&  (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description info of the dialog
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null)  &&  (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting the scroll runs it after layout, when the ScrollView has
                                // its final height; scrolling immediately would be limited by the
                                // old content size.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

                break;
            // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
            // case the empty result is shown at once. Other tracks read tags with AssetInfoTask
            // for assets or FileInfoTask otherwise.
            case 3:
                final AudioItem info = pendingTrack;

                if (info != null) {
                    if (info.type.isLiveStream()) {
                        if (hasNewHtml(info.uri)) {
                            pendingTrack = info;

                            StreamMetadataTask.Callbacks callbacks =
									new StreamMetadataTask.Callbacks() {
										@Override
										public void onPostExecute(final AudioResult metadata) {
											// The loader is null once cancelled, so a result
											// arriving after cancellation is dropped.
											if (trackInfoLoader != null) {
												showTrackInfo(info, metadata);
											}
										}
									};

							StreamMetadataTask task = new StreamMetadataTask(callbacks);

                            trackInfoLoader = task;
                            task.execute(info.uri);
                        } else {
                            showTrackInfo(info, AudioResult.empty());
                        }
                    } else {
                        pendingTrack = info;

                        AssetInfoTask.Callbacks callbacks =
                                new AssetInfoTask.Callbacks() {
                                    @Override
                                    public void onPostExecute(final AudioItem track, final String[] imageInfo) {
                                        if (trackInfoLoader != null) {
                                            trackInfoLoader = null;
                                            pendingTrack = null;

                                            if (mainHandler != null) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Remove this dialog so we can set new title and message
                                                        removeDialog(3);

                                                        trackInfoTitle = track.title;
                                                        trackInfoShoutcast = "";

                                                        if (imageInfo != null) {
                                                            // The tag array is read by fixed position: index 2
                                                            // artist, 1 album, 5 year. A null array leaves all
                                                            // three empty.
                                                            trackInfoArtist = imageInfo[2];
                                                            trackInfoAlbum = imageInfo[1];
                                                            trackInfoYear = imageInfo[5];
                                                        } else {
                                                            trackInfoArtist = "";
                                                            trackInfoAlbum = "";
                                                            trackInfoYear = "";
                                                        }

                                                        trackInfoDescription = track.description;

                                                        trackInfoScrollY = 0;

                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                };

                        if (info.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);

                            trackInfoLoader = task;
                            try {
                                String assetPath = info.uri;
                                String audioFolder = playlist.audioFolder;

                                // Asset tracks live under the playlist's audio folder when one is
                                // set. Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if ((audioFolder != null)
                                        &&  (! "".equals(audioFolder))) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoLoader = null;
                                pendingTrack = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
										public void run() {
											removeDialog(3);

											Toast.makeText(Audioplayer_1588499095_a5c1ca1d5e.this, getString(R.string.error_unable_to_get_info_for_track, info.title), Toast.LENGTH_LONG).show();
										}
									});
                                }
                            }
                        } else {
							FileInfoTask task = new FileInfoTask(callbacks);

							trackInfoLoader = task;
                            task.execute(info.uri);
                        }
                    }

                    break;
                } else {
                    if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(Audioplayer_1588499095_a5c1ca1d5e.this, R.string.error_unable_to_get_info_for_selected_track, Toast.LENGTH_LONG).show();
							}
						});
					}
                }
            default:

                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * reflects persisted modes; unknown repeat modes check the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null) {
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem item = modeMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem modeItem2 = menu.findItem(R.id.repeat_mode);

        if (modeItem2 != null) {
            SubMenu modeMenu = modeItem2.getSubMenu();

            if (modeMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;

                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;

                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;

                        break;
                }

                MenuItem item = modeMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Mirrors audio service broadcasts into the panel. Every broadcast is ignored while the
     * service plays another playlist, so two list screens do not fight over one service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrent()) {
                // Don't change anything if a different list is playing
                return;
            }

            if ("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.STATE");
                intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // Reset track time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        // Restore status text to empty state
                        if (statusText != null  &&  (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();

                            setTrackTitle(nowPlayingText);
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();

                        // Reset track time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh so seek range, total time and the progress loop
                    // are set for the new track.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:

                        break;
                }

                // Force refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update track position
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Use default text if none is in Intent
                String nowPlayingText = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track". Non-empty text is blanked when the service is
                // stopped and a meaningful title is already shown, matching the Stopped handling
                // above.
                if ((nowPlayingText == null)  ||  (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        &&  (audioService.getState() == AudioService.PlaybackState.Stopped)
                        &&  (statusText != null)  &&  (! statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op in list activities
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title in the panel.
                String message = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				// Use super class' implementation for everything else
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		// Clear request data
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After coming back from the stopped state, an expandable playlist is refreshed: re-expanded
	 * if the manager reports EXPANDED, or reloaded (up to one day old) if it reports SAVED.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
			AdManager.onActivityRestart();

			// Get status of expansion, if any
			PlaylistStatus status = Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24L * 60L * 60L * 1000L);
			}
		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Writes what onCreate reads back; key names must stay identical on both sides. The
     * description scroll offset is taken from the live view only while the info dialog is showing,
     * and otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Let super save the view hierarchy
        super.onSaveInstanceState(savedInstanceState);

        // Save the track whose info is being downloaded, if any
        AudioItem pending = pendingTrack;

        if (pending != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pending);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            // Save scroll position of description text, if visible
            View scrollView = (trackInfoView != null) ?
                    trackInfoView.findViewById(R.id.scrollview)
                    : null;

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshEnabled);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text, if any
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects to the outside world for the visible period: binds the audio service unless a bind
     * is already done or under way, registers the three local receivers, and refreshes the panel.
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        preferenceMode = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if ((! serviceBound)  &&  (! serviceBinding)) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The START action with PLAYER_TYPE 0 only prepares the bound service; playback itself
            // starts with the play action from playTrackAt or onClick.
            startIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service message handler
        if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED");

			filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this process through
				// the same manager.
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
        }

		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
        }

        // Update UI from service
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache task, unbinds, unregisters all receivers, releases cached views and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save
            if (! Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from audio service
        if (serviceBound  ||  serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}


        // Release UI references
        trackTitleView = null;
        // Nulling seekBar also stops progressUpdater from writing to it, because its body requires
        // a non-null seekBar.
        seekBar = null;

        // Do our best to ensure there's no recurring task running
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch to the controls background unless it is -1, then recolors the
     * controls for the given text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            backgroundColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that keeps cache entries in line with files on disk and with playback. It
     * reads everything through the activity field, which must be set before execute. It returns
     * true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audioplayer_1588499095_a5c1ca1d5e activity;


        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean result = false;

            if ((activity.playlist != null)  &&  (activity.cacheService != null)) {
                    // NetworkChecker decides once per pass whether file checks may run and whether
                    // queued downloads may be started.
                    boolean allowStartingDownloads = NetworkChecker.canStartDownloads();
                    boolean allowInitiatingDownloads = NetworkChecker.canInitiateDownloads();

                    if (activity.audioService != null) {
                        boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem currentTrack;

                        // Only when the service plays this playlist is its current item the
                        // playing track; otherwise an empty item matches nothing.
                        if (playing) {
                            currentTrack = activity.audioService.getCurrentItem();
                        } else {
                            currentTrack = AudioItem.empty();
                        }

                        int trackCount = activity.playlist.size();

                        // The loop checks isCancelled on each step so onStop's cancel ends a long
                        // pass early.
                        for (int i = 0; (i < trackCount) &&  (! isCancelled()); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String uri = item.uri;
                                boolean itemIsCurrent = item.isSameTrack(currentTrack);

                                if (activity.cacheService.contains(uri)) {
									CacheItem cacheItem = activity.cacheService.getItem(uri);

                                    // Items marked saved to device lose that mark when their local
                                    // file is missing. A DOWNLOADED item is marked saved if its
                                    // file exists and reset to NONE otherwise.
                                    if (cacheItem.savedToDevice) {
                                        // User chose to download this file to device. Make sure it exists.
                                        boolean fileExists = false;

                                        if (allowStartingDownloads
                                                &&  (activity.cacheService != null)
                                                &&  (cacheItem.localFilename != null)
                                                &&  (cacheItem.localFilename.length() > 0)) {
                                            String localFilename = activity.cacheService.getLocalPath(cacheItem.localFilename);

                                            fileExists = new File(localFilename).exists();
                                        }

                                        if (! fileExists) {
                                            activity.cacheService.setSavedToDevice(uri, false);

                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Verify downloaded file still exists
                                        boolean fileExists = false;

                                        if (allowStartingDownloads
                                                &&  (activity.cacheService != null)
                                                &&  (cacheItem.localFilename != null)
                                                &&  (cacheItem.localFilename.length() > 0)) {
                                            String localFilename = activity.cacheService.getLocalPath(cacheItem.localFilename);

                                            fileExists = new File(localFilename).exists();
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setSavedToDevice(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

										result = true;
									}

									CacheItem.CacheState state = cacheItem.state;

                                    // Queued items are resubmitted when downloads may be started,
                                    // except invalid URIs and live streams.
                                    if (allowInitiatingDownloads  &&  (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.hasValidUri()  &&  (! item.type.isLiveStream())) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (! playing  || !itemIsCurrent) {
                                            // Set item state to stopped
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);

											result = true;
										}
                                    }
                                }

                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (playing  &&  itemIsCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        }

                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);

                                        result = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Inactive, but cached/downloaded files may have been deleted, so validate again anyhow
                        int trackCount = activity.playlist.size();

                        for (int i = 0; (i < trackCount) &&  (! isCancelled()); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String uri = item.uri;

                                if (activity.cacheService.contains(uri)) {
									CacheItem cacheItem = activity.cacheService.getItem(uri);

                                    if (cacheItem.savedToDevice) {
                                        // User chose to download this file to device. Make sure it exists.
                                        boolean fileExists = false;

                                        if (allowStartingDownloads
                                                &&  (activity.cacheService != null)
                                                &&  (cacheItem.localFilename != null)
                                                &&  (cacheItem.localFilename.length() > 0)) {
                                            String localFilename = activity.cacheService.getLocalPath(cacheItem.localFilename);

                                            fileExists = new File(localFilename).exists();
                                        }

                                        if (! fileExists) {
                                            activity.cacheService.setSavedToDevice(uri, false);

                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Verify downloaded file still exists
                                        boolean fileExists = false;

                                        if (allowStartingDownloads
                                                &&  (activity.cacheService != null)
                                                &&  (cacheItem.localFilename != null)
                                                &&  (cacheItem.localFilename.length() > 0)) {
                                            String localFilename = activity.cacheService.getLocalPath(cacheItem.localFilename);

                                            fileExists = new File(localFilename).exists();
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setSavedToDevice(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

										result = true;
									}
								}
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService pendingCacheService = activity.cacheService;
                }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only for a completed pass that changed something.
            if ((! isCancelled())  &&  result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED install the new playlist with
     * persisted modes, hand it to the service and refresh the list. NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one: playback follows the new list only if the service had none or
                // was on this playlist.
                boolean updatePlayback =
                        (audioService != null)
                        &&
                                ((audioService.getPlaylist() == null)
                                        ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                                );

                // Use repeat and shuffle modes from preferences if we have them, or the ones currently in use
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static slot rather than in the
                // intent.
                newPlaylist = Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track and state into the new
                    // playlist before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    // Save playlist, including any saved state and track positions
                    savePlaylist();

                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED, taken before the playlist is replaced.
                boolean updatePlayback =
                        (audioService != null)
                        &&
                                ((audioService.getPlaylist() == null)
                                        ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                                );

                // Use repeat and shuffle modes from preferences if we have them, or the ones currently in use
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audioplayer_1588499095_a5c1ca1d5e_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when no playlist came back, so the refresh icon does
                // not keep spinning.
                stopRefreshAnimation();
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499095_a5c1ca1d5e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:

                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the SetRingtoneService results; both actions are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	// No-op
            } else if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR".equals(action)) {
            	// No-op
            }
        }
    }

    /**
     * Has an empty onReceive, so it does nothing with any broadcast it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
