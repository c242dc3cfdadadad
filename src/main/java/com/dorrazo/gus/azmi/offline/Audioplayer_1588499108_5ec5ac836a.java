/*
 * Runs an audio playlist screen: it lists tracks, mirrors a bound AudioService in a seek bar, time
 * labels and play/pause buttons, and sends user commands to that service as intents. The playlist
 * is built from resource arrays directly or, when tracks need expanding, by a playlist manager
 * service that loads, expands and saves it and replies through local broadcasts. onStart binds the
 * service and registers receivers, and onStop undoes both. The connection reconciles the screen's
 * playlist with the service's. Row menus set tracks as system sounds after permission checks,
 * share text, show metadata and drive downloads through a cache service.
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
import android.support.v4.view.MenuItemCompat;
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
 * One instance is the click listener for every control wired in onCreate and also the row click
 * and row context-menu listener handed to TrackListAdapter. Playback itself always happens in the
 * service; this class only keeps its own playlist copy, the UI and a few pending-request fields in
 * step with it.
 */
public class Audioplayer_1588499108_5ec5ac836a extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * Used both as the analytics category for logged events and as the activity type reported to
     * the base class.
     */
    private static final String LOG_TAG = "Audio";

    /**
     * Name of the file the playlist manager service loads from and saves to for this screen's
     * expanded playlist; the same name is used by loadPlaylist, expandPlaylist, savePlaylist and
     * the load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1588499108_5ec5ac836a_playlist.json";

    /**
     * Cache file selected in the cache service as soon as it connects, before the second cache
     * file is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Keys in the activity-private preferences written by saveListPosition; of these only the list
     * index is read back, by restoreListPosition.
     */
    private static final String SAVEDSTATE_LISTINDEX = "listIndex";
    private static final String SAVEDSTATE_PLAYERSTATE = "playerState";
    private static final String SAVEDSTATE_CURRENTTRACK = "currentTrack";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate under the same names, so
     * renaming one side alone silently loses that piece of state after recreation.
     */
    private static final String SAVEDINSTANCESTATE_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String SAVEDINSTANCESTATE_LASTBADHTML = "LastBad7Html";
    private static final String SAVEDINSTANCESTATE_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String SAVEDINSTANCESTATE_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String SAVEDINSTANCESTATE_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String SAVEDINSTANCESTATE_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String SAVEDINSTANCESTATE_TRACKINFOYEAR = "TrackInfoYear";
    private static final String SAVEDINSTANCESTATE_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVEDINSTANCESTATE_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private static final String SAVEDINSTANCESTATE_TRACKINFOSCROLLY = "TrackInfoScrollY";
    private static final String SAVEDINSTANCESTATE_STARTPROGRESSWHENREADY = "StartProgressWhenActionReady";
    private static final String SAVEDINSTANCESTATE_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String SAVEDINSTANCESTATE_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVEDINSTANCESTATE_STATUSTEXT = "StatusText";

    /**
     * These three codes name the sound type through the whole flow: they are the permission
     * request codes, the values kept in pendingRingtoneType, and the switch cases that map to the
     * ID_TYPE_FLAG constants. For example code 3 maps to flag 4, the alarm.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for coming back from the system write-settings screen, matched in
     * onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Preference keys holding Playlist mode enum names; the getSaved methods parse them back with
     * valueOf, so the stored text must stay an exact constant name.
     */
    private static final String PREF_REPEATMODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLEMODE = "PLAYLIST_MODE";

    /**
     * Sound-type values handed to SetRingtoneService and getSoundTypeName. They are powers of two
     * and differ from the request codes 1, 2 and 3 that select them, so the two sets must not be
     * mixed.
     */
    private static final int ID_TYPE_FLAG_RINGTONE = 1;
    private static final int ID_TYPE_FLAG_NOTIFICATION = 2;
    private static final int ID_TYPE_FLAG_ALARM = 4;

    /**
     * Intent extra with the index of a track to start once both the playlist and the service are
     * available; -1 when the extra is absent.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static boolean permissionSought = true;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it about
     * this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, also applied to the music controls layout.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText. It is saved across recreation and compared with the
     * no_track string to tell a status or error message from the idle text.
     */
    private String statusText;

    /**
     * Null until the player connection delivers the service, and again after onDestroy; every use
     * is null-checked because commands can arrive before binding completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Stays null until cacheConnection connects; callers then fall back to starting the cache
     * service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that refreshes cache states of the list items; cancelled and cleared in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text and scroll offset shown by the track info dialog. They live in fields rather than in
     * the dialog so they can be saved in the bundle and shown again by onPrepareDialog after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // the item whose track info is being fetched
    AudioItem pendingTrackItem;

    /**
     * Metadata fetch currently running for the info dialog; cancelling the progress dialog or
     * destroying the activity cancels it and clears this field.
     */
    MetadataTask pendingTask;

    // the last stream url whose metadata could not be read
    volatile String lastBadHtml;

    /**
     * True when the track resources contain entries the playlist manager must expand; it selects
     * the load and save path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once the playlist and the service are both ready; cleared by
     * whichever of onServiceConnected or refreshPlaylistView acts on it.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset on the
     * next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null until the menu is created or when refresh is
     * removed, which is why showRefreshSpinner may only record a request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the spinner was requested before the refresh item existed; onCreateOptionsMenu
     * acts on it once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh action; onCreate sets it from whether the
     * playlist has expandable tracks.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be open. It is saved and restored so onPrepareDialog
     * refills a dialog shown again after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private TrackInfoLoader trackInfoLoader;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Passed to StationLabels.getLabel to build the fallback share text; stays -1 unless assigned
     * elsewhere.
     */
    int fallbackIconId = -1;

    /**
     * A sound request waiting for a permission answer: the type holds 1, 2 or 3 and the index the
     * track. Both return to -1 once the request is carried out, refused or cancelled, so -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Control colours: activeColor for buttons, title and times, inactiveColor for mode indicators
     * that are off. applyThemeColors replaces both from the toolbar theme or swatch.
     */
    protected int activeColor = 0xDFFFFFFF;
    protected int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested marks a bindService call whose connection may still be pending.
     * Together they keep onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    /**
     * These flags decide which sound and share entries appear in the track context menu and
     * whether choosing them does anything.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = false;

    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Visibility the blinker gives the current-time label on its next tick; flipped after each
     * tick.
     */
    private boolean progressBlinkState = false;

    /**
     * Created without a looper argument during construction, so it posts to the thread that built
     * the activity; used to move dialog changes out of the current callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index taken from the launch intent; -1 means no track was requested. It is consumed
     * once, by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, a non-empty service playlist that matches this screen's is adopted so its
     * current index and state carry over; otherwise the activity's playlist is pushed to the
     * service. A pending autoplay then runs, with an explicit track index taking priority over the
     * start-of-list request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; if that reference yields null, later
            // steps are skipped by their null checks while serviceBound is still set.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // updateSeekBar will set the pause/play button status if necessary
            updateSeekBar();

            // Paused playback of this playlist is signalled by blinking the current time label.
            if ((audioService != null) && isPlayingThisPlaylist()
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // the playlists are the same so use the one from the service
                        playlist = servicePlaylist;

                        // Zeroing lastCommandTime and turning off auto-resume is the same
                        // preparation this class does before each command sent to the service.
                        audioService.lastCommandTime = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // there's no playlist in the audio service, or it is empty
                    audioService.setPlaylist(playlist);
                    audioService.lastCommandTime = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay runs here only when the activity already holds a playlist; otherwise
                // refreshPlaylistView handles it once the playlist arrives, since the service is
                // then available.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed even when no playlist exists yet, using the saved modes or
            // the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects this screen's cache file and then merges a second cache file into it;
     * on disconnect it clears the bound flag and drops the track info loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);

            // selectCache must be called first so the journal is merged into the selected cache
            audioCacheService.mergeAndDelete("Audioplayer_1588499108_5ec5ac836a_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; showCurrentTime stops
     * the blinker and forces the label visible again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        // blink the current time text
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(progressBlinkState ? View.VISIBLE : View.INVISIBLE);
                progressBlinkState = !progressBlinkState;
            }
        }
    });

    // updates the seekbar once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself one second later only while the service reports playing, so pausing
        // or stopping ends the loop without an explicit cancel. A position of -1 is shown as 0:00.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title with album, artist and year in parentheses, the URL appended
     * when the track allows it, or the URL alone when there is no title, all formatted into the
     * listening_to string. For title Song, no album, artist Band, year 1999 and a shared URL u,
     * the inner text is Song (Band, 1999) u.
     */
    private String describeTrack(AudioItem track)
    {
        String info = "";

        // A null track, or one with neither title nor URL, leaves info empty, and the result is
        // still the formatted listening_to text around that empty string.
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Parts are joined with commas in the fixed order album, artist, year; the
                // parentheses appear only when at least one part is non-empty.
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // The space is added only when something precedes the URL.
                if (track.includeUrlInShare())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.url;
                }

                info = title;
            }
            else
            {
                String url = track.url;
                if ((url != null) && (url.length() > 0))
                {
                    info = track.url;
                }
            }
        }

        return this.getString(R.string.listening_to, info);
    }

    /**
     * Begins setting a track as a system sound. The request is stored in the pending fields first
     * because the permission flow finishes in another callback. Without storage write permission
     * it either explains and asks through a dialog or asks directly, then returns; with permission
     * it maps the code to a sound flag and sets the sound at once.
     */
    private void startSetTrack(int ringtoneType, int index)
    {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request is made only if the
            // user confirms; declining or cancelling forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is pendingRingtoneType, which equals
                                    // ringtoneType here, so onRequestPermissionsResult can tell
                                    // which sound was asked for.
                                    ActivityCompat.requestPermissions(Audioplayer_1588499108_5ec5ac836a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    return;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // the result comes back in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Maps request codes to sound flags: 1 to the ringtone flag 1, 2 to the notification flag
        // 2, 3 to the alarm flag 4; any other code does nothing.
        switch (ringtoneType)
        {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                this.setTrackAsSound(index, ID_TYPE_FLAG_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                this.setTrackAsSound(index, ID_TYPE_FLAG_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                this.setTrackAsSound(index, ID_TYPE_FLAG_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the direct path so a later permission callback cannot reuse a finished
        // request.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. The age
     * limit is passed through unchanged: one day, 86,400,000 ms, from onCreate and onRestart, or 0
     * when onCreate restores an open dialog.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1588499108_5ec5ac836a_PlaylistManager.class);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Finishes a stream metadata fetch: the pending task and item are forgotten at once, then on
     * the handler the progress dialog is replaced by the info dialog filled from the result.
     */
    private void showTrackInfoDialog(final AudioItem item, final FetchResult result)
    {
        this.pendingTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog for it
                    // builds a new one and starts a new fetch in onPrepareDialog.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);

                    // make sure we start at the top
                    trackInfoScrollY = 0;

                    // this flag allows us to avoid storing the dialog reference
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With a real result the stats block lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. With null or the empty result only the item title and
     * description are kept. Album, artist and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, FetchResult result)
    {
        String info;
        if ((result != null) && (result != FetchResult.empty()))
        {
            final String NL = System.getProperty("line.separator");

            // A non-empty stream title is added below the item title after a blank line; an empty
            // one leaves the item title alone.
            this.trackInfoTitle = result.getStreamTitle().length() > 0
                ?   item.title + NL + NL + result.getStreamTitle()
                :   item.title
            ;

            // streamStatus 0 selects the offline text and any other value the online text.
            info = this.getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + NL + this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + NL + this.getString(R.string.metadata_peak_listeners, result.peakListeners)
                + NL + this.getString(R.string.metadata_max_listeners, result.maxListeners)
                + NL + this.getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            this.trackInfoTitle = item.title;
            info = "";
        }

        this.trackInfoShoutcast = info;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Only SHUFFLE gets the active tint; SEQUENTIAL and any other value reset the icon and use the
     * inactive tint. A missing button view makes this do nothing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and, separately, to the service's playlist,
     * reshuffling each when switching to SHUFFLE. Then it updates the indicator, stores the mode
     * name in preferences and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is left as it is when hasSameOrder reports it already has
                // the order of the activity's freshly shuffled playlist; otherwise it is shuffled
                // on its own.
                if ((this.playlist != null) && (servicePlaylist.hasSameOrder(this.playlist)))
                {
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        // save to preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLEMODE, mode.name());
                // commit writes the change to storage before returning, and getShuffleMode reads
                // the new value straight afterwards.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS get the active tint,
     * while OFF and anything else get the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ScreenUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, the service's mode is set through its own setter and the activity's playlist
     * field is copied. The indicator is updated, the mode name stored, and the message shown only
     * when given; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        // save to preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEATMODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    /**
     * Builds a confirmation with the OK and cancel strings sharing one click listener, which tells
     * the buttons apart by its which argument, plus a separate cancel listener for back presses
     * and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .b(message)
            .a(android.R.string.ok, listener)
            .b(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .c()
            .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller says playing and the
     * service is playing this screen's playlist, so playback of another playlist shows play here.
     * Button views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && (isPlayingThisPlaylist());

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks the file at the path the cache service reports.
     */
    private boolean cachedFileExists(String filename)
    {
        return (this.audioCacheService != null) && (filename != null) && (filename.length() > 0)
            && new File(this.audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL gives false, which makes the info
     * dialog skip the stream fetch.
     */
    private boolean hasNewHtml(String url)
    {
        return ((url != null) && (!url.equals(this.lastBadHtml)));
    }

    /**
     * Remembers the request and asks the user to open the system screen that grants write-settings
     * access; the result returns through onActivityResult, which checks canWriteSettings again and
     * resumes with startSetTrack.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorrazo.gus.azmi.offline"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // hands the new playlist to the audio service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist replacement)
    {
        // Nothing happens without a bound service or a replacement. When the service already holds
        // a playlist that is a different object from the activity's, the replacement must match it
        // or the service keeps its own; a matching replacement takes over the service's current
        // track.
        if ((this.audioService != null) && (replacement != null))
        {
            Playlist original = this.audioService.getPlaylist();
            if (original != null)
            {
                Playlist.sync();

                if (!original.isSameObject((Object)this.playlist))
                {
                    if (!original.matches(replacement))
                    {
                        return;
                    }

                    // The stored index is trusted only if the item there is the service's current
                    // item. Otherwise the current item is looked up in the replacement by indexOf
                    // and then by URL, so an item recreated with the same URL is still found.
                    int originalPosition = original.getCurrentIndex();
                    if ((originalPosition == -1)
                        || !AudioItem.same(original.getItem(originalPosition), this.audioService.getCurrentItem()))
                    {
                        // find the service's current track in the new playlist
                        AudioItem trackContext = this.audioService.getCurrentItem();
                        if (trackContext != null)
                        {
                            originalPosition = replacement.indexOf(trackContext);
                            if (originalPosition == -1)
                            {
                                originalPosition = replacement.indexOfUrl(trackContext.url);
                            }
                        }
                        else
                        {
                            originalPosition = -1;
                        }
                    }

                    // An index of -1, or one outside the replacement, leaves its current index
                    // untouched.
                    if (replacement.isValidIndex(originalPosition))
                    {
                        replacement.setCurrentIndex(originalPosition);
                    }
                }

                // copy playback state to replacement
                replacement.playbackState = this.audioService.getPlaybackState();
            }

            // A service with no playlist takes the replacement as it is, without any index or
            // playback state being carried over.
            this.audioService.setPlaylist(replacement);
            this.audioService.lastCommandTime = 0;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme's foreground colour when the
     * argument is -1, then derives inactiveColor from the theme and tints the controls. If the
     * argument is -1 and the theme has no toolbar style, activeColor keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ScreenUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ScreenUtils.getForegroundColor(ScreenUtils.getStyleAttributes(this, themeId));
                this.activeColor = color;
            }
        }
        else
        {
            this.activeColor = color;
        }

        // inactiveColor falls back to activeColor when the theme has no toolbar style.
        this.inactiveColor = this.activeColor;
        int themeId = ScreenUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.inactiveColor = ScreenUtils.getInactiveColor(ScreenUtils.getStyleAttributes(this, themeId), this.activeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView)this.findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators get the inactive tint here; their active tint comes from
        // updateShuffleIndicator and updateRepeatIndicator.
        view = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, a non-live track and, for
     * ringtones only, telephony support; each failure shows a long toast. When all pass,
     * SetRingtoneService receives the item, the playlist's asset folder and the flag, and its
     * outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem track = null;
                if (this.playlist.isValidIndex(index))
                {
                    track = this.playlist.getItem(index);
                }

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (ringtoneType == ID_TYPE_FLAG_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_ITEM", track);
                        service.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        service.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(service);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; does nothing while the view is absent.
     */
    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play the row's item. The item comes from
     * the adapter, so with no service or an index the adapter cannot resolve, only the cursor
     * moves.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if ((track != null) && (this.audioService != null))
        {
            // The service is given this playlist before the play intent so the TRACK_INDEX extra
            // refers to the right list.
            audioService.setPlaylist(playlist);

            // set the time so the command will be executed
            audioService.lastCommandTime = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updateSeekBar treat the title as unset and show the
            // service's now-playing text.
            titleView = null;

            // When the service is not bound yet, binding with the same intent delivers it to
            // onServiceConnected, which calls updateSeekBar itself.
            if (!this.serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the category and appends a suffix, giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three ID_TYPE_FLAG values are accepted; any other value throws
     * IllegalArgumentException, so callers must pass a flag such as 4, never a request code such
     * as 3.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;

        switch(ringtoneType)
        {
            case ID_TYPE_FLAG_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case ID_TYPE_FLAG_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case ID_TYPE_FLAG_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Records the text in statusText before touching the view, so the text is kept even while the
     * view is missing and can be saved in onSaveInstanceState.
     */
    private void setTitleText(String text)
    {
        this.statusText = text;
        if (this.titleView == null)
        {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.titleView != null)
        {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the playlist manager service: a skeleton with this screen's
     * id, current modes and activity class is handed over statically first, then the EXPAND intent
     * names the resource arrays and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, which hide the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audioplayer_1588499108_5ec5ac836a_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1588499108_5ec5ac836a/playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audioplayer_1588499108_5ec5ac836a_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588499108_5ec5ac836a_track_files);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588499108_5ec5ac836a_track_titles);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588499108_5ec5ac836a_track_descriptions);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588499108_5ec5ac836a_track_types);

        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll position and then runs any pending autoplay. Autoplay needs both playlist and
     * service and starts only if the service is stopped, or paused on a different playlist, so
     * audio of this playlist is never interrupted.
     */
    protected void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588499108_5ec5ac836a));
        }
        else
        {
            TrackListAdapter adapter2 = (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter2 != null)
            {
                adapter2.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                // The launch index is consumed even when nothing was started, so a later refresh
                // does not replay it.
                this.autoPlayTrackIndex = -1;
            }
            else
            {
                // With no pending request the method returns here and autoPlayPending is left
                // unchanged.
                if (!this.autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in this named shared file, separate from the getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.dorrazo.gus.azmi.offline.AudioActivity", 0);
    }

    /**
     * The saved preference comes first; the playlist's mode, then the service's, then OFF are used
     * only if preferences are unavailable. A missing key reads as OFF, so before any choice is
     * stored the result is OFF even when the playlist says otherwise.
     */
    protected Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null)
        {
            mode = this.playlist != null
                ? this.playlist.repeatMode
                : this.audioService != null
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; a missing key reads as SEQUENTIAL.
     */
    protected Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null)
        {
            mode = this.playlist != null
                ? this.playlist.shuffleMode
                : this.audioService != null
                    ? this.audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException when the stored text is not a constant name, so
     * this key must only be written with mode.name().
     */
    protected Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEATMODE, Playlist.RepeatMode.OFF.name()))
            : null;
    }

    protected Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLEMODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or row 0 when nothing is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt(SAVEDSTATE_LISTINDEX, 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index. Called from onPause and before a refresh so the list
     * reopens where it was.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt(SAVEDSTATE_LISTINDEX, position);
                    if (this.playlist != null)
                    {
                        editor.putString(SAVEDSTATE_PLAYERSTATE, this.playlist.playbackState.name());
                        editor.putInt(SAVEDSTATE_CURRENTTRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Matching is left to Playlist.matches, so this can be true for a service playlist that is a
     * separate but matching object.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())));
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking()
    {
        if (this.blinker != null)
        {
            this.blinker.start();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount fails.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists it is passed to MenuItemCompat at once; otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.b(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu created later does not start the spinner
     * again.
     */
    private void hideRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.a(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs seek bar, time labels, title and play/pause buttons with the service. When this
     * playlist is playing, the bar is enabled with the duration as maximum, the title refreshed if
     * unset or idle, position and total shown and progressUpdater scheduled; otherwise the bar is
     * disabled and reset, the title shows no_track and blinking stops.
     */
    private void updateSeekBar()
    {
        // The view is looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // don't let them seek the current track if this playlist is not playing
            if ((audioService != null) && (this.isPlayingThisPlaylist()))
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isTrackLoaded())
                {
                    this.seekBar.setMax(audioService.getDuration());

                    if (this.titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    else
                    {
                        // A title other than no_track is kept, so a status or error message is not
                        // overwritten by the now-playing text.
                        if ((this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track))))
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    String text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);

                    if (this.audioService.isPlaying())
                    {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on each sync. It seeks only for user drags and only
                // while this playlist still plays, but always moves the time label to the dragged
                // position.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // this will refresh the play/pause button status if necessary
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTitleText(this.getString(R.string.no_track));

            showCurrentTime();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager statically, then asks it to write
     * PLAYLIST_FILENAME; the manager reports PLAYLIST_SAVED when done.
     */
    private void savePlaylist()
    {
        Intent manager = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1588499108_5ec5ac836a_PlaylistManager.class);
        manager.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1588499108_5ec5ac836a_PlaylistManager.setPlaylist(this.playlist);
        startService(manager);
    }

    /**
     * Uses the getters, so the indicators follow saved preferences before the playlist's own
     * fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // stop blinking and make sure the current time is visible
    private void showCurrentTime()
    {
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // called when the user touches a row
    @Override
    public final void onTrackClick(int which)
    {
        // Negative indexes are ignored; any other index starts that track and logs a Play event.
        if (which < 0)
        {
            return;
        }

        playTrackAt(which);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(LOG_TAG, "Play", "Audioplayer_1588499108_5ec5ac836a");
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected decodes. Groups: 6 track info, only for a non-null item; 1 ringtone,
     * which also needs telephony; 2 notification; 3 alarm; 4 share. An invalid index gives an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
        {
            AudioItem tag = this.playlist.getItem(index);
            if (tag != null)
            {
                menu.setHeaderTitle(tag.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audioplayer_1588499108_5ec5ac836a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return LOG_TAG;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings request is handled here. With the permission now granted and a
     * request still pending it restarts at startSetTrack, which may still ask for storage
     * permission. Every result, this one included, also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // back from the system settings, so check the permission again
            if (canWriteSettings())
            {
                if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
                {
                    startSetTrack(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play pushes this playlist to the service and plays its current index, or 0 with no playlist.
     * Pause and stop go straight to the service. Previous and next command the service when this
     * playlist plays and otherwise only move this list's cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                // set the time so the command will be executed
                audioService.lastCommandTime = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(LOG_TAG, "Play", "Audioplayer_1588499108_5ec5ac836a");
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Without this playlist playing, previous only moves the local cursor and redraws the
            // rows; nothing starts.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The current mode comes from getShuffleMode, so the toggle follows the saved
            // preference.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the new
            // mode in a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String message;
            switch(repeatMode)
            {
                case OFF:
                    message = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    // the user has selected an item from the context menu
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index and the group id the action. Sound groups 1 to 3 go to
        // startSetTrack when write-settings access is already granted and to the settings request
        // otherwise. Groups 11 to 19 drive downloads, playback and cached positions. Known groups
        // return true even when their action was not allowed or failed.
        final int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId)
        {
            case 1:
                // ringtone selected
                if (this.ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        startSetTrack(RINGTONE_PERMISSION_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;

            case 2:
                // notification sound selected
                if (this.notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        startSetTrack(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;

            case 3:
                // alarm sound selected
                if (this.alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        startSetTrack(ALARM_PERMISSION_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;

            case 4:
                // share item selected
                {
                    if (this.shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null)
                            {
                                String shareText = describeTrack(item2);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, StationLabels.getLabel(this, this.fallbackIconId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            this.startActivity(shareIntent);
                        }
                    }
                }
                return true;

            case 6:
                // track info
                {
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null)
                        {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            this.pendingTrackItem = item2;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                }
                return true;

            case 11:
                // download and play
                {
                    if (this.playlist != null)
                    {
                        AudioItem tag2 = this.playlist.getItem(index);
                        // Only downloadable, non-live items qualify; other items are skipped
                        // without a message.
                        if ((tag2 != null)
                            && (tag2.isDownloadable())
                            && (!tag2.type.isLiveStream())
                        )
                        {
                            // A fresh request code per PendingIntent keeps separate downloads
                            // apart, since Android treats pending intents with the same request
                            // code and intents differing only in extras as one and the same, which
                            // would reuse old extras.
                            int requestCode = NotificationIds.next();

                            Playlist queue = this.playlist;
                            String title = tag2.title;

                            // Everything AudioService needs for this track is packed into the play
                            // intent: track index, player type 0, playlist id when there is a
                            // playlist, manager prefix and the title when it is non-empty.
                            Intent autoPlayIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);

                            if (queue != null)
                            {
                                autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_ID", queue.id);
                            }

                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588499108_5ec5ac836a_PlaylistManager.getPrefix());

                            if ((title != null) && (!title.isEmpty()))
                            {
                                autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TITLE", title);
                            }

                            // give AudioService an intent that allows it to load the playlist
                            Intent loadIntent = Audioplayer_1588499108_5ec5ac836a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null)
                            {
                                // With the cache service connected, the URL and autoplay intent go
                                // to it by method call; otherwise a DOWNLOAD intent carries them.
                                // The Play event is logged on either path.
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(tag2.url, false, true, autoPlayPendingIntent);
                                }
                                else
                                {
                                    // the cache service isn't running, so start it
                                    Intent intent2 = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", tag2.url);
                                    intent2.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    this.startService(intent2);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(LOG_TAG, "Play", "Audioplayer_1588499108_5ec5ac836a");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;

            case 12:
                // download
                {
                    if (this.playlist != null)
                    {
                        AudioItem tag2 = this.playlist.getItem(index);
                        if ((tag2 != null)
                            && (tag2.isDownloadable())
                            && (!tag2.type.isLiveStream())
                            )
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.queueDownload(tag2.url);
                            }
                            else
                            {
                                // the cache service isn't running, so start it
                                Intent intent2 = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", tag2.url);
                                intent2.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", false);
                                this.startService(intent2);
                            }
                        }
                    }
                }
                return true;

            case 13:
                // cancel download
                {
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if ((this.playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem tag2 = this.playlist.getItem(index);
                        if (tag2 != null)
                        {
                            this.audioCacheService.cancelDownload(tag2.url);
                        }
                    }
                }
                return true;

            // Both groups act the same here: play the track and log a Play event.
            case 14:
            case 15:
                // stream or play from cache
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(LOG_TAG, "Play", "Audioplayer_1588499108_5ec5ac836a");
                }
                return true;

            case 16:
                // pause playback of the currently loaded track
                {
                    // Only the row that is the current track of the playlist the service is
                    // playing can be paused; other rows are ignored.
                    if ((audioService != null) && (this.playlist != null)
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        // set the time so the command will be executed
                        audioService.lastCommandTime = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            case 17:
                // stop playback of the currently loaded track
                {
                    if ((audioService != null) && (this.playlist != null)
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        // set the time so the command will be executed
                        audioService.lastCommandTime = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            case 18:
                // reset the play position
                {
                    if ((audioService != null) && (this.playlist != null))
                    {
                        // For the playing track the service seeks to 0 and the cache's stored
                        // position is cleared; for any other row only the cached position is
                        // cleared, and only with a cache service connected. The rows are redrawn
                        // when either happened.
                        boolean refreshList = false;

                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                        {
                            audioService.lastCommandTime = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPlayPosition(this.playlist.getUrlAt(index), 0);
                            }
                            refreshList = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPlayPosition(this.playlist.getUrlAt(index), 0);
                            refreshList = true;
                        }

                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

            case 19:
                // delete from cache
                {
                    if (this.playlist != null)
                    {
                        AudioItem tag2 = this.playlist.getItem(index);
                        if (tag2 != null)
                        {
                            // Without a connected cache service, a DELETE intent starts it to
                            // remove the URL.
                            if (this.audioCacheService == null)
                            {
                                Intent intent2 = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", tag2.url);
                                this.startService(intent2);
                            }
                            else
                            {
                                this.audioCacheService.deleteFromCache(tag2.url);
                            }
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up controls and the list, restores saved fields and reads the autoplay index, then
     * obtains a playlist: from the manager's saved file when tracks need expanding, built directly
     * from the resource arrays otherwise. When the manager reports itself active nothing is loaded
     * or built here; only flags and the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588499108_5ec5ac836a_activity_title);

        // initialize ViewStub controls
        {
            // The controls layout is inflated into the stub; setInflatedId with NO_ID keeps the
            // inflated layout's own id, which onToolbarSwatchReady looks up later.
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null)
                {
                    // hide ViewStub if inflate failed
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Buttons are wired to this activity; a missing view is skipped, so a layout without one
        // of them still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when only item contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean gettingURL = false;
        // Restored fields come before the playlist decision below, because showingTrackInfo and
        // the pending item choose the age limit for loading.
        if (savedInstanceState != null)
        {
            // restore member variables
            this.showingTrackInfo = savedInstanceState.getBoolean(SAVEDINSTANCESTATE_SHOWINGTRACKINFO);
            this.lastBadHtml = savedInstanceState.getString(SAVEDINSTANCESTATE_LASTBADHTML);
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(SAVEDINSTANCESTATE_GETTINGTRACKINFO);
            // gettingURL records that a metadata fetch was in progress when the state was saved.
            gettingURL = (this.pendingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString(SAVEDINSTANCESTATE_TRACKINFOTITLE);
            this.trackInfoAlbum = savedInstanceState.getString(SAVEDINSTANCESTATE_TRACKINFOALBUM);
            this.trackInfoArtist = savedInstanceState.getString(SAVEDINSTANCESTATE_TRACKINFOARTIST);
            this.trackInfoYear = savedInstanceState.getString(SAVEDINSTANCESTATE_TRACKINFOYEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(SAVEDINSTANCESTATE_TRACKINFOSHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(SAVEDINSTANCESTATE_TRACKINFODESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(SAVEDINSTANCESTATE_TRACKINFOSCROLLY, 0);
            this.statusText = savedInstanceState.getString(SAVEDINSTANCESTATE_STATUSTEXT);
            if (this.statusText != null)
            {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(SAVEDINSTANCESTATE_STARTPROGRESSWHENREADY);
            this.needRefreshAction = savedInstanceState.getBoolean(SAVEDINSTANCESTATE_NEEDREFRESHACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(SAVEDINSTANCESTATE_PLAYLISTISEXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 when the launching intent carries no track request.
            this.autoPlayTrackIndex = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is not active, this screen decides between loading an expanded playlist
        // and building one from resources.
        if (!Audioplayer_1588499108_5ec5ac836a_PlaylistManager.isActive(this))
        {
            this.playlistExpandable = Playlist.hasExpandableTracks(this,
                R.array.Audioplayer_1588499108_5ec5ac836a_track_types,
                R.array.Audioplayer_1588499108_5ec5ac836a_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // when restoring an instance, don't let the saved playlist expire
                long maxAgeMilliseconds = 0;
                if ((!this.showingTrackInfo) && !gettingURL)
                {
                    // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Without expandable tracks the playlist is built synchronously from the four
                // resource arrays with the current modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1588499108_5ec5ac836a/playlist_39";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audioplayer_1588499108_5ec5ac836a_track_files,
                    R.array.Audioplayer_1588499108_5ec5ac836a_track_titles,
                    R.array.Audioplayer_1588499108_5ec5ac836a_track_descriptions,
                    R.array.Audioplayer_1588499108_5ec5ac836a_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // set the needRefreshAction flag if we're not restoring an instance
            if (savedInstanceState == null)
            {
                this.needRefreshAction = Playlist.hasExpandableTracks(this,
                    R.array.Audioplayer_1588499108_5ec5ac836a_track_types,
                    R.array.Audioplayer_1588499108_5ec5ac836a_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }

            // set refresh status progress spinner if expanding
            if (Audioplayer_1588499108_5ec5ac836a_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the foreground colour from the toolbar theme;
        // onToolbarSwatchReady may apply a swatch colour later.
        applyThemeColors(-1);
    }

    /**
     * The info dialog is only a shell around trackInfoView, whose content onPrepareDialog fills
     * before each showing. Cancelling the progress dialog stops the running fetch and discards the
     * dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .a(R.string.track_info_dialog_title)
                    .a(trackInfoView)
                    .a(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Closing the info dialog either way clears showingTrackInfo so it is
                            // not shown again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .c();
                break;
            }
            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Nothing is removed if no task is pending.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Prunes the inflated menu: share is kept and pinned to the toolbar only when
     * shareMenuEnabled, refresh only when needRefreshAction; in that case its reference is kept
     * and a deferred spinner request is acted on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into the same layout onCreate used, after the base class's own
     * handling.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference; unbinding
     * happens earlier, in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Anything not marked handled also goes to the superclass. Repeat options act only with a
     * playlist present. Shuffle options apply the mode but leave handled false, so the superclass
     * sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Position is saved first so the list can return to it once the expanded playlist is
            // shown.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(LOG_TAG, "Refresh", "Audioplayer_1588499108_5ec5ac836a");

            handled = true;
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share)
        {
            // Share text is chosen in order: the service's now-playing text unless it is the idle
            // no_track text, plus the track URL when allowed; else the playlist's current item
            // through describeTrack; else a label for fallbackIconId.
            String my_fruit = "";

            if ((this.audioService != null) && (this.audioService.isTrackLoaded()))
            {
                String title = this.audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)
                    && (!title.equals(this.getString(R.string.no_track))))
                {
                    my_fruit = this.getString(R.string.listening_to, title);
                }
                AudioItem temp = this.audioService.getCurrentItem();
                if ((temp != null) && (temp.includeUrlInShare()))
                {
                    if (my_fruit.length() > 0)
                    {
                        my_fruit += " ";
                    }
                    my_fruit += temp.url;
                }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
            {
                my_fruit = describeTrack(this.playlist.getCurrentItem());
            }

            if (my_fruit.length() == 0)
            {
                my_fruit = this.getString(R.string.listening_to, StationLabels.getLabel(this, fallbackIconId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, my_fruit);
            startActivity(shareIntent);

            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }

        return handled || (super.onOptionsItemSelected(item));
    }

    /**
     * The list position is saved on every pause. configChanging is reset here and set again by
     * onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        this.configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills five sections,
     * hiding any whose text is empty; for the progress dialog it starts the metadata fetch that
     * later replaces it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Views are filled only while showingTrackInfo is set and the content view exists;
                // otherwise the dialog keeps its earlier content.
                if (this.showingTrackInfo && (this.trackInfoView != null))
                {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        {
                            textView.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    {
                        // Every section follows one rule: heading, divider and text are visible,
                        // with the text set, when the value is non-empty, and all three are GONE
                        // otherwise.
                        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line = this.trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(this.trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = this.trackInfoView.findViewById(R.id.album_heading);
                        View line = this.trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(this.trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = this.trackInfoView.findViewById(R.id.year_heading);
                        View line = this.trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(this.trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(this.trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = this.trackInfoView.findViewById(R.id.description_heading);
                        View line = this.trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(this.trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Only the description section restores the saved scroll offset;
                                // without a description no scroll restore happens.
                                final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null)
                                {
                                    // restore the saved scroll position once the layout is done
                                    scroller.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scroller.scrollTo(0, Audioplayer_1588499108_5ec5ac836a.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case GET_TRACK_INFO_DIALOG:
            {
                // The fetch depends on the item: live streams use StreamMetadataTask unless the
                // URL is lastBadHtml, assets open an AssetFileDescriptor for AssetMetadataTask,
                // and any other item passes its URL to FileMetadataTask.
                final AudioItem item = this.pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.url))
                        {
                            pendingTrackItem = item;

                            StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener()
                            {
                                @Override
                                public void onMetadataReady(FetchResult result)
                                {
                                    showTrackInfoDialog(item, result);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                            return;
                        }

                        // A stream whose URL equals lastBadHtml, or is null, skips the fetch and
                        // shows only the item title and description.
                        showTrackInfoDialog(item, FetchResult.empty());
                        return;
                    }

                    pendingTrackItem = item;

                    // The listener clears the pending fields first, then posts the dialog swap to
                    // the handler. A non-empty title from the track replaces the item title, and
                    // the stream stats field is cleared.
                    MetadataTask.Listener listener = new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataReady(final String title, final String album, final String artist, final String year)
                        {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try
                        {
                            String url = item.url;
                            String folder = this.playlist.assetFolder;
                            String filename;
                            // Asset path: folder/url when the playlist has a non-empty asset
                            // folder, the bare URL otherwise; folder audio with url a.mp3 gives
                            // audio/a.mp3.
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                filename = folder + "/" + url;
                            }
                            else
                            {
                                filename = url;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the info dialog is still shown with
                            // the item's own title and description.
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        setTrackInfo(item, FetchResult.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    FileMetadataTask task = new FileMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }

                // With no pending item the progress dialog has nothing to wait for; posting defers
                // its removal until onPrepareDialog has returned.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries for the current shuffle and repeat modes are
     * checked; an unknown repeat value falls to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on
                ;

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch(mode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 carry the sound type: a grant in the first result sets the remembered track, a
     * denial does nothing. Other codes go to the superclass. The pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, ID_TYPE_FLAG_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, ID_TYPE_FLAG_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, ID_TYPE_FLAG_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to a screen with expandable tracks, an EXPANDED status expands the playlist again
     * and a SAVED status reloads it with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.resumeAds();

            PlaylistStatus status = Audioplayer_1588499108_5ec5ac836a_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrackItem is written only while a fetch is pending, so its absence on restore means
     * no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null)
        {
            outState.putParcelable(SAVEDINSTANCESTATE_GETTINGTRACKINFO, this.pendingTrackItem);
        }

        outState.putString(SAVEDINSTANCESTATE_LASTBADHTML, this.lastBadHtml);
        outState.putBoolean(SAVEDINSTANCESTATE_SHOWINGTRACKINFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is updated only while the
        // dialog is shown; otherwise the previous value is not written.
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt(SAVEDINSTANCESTATE_TRACKINFOSCROLLY, this.trackInfoScrollY);
            }
        }
        outState.putString(SAVEDINSTANCESTATE_TRACKINFOTITLE, this.trackInfoTitle);
        outState.putString(SAVEDINSTANCESTATE_TRACKINFOALBUM, this.trackInfoAlbum);
        outState.putString(SAVEDINSTANCESTATE_TRACKINFOARTIST, this.trackInfoArtist);
        outState.putString(SAVEDINSTANCESTATE_TRACKINFOYEAR, this.trackInfoYear);
        outState.putString(SAVEDINSTANCESTATE_TRACKINFOSHOUTCAST, this.trackInfoShoutcast);
        outState.putString(SAVEDINSTANCESTATE_TRACKINFODESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(SAVEDINSTANCESTATE_STARTPROGRESSWHENREADY, startProgressWhenReady);
        outState.putBoolean(SAVEDINSTANCESTATE_NEEDREFRESHACTION, this.needRefreshAction);
        outState.putBoolean(SAVEDINSTANCESTATE_PLAYLISTISEXPANDABLE, this.playlistExpandable);
        outState.putString(SAVEDINSTANCESTATE_STATUSTEXT, this.statusText);
    }

    /**
     * Binds the player service, registers the three local receivers and syncs the UI. The guards
     * allow one binding and one registration of each receiver per start, which onStop undoes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlaybackType(this);

        if (!this.serviceBound && !this.serviceBindRequested)
        {
            this.serviceBindRequested = true;

            // The START intent is used only to bind; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent intent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // this will refresh the play/pause button status
        updateSeekBar();
    }

    /**
     * Undoes onStart and saves an expandable playlist the manager has not saved yet. Cached title
     * and seek bar views are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ((this.playlistExpandable) && (!Audioplayer_1588499108_5ec5ac836a_PlaylistManager.isSaved(this)))
        {
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A live or still pending binding is undone. Both flags reset so onStart binds again.
        if (this.serviceBound || this.serviceBindRequested)
        {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;

        this.seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls' background untouched; the foreground is passed on,
     * where -1 makes applyThemeColors use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; both actions are recognised and
     * neither changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces the current one with the saved modes and is offered
     * to the service; a failed load triggers an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // canAutoStart is computed against the old playlist, before it is replaced: true
                // when the service exists and has either no playlist or one matching this
                // screen's.
                boolean canAutoStart = true;
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    canAutoStart = false;
                }

                // keep the saved shuffle and repeat modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager's playlist is read from its static holder; if it is null nothing
                // changes.
                Playlist temp = Audioplayer_1588499108_5ec5ac836a_PlaylistManager.getPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Saved again after the modes are applied, so the stored playlist carries the
                    // current repeat and shuffle settings.
                    savePlaylist();

                    // When the service was on this screen's playlist, it is pointed at the new
                    // object even if updateServicePlaylist returned without doing so.
                    if (canAutoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.lastCommandTime = 0;
                    }

                    // this will refresh the play/pause button states
                    updateSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // the playlist could not be loaded, so expand it again
                expandPlaylist();
                return;
            }

            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean canAutoStart = true;
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    canAutoStart = false;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist temp = Audioplayer_1588499108_5ec5ac836a_PlaylistManager.getPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (canAutoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.lastCommandTime = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshSpinner();
                return;
            }

            if (!"com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_5ec5ac836a.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR broadcast whose status is ERROR_EXPANDING does something;
                // PlaylistStatus.valueOf throws on a name that is not a constant.
                String statusName = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service is playing this
     * screen's playlist; events for any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.STATE");
                intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or unknown, so every STATE_CHANGED
                // broadcast must carry a valid state name.
                switch(AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the now-playing title, the pause button and a zeroed
                    // position while the track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar, shows play, stops blinking, and replaces any title
                    // other than no_track with an empty string.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // keep an error message if one is shown
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTitleText("");
                        }
                        break;

                    // Playing resyncs through updateSeekBar, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position broadcasts are applied only while a seek bar view is cached; onStop drops
            // it.
            if ("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track; while stopped, a title other than no_track is
                // blanked instead of replaced.
                String text = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (
                    (audioService != null)
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && (!statusText.equals(getString(R.string.no_track)))
                    )
                {
                    text = "";
                }
                setTitleText(text);
                return;
            }

            // Only ERROR acts here: its message, when present, becomes the title.
            if (!"com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED".equals(action)
                && "com.dorrazo.gus.azmi.offline.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    // brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be assigned before execute, since every step reads the activity through it. The
         * background pass corrects each item's cache entry: downloaded flags are checked against
         * the cache setting and the file, queued items are queued again, stale playing marks
         * become STOPPED, and the service's current item is marked PLAYING, STREAMING or PAUSED.
         * It returns whether anything changed.
         */
        Audioplayer_1588499108_5ec5ac836a activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Playlist temp = this.activity.playlist;
            if ((temp != null) && (this.activity.audioCacheService != null))
            {
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadEnabled();

                // With a service, playback marks are corrected too; without one only the
                // downloaded state is checked.
                if (this.activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When another playlist is playing the empty item is used, so no row counts as
                    // current.
                    AudioItem audioServiceTrack = isPlayingThisPlaylist
                        ? this.activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); ++i)
                    {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem == null)
                        {
                            continue;
                        }

                        String url = trackItem.url;
                        boolean isCurrentItem = trackItem.matches(audioServiceTrack);

                        if (this.activity.audioCacheService.contains(url))
                        {
                            CacheItem tag = this.activity.audioCacheService.getItem(url);

                            // A static entry stays downloaded only while caching is enabled and
                            // its file exists; otherwise it is marked not downloaded.
                            if (tag.isStatic)
                            {
                                if (!(cacheAllowed && this.activity.cachedFileExists(tag.fileName)))
                                {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (tag.state == CacheItem.CacheItemState.DOWNLOADED)
                            {
                                // A downloaded entry is confirmed when caching is on and its file
                                // exists, and reset to NONE otherwise; changed is set either way.
                                if (cacheAllowed && this.activity.cachedFileExists(tag.fileName))
                                {
                                    this.activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            // Queued entries go back to the download queue only when downloads are
                            // allowed and the item is downloadable and not live.
                            CacheItem.CacheItemState cacheState = tag.state;
                            if (downloadAllowed && (cacheState == CacheItem.CacheItemState.QUEUED))
                            {
                                if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
                                {
                                    this.activity.audioCacheService.queueDownload(trackItem.url);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheItemState.PLAYING) || (cacheState == CacheItem.CacheItemState.STREAMING))
                                && ((!isPlayingThisPlaylist) || (!isCurrentItem)))
                            {
                                // unmark playing/streaming if it is not the one playing now
                                this.activity.audioCacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }

                        // For the current item, playing becomes STREAMING or PLAYING as the
                        // service reports, paused becomes PAUSED, and any other state leaves the
                        // entry untouched.
                        if (isPlayingThisPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheItemState newState;
                            if (this.activity.audioService.isPlaying())
                            {
                                newState = this.activity.audioService.isStreaming()
                                    ? CacheItem.CacheItemState.STREAMING
                                    : CacheItem.CacheItemState.PLAYING;
                            }
                            else
                            {
                                if (!this.activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheItemState.PAUSED;
                            }
                            this.activity.audioCacheService.setState(url, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded checks run, matching the first branch;
                    // playback marks are left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); ++i)
                    {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem == null)
                        {
                            continue;
                        }

                        String url = trackItem.url;

                        if (this.activity.audioCacheService.contains(url))
                        {
                            CacheItem tag = this.activity.audioCacheService.getItem(url);

                            if (tag.isStatic)
                            {
                                if (cacheAllowed && this.activity.cachedFileExists(tag.fileName))
                                {
                                    continue;
                                }
                                this.activity.audioCacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (tag.state != CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheAllowed && this.activity.cachedFileExists(tag.fileName))
                                {
                                    this.activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Returned boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the rows are rebound only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
