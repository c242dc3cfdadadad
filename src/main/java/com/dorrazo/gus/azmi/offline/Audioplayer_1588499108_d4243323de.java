/*
 * Plays a playlist built from resource arrays, with a track list, transport buttons, shuffle and
 * repeat indicators, and per-track actions for playback, caching, ringtones, sharing and track
 * info. Playback runs in AudioService and downloads run in AudioCacheService; onStart binds both
 * and registers local broadcast receivers, and onStop saves, unbinds and unregisters, so service
 * calls are null-checked. The list comes either straight from the arrays or from the
 * PlaylistManager service, whose broadcasts swap in a loaded or expanded Playlist that is then
 * handed to the audio service. Shuffle and repeat modes persist in SharedPreferences and are
 * copied onto each new list.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is its own click listener for every transport and indicator button wired in
 * onCreate. It is also the adapter's play and context-menu callback, so a tapped row ends in
 * onTrackClicked and a long press ends in onCreateTrackContextMenu.
 */
public class Audioplayer_1588499108_d4243323de extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackPlayListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean activityEnabled = true;

    /**
     * A shared helper used by isParentReachable to test the configured style; it is static, so
     * every instance of this activity uses the same one.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /** Preference keys. */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Shuffle and repeat modes are stored under these keys as enum constant names and read back
     * with valueOf. Renaming a ShuffleMode or RepeatMode constant makes a previously stored value
     * throw IllegalArgumentException when it is loaded.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle key for the title line, so a recreated activity can show the same text before the
     * service reconnects.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * getPrefs opens this named file, which holds only the shuffle and repeat modes; the list
     * scroll position goes to the activity-private preferences from getPreferences instead.
     */
    private static final String PREFS_NAME = "com.dorrazo.gus.azmi.offline.AudioActivity";
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * retry a ringtone request that waited for that permission.
     */
    static final int REQUEST_CODE_ALLOW_WRITE_SETTINGS = 0x0032;

    /**
     * Ids for the managed dialogs: onCreateDialog builds them, and onPrepareDialog fills them each
     * time showDialog runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 are used three ways: as the context menu group, as the ringtone kind passed to
     * setRingtoneWithPermission, and as the request code of the storage permission request that
     * onRequestPermissionsResult switches on.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * onContextItemSelected also treats group 15 as a play request, though
     * onCreateTrackContextMenu adds entries only with 14.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAYER_PAUSE = 16;
    private static final int MENU_GROUP_PLAYER_STOP = 17;
    private static final int MENU_GROUP_PLAYER_RESTART = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Set by onToolbarSwatchReady from the toolbar swatch and painted behind the music controls
     * bar.
     */
    private int toolbarColor;
    /** Local state, these always change together. */
    private String statusText;

    /**
     * Filled when the binding connects and set to null in onDestroy; most methods check it for
     * null because the activity can be visible before the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding; onStop resets it after unbinding, and the cache connection sets it
     * when it connects.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache binding connects. Context actions call it directly when it is present and
     * fall back to startService intents for AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they see only in-process broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync started
     * during one visible period does not keep touching the list after the activity stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once when onCreateDialog builds the track info dialog; onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll position into trackInfoScrollY.
     */
    View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. It is saved only while the dialog
     * is open and is restored by a post after the text is set.
     */
    int trackInfoScrollY;

    /**
     * The track info strings are filled by openTrackInfoDialog, rendered by onPrepareDialog and
     * carried through recreation in the bundle. openTrackInfoDialog sets artist, album and year to
     * empty strings, so those rows are hidden unless a restored bundle holds text for them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared when the result arrives or the fetch is
     * cancelled. It is saved as a Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. onPrepareDialog skips a new
     * network fetch for that uri and shows the dialog with an empty result. It is written from the
     * task's listener and kept in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays allow the list to be expanded by PlaylistManager. It selects
     * between a manager-loaded and a directly built list, and it enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is pending, the first track is started once both the
     * list and the service exist; the flag is cleared after one attempt.
     */
    private boolean needsAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Held only when the options menu keeps its refresh item; showRefreshProgress and
     * hideRefreshProgress expand or collapse its action view as a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the menu existed; onCreateOptionsMenu replays it,
     * and the flag survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable lists in
     * onCreate and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; the dialog's OK and cancel handlers clear it.
     * onCreate passes a maximum age of 0 to the playlist load when it is restored as true.
     */
    boolean showingTrackInfo;

    /**
     * The activity's list. When the service already holds an equal list, the service's instance
     * replaces this one so that the adapter and the service share the current index and state.
     */
    private Playlist playlist;
    private TrackInfoLoader metadataTask;

    /**
     * View references are looked up lazily. onStop and playTrack clear some of them so that the
     * next refresh finds the views again and rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to StationLabels.getLabel to form the share text when no track text can be built.
     */
    int stationIndex = -1;

    /** Remembers the selected request while the user is asked for permission. */
    private int pendingRingtoneType = -1;

    /** Remembers the selected track while the user is asked for permission. */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /** Button colors based on the toolbar theme. */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * serviceBound becomes true only when the connection arrives, while serviceBindRequested is
     * set as soon as bindService is called. onStop unbinds when either is set, so a bind that has
     * not connected yet is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. shareInMenu decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;

    /**
     * Phase of the blinker; each tick applies it to the current time view and then flips it.
     */
    private boolean timeViewVisible = false;

    /**
     * Created with the activity on the main thread. Task listeners post to it so that dialog and
     * toast work runs on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /** Track to start when the playlist becomes available. */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service instance is read from the binder and the playlists are reconciled.
     * If the service has no list or an empty one, it receives this activity's list without auto
     * start. If it holds an equal list, the activity adopts the service's instance and points the
     * adapter at it. If it holds a different non-empty list, nothing is handed over, so the seek
     * bar stays disabled because isServicePlayingPlaylist is false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, which is why the checks below test audioService
            // again; refreshPlaybackUi handles a null service by showing the no-track state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Start blinking if the service is paused.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // The service already has this playlist loaded.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An autoPlayTrack taken from the launch intent wins over needsAutoPlay. Both are
                // cleared so the start happens only once, even though refreshPlaylistView checks
                // the same fields.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // The modes come from preferences first, so reconnecting repaints the indicators from
            // the stored choice rather than from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it first selects the shared cache file, then mergeAndDelete
     * is called with this activity's own cache file name. After that a CacheSyncTask reconciles
     * the cached state of every list item.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1588499108_d4243323de_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task is handed the activity explicitly and reads its playlist and service fields
            // from the background thread.
            cacheTask.activity = Audioplayer_1588499108_d4243323de.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };

    /** Animated indicator for a paused track: toggles the current time view. */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeViewVisible ? View.VISIBLE : View.INVISIBLE);
                timeViewVisible = !timeViewVisible;
            }
        }
    });

    /** Updates the seek bar once a second while playback is active. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has no position, so the label shows 0:00
                    // instead of a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks PlaylistManager to load the saved JSON list if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * expandPlaylist. For example, onCreate passes 86,400,000 ms, one day, or 0 when track info
     * state is being restored.
     */
    private void loadPlaylistIfStale(long maxElapsedTimeMillisecs) {
        Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588499108_d4243323de_PlaylistManager.class);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_d4243323de_playlist.json");
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxElapsedTimeMillisecs);
        startService(intent);
    }

    /**
     * Requests a rebuild of the list from the resource arrays. The manager is seeded with an empty
     * list that carries the current shuffle and repeat modes and the owner name, and the intent
     * carries only the array resource ids. The refresh spinner starts here and is stopped by
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1588499108_d4243323de_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.fileName = "Audioplayer_1588499108_d4243323de/playlist_37";
        builder.trigger = Playlist.Trigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the owner.
        builder.ownerName = getClass().getName();
        // The Playlist object is handed over through a static setter before startService, because
        // the intent carries only ids and names.
        Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588499108_d4243323de_track_files);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588499108_d4243323de_track_titles);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588499108_d4243323de_track_descriptions);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588499108_d4243323de_track_types);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_d4243323de_playlist.json");

        // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /** Hands the playlist from the manager to the audio service, keeping the current track and state. */
    private void setPlaylistFromManager(Playlist updated) {
        if (audioService != null && updated != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The shuffle seed is reset whenever the service already holds a list, before any
                // index work.
                Playlist.reseedShuffle();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(updated)) {
                        return;
                    }
                    int currentTrack = serviceList.currentIndex();
                    // The service list's own index is trusted only if the item there is the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri. For example, if the service's current item
                    // sits at index 3 in the new list, the new list's index becomes 3.
                    if (currentTrack == -1 || !AudioItem.isSame(serviceList.get(currentTrack), audioService.getCurrentItem())) {
                        // Find the current track.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = updated.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = updated.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the list's own current
                    // index unchanged.
                    if (updated.isValidIndex(currentTrack)) {
                        updated.setCurrentIndex(currentTrack);
                    }
                }

                // Preserve the playback state.
                updated.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updated);
            audioService.startIndex = 0;
        }
    }

    /**
     * Formats a track for sharing. A title with any of artist, album or year becomes "title
     * (parts)" with the present parts joined by commas, for example Song with artist A and year
     * 1999 gives "Song (A, 1999)". A title-less item falls back to its uri. The result is wrapped
     * in the listening_to string even when it is empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear) {
                    // format the result as title (artist, album, year)
                    String text = title + " (";
                    if (showArtist) {
                        text += artist;
                        if (showAlbum) {
                            text += ", " + album;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showAlbum) {
                        text += album;
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // showUri appends the uri after a space, giving "Song (A, 1999) uri".
                if (item.showUri()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a track as ringtone, notification or alarm once storage write permission is held. The
     * group id and track index are stored first so that the permission callback or the rationale
     * dialog can finish the request. When a rationale is due, the user is asked before the system
     * dialog; otherwise the permission is requested directly. With the permission already granted,
     * the group maps to a RingtoneManager type and the stored request is cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int selectedIndex) {
        // Keep these for retry once the permission has been granted.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission if the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel, back and any other button clear the stored request, so a
                                // later permission result has nothing to act on.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu group id (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audioplayer_1588499108_d4243323de.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // Only the three ringtone groups lead to an action; any other value just clears the stored
        // request.
        switch (ringtoneType) {
            case MENU_GROUP_RINGTONE:
                setRingtoneFromTrack(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtoneFromTrack(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setRingtoneFromTrack(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called from a metadata task's listener. The work is posted to the main-thread handler
     * because it removes the progress dialog and shows the info dialog. The pending item and task
     * are cleared first so that a later onSaveInstanceState does not save an item whose fetch has
     * already finished.
     */
    private void openTrackInfoDialog(final AudioItem item, final AudioResult result) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    final String currentTrackInfoShoutcast;
                    // A null result, or the empty result used for a stream already recorded as
                    // failing, shows only the title. A real result adds the stream name under the
                    // title and builds the status block from the listener statistics, one line
                    // each.
                    if (result != null && result != AudioResult.empty()) {
                        final String NL = System.getProperty("line.separator");
                        if (result.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + result.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is treated as a flag: any nonzero value selects the online
                        // string. The current, peak and maximum listener counts and the bitrate
                        // are each formatted into their own resource string on separate lines.
                        currentTrackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + NL + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + NL + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + NL + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + NL + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        currentTrackInfoShoutcast = "";
                    }

                    trackInfoShoutcast = currentTrackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and applies the active tint; SEQUENTIAL and any other mode
     * reset the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor;
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveTint;
                    break;
                case SHUFFLE:
                    tintColor = activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, so the next advance in
     * either one follows it. The service list is shuffled separately only when isSameTracks
     * reports it does not share the activity list's tracks. The choice is committed synchronously
     * to preferences; a toast appears only for a non-empty message, and the options menu passes
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            if ((shuffle == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !serviceList.isSameTracks(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_PLAYLIST_MODE, shuffle.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with the active tint applied by the call after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so that a running track follows it at once. Then the
     * activity list, the indicator and the stored preference are updated, in the same way as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button constant.
     * Dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String errorText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(errorText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /** This controls the music controls at the bottom. */
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        boolean playing = serviceIsPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /** True if the cached file exists on storage. */
    private static boolean isCachedFile(Audioplayer_1588499108_d4243323de activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * False for a null path, so a track without a uri never starts a stream metadata fetch.
     */
    private boolean differsFromLastHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. The request is stored, and on OK the system
     * write-settings screen for this package opens; its result returns to onActivityResult under
     * REQUEST_CODE_ALLOW_WRITE_SETTINGS. Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int selectedIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.dorrazo.gus.azmi.offline"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_ALLOW_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Creates the reusable Toast on first use and shows only non-empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A swatch color of -1 takes the active tint from the theme's toolbar colors; any other value
     * uses the swatch directly. The inactive tint is derived from the theme and the active tint,
     * and falls back to the active tint when the theme has none. Transport buttons and time labels
     * get the active tint, and the shuffle and repeat indicators start inactive until their update
     * methods run.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeTint = ThemeUtils.getActiveTint(ThemeUtils.obtainColors(this, themeResId));
            }
        } else {
            activeTint = swatchColor;
        }

        inactiveTint = activeTint;
        final int inactiveThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveTint(ThemeUtils.obtainColors(this, inactiveThemeResId), activeTint);
        }
        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        final ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /** Starts the service that sets the track as ringtone, notification or alarm sound. */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony is true when no TelephonyManager is available, so only a device
                    // that reports no phone type is refused a phone ringtone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /** Util for playing a particular track. */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play action and class come from the service instance, so the intent reaches
            // whichever service class is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // reset this and let the broadcast set it.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event"; callers in this class ignore the value.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; setRingtoneFromTrack passes only the three types it receives from
     * its callers.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view cannot be found. It is what refreshPlaybackUi and
     * the receivers compare against the no_track string, and it goes into the bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Instantiate the adapter.
     * Call this when active and not active so that indicators can be refreshed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588499108_d4243323de));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The stored first-visible row is reapplied after each list swap so a reload does not jump
        // back to the top.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track starts only when the service is stopped, or paused on a
                // different list. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start there is nothing more to do, so needsAutoPlay stays
                // unchanged on this path.
                if (!needsAutoPlay) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /** Read user prefs. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * The stored value defaults to OFF, so the fallbacks to the list and then the service are
     * reached only when getPrefs returns null. getShuffleMode below works the same way with
     * SEQUENTIAL as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /** Restore the list scroll position. */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /** Save the list scroll position and the playlist status. */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list equal to the activity's, whatever its playback state;
     * "playing" in the name covers paused and stopped too.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no special permission is needed, so the result is true; from API 23 on it is
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) ? false : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the state string that Environment.MEDIA_MOUNTED stands for, so read-only media
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view is expanded as the spinner. Otherwise
     * startProgressWhenReady records the request so onCreateOptionsMenu can show it once the item
     * exists.
     */
    private void showRefreshProgress() {
        boolean animationPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animationPending = false;
        }
        startProgressWhenReady = animationPending;
    }

    /**
     * Collapses the spinner if the item exists and drops any request that was still waiting for
     * the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. If the service is on
     * this list, the bar is enabled and synced to the service's duration and position, and the
     * update loop is scheduled while playing. Otherwise the bar, times and buttons are reset, the
     * title shows no_track, blinking stops and the rows are repainted. Nothing happens when the
     * layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text was stored or the
                    // stored text is no_track, so an error or restored title is not overwritten by
                    // every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00, as the position is above.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags are acted on. The service seeks only while it plays this list,
                // but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or holds another list, so the controls do not
            // show that other list's progress.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to PlaylistManager through the static setter and asks it to write the
     * JSON file named in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588499108_d4243323de_PlaylistManager.class);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_d4243323de_playlist.json");
        Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the time view visible, so a stop during the invisible phase
     * does not hide the time.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_d4243323de");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            menu.add(MENU_GROUP_PLAYER_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_GROUP_PLAYER_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_GROUP_PLAYER_RESTART, position, 0, R.string.audio_context_menu_restart);
            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_cache);
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(MENU_GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_cache_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588499108_d4243323de_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Whether the parent can be reached depends on the shared helper's check for the material
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ALLOW_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands the activity's list to the service and starts it at the list's current
            // index, or 0 without a list. Nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_d4243323de");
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
                // When the service is not on this list, previous and next only move the activity
                // list's cursor and repaint the rows, so the user can choose a track before
                // starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // use this to drive the UI.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // use this to drive the UI.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and
                // repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.get(menuItemIndex);
                        if (currentItem != null) {
                            // The fetch itself starts in onPrepareDialog for the progress dialog,
                            // which reads this pending item.
                            pendingTrackInfoItem = currentItem;
                            // the dialog is dismissed when the task returns
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first. Only with it granted does
                        // setRingtoneWithPermission go on to the storage permission, so both
                        // permission flows can run one after the other for one request.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_RINGTONE, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, menuItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, menuItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_ALARM, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, menuItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(menuItemIndex);
                            if (audioItem != null) {
                                // The share text is built from the chosen track; the station label
                                // fallback is used when that text is empty.
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationLabels.getLabel(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD: {
                    // Downloads a non-live track and plays it when ready. The play PendingIntent
                    // carries the track index, the list id, the manager's action prefix, the title
                    // and a nested PendingIntent that reloads the saved list before playback.
                    // Fresh request codes from RequestIdGenerator keep each PendingIntent
                    // separate, since extras do not count when Android matches PendingIntents.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(menuItemIndex);
                        if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLive()) {
                            final int startDownloadRequestId = RequestIdGenerator.next();
                            final Playlist localPlaylist = playlist;
                            final String displayName = audioItem.title;

                            final Intent autoPlayIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", menuItemIndex);
                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1588499108_d4243323de_PlaylistManager.getActionPrefix());
                            if (displayName != null && !displayName.isEmpty()) {
                                autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TITLE", displayName);
                            }
                            // reload the playlist before playback starts.
                            final Intent loadPlaylistIntent = Audioplayer_1588499108_d4243323de_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1588499108_d4243323de_playlist.json");
                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIdGenerator.next(), loadPlaylistIntent, 0));

                            final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    startDownloadRequestId, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes through an AudioCacheService DOWNLOAD intent that
                                // carries the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    // download and auto-play when ready
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_d4243323de");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CACHE: {
                    // Caches a non-live track without playing it, directly or through a DOWNLOAD
                    // intent with AUTOPLAY false when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(menuItemIndex);
                        if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLive()) {
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.get(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY:
                case 15:
                    playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1588499108_d4243323de");
                    break;
                case MENU_GROUP_PLAYER_PAUSE: {
                    // Pause and stop act only on the service's current track of this list.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().currentIndex() == menuItemIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_PLAYER_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().currentIndex() == menuItemIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_PLAYER_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // Restart seeks to 0 only for the service's current track. Otherwise
                        // only the stored progress is reset through the cache service. The list is
                        // repainted only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().currentIndex() == menuItemIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.indexOfUri(menuItemIndex), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.indexOfUri(menuItemIndex), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CACHE_DELETE: {
                    // Deleting goes through the bound cache service when present, otherwise
                    // through a DELETE intent carrying the track uri.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(menuItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588499108_d4243323de_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean useRestoredPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track info item forces a fresh playlist load below, with a
            // maximum age of 0.
            if (pendingTrackInfoItem != null) {
                useRestoredPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshPlaylistView or the service connection
            // starts any other value once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        if (!Audioplayer_1588499108_d4243323de_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.canExpand(this,
                    R.array.Audioplayer_1588499108_d4243323de_track_types, R.array.Audioplayer_1588499108_d4243323de_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, or 0 when the track info dialog or
                // its fetch is being restored.
                loadPlaylistIfStale(showingTrackInfo || useRestoredPlaylist ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.fileName = "Audioplayer_1588499108_d4243323de/playlist_37";
                // A list that cannot expand is built straight from the four resource arrays with
                // the stored modes and shown at once, with no manager involved.
                final Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1588499108_d4243323de_track_files,
                        R.array.Audioplayer_1588499108_d4243323de_track_titles,
                        R.array.Audioplayer_1588499108_d4243323de_track_descriptions,
                        R.array.Audioplayer_1588499108_d4243323de_track_types);
                resourceBuilder.trigger = Playlist.Trigger.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start, with no bundle to restore from, is expandability
                // recomputed while the manager is busy; the result also decides whether the
                // refresh item is kept.
                needRefreshAction = playlistExpandable = Playlist.canExpand(this,
                        R.array.Audioplayer_1588499108_d4243323de_track_types, R.array.Audioplayer_1588499108_d4243323de_track_files);
            }
            // A running expansion shows the spinner, which waits for the menu through
            // startProgressWhenReady.
            if (Audioplayer_1588499108_d4243323de_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // allow the volume to be controlled by the hardware buttons when the music is not playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to use the theme's colors until onToolbarSwatchReady supplies
        // a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // goto_current_track shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1588499108_d4243323de");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now playing text when it has a track, and
                // appends the current item's uri when it should be shown. Next comes the activity
                // list's current item, and last the station label.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationLabels.getLabel(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and list state current each time the activity
        // leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.source.isLive()) {
                    if (differsFromLastHtml(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(AudioResult result) {
                                // A null result marks the uri, so the next request for the same
                                // stream skips the network and opens the dialog at once with an
                                // empty result.
                                if (result == null) {
                                    lastBadHtml = trackInfoItem.uri;
                                }
                                openTrackInfoDialog(trackInfoItem, result);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    openTrackInfoDialog(trackInfoItem, AudioResult.empty());
                    return;
                }
                pendingTrackInfoItem = trackInfoItem;
                final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(AudioResult result) {
                        openTrackInfoDialog(trackInfoItem, result);
                    }
                };
                if (trackInfoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        final String trackUri = trackInfoItem.uri;
                        final String stationFolder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the list folder when it is set, for
                        // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; with no or
                        // an empty folder the uri is used as is.
                        final String assetPath = (stationFolder != null && !"".equals(stationFolder))
                                ? stationFolder + "/" + trackUri : trackUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showToast(getString(R.string.error_track_does_not_exist, trackInfoItem.uri));
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(fileListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // Without a pending item, for example after recreation without one, the progress
            // dialog is removed and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        showToast("\"" + "entry not found" + "\" " + getString(R.string.error_track_does_not_exist, ""));
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // need to change button checked settings
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selectedOne = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedOne != null) {
                    selectedOne.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    default:
                        break;
                }
                MenuItem selectedOne = repeatSubmenu.findItem(selectedId);
                if (selectedOne != null) {
                    selectedOne.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group passed as requestCode in setRingtoneWithPermission. A
        // granted result sets the stored track for the matching RingtoneManager type, and the
        // stored request is cleared whatever the outcome.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1588499108_d4243323de_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position of the dialog can only be saved while it is open.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Paired with the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1588499108_d4243323de_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A live or still pending binding is undone, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart always binds the cache service, connected or not yet.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchColor) {
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the success and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // No UI feedback is given for these broadcasts.
            if (!"com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A loaded list replaces the activity's list, keeps the stored modes, is handed to the service
     * and shown, and is saved back through the manager. If the service had no list or held the old
     * one, it is given the new instance. PLAYLIST_NOT_LOADED starts an expansion. An expanded list
     * is handled the same way without saving and stops the spinner, and an ERROR_EXPANDING status
     * also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // made against the new list.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // preserve the current shuffle and repeat modes when the new playlist is loaded
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // if the service was playing the old playlist then hand it the new one.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service resumes blinking so the new list shows the same paused look
                    // as before.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // preserve the current shuffle and repeat modes when the new playlist is loaded
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus constant name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not on this activity's list, so another list's
     * playback does not change these controls. STATE_CHANGED updates the title, buttons, blinking
     * and seek bar per state and repaints the rows. Position, now playing text and error
     * broadcasts update the seek bar and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.STATE");
                intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws on null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and a zero position, so the controls react
                        // before playback actually starts.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // After a stop the title is blanked unless it already shows no_track, so
                        // the stopped track's text does not remain.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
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

                // repaint the list items
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a title other
                // than no_track is shown, the new text is replaced by an empty title, matching the
                // Stopped state handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /** Brings the cache state of the playlist items in line with the files and the playback state. */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * through it on the background thread.
         */
        Audioplayer_1588499108_d4243323de activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean localInternetAvailable = NetworkUtils.isInternetAvailable();
                final boolean localWifiAvailable = NetworkUtils.isWifiAvailable();

                if (activity.audioService != null) {
                    final boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a list the service is not playing, the current item is
                    // AudioItem.empty(), so no row is treated as current.
                    final AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int counter = 0; counter < size && !isCancelled(); counter++) {
                        AudioItem item = activity.playlist.get(counter);
                        if (item != null) {
                            String uri = item.uri;
                            boolean include = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // For example, a saved item while the internet is unavailable
                                    // is unmarked even if its file exists, because both conditions
                                    // are required.
                                    if (!(localInternetAvailable && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (localInternetAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }

                                // resume queued downloads
                                CacheItem.State state = cacheItem.state;
                                // Only non-live items with a source are asked to download again,
                                // and only while Wi-Fi is available.
                                if (localWifiAvailable && state == CacheItem.State.QUEUED) {
                                    if (item.hasSource() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!servicePlaylist || !include)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    updated = true;
                                }
                            }

                            // update state for the current track
                            if (servicePlaylist && include) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded reconciliation runs; play
                    // states are left as they are.
                    final int size = activity.playlist.size();
                    for (int counter = 0; counter < size && !isCancelled(); counter++) {
                        AudioItem item = activity.playlist.get(counter);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (localInternetAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (localInternetAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
