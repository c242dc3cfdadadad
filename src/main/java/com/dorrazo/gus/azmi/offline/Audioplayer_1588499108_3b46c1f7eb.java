/*
 * Runs one audio-playlist screen. It gets a Playlist either by building it from string-array
 * resources or by asking Audioplayer_1588499108_3b46c1f7eb_PlaylistManager to load, expand or save
 * it, shows it in a RecyclerView, and hands playback to a bound AudioService. The manager's
 * results and the player's state changes come back as local broadcasts to PlaylistManagerReceiver
 * and AudioServiceReceiver, which update the playlist field and the on-screen controls. The
 * activity's playlist and the service's playlist are compared with isSameAs before most player
 * actions, so the controls act on the service only while it holds this list. Shuffle and repeat
 * modes are written to both playlists and to shared preferences, and the preferences win when the
 * current mode is read back. The service binding and the receivers are created in onStart and
 * released in onStop, and they rely on the views that onCreate sets up, such as recyclerView.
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
 * Registers itself as the click listener for the player buttons and as the play and context-menu
 * listener for PlaylistAdapter rows. All user input therefore funnels into onClick, onTrackPlay,
 * onCreateTrackMenu and onContextItemSelected.
 */
public class Audioplayer_1588499108_3b46c1f7eb extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackPlayListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Returned as the analytics activity type, and lower-cased by eventName into "audio_event".
     */
    private static final String audioType = "Audio";
    private static boolean active = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed dialogs. DIALOG_AUDIO_GETTING_TRACK_INFO is a progress dialog. Its
     * onPrepareDialog starts the lookup, which ends by removing the progress dialog and showing
     * DIALOG_AUDIO_TRACK_INFO.
     */
    private final static int DIALOG_AUDIO_TRACK_INFO = 2;
    private final static int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;

    // Context menu groups and permission request codes for the sound types
    private final static int SOUND_RINGTONE = 1;
    /**
     * These values serve as context-menu group ids in onCreateTrackMenu and as storage-permission
     * request codes. That is why onRequestPermissionsResult switches on the same constants.
     */
    private final static int SOUND_NOTIFICATION = 2;
    private final static int SOUND_ALARM = 3;
    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens.
     * It differs from the sound codes 1 to 3, so onActivityResult can tell the two flows apart.
     */
    private final static int requestWriteSetting = 50;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be replaced, and it is saved in instance state so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * Null until audioServiceConnection connects and again after onDestroy, so every use checks it
     * first.
     */
    private AudioService service;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, cache actions fall back to starting AudioCacheService with an explicit
     * intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so no sync runs past the screen's stop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog, then read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved while the dialog shows and
     * reapplied once the description has been set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold exactly what the info dialog shows. They are filled by
     * applyTrackInfo or by the audio info callback, and all of them go into the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running. If it is non-null on recreation, onCreate treats track
     * info as restored. It is cleared as soon as a result arrives or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml, and stream metadata is fetched only when
     * they differ. Because it is volatile, a value written on one thread is visible to reads on
     * another.
     */
    volatile String lastHtml;
    /**
     * Whether the playlist comes from the manager and can be expanded. It gates saving in onStop
     * and reloading in onRestart, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or the service connection to start track 0 once, when no specific
     * autoPlayTrack is set.
     */
    private boolean autoPlayFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null when the menu has not been built yet or the
     * action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it later. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. After connecting or loading it may become the very object the
     * service holds, and changes made through either field then show in both.
     */
    private Playlist playlist;
    private MetadataRequest metadataRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppName.get as the station index when the fallback share text is built.
     */
    int stationIndex = -1;
    /**
     * Record what a permission request was for. -1 means nothing is pending. The result callbacks
     * and the dialog dismissal paths put both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Default tints until applyColors replaces them. baseColor marks active controls and
     * accentColor marks inactive ones.
     */
    private int baseColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBindRequested stops onStart and playTrack from binding twice while a bind is pending.
     * onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches that decide which entries onCreateTrackMenu offers and whether
     * onContextItemSelected acts on those groups.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the share action as an always-shown icon; otherwise the
     * action is removed.
     */
    private boolean shareInMenu = false;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. Lookup callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it goes
     * back to -1 once it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the playlists once the AudioService binder arrives. It adopts the service's list
     * when both describe the same playlist, or gives the service the activity's list when the
     * service has none. It then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first show
            // whatever the service was already doing. A later playTrack refreshes them again.
            updatePlayerControls();
            // If the service holds this list and is paused, the current-time label starts
            // blinking.
            if (service != null && usesServicePlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's object makes the activity and the service share one
                    // current index and one order. As on every path here that hands over a
                    // playlist, pendingSeek is zeroed and auto-resume is turned off.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.pendingSeek = 0;
                        service.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.pendingSeek = 0;
                    service.setAutoResume(false);
                }
                // A specific autoplay track takes priority over starting from the top. Both
                // requests are cleared after one use, so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                } else if (autoPlayFromStart) {
                    playTrack(0);
                    autoPlayFromStart = false;
                }
            }
            // The icons come from currentShuffleMode and currentRepeatMode, which read the saved
            // preferences first.
            refreshModeIcons();
        }

        // Only the flag is cleared; the service field keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // selectCache runs before mergeAndDelete is given the per-activity cache file name, so
            // the target cache is chosen first. Both calls run only after the binder arrives.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1588499108_3b46c1f7eb_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending metadata request is discarded along with the connection.
            metadataRequest = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates between
            // visible and invisible. stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while the service reports playing,
     * so the chain ends on its own once playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text such as "Song (LP, Ann, 1999)" and passes it into the listening_to string.
     * A part goes inside the parentheses only when it is non-empty. Album, artist and year give
     * "(LP, Ann, 1999)"; artist and year give "(Ann, 1999)"; year alone gives "(1999)"; with none
     * of them there are no parentheses.
     */
    private String listeningText(AudioItem item) {
        String content = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String al = item.album, ar = item.artist, y = item.year;
                boolean hasAlbum = al != null && al.length() > 0;
                boolean hasArtist = ar != null && ar.length() > 0;
                boolean hasYear = y != null && y.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += al;
                        if (hasArtist) t += ", " + ar;
                        if (hasYear) t += ", " + y;
                    } else {
                        if (hasArtist) {
                            t += ar;
                            if (hasYear) t += ", " + y;
                        } else {
                            if (hasYear) t += y;
                        }
                    }
                    t += ")";
                }
                // The uri is appended, after one space, only when the item reports a shareable
                // one.
                if (item.hasShareableUri()) {
                    if (t.length() > 0) t += " ";
                    t += item.uri;
                }
                content = t;
            } else {
                // Without a title, the uri alone is used and shareability is not checked. A null
                // item or an empty uri leaves content empty before it is formatted.
                String u = item.uri;
                if (u != null && u.length() > 0) {
                    content = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, content);
    }

    /**
     * Second step of setting a sound, reached after write-settings access is confirmed. It stores
     * the request and checks WRITE_EXTERNAL_STORAGE. It then either asks for that permission or
     * calls setTrackAs at once with the RingtoneManager type that matches the SOUND code.
     */
    private void setAsSoundWithPermission(int type, int index) {
        // Stored before any dialog or request, so the confirm dialog and
        // onRequestPermissionsResult can find the track again later.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request waits behind a confirm dialog. OK
            // requests the permission with pendingRequestCode; Cancel, any other button and
            // dismissal clear the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1588499108_3b46c1f7eb.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested directly. The request code is the
            // sound type, which matches the cases in onRequestPermissionsResult, and that method
            // then calls setTrackAs.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The permission is already granted, so the SOUND code is mapped to the RingtoneManager
        // type. An unknown code does nothing here.
        switch (type) {
            case SOUND_RINGTONE:
                setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SOUND_NOTIFICATION:
                setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SOUND_ALARM:
                setTrackAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on this granted path; the request paths above leave both fields set for the
        // result callbacks.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds, as the extra's name says. The list arrives later through the PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent mgrIntent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.class);
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_3b46c1f7eb_playlist.json");
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(mgrIntent);
    }

    /**
     * Finishes a live-stream lookup. The task and item are cleared first, so a state save in the
     * meantime does not record the lookup as still running. The dialog swap is posted through
     * handler, so it runs on the handler's thread whatever thread called this.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog with this
                    // id calls onCreateDialog again.
                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields for a stream. The result must be neither null nor the object
     * AudioResult.empty() returns; that check compares references. In that case the title gains
     * the stream title after a blank line: "Radio" and "Song" become "Radio", two line separators,
     * then "Song". The info text then lists status, current and unique listeners, peak, maximum
     * and bitrate on separate lines.
     */
    private void applyTrackInfo(AudioItem item, AudioResult result) {
        String info;
        if (result != null && result != AudioResult.empty()) {
            String d = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + d + d + result.getStreamTitle() : item.title;
            // Any nonzero status shows as online, and zero shows as offline.
            info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + d + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + d + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + d + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + d + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are blanked on every call, so the dialog hides those sections for
        // streams and for asset lookups that failed.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the shuffle state by tint. SHUFFLE keeps the current drawable tinted baseColor.
     * SEQUENTIAL and any other value set the shuffle drawable tinted accentColor. mode must not be
     * null, because switching on a null enum throws.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = baseColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then to the
     * icon and the preferences. Last, it shows the status toast if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when hasSameOrder reports an order different
            // from the local list, or when there is no local list at all.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE" with commit, which writes synchronously;
                // savedShuffleMode reads the same key.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Shows the repeat state. ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use
     * the plain repeat drawable. The final tint is baseColor for the two active modes and
     * accentColor otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = baseColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = baseColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local list, the icon and the
     * "REPEAT_MODE" preference. The toast is skipped for null or empty text, which is what the
     * options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by its which argument.
     * Dismissal with back or a touch outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener okCancelClickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(dialogText).setPositiveButton(android.R.string.ok, okCancelClickHandler)
                .setNegativeButton(android.R.string.cancel, okCancelClickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The argument says whether the service is playing or about to play. The pause button shows
     * only when that is true and the service holds this activity's playlist; otherwise the play
     * button shows. Both buttons are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean useService) {
        boolean servicePlaying = useService && usesServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(servicePlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(servicePlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service or for a null or empty path. Otherwise it maps the
     * path through getCachePath and checks the result on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Returns true for any non-null uri that differs from lastHtml, including while lastHtml is
     * still null. A null argument always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * First step of setting a sound when system-settings access is missing. It stores the request
     * and asks for confirmation. On OK it opens the write-settings screen for this package, and
     * the return from that screen lands in onActivityResult under requestWriteSetting.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app whose
                        // access is changed.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.dorrazo.gus.azmi.offline"));
                        startActivityForResult(settingsIntent, requestWriteSetting);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service and carries over the service's current track.
     * It does nothing without a service or a new list.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // If the service's list has the same content as the activity's playlist field, the
                // carry-over is skipped. Otherwise, a service list that is not the same playlist
                // as the new one makes the method return without touching the service.
                if (!servicePlaylist.contentEquals((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index counts only if the item at that index is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first by item and then by uri. For example, if index 3 holds another
                    // track and the current track sits at 5 in the new list, the result is 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, is not applied, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.pendingSeek = 0;
        }
    }

    /**
     * Reusing one Toast makes rapid messages replace each other instead of queueing. Null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the control tints. A color of -1 means the base comes from the toolbar theme's text
     * color. Since -1 is also opaque white as an int color, passing white takes the same path.
     * When the theme attribute is missing, baseColor keeps its previous value.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }
        accentColor = baseColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // accentColor becomes the theme's secondary text color computed from baseColor, or
            // simply baseColor when there is no toolbar theme.
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), baseColor);
        }
        // Play, pause, previous, next and the title and time labels get baseColor. Shuffle and
        // repeat start with accentColor until refreshModeIcons tints them again.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(baseColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(baseColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(baseColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone is not being set on a device
     * without telephony. Each failure shows a toast. On success SetRingtoneService receives the
     * item, the asset folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorrazo.gus.azmi.offline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is found on first use and kept; if it cannot be found, the call does nothing.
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
     * Selects a track in the local list, pushes the whole list to the service and sends the play
     * action with the index. The item is read from the adapter, so nothing plays if the adapter is
     * missing or has no such row, or if the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.pendingSeek = 0;
            service.setAutoResume(false);
            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes updatePlayerControls treat the title as unset and replace
            // it with the service's now-playing text.
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and the
            // connection callback draws the controls when the binder arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String eventName() {
        return audioType.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException with a message such as "Invalid type: 7".
     */
    private String soundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later no_track comparisons and
     * the saved state follow the requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A Playlist built by
     * the expander, carrying the id, trigger, modes and activity class, goes through the static
     * setPendingPlaylist before the service is started. The intent carries the resource ids and
     * the file name. The result returns through PLAYLIST_EXPANDED, which also stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent mgrIntent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audioplayer_1588499108_3b46c1f7eb/playlist_28";
        // The modes come from currentShuffleMode and currentRepeatMode, so the expanded list keeps
        // the saved choices.
        playlistExpander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.setPendingPlaylist(playlistExpander.build());
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588499108_3b46c1f7eb_track_files);
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588499108_3b46c1f7eb_track_titles);
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588499108_3b46c1f7eb_track_descriptions);
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588499108_3b46c1f7eb_track_types);
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_3b46c1f7eb_playlist.json");
        // Requests that the expanded list be saved to the same JSON file the load reads.
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the RecyclerView. The adapter is created on the first call, and
     * later calls only swap its playlist. Then the scroll position is restored and any pending
     * autoplay is handled.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588499108_3b46c1f7eb));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // Autoplay needs a connected service. It fires when the service is stopped, or when it is
        // paused on a different playlist; by operator precedence the test reads "stopped ||
        // (paused && not same)", so a playing service is left alone here. A specific track wins
        // over starting from the top.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any autoplay request it returns before clearing autoPlayFromStart.
                if (!autoPlayFromStart) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayFromStart = false;
        }
    }

    /**
     * Named preferences for the modes, separate from the activity-scoped getPreferences file that
     * holds the scroll position and player state.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.dorrazo.gus.azmi.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences win here. savedRepeatMode already returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only if prefs() returns null. currentShuffleMode
     * follows the same order, with SEQUENTIAL as its default.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name, and
     * savedShuffleMode behaves the same way for its key.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = prefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = prefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveScroll, or to row 0 when nothing is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, which comes back when no row is fully visible, is
     * stored as 0. The playlist's player state and current index are saved alongside it.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must not be null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar if it is not cached, then zeroes it and the current-time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when both sides exist and the local playlist isSameAs the service's. This is the
     * gate for seeking, for prev and next, for receiver updates and for the pause button.
     */
    private boolean usesServicePlaylist() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime check for writing system settings, so the
     * method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state passes, so read-only or removed storage fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists, it is passed to MenuItemCompat at once and no deferral is
     * recorded. Otherwise startProgressWhenReady makes onCreateOptionsMenu start the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean needStartProgress;
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            needStartProgress = false;
        } else {
            needStartProgress = true;
        }
        startProgressWhenReady = needStartProgress;
    }

    /**
     * Also clears the deferred request, so a later menu build does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player area. If a seek bar exists and the service holds this playlist, a
     * prepared service supplies duration, position, title and times, and the one-second progress
     * poll starts if it is playing. Otherwise everything is disabled and zeroed, and no_track is
     * shown. With no seek bar, nothing changes.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && usesServicePlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    // The title is replaced only when the view was cleared, no title was ever set,
                    // or the no_track placeholder shows, so an error message already in the title
                    // survives a redraw.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = service.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every redraw. A user drag seeks the service only while
                // the service still holds this playlist, but the label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (usesServicePlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                // The play and pause buttons follow service.isPlaying, not just the playlist
                // match.
                updatePlayPauseButtons(service.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn along with the cleared controls.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through the static setter, not through the intent, and it
     * is handed over before the intent is sent.
     */
    private void savePlaylist() {
        Intent mgrIntent = new Intent("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.class);
        mgrIntent.putExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588499108_3b46c1f7eb_playlist.json");
        Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.setPendingPlaylist(playlist);
        startService(mgrIntent);
    }

    private void refreshModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Acts only when the label exists, and then forces it visible so a pause does not leave it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play callback for a row from PlaylistAdapter. Negative indexes are ignored. Any other index
     * goes to playTrack and is logged as an Audio/Play analytics event.
     */
    @Override
    public final void onTrackPlay(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_3b46c1f7eb");
    }

    /**
     * Builds a row's context menu. Each entry's group id is its action and its item id is the
     * track index, and onContextItemSelected reads both back. Track info needs a non-null item,
     * and the ringtone entry also needs telephony. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(SOUND_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SOUND_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SOUND_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This string supplies the analytics label for the activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588499108_3b46c1f7eb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return audioType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If access is now allowed and a track is pending, the
     * request moves on to the storage-permission step; otherwise the pending request is dropped.
     * The superclass is called for every request code, including this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == requestWriteSetting) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play gives the local list to the service and starts it. Pause
     * and stop only send the service actions. Prev and next go to the service only when it holds
     * this list; otherwise they move the local selection and redraw the rows, and a missing
     * playlist shows a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.pendingSeek = 0;
                    Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // The track index falls back to 0 when there is no playlist, and PLAYER_TYPE
                    // is sent as 0.
                    playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_3b46c1f7eb");
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                if (usesServicePlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (usesServicePlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // currentShuffleMode reads.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a toast
                // naming each new state.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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

    /**
     * Dispatches row context-menu picks by group id. An item id of -1 carries no track and goes to
     * the superclass, as do unknown groups. Every handled group returns true, even when its guard
     * fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only stores the item and shows the progress dialog; onPrepareDialog then starts
        // the actual lookup.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(menuItemIndex);
                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case SOUND_RINGTONE:
                // The sound groups check write-settings access first. Without it the user is sent
                // to the settings screen, and the storage step resumes from onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SOUND_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(SOUND_RINGTONE, menuItemIndex);
                    }
                }
                break;
            case SOUND_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SOUND_NOTIFICATION, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(SOUND_NOTIFICATION, menuItemIndex);
                    }
                }
                break;
            case SOUND_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SOUND_ALARM, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(SOUND_ALARM, menuItemIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // The share text comes from listeningText, or from the app name when that text
                    // is empty, and is sent as a plain-text ACTION_SEND.
                    Intent chooser = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(menuItemIndex);
                        if (shareItem != null) {
                            String text = listeningText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppName.get(this, stationIndex));
                            }
                            chooser = new Intent("android.intent.action.SEND");
                            chooser.setType("text/plain");
                            chooser.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (chooser != null) {
                        startActivity(chooser);
                    }
                }
                break;
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    // Only downloadable items that are not live streams qualify. The PLAY intent
                    // for the service carries the index, playlist id, manager prefix, title and a
                    // pending playlist-load intent. That intent is wrapped in a PendingIntent and
                    // handed to the cache download, so playback can follow the download.
                    AudioItem loadItem = playlist.getItem(menuItemIndex);
                    if (loadItem != null && loadItem.isDownloadable() && !loadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestIdGenerator code, because
                        // PendingIntents whose intents match and whose request codes are equal are
                        // treated as the same one.
                        int requestCode = RequestIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = loadItem.title;
                        Intent autoplayIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TRACK_INDEX", menuItemIndex);
                        autoplayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1588499108_3b46c1f7eb_playlist.json");
                        autoplayIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // With a bound cache service, the download is requested directly.
                            // Otherwise the same autoplay intent goes to AudioCacheService with a
                            // DOWNLOAD action and AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(loadItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", loadItem.uri);
                                serviceIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(serviceIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_3b46c1f7eb");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    // A plain download without autoplay. It uses the bound cache service when one
                    // exists and a DOWNLOAD intent otherwise.
                    AudioItem saveItem = playlist.getItem(menuItemIndex);
                    if (saveItem != null && saveItem.isDownloadable() && !saveItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", saveItem.uri);
                            downloadIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(saveItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without one the pick is ignored.
                    AudioItem saveCancelItem = playlist.getItem(menuItemIndex);
                    if (saveCancelItem != null) {
                        cacheService.cancelDownload(saveCancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play
                playTrack(menuItemIndex);
                // Groups 14 and 15 both play the row and log an Audio/Play event.
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1588499108_3b46c1f7eb");
                break;
            case 16:
                // Pause
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so a menu opened on another row cannot stop playback.
                    service.pendingSeek = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;
            case 17:
                // Stop
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
                    service.pendingSeek = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;
            case 18:
                // Restart from the beginning
                if (service != null && playlist != null) {
                    // For the current row of a playing list, restart rewinds playback and resets
                    // the stored position. For other rows it only resets the stored position,
                    // which needs the cache service. The rows are redrawn only when something
                    // changed.
                    boolean changed = false;
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
                        service.pendingSeek = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Deletion uses the bound cache service or, when there is none, a DELETE
                    // intent to AudioCacheService.
                    AudioItem deleteItem = playlist.getItem(menuItemIndex);
                    if (deleteItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.dorrazo.gus.azmi.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(deleteItem.uri);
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
     * Builds the screen and chooses where the playlist comes from. It inflates the controls, wires
     * the buttons and the list, restores saved dialog and menu state, and reads the autoplay
     * extra. It then starts a manager load or builds the list from resources. If the manager
     * already has a list, it only recomputes expandability on a fresh start and shows the refresh
     * animation while the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588499108_3b46c1f7eb_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // With a fixed size, adapter changes do not make the RecyclerView lay out its own bounds
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoRestored;
        // The saved-state keys match the ones onSaveInstanceState writes. A pending
        // "GettingTrackInfo" item also counts as restored track info.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoRestored = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFromStart = false;
        if (!Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588499108_3b46c1f7eb_track_types,
                    R.array.Audioplayer_1588499108_3b46c1f7eb_track_files);
            // An expandable playlist is loaded by the manager, and the list arrives later by
            // broadcast. The maximum age is 0 when track info is showing or restored, and 86400000
            // ms, which is 24 hours, otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the four resource arrays with the saved
                // modes, and it is shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audioplayer_1588499108_3b46c1f7eb/playlist_28";
                Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this,
                        R.array.Audioplayer_1588499108_3b46c1f7eb_track_files,
                        R.array.Audioplayer_1588499108_3b46c1f7eb_track_titles,
                        R.array.Audioplayer_1588499108_3b46c1f7eb_track_descriptions,
                        R.array.Audioplayer_1588499108_3b46c1f7eb_track_types);
                filledExpander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                filledExpander.shuffleMode = currentShuffleMode();
                filledExpander.repeatMode = currentRepeatMode();
                filledExpander.activityClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // In this branch, after recreation, playlistExpandable and needRefreshAction keep
            // their values from the saved bundle. A fresh start recomputes both from the
            // resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588499108_3b46c1f7eb_track_types,
                        R.array.Audioplayer_1588499108_3b46c1f7eb_track_files);
            }
            if (Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.isBusy(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColors take the tints from the toolbar theme until onToolbarSwatchReady
        // supplies colors.
        applyColors(-1);
    }

    /**
     * Builds the two track-info dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both its OK and its cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_AUDIO_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts a running lookup, clears its state and
                // removes the dialog so it is built again next time. With no task running, the
                // dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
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

    /**
     * Inflates the options menu and keeps or removes the share and refresh actions. It also starts
     * a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and the menu to the superclass overload that takes both.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and drops the service reference before the superclass is torn down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before asking the manager to
     * expand. The repeat items need a playlist. The shuffle items report unhandled, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1588499108_3b46c1f7eb");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers a prepared service's now-playing text, skipping the no_track
            // placeholder, and appends the current item's shareable uri after a space. Without a
            // prepared service it uses listeningText on the local current item. An empty result
            // falls back to the app name.
            case R.id.share: {
                String extraText = "";
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (extraText.length() > 0) {
                            extraText = extraText + " ";
                        }
                        extraText = extraText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = listeningText(playlist.getCurrentItem());
                }
                String shareText = extraText.length() == 0
                        ? getString(R.string.listening_to, AppName.get(this, stationIndex)) : extraText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are saved on every pause, so restoreScroll sees the
     * latest row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retaining = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills every section and hides a
     * section's heading, line and text when its value is empty. For the progress dialog it starts
     * the lookup that matches the track's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_AUDIO_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after this pass, once the new text
                            // is in the view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_AUDIO_GETTING_TRACK_INFO) {
            // A live stream fetches metadata only when its uri differs from lastHtml. Otherwise
            // the info dialog opens at once with AudioResult.empty() as the result.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataCallback callback = new StreamMetadataCallback() {
                            @Override
                            public void onStreamMetadata(AudioResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }
                // Files and assets share an AudioInfoCallback that posts the dialog swap through
                // handler. It uses the asset's title, album, artist and year, and falls back to
                // the item's title when the asset has none.
                trackInfoItem = item;
                AudioInfoCallback callback = new AudioInfoCallback() {
                    @Override
                    public void onAudioInfo(final AudioAsset asset) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                                    trackInfoTitle = asset != null && asset.title != null && asset.title.length() > 0
                                            ? asset.title : item.title;
                                    trackInfoAlbum = asset != null ? asset.album : "";
                                    trackInfoArtist = asset != null ? asset.artist : "";
                                    trackInfoYear = asset != null ? asset.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the playlist's asset folder: folder "sounds" and uri
                // "a.mp3" give "sounds/a.mp3", and a null or empty folder uses the uri alone. If
                // opening fails, the info dialog shows only the item's title and description.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist.assetFolder;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is not an asset is read by FileInfoTask from its uri.
                FileInfoTask task = new FileInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Reaching this point means no item was recorded, so the progress dialog is removed
            // and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        Toast.makeText(Audioplayer_1588499108_3b46c1f7eb.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; an unmatched
     * repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                int styleId = R.id.repeat_mode_off;
                switch (currentRepeat) {
                    case ONE_TRACK:
                        styleId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        styleId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(styleId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission result for the sound flow. On a grant, the pending track is set as the
     * sound that matches the request code. The pending fields are cleared after every result,
     * including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SOUND_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SOUND_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only for an expandable playlist, and the ad refresh runs only then too. An EXPANDED
     * status triggers a new expansion, and a SAVED status a reload with a 24-hour maximum age;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks a restart caused by a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state and the menu flags under the keys onCreate reads back. The
     * dialog's scroll offset is read from its view and written only while the dialog is showing;
     * otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * Binds the audio service once and registers each of the three local receivers unless it is
     * already registered, then redraws the controls. The bind uses the START action with player
     * type 0, and BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.dorrazo.gus.azmi.offline.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The audio receiver listens for the player's state, now-playing text, position, track
            // and error broadcasts.
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorrazo.gus.azmi.offline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Saves an unsaved expandable playlist, cancels the cache sync, and unbinds and unregisters
     * everything onStart set up. It also drops cached view references, so they are looked up again
     * on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected. Both flags are
        // reset, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the controls' background untouched. The accent color, which may
     * itself be -1, goes to applyColors as the base tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorrazo.gus.azmi.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorrazo.gus.azmi.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's results. A loaded or expanded list replaces the local one, keeps the
     * current modes, is reconciled with the service and is shown. NOT_LOADED starts an expansion.
     * An ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced: the service follows the new list when it
                // exists and either has no playlist or holds the same playlist as the current
                // local list.
                boolean useServicePlaylist = !(service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                Playlist.ShuffleMode currentShuffle = currentShuffleMode();
                Playlist newPlaylist = Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    // A newly loaded list is saved straight back and the controls are redrawn. The
                    // expanded branch below skips both and stops the refresh animation instead.
                    savePlaylist();
                    if (useServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.pendingSeek = 0;
                    }
                    updatePlayerControls();
                    if (service != null && usesServicePlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean useServicePlaylist = !(service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                Playlist.ShuffleMode currentShuffle = currentShuffleMode();
                Playlist newPlaylist = Audioplayer_1588499108_3b46c1f7eb_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    if (useServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.pendingSeek = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test; SAVED and unknown actions are ignored.
            if (!"com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_3b46c1f7eb.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusCodeStr = intent.getStringExtra("com.dorrazo.gus.azmi.offline.PlaylistManager.extra.STATUS");
                if (statusCodeStr != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Mirrors the player's broadcasts onto the controls, but only while the service holds this
     * activity's playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!usesServicePlaylist()) {
                return;
            }
            if ("com.dorrazo.gus.azmi.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.STATE");
                intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState, since a missing or unknown value
                // makes valueOf throw. Preparing and Playing show the pause button and stop
                // blinking. Stopped resets progress and blanks the title unless it already shows
                // no_track. Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change also redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dorrazo.gus.azmi.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is not cached, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dorrazo.gus.azmi.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.dorrazo.gus.azmi.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A non-empty one is blanked while the
                // service is stopped and the title does not already show no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only the ERROR action sets the title here, to the message extra when one is present.
            if (!"com.dorrazo.gus.azmi.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorrazo.gus.azmi.offline.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.dorrazo.gus.azmi.offline.extra.ERROR_MESSAGE");
                if (errorStr != null) {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the main thread and brings each tracked playlist item's cache record in line
         * with the disk and the player. A saved item is unsaved when its file is gone or offline
         * caching is not allowed. A downloaded, unsaved item is saved if its file exists and
         * offline caching is allowed, and is reset to NONE otherwise. The loops stop early once
         * the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean didUpdateAdapter = false;
            if (playlist != null && cacheService != null) {
                boolean allowOfflineCache = NetworkChecker.isOfflineCacheAllowed();
                boolean canDownloadNow = NetworkChecker.canDownloadNow();
                if (service != null) {
                    boolean usingServicePlaylist = playlist.isSameAs(service.getPlaylist());
                    // The track being tested is the service's current item only when the service
                    // holds this list; otherwise it is AudioItem.empty().
                    AudioItem trackToTest = usingServicePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isTrackToTest = item.matches(trackToTest);
                        if (cacheService.isItemTracked(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                if (!(allowOfflineCache && isCachedOnDisk(cacheItem.filePath))) {
                                    cacheService.setItemSaved(url, false);
                                    didUpdateAdapter = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowOfflineCache && isCachedOnDisk(cacheItem.filePath)) {
                                    cacheService.setItemSaved(url, true);
                                } else {
                                    cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                didUpdateAdapter = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued items are requested for download when downloading is possible
                            // now. Items left PLAYING or STREAMING are set to STOPPED unless they
                            // are the service's current track in this list.
                            if (canDownloadNow && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.requestDownload(item.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                    || cacheItemState == CacheItem.CacheState.STREAMING)
                                    && (!usingServicePlaylist || !isTrackToTest)) {
                                cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                didUpdateAdapter = true;
                            }
                        }
                        // The current track's record is set from the service: STREAMING or PLAYING
                        // while playing, and PAUSED when paused. This happens whether or not the
                        // cache tracked the item.
                        if (usingServicePlaylist && isTrackToTest) {
                            if (service.isPlaying()) {
                                cacheService.setItemState(url, service.isStreaming() ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                                didUpdateAdapter = true;
                            } else if (service.isPaused()) {
                                cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                didUpdateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded states are reconciled.
                    // Untracked items are skipped, and each change marks the rows for a redraw.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (!cacheService.isItemTracked(url)) continue;
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        if (cacheItem.saved) {
                            if (allowOfflineCache && isCachedOnDisk(cacheItem.filePath)) {
                                continue;
                            }
                            cacheService.setItemSaved(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (allowOfflineCache && isCachedOnDisk(cacheItem.filePath)) {
                                cacheService.setItemSaved(url, true);
                            } else {
                                cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        didUpdateAdapter = true;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = cacheService;
            }
            return didUpdateAdapter;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The rows are redrawn only when some record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean didUpdateAdapter) {
            if (!isCancelled() && didUpdateAdapter && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
