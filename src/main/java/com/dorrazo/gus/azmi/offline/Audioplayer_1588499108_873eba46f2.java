/*
 * Shows a list of tracks in a RecyclerView with play, pause, skip, shuffle, repeat and seek
 * controls, and drives a bound AudioService by starting it with action intents and listening to
 * its local broadcasts. The playlist is either built in onCreate from resource arrays or, when
 * expandable, loaded, expanded and saved by the playlist manager service, which hands results over
 * through static setLoadedPlaylist/getLoadedPlaylist calls and announces them by broadcast.
 * onStart binds the service and registers the receivers, and onStop undoes both.
 * onServiceConnected and the playlist receiver reconcile the activity's playlist with the
 * service's before any auto-play starts. Shuffle and repeat choices live in shared preferences and
 * are pushed into both playlists. A long-press menu opens a track info dialog filled by background
 * metadata tasks, sets tracks as system sounds after permission prompts, shares text, and sends
 * download and cache commands.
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
 * Audioplayer_1588499108_873eba46f2 implements audio/podcast playback.
 */
public class Audioplayer_1588499108_873eba46f2 extends AndromoActivity implements View.OnClickListener, ChoiceAdapter.OnTrackPlayListener, ChoiceAdapter.OnTrackMenuListener {

    private static boolean enabled = true;

    ///////////////////////////////////////////////////////////////////////////
    // Protected Constants
    ///////////////////////////////////////////////////////////////////////////

    protected static final int RINGTONE_GROUP_ID = 1;
    /**
     * RINGTONE_GROUP_ID, this id and ALARM_SOUND_GROUP_ID also serve as runtime-permission request
     * codes. setAsSoundWithPermission passes the group to requestPermissions, and
     * onRequestPermissionsResult switches on the same values to pick the RingtoneManager type.
     * Changing one value changes both the menu group and the request code.
     */
    protected static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    protected static final int ALARM_SOUND_GROUP_ID = 3;
    protected static final int SHARE_TRACK_GROUP_ID = 4;
    protected static final int INFO_GROUP_ID = 6;
    /**
     * Each context menu item uses one of these ids as its group and the track index as its item
     * id. onContextItemSelected switches on the group to choose the action, so the values must
     * stay distinct from one another.
     */
    protected static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    protected static final int DOWNLOAD_GROUP_ID = 12;
    protected static final int REMOVE_FROM_CACHE_GROUP_ID = 13;
    protected static final int PLAY_TRACK_GROUP_ID = 14;
    protected static final int PLAY_TRACK_FROM_POSITION_GROUP_ID = 15;
    protected static final int PAUSE_TRACK_GROUP_ID = 16;
    protected static final int STOP_TRACK_GROUP_ID = 17;
    protected static final int RESTART_TRACK_GROUP_ID = 18;
    protected static final int DELETE_DOWNLOAD_GROUP_ID = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to retry the pending sound assignment. It arrives through
     * onActivityResult, not onRequestPermissionsResult, so it never reaches the group-id switch
     * there.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // The dialog id for the track info loading dialog
    private static final int DIALOG_TRACK_INFO_LOADING_ID = 3;

    // The dialog id for the track info dialog
    private static final int DIALOG_TRACK_INFO_ID = 2;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. onCreate and onRestart pass it as the playlist load's
     * maximum age. onCreate passes 0 instead when a track info dialog or fetch is being restored.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;

    /**
     * Delay between progressRunnable runs. While the service reports it is playing, the seek bar
     * and current time advance once per second.
     */
    private static final long UPDATE_INTERVAL = 1000; //in milliseconds

    // Shared helper instance.
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();

    /**
     * Background color for the music controls bar, taken from the dark toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is not found. It is saved
     * in instance state and compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;

    // The audio service and its binding state
    private AudioService audioService;
    /**
     * True once onServiceConnected runs. onServiceDisconnected and onStop clear it, and
     * playTrackAt binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart does not bind twice while a connection is
     * pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBinding = false;

    // The receiver used for messages from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // The cache service and its binding state.
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects. Most cache actions test it and, when it is null,
     * start AudioCacheService with an intent instead. Removing from the cache, restarting
     * positions and the cache sync act only on the bound instance.
     */
    private AudioCacheService audioCacheService;

    // The receiver used for messages from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // The receiver used for messages from PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside the app process; all three receivers are registered and
     * unregistered through this one instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // The View holding the track info dialog
    private View trackInfoView;

    // Scroll position of the description in the track info dialog
    int trackInfoScrollY;

    // Arguments used to populate the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track being processed by the task
    AudioItem pendingTrack;

    // The task used to obtain the track info
    TrackInfoTask pendingTask;

    /**
     * Uri of a live stream compared by isDifferentHtml; a stream whose uri matches it shows its
     * info without fetching metadata. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist the playlist manager must expand. It
     * decides whether the list is loaded, refreshed and saved through that service rather than
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 once both a playlist and
     * the service are available. It is reset to false after that attempt.
     */
    private boolean needsReload;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;

    // The layout manager for the RecyclerView
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu was built without it. showRefreshIndicator
     * and hideRefreshIndicator act on it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh indicator request made before the menu existed, so onCreateOptionsMenu
     * can apply it once refreshItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set from playlistExpandable or
     * restored from saved state.
     */
    private boolean needRefreshAction;

    // Flag indicating whether we're showing the TrackInfo dialog
    boolean showingTrackInfo;

    // The current playlist
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataRequest cacheRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TitleProvider.getTitle to build the fallback share text when nothing else supplies
     * one.
     */
    int sourceId = -1;
    /**
     * A sound request waiting on a permission or settings prompt: the group id here and the track
     * index below, both -1 when nothing is pending. They carry the request to onActivityResult or
     * onRequestPermissionsResult, which finish it and reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message goes into the same
     * toast.
     */
    private Toast toast = null;

    // The control colors
    private int activeColor = 0xdfffffff;
    /**
     * Defaults until applyThemeColors, called at the end of onCreate, replaces them. The active
     * color tints the playback controls and labels; the inactive color tints the shuffle and
     * repeat indicators when their mode is off.
     */
    private int inactiveColor = 0xdfffffff;

    // Enable/disable features
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches read by onTrackContextMenu and onContextItemSelected. With shareEnabled
     * false the per-track share item is not added, and with shareAvailable false
     * onCreateOptionsMenu removes the share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;

    /**
     * Visibility for the next blinker tick; each tick applies it to the current time label and
     * then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. It defers
     * dialog changes out of onPrepareDialog and the metadata callbacks.
     */
    private final Handler handler = new Handler();

    // The rotation of the default display
    private int lastRotation = -1;

    /**
     * Index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service, and is reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls, then reconciles
     * playlists. A non-empty service list is adopted when isSame says it matches ours and left
     * alone otherwise; an empty or missing one is replaced by ours. After that, any pending
     * auto-play or reload starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. The referenced service may come back null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // This runs before the playlist sync below, so isPlayingCurrentPlaylist here compares
            // the service's list with whatever playlist the activity already holds.
            refreshPlaybackUi();

            if (null != audioService && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // If the service is paused on our list, the current time starts blinking as soon
                // as the connection is made.
                startBlink();
            }

            if (null != playlist && null != audioService) {
                Playlist theList = audioService.getPlaylist();
                if (null != theList && theList.size() != 0) {
                    // The audio service has been set, so use it if it matches the current playlist.
                    if (playlist.isSame(theList)) {
                        // Adopting the service's instance makes the activity, the adapter and the
                        // service share one Playlist object, so index and mode changes made
                        // through either side land on the same list.
                        playlist = theList;
                        // Start position 0 with resume-on-start off: the same settings every play
                        // path in this class applies before starting the service.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        ChoiceAdapter choiceAdapter = (ChoiceAdapter) recyclerView.getAdapter();
                        if (null != choiceAdapter) {
                            choiceAdapter.setPlaylist(theList);
                        }
                    }
                } else {
                    // The audio service has not been set, so set it to the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                // A requested auto-play track wins over a reload. Either way both markers are
                // cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                } else if (needsReload) {
                    playTrackAt(0);
                    needsReload = false;
                }
            }

            // Update indicators and buttons.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Tells the cache service which files hold the shared cache and this player's own
            // cache state.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setLocalCacheFile("Audioplayer_1588499108_873eba46f2_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Blinks the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Toggles only once the time label has been looked up. resetBlink stops the blinker
            // and forces the label visible again.
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position every UPDATE_INTERVAL. A position of -1 means none is
            // available: the bar gets -1 and the label shows 0:00.
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposting only while playing makes the loop end by itself after a pause or stop;
                // refreshPlaybackUi starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, UPDATE_INTERVAL);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a track info dialog was on screen, or its metadata fetch was in
        // flight, when the activity was last saved. It makes the playlist load below use a maximum
        // age of 0 instead of one day.
        boolean pendingTrackInfo;

        super.onCreate(savedInstanceState);

        // Save a copy of the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588499108_873eba46f2_activity_title);

        // Inflate the music controls so we get a pointer to the controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls come from a ViewStub. Setting the inflated id to -1 (View.NO_ID)
        // lets the inflated root keep the id given in the music_controls layout. If inflation
        // yields nothing, the stub is hidden.
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedLayout = stub.inflate();
            if (null == inflatedLayout) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are still null on first creation; the same lazy lookup in
        // updatePlayPauseButtons finds the buttons if they are not found here. All six controls
        // share this activity's onClick, which switches on view id.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (null != prev) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (null != next) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; it is used here and elsewhere without a null
        // check. refreshPlaylistView attaches the adapter later, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (null != savedInstanceState) {
            // Restores the track info dialog state. A parcelled pendingTrack means a metadata
            // fetch was interrupted, so it is treated like a visible dialog when choosing the load
            // age below.
            pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts back the error or now-playing message that was
            // showing before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (null != intent) {
            // -1 when the extra is absent, meaning no track starts automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsReload = false;

        // When the playlist manager is idle, an expandable playlist is loaded from the saved JSON
        // by the manager; otherwise it is built here from the four resource arrays. When the
        // manager is already busy, its result will arrive by broadcast, so only the flags are set.
        if (!Audioplayer_1588499108_873eba46f2_PlaylistManager.isLoading(this)) {
            // See if we can expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588499108_873eba46f2_track_types, R.array.Audioplayer_1588499108_873eba46f2_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 0;
                // For example, a fresh start with no dialog gives maxAge 86,400,000 ms, while
                // restoring a track info dialog gives 0.
                if (!showingTrackInfo && !pendingTrackInfo) {
                    maxAge = ONE_DAY_IN_MILLISECONDS;
                }
                startPlaylistLoad(maxAge);

            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // databaseTag and listId match those set in expandPlaylist, so both ways of
                // building this player's playlist carry the same identity.
                builder.databaseTag = "Audioplayer_1588499108_873eba46f2/playlist_25";
                builder = builder.fromResources(this, R.array.Audioplayer_1588499108_873eba46f2_track_files, R.array.Audioplayer_1588499108_873eba46f2_track_titles,
                        R.array.Audioplayer_1588499108_873eba46f2_track_descriptions, R.array.Audioplayer_1588499108_873eba46f2_track_types);
                builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.listId = getClass().getName();
                playlist = builder.build();
                // refreshPlaylistView attaches or updates the adapter. If the service is not bound
                // yet, onServiceConnected does the playlist hand-off later.
                refreshPlaylistView();
            }
        } else {
            // Only a first launch computes these flags; after recreation they were already
            // restored from the saved state.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588499108_873eba46f2_track_types, R.array.Audioplayer_1588499108_873eba46f2_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the activity indicator if we're currently expanding.
            if (Audioplayer_1588499108_873eba46f2_PlaylistManager.isExpanding(this)) {
                // The indicator is shown now, or deferred through startProgressWhenReady until the
                // menu item exists.
                showRefreshIndicator();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int dColor, int lColor) {
        // -1 means no dark swatch was found, so the controls bar keeps its background. The light
        // swatch goes to applyThemeColors, where -1 again means falling back to the toolbar theme.
        if (dColor != -1) {
            toolbarColor = dColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lColor);
    }

    /**
     * Resolves activeColor and inactiveColor, then tints the controls. With textColor -1 the
     * toolbar_theme attribute supplies the text color; if that attribute does not resolve,
     * activeColor keeps its previous value. inactiveColor starts equal to activeColor and is
     * derived from it through the theme when the attribute resolves. Play, pause, previous, next,
     * the title and both time labels get the active color; shuffle and repeat get the inactive one
     * until updateModeIndicators retints them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int textId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeContext(this, textId));
                activeColor = textColor;
            }

        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int textId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemeContext(this, textId), activeColor);
        }

        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (null != playControl) {
            playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView stopControl = (ImageView) findViewById(R.id.pause);
        if (null != stopControl) {
            stopControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if (null != prevControl) {
            prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (null != nextControl) {
            nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleControl) {
            shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatControl) {
            repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null track is written, so restoring reads null when no fetch was pending.
        if (null != pendingTrack) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing and its
        // view exists. Otherwise no offset is stored, and restoring falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make the share button appear as an action if it exists.
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh button
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh the playlist from the server
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1588499108_873eba46f2");

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The two shuffle cases leave handled false, so the item also reaches the superclass
            // handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is ignored and falls through to the
                // superclass.
                if (null == playlist) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (null == playlist) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (null == playlist) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;

            case R.id.stop:
                if (null != audioService) {
                    // Stop is sent as an action intent to the service class. Nothing is sent while
                    // audioService is null.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // Share text is chosen in this order. First comes the service's now-playing text,
                // ignored when empty or equal to no_track, plus the uri of a remote current item.
                // Next comes the activity playlist's current item through buildTrackText, and last
                // a default built from TitleProvider. For example, now playing "Song" from a
                // remote item gives the listening_to text for "Song", a space, then that item's
                // uri.
                String shareText = "";

                // If there's a track playing, get some info about it for the share text.
                if (null != audioService && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }

                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackText(audioItem);
                }

                // If we have no shareText, show default text.
                if (0 == shareText.length()) {
                    shareText = getString(R.string.listening_to,
                            TitleProvider.getTitle(this, sourceId));
                }

                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        // Unhandled items, including the two shuffle choices, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item corresponding to the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The radio checks follow getShuffleMode and getRepeatMode, which read the saved
        // preferences first, so the menu shows the stored choice even before a playlist exists.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Check the item corresponding to the current repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(itemId);
                if (null != selectedItem) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound group ids. On a grant, the stored pendingPosition is
        // applied with the matching RingtoneManager type; a denial does nothing. The pending pair
        // is cleared afterwards in every case, including codes handed to the superclass.
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited. EXPANDED status runs a fresh expansion and
        // nothing else; SAVED reloads the stored JSON with a one-day maximum age. Any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audioplayer_1588499108_873eba46f2_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_IN_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the podcast preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if we're not already in the process of binding.
        if (!serviceBound && !serviceBinding) {
            // The bind uses BIND_AUTO_CREATE, so the service is created if needed. The START
            // action and player type 0 travel on the binding intent.
            serviceBinding = true;
            Intent intent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the AudioService receiver.
        if (null == audioServiceReceiver) {
            // Receivers are created only when null. onStop unregisters and nulls them, so each
            // start registers a fresh set. This one hears state, now-playing text, position, track
            // change and error broadcasts from the audio service.
            IntentFilter intentFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the Ringtone receiver.
        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the playlist manager receiver.
        if (null == playlistReceiver) {
            // These actions report the loaded, not loaded, saved, expanded and error outcomes of
            // the LOAD, EXPAND and SAVE requests this activity sends to the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls into line with the service at once. With no service, or a service
        // playing another list, the idle state with no_track is shown.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the list scroll position and playback state to preferences whenever the activity
        // leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist before stopping the activity.
        if (playlistExpandable && !Audioplayer_1588499108_873eba46f2_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop cache sync task.
        if (null != cacheSyncTask) {
            // cancel(true) may interrupt the task; the loops in doInBackground also check
            // isCancelled between tracks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear volatile items
        trackTitleView = null;
        seekBar = null;

        // Clears the refresh spinner and resets startProgressWhenReady, so the spinner is not
        // reapplied at the next menu build.
        hideRefreshIndicator();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The loading dialog is an indeterminate progress dialog; its fetch starts in
            // onPrepareDialog. Cancelling it while a task is running stops that task, forgets the
            // track and removes the dialog, so the next request builds a fresh one.
            case DIALOG_TRACK_INFO_LOADING_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(
                        R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING_ID);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO_ID:
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Both the OK button and
                // cancelling mark the dialog as no longer showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Filling is skipped unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || null == trackInfoView) {
                    return;
                }

                // Set the proper title in the TrackInfo dialog
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title falls back to the track_has_no_title string. Each
                // later section has a heading, a divider line and a text view: all three are shown
                // when the value is non-empty and hidden together otherwise.
                if (null != titleView) {
                    String title;
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                // Set the proper artist in the TrackInfo dialog
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != artistView) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != artistView) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Set the proper album in the TrackInfo dialog
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != albumView) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != albumView) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Set the proper year in the TrackInfo dialog
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != yearView) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != yearView) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Set the proper shoutcast in the TrackInfo dialog
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastView) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != shoutcastView) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Set the proper description in the TrackInfo dialog
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionView) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout with the new text;
                        // ScrollView clamps scrollTo to the content size, so an immediate call
                        // could be cut short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != descriptionView) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;

            case DIALOG_TRACK_INFO_LOADING_ID:
                // The loading dialog drives the fetch. With no pending track, its removal is
                // posted so it happens after this prepare call returns.
                final AudioItem audioItem = pendingTrack;
                if (null == audioItem) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADING_ID);
                            }
                        });
                    }
                    return;
                }

                // A live stream fetches metadata only when its uri differs from lastHtml. A match
                // shows the dialog with AudioResult.empty(), which yields just the item title.
                if (audioItem.type.isLiveStream()) {

                    boolean shouldUpdate = isDifferentHtml(audioItem.uri);

                    // Start an asyncTask to obtain the metadata for the stream. This will be used
                    // to populate the TrackInfo dialog.
                    if (shouldUpdate) {
                        // The metadata task's listener calls showTrackInfo, which clears
                        // pendingTask and pendingTrack and posts the dialog swap to the handler.
                        pendingTrack = audioItem;

                        MetadataRequestListener listener = new MetadataRequestListener() {
                            @Override
                            public void onMetadataReceived(AudioResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);

                    } else {
                        showTrackInfo(audioItem, AudioResult.empty());
                    }

                } else {
                    // Start an asyncTask to obtain the metadata for the track. This will be used
                    // to populate the TrackInfo dialog.
                    pendingTrack = audioItem;
                    MetadataRequestListener listener = new MetadataRequestListener() {
                        @Override
                        public void onMetadataReceived(AudioResult result) {
                            showTrackInfo(audioItem, result);
                        }
                    };

                    // Assets are opened inside the playlist's folder when it has one. For example,
                    // folder "audio" with uri "t1.mp3" opens "audio/t1.mp3"; a null or empty
                    // folder opens the uri as it is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String dirName = playlist.folder;
                            if (dirName != null && !"".equals(dirName)) {
                                fileName = dirName + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_LOADING_ID);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }

                    } else {
                        // Other tracks are read from their uri by FileInfoTask.
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }

                return;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // A metadata task still running is cancelled and the pending track dropped. audioService
        // is released here, not in onStop.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////
    // PlayButtonListener Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Shared click handler for all music control buttons, dispatched by view id.
        if (null == view) {
            return;
        }

        switch (view.getId()) {

            case R.id.play:
                if (null != audioService) {
                    // Play hands the activity's playlist to the service, then starts it at the
                    // playlist's current index; with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (null != playlist) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_873eba46f2");
                }
                break;

            case R.id.pause:
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // While the service plays our list, previous and next go to the service. Otherwise
                // they only move the activity playlist's cursor and redraw the rows; playback does
                // not start.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step sets the mode on the
                // service and the playlist, saves it and shows a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // TrackClickListener Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackPlay(int audioItemIndex) {
        // Negative indexes from the adapter are ignored.
        if (audioItemIndex < 0) {
            return;
        }

        playTrackAt(audioItemIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_873eba46f2");
    }

    ///////////////////////////////////////////////////////////////////////////
    // TrackMenuListener Overrides
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Called when the user performs a long click on a track. The context menu is
     * populated based on the playlist state and the features we support.
     *
     * @param menu           The ContextMenu to populate with menu items
     * @param audioItemIndex The index of the track the user has selected
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int audioItemIndex) {
        // Nothing is added for a missing playlist or an out-of-range index. Each item's group
        // selects the action, and its item id carries the track index, which onContextItemSelected
        // reads back.
        if (null == playlist || !playlist.isValidIndex(audioItemIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(audioItemIndex);
        if (null != audioItem) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(INFO_GROUP_ID, audioItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add a 'Set as Ringtone' menu item for devices that have phone capabilities
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(RINGTONE_GROUP_ID, audioItemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        // Add a 'Set as Notification' menu item, if we are allowed to change notifications
        if (notificationEnabled) {
            menu.add(NOTIFICATION_SOUND_GROUP_ID, audioItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        // Add a 'Set as Alarm' menu item, if we are allowed to change alarms
        if (alarmEnabled) {
            menu.add(ALARM_SOUND_GROUP_ID, audioItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Add a 'Share' menu item, if we are allowed to share.
        if (shareEnabled) {
            menu.add(SHARE_TRACK_GROUP_ID, audioItemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when the user selects one of the context menu choices.
     *
     * @param item The selected menu item.
     *
     * @return true if we handled the menu item, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 cannot be a track index, so such items go to the superclass.
        int audioItemIndex = item.getItemId();
        if (-1 == audioItemIndex) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Info only records the track and opens the loading dialog; the metadata fetch itself
            // begins in onPrepareDialog.
            case INFO_GROUP_ID:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (null != audioItem) {

                        // Keep the track in a 'pending' variable so we
                        // can use it in the dialog prepare handler
                        pendingTrack = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING_ID);
                    }
                }
                break;

            // Each sound type first needs permission to write system settings, asked for through
            // the settings screen, and then storage permission, checked inside
            // setAsSoundWithPermission.
            case RINGTONE_GROUP_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(RINGTONE_GROUP_ID, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_GROUP_ID,
                                audioItemIndex);
                    }
                }
                break;

            case NOTIFICATION_SOUND_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(NOTIFICATION_SOUND_GROUP_ID, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_GROUP_ID,
                                audioItemIndex);
                    }
                }
                break;

            case ALARM_SOUND_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(ALARM_SOUND_GROUP_ID, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_GROUP_ID,
                                audioItemIndex);
                    }
                }
                break;

            case SHARE_TRACK_GROUP_ID:
                // Per-track share falls back to the TitleProvider text when buildTrackText yields
                // an empty string, and shows an error toast when the item is missing.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (null == playlist) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem shareItem = playlist.getItem(audioItemIndex);
                        if (shareItem != null) {
                            String shareText = buildTrackText(shareItem);
                            if (0 == shareText.length()) {
                                shareText = getString(R.string.listening_to,
                                        TitleProvider.getTitle(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (null != playlist) {
                    AudioItem sourceItem = playlist.getItem(audioItemIndex);
                    // Only downloadable items that are not live streams are fetched. The play
                    // intent targets AudioService's PLAY action for this index. It carries the
                    // playlist id, the playlist manager's prefix, the title, and a PendingIntent
                    // that loads the saved playlist JSON through the manager.
                    if (null != sourceItem && sourceItem.isDownloadable() && !sourceItem.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        Playlist theList = playlist;
                        String theTitle = sourceItem.title;

                        // The intent used to start playback once the download completes
                        Intent playIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", audioItemIndex);
                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                        if (null != theList) {
                            playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_ID", theList.id);
                        }
                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588499108_873eba46f2_PlaylistManager.getPackagePrefix());
                        if (null != theTitle && !theTitle.isEmpty()) {
                            playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TITLE", theTitle);
                        }
                        Intent loadIntent = Audioplayer_1588499108_873eba46f2_PlaylistManager.createLoadIntent(this, "Audioplayer_1588499108_873eba46f2_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one and be reused.
                        playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the download call directly. Otherwise an
                            // AudioCacheService DOWNLOAD intent carries the uri, autoplay true and
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(sourceItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", sourceItem.uri);
                                downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_873eba46f2");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_GROUP_ID:
                if (null != playlist) {
                    AudioItem sourceItem = playlist.getItem(audioItemIndex);
                    if (null != sourceItem && sourceItem.isDownloadable() && !sourceItem.type.isLiveStream()) {

                        // If the cache service has not been bound, send it an intent.
                        // Otherwise, we can request the download directly.
                        if (null == audioCacheService) {
                            Intent intent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", sourceItem.uri);
                            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(sourceItem.uri);
                        }
                    }
                }
                break;

            case REMOVE_FROM_CACHE_GROUP_ID:
                // Removing from the cache needs both a playlist and the bound cache service;
                // without them nothing happens.
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (null != audioItem) {
                        audioCacheService.remove(audioItem.uri);
                    }
                }
                break;

            // Both play groups start the track through playTrackAt with start position 0.
            case PLAY_TRACK_GROUP_ID:
            case PLAY_TRACK_FROM_POSITION_GROUP_ID:
                playTrackAt(audioItemIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_873eba46f2");
                break;

            case PAUSE_TRACK_GROUP_ID:
                // Pause and stop act only when the service holds the same playlist and the chosen
                // index is its current track.
                if (null != audioService && null != playlist
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_TRACK_GROUP_ID:
                if (null != audioService && null != playlist
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case RESTART_TRACK_GROUP_ID:
                // If the chosen track is current in the service's matching list, restart rewinds
                // the service to 0. In either case, a bound cache service stores position 0 for
                // the track's uri. Rows are redrawn only when something changed.
                if (null != audioService && null != playlist) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setPosition(playlist.getUri(audioItemIndex), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setPosition(playlist.getUri(audioItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_DOWNLOAD_GROUP_ID:
                if (null != playlist) {
                    AudioItem libraryItem = playlist.getItem(audioItemIndex);
                    if (null != libraryItem) {

                        // If the cache service has not been bound, send it an intent.
                        // Otherwise, we can request the removal directly.
                        if (null == audioCacheService) {
                            Intent intent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", libraryItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(libraryItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its preconditions failed and nothing was
        // done.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Protected/Private Methods
    ///////////////////////////////////////////////////////////////////////////

    private void playTrackAt(final int audioItemIndex) {
        // Update the current playlist with the requested index.
        if (null != playlist) {
            // The index is set before the adapter lookup, so the row highlight and the service
            // both see the new current track. Playback starts only when the adapter has an item at
            // that index and the service reference exists.
            playlist.setCurrentIndex(audioItemIndex);
        }

        // Start the audio service if the requested index
        // actually refers to an existing playlist entry.
        ChoiceAdapter adapter = (ChoiceAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(audioItemIndex) : null;
        if (null != audioItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", audioItemIndex);
            startService(intent);
            // Clearing trackTitleView makes the next refreshPlaybackUi take the title from the
            // service.
            trackTitleView = null;
            // If the connection is not up yet, the play intent doubles as the binding intent, and
            // onServiceConnected refreshes the UI once bound.
            if (!serviceBound) {
                // Service has not yet been bound, so we need to bind it.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588499108_873eba46f2_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the "listening to" text for a track from its title, details and address.
     */
    private String buildTrackText(AudioItem audioItem) {
        // Details go in parentheses after the title. For example, artist "A" and year "Y" give "T
        // (A, Y)", album "B" alone gives "T (B)", year alone gives "T (Y)", and no details leave
        // "T". Remote items append a space and their uri. Without a title the uri alone is used,
        // or an empty string. The result is always passed through the listening_to format.
        String text = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (null != uri && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns true if the cached file for the given path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the
        // service's cached path for it.
        return null != audioCacheService && null != path && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track where it can be found in the new playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service's list is not identical
        // to the playlist field, it must be the same list as newPlaylist, or the method returns
        // without handing anything over. The service's current index is reused when it still
        // points at the service's current item. Otherwise that item is looked up in newPlaylist,
        // by item and then by uri, and made current when found. newPlaylist takes the service's
        // playback state before the service receives it with start position 0.
        if (null != audioService && null != newPlaylist) {
            Playlist serviceList = audioService.getPlaylist();
            if (null != serviceList) {
                Playlist.beginUpdate();

                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSame(newPlaylist)) {
                        return;
                    }
                    int currentId = serviceList.getCurrentIndex();
                    if (currentId == -1 || !AudioItem.areSame(serviceList.getItem(currentId), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentId = newPlaylist.indexOf(currentItem);
                            if (currentId == -1) {
                                currentId = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentId = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentId)) {
                        newPlaylist.setCurrentIndex(currentId);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetSeekBar() {
        // Resets the bar and current time to zero, looking the bar up again if onStop cleared it.
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (null != blinker) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        // Reads both modes through the preference-first getters and retints the indicator buttons.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use, or swaps the playlist into the existing one, then
        // scrolls to the saved position. With a service, a pending auto-play index, or else a
        // pending reload of track 0, starts only when the service is stopped or paused on a
        // different list. The test groups as isStopped() || (isPaused() && !same). The auto-play
        // index is cleared even when nothing started.
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new ChoiceAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588499108_873eba46f2));
        } else {
            ChoiceAdapter adapter = (ChoiceAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsReload) {
                    return;
                }
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            needsReload = false;
        }
    }

    private void showRefreshIndicator() {
        // When refreshItem exists, it is passed to android.support.v4.view.g.b now and the
        // deferred flag is cleared. Otherwise startProgressWhenReady asks onCreateOptionsMenu to
        // call this again once the item is found.
        boolean startWhenReady;
        if (null != refreshItem) {
            android.support.v4.view.g.b(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshIndicator() {
        // Passes refreshItem to android.support.v4.view.g.a when present, and always clears the
        // deferred request.
        if (null != refreshItem) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private types
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The receiver used for messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The receiver used for messages from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true and is cleared when there is no service, or when the service holds a
            // list that isSame says differs from ours. A service with no list keeps it true, so
            // audioService is non-null wherever this flag is acted on below.
            boolean usePlaylistFromService = true;

            String action = intent.getAction();

            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we need to update the service playlist
                if (null == audioService || null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSame(playlist)) {
                    usePlaylistFromService = false;
                }

                // The modes are read before the playlist field is replaced, so the new list
                // inherits the user's current choices rather than those stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through the static getLoadedPlaylist; a null
                // there leaves the current playlist untouched.
                Playlist theList = Audioplayer_1588499108_873eba46f2_PlaylistManager.getLoadedPlaylist();
                if (null != theList) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the playlist
                    savePlaylist();

                    // After updateServicePlaylist, this hands the list to the service once more
                    // when the service was on our list or had none, resetting its start position.
                    if (usePlaylistFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on our list starts the time label blinking straight away.
                    if (null != audioService && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a full expansion is requested.
                expandPlaylist();

            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if we need to update the service playlist
                if (null == audioService || null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSame(playlist)) {
                    usePlaylistFromService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist theList = Audioplayer_1588499108_873eba46f2_PlaylistManager.getLoadedPlaylist();
                if (null != theList) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (usePlaylistFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The expanded list is not saved here because expandPlaylist asks the manager to
                // save after expanding. The refresh indicator is cleared whether or not a list
                // arrived.
                hideRefreshIndicator();
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error changes anything here, by hiding the refresh indicator.
                String statusExtra = intent.getStringExtra(
                        "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS");
                if (null != statusExtra) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts while the service plays our playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra must name an AudioService.PlaybackState constant, or valueOf throws.
            // Preparing and Playing show the pause button and stop the blinking. Stopped resets
            // the bar and blanks the title unless it already shows no_track. Paused switches to
            // the play button and starts blinking.
            if ("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.dorrazo.gus.azmi.offline.extra.STATE");
                intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (null != statusText
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing does a full refresh, which sets the duration and restarts the
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Force the view to redraw itself whenever our state changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position is applied directly, 0 when the extra is missing.
                if (null != seekBar) {
                    int position = intent.getIntExtra(
                            "com.dorrazo.gus.azmi.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra(
                        "com.dorrazo.gus.azmi.offline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // is blanked, unless the title already shows no_track, in which case the text is
                // shown.
                if (null == titleText || 0 == titleText.length()) {
                    titleText = getString(R.string.no_track);
                } else if (null != audioService
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && null != statusText
                        && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            } else if ("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dorrazo.gus.azmi.offline.broadcast.ERROR".equals(action)) {
                // An error without a message changes nothing; a message replaces the track title
                // until the next status update.
                String errorMessage = intent.getStringExtra(
                        "com.dorrazo.gus.azmi.offline.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    // Use the error message provided by the broadcaster.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache bookkeeping with the files on disk and with the service's playback state,
     * in the background. The activity field must be set before execute, because the task reads
     * that activity's playlist and services directly. The result reports whether any entry
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1588499108_873eba46f2 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist current = activity.playlist;
            boolean changed = false;

            if (null != current && null != activity.audioCacheService) {
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                // While the network is reported unavailable, cached entries are marked not cached
                // even if their file exists, and downloaded entries are reset to NONE. An entry is
                // promoted to cached only while online with its file present.
                boolean downloadOnMobileEnabled = NetworkChecker.isDownloadOnMobileEnabled();

                if (null != activity.audioService) {
                    boolean playing = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, playing is false and currentItem is
                    // AudioItem.empty(), so the current-track update below is skipped for every
                    // track.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null == audioItem) {
                            continue;
                        }

                        String trackId = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasCacheItem(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
                            if (cacheItem.cached) {
                                // Remove the cached state if the file no longer exists.
                                if (!networkAvailable || !activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setCached(trackId, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setCached(trackId, true);
                                } else {
                                    activity.audioCacheService.setState(trackId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With mobile downloads enabled, entries still QUEUED are queued again
                            // on the service when downloadable and not live streams. Otherwise,
                            // PLAYING or STREAMING entries that are not the current track of our
                            // playing list are set to STOPPED.
                            if (downloadOnMobileEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Initiate downloads for queued items
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }

                            // Stop anything that has been left in an active state
                            // and is not actively being handled by the service.
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isCurrent)) {
                                activity.audioCacheService.setState(trackId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update the cache state of the current track.
                        if (playing && isCurrent) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setState(trackId, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the cached and DOWNLOADED reconciliation runs;
                    // playback states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null == audioItem) {
                            continue;
                        }

                        String trackId = audioItem.uri;
                        if (activity.audioCacheService.hasCacheItem(trackId)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
                            if (cacheItem.cached) {
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(trackId, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setCached(trackId, true);
                                } else {
                                    activity.audioCacheService.setState(trackId, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
            // nothing to do here
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // doInBackground's boolean arrives boxed. A cancelled task or an unchanged cache skips
            // the redraw.
            Boolean activeItemChanged = (Boolean) arg;

            // Only rebind if something actually did change.
            if (!isCancelled() && activeItemChanged && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Support Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Stops the blinking of the current time and makes it visible again.
     */
    private void resetBlink() {
        // Acts only once the time label has been looked up, which setCurrentTimeText does on first
        // use.
        if (null != blinker && null != timeCurrentView) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (null == timeTotalView) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (null != timeTotalView) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Saves the current playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The manager reads the playlist from its static setLoadedPlaylist slot, so the slot is
        // filled before the SAVE intent, which carries only the file name, is started.
        Intent intent = new Intent(
                "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1588499108_873eba46f2_PlaylistManager.class);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_873eba46f2_playlist.json");
        Audioplayer_1588499108_873eba46f2_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true if we may write Settings.System.
     */
    private boolean canWriteSettings() {
        // Below API level M, writing system settings needs no runtime grant, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true if the device has phone service.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; otherwise the phone type must
        // be anything but PHONE_TYPE_NONE.
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telMgr || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Pops up a dialog to ask the user to enable the Write Settings permission.
     *
     * @param requestCode    The context menu group of the requested sound type.
     * @param audioItemIndex The index of the selected item in the current playlist.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioItemIndex) {
        // Stores the request before prompting. OK opens the system write-settings screen for this
        // package, and the answer arrives in onActivityResult. Cancel, any other button, or
        // dismissing the dialog clears the pending request.
        pendingRequestCode = requestCode;
        pendingPosition = audioItemIndex;
        int messageId = R.string.write_settings_permission_request;
        String message = getString(messageId);
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings are launched in an Activity, so the result
                        // comes through in onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorrazo.gus.azmi.offline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, settingsListener, cancelListener);
    }

    /**
     * Sets the selected item as a sound if the WRITE_EXTERNAL_STORAGE permission
     * is granted, asking the user for the permission otherwise.
     *
     * @param requestCode The context menu group of the requested sound type.
     * @param position    The index of the selected item in the current playlist.
     */
    private void setAsSoundWithPermission(final int requestCode, int position) {
        // With storage permission already granted, the sound is set at once and the pending
        // request cleared. When Android advises a rationale, a confirm dialog explains it and OK
        // requests the permission with pendingRequestCode; otherwise the permission is requested
        // directly. Either request answers in onRequestPermissionsResult, which uses
        // pendingPosition.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        boolean granted = PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted) {
            switch (requestCode) {
                case RINGTONE_GROUP_ID:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_GROUP_ID:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_GROUP_ID:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            int messageId = R.string.file_save_permission_request;
            String message = getString(messageId);
            DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audioplayer_1588499108_873eba46f2.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            };
            showConfirmDialog(message, permissionListener, cancelListener);

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Shows a dialog asking the user to confirm.
     *
     * @param message        The message to display.
     * @param listener       Listener for the ok/cancel buttons.
     * @param cancelListener Listener for cancellation.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so it must switch on which. Back presses
        // and outside taps reach cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffling reorders the activity's playlist right away. The service's list is reshuffled
        // only when there is no local playlist or hasSameOrder says it is ordered differently from
        // ours, so a list shared with the service is not shuffled twice.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the AudioService playlist as well.
        Playlist alternatePlaylist;
        if (null != audioService) {
            alternatePlaylist = audioService.getPlaylist();
        } else {
            alternatePlaylist = null;
        }
        if (null != alternatePlaylist) {
            alternatePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (null == playlist || !alternatePlaylist.hasSameOrder(playlist)) {
                    alternatePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes the mode synchronously under PLAYLIST_MODE; getShuffleMode reads it back
        // before any other source.
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Repeat mode goes to the service through its setter and to the activity playlist field,
        // then to the indicator and preferences.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preference file name holds the shuffle and repeat choices. The list position
        // instead uses getPreferences, a file tied to this activity class.
        return getSharedPreferences("com.dorrazo.gus.azmi.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode supplies SEQUENTIAL as its own default, so the playlist, service
        // and final fallbacks below apply only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the saved value defaults to OFF, so these fallbacks apply only without
        // preferences.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode oldMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            oldMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return oldMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        Playlist.RepeatMode oldMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            oldMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return oldMode;
    }

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, or to 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int pref = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(pref);
            }
        }
    }

    private void saveListPosition() {
        // NO_POSITION, returned for an empty or not yet laid-out list, is saved as 0. With a
        // playlist, its playback state name and current index are also saved, under playerState
        // and currentTrack.
        if (null != layoutManager) {
            // Save the first completely visible item in the list so we can
            // return to it later.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", currentIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the current playlist.
     */
    private void expandPlaylist() {
        // Requests a full rebuild from the resource arrays. An expander playlist with this
        // player's tag, id and modes is placed in the manager's static slot first. The intent
        // carries the four array ids, the JSON file name and a save-after-expanding flag. The
        // outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh indicator shows until
        // then.
        Intent intent = new Intent(
                "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1588499108_873eba46f2_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.databaseTag = "Audioplayer_1588499108_873eba46f2/playlist_25";
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // The class name is used as the list id
        expander.listId = getClass().getName();
        Audioplayer_1588499108_873eba46f2_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588499108_873eba46f2_track_files);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588499108_873eba46f2_track_titles);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588499108_873eba46f2_track_descriptions);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588499108_873eba46f2_track_types);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_873eba46f2_playlist.json");
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Starts a service to load the current playlist.
     *
     * @param maxAge The maximum age, in milliseconds, of a playlist before it should be considered
     *               for automatic refresh.
     */
    private void startPlaylistLoad(long maxAge) {
        // The maximum age travels as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED, and the receiver reacts to the latter by calling expandPlaylist.
        Intent intent = new Intent(
                "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_873eba46f2.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1588499108_873eba46f2_PlaylistManager.class);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_873eba46f2_playlist.json");
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing; otherwise isSame decides whether the service's list
        // is this player's.
        return null != audioService && null != playlist && playlist.isSame(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call because onStop clears it. With no bar in the
        // layout, nothing is refreshed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Idle state, used when there is no service or it plays another list: a disabled bar at 0,
        // the play button, 0:00 times, the no_track title and no blinking.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter choiceAdapter = recyclerView.getAdapter();
            if (null != choiceAdapter) {
                choiceAdapter.notifyDataSetChanged();
            }

        } else {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The duration becomes the bar's maximum, matching the positions the service
                // reports. The title takes the service's text only if the title view is unknown,
                // nothing was shown yet, or it shows no_track, so an error message stays visible.
                seekBar.setMax(audioService.getDuration());
                if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-per-second progress loop while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, UPDATE_INTERVAL);

            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each refresh. Only user drags seek the service, and
            // only while it plays our list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    if (audioService == null) return;
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }

            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Process requests based on if we can write settings
        if (REQUEST_CODE_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets an item in the current playlist as a system sound.
     *
     * @param audioItemIndex The index of the requested item in the current playlist.
     * @param ringtoneType   The type of sound to set: RingtoneManager.TYPE_ALARM,
     *                       RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_RINGTONE.
     */
    private void setAsRingtone(int audioItemIndex, int ringtoneType) {

        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and, for ringtones only, phone service. Each failure shows a toast. Notification
        // and alarm sounds are allowed without phone service.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (null == playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            boolean valid = playlist.isValidIndex(audioItemIndex);
            if (valid) {
                audioItem = playlist.getItem(audioItemIndex);
            }

            if (null != audioItem) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // SetRingtoneService receives the parcelled item, the playlist folder and the
                // type. SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the text of the TextView used to display the now playing text and
     * status messages.
     *
     * @param text The text to place in the TextView
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so later comparisons against
        // no_track reflect what should be on screen.
        statusText = text;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing Flag indicating whether the player is currently playing
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The pause button appears only when playing is true and the service plays our list; in
        // every other case the play button shows.
        boolean playingCurrentList = playing && isPlayingCurrentPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (playingCurrentList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {

            if (playingCurrentList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final AudioResult metadata) {

        // Called from metadata listeners and error paths. The pending fields are cleared at once,
        // and the dialog swap is posted to the handler.
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING_ID);

                    // With no metadata, or the AudioResult.empty() instance, the dialog gets the
                    // bare item title and an empty stream section. Otherwise the song title
                    // follows the item title after a blank line. The stream section then lists
                    // status, current and unique listeners, peak, maximum and bitrate, one per
                    // line; status 0 reads as offline, anything else as online.
                    if (null == metadata || metadata == AudioResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";

                    } else {
                        String endl = System.getProperty("line.separator");

                        // Display the title, followed by the stream's song title if there is one
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + endl + endl
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    // The description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentHtml(String html) {
        // False for a null uri; true when it differs from lastHtml, including when lastHtml is
        // null.
        return null != html && !html.equals(lastHtml);
    }

    /**
     * Updates the shuffle indicator button to show the current shuffle mode.
     *
     * @param playlistMode The playlist mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        // SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode
        // set the shuffle icon with the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            int color;
            switch (playlistMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator button to show the current repeat mode.
     *
     * @param repeatMode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon; both end with the
        // active tint applied after the switch. OFF and any other mode show the repeat icon with
        // the inactive tint.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != button) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    color = activeColor;
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {

        // Null or empty messages are ignored. Otherwise the single toast's text is replaced and
        // the toast is shown.
        if (null == message || message.length() <= 0) {
            return;
        }

        if (null == toast) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(message);
            toast.show();
        }
    }

}
