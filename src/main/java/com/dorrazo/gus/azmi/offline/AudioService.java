/*
 * Owns at most one MediaPlayer at a time and drives it from intents. onStartCommand maps each
 * action onto playOrResume, pause, stop or a cursor move, and play() builds a new player for each
 * track. The playback state lives here and is mirrored into the current Playlist's playbackState,
 * and every change goes out as a local broadcast. A PLAY that names a playlist by id and load
 * intent is parked until the playlist manager delivers that playlist through the static hooks,
 * which hop to the main thread through the instance field.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the playlist it is handed, through MediaPlayer. Bound by the player screen for queries and
 * started with the actions below for playback. While a track is loaded it runs in the foreground
 * with a notification that opens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";

    /**
     * Stopped means no player and no current item. Preparing spans the time from prepareAsync
     * until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.dorrazo.gus.azmi.offline";

    /**
     * These strings are matched in onStartCommand, and the getters below hand the same strings to
     * callers.
     */
    public static final String ACTION_START = PACKAGE + ".audio.action.START";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";

    /**
     * A missing index, or -1, means startIndex.
     */
    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * inside this process get it.
     */
    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    /**
     * Every showNotification call uses this one id, so each call updates the single foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** Index played when a PLAY names no track. */
    public int startIndex;

    private Handler handler;
    private Playlist playlist;
    /**
     * Stored by setRepeatMode and reported by getRepeatMode only while there is no playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoStart;
    /**
     * Echoed in every STATE_CHANGED broadcast. It is updated from a bind intent, or from a start
     * intent that has an action, and keeps its previous value when the extra is absent.
     */
    private int playerType;

    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. It guards the player queries below,
     * since player is null after a release.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText;

    /** A PLAY that waits for the playlist with this id to be loaded. */
    private String pendingPlaylistId;
    /**
     * A value of -1 means startIndex, resolved once the playlist arrives.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // deliver posts to this handler, so playlist callbacks from worker threads run on the main
        // thread like onStartCommand does.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a deliver that comes in late finds no service to post to.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind keeps the previous type when the extra is missing.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no action; then nothing below matches and the method only
        // returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_START.equals(action)) {
            // START plays only when auto-start is on and nothing is loaded, so a repeated START
            // while playing or paused is ignored.
            if (autoStart && isStopped()) {
                play(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Both extras are needed to park the request; with either one missing, the track is
            // played from the current playlist.
            if (loadIntent != null && playlistId != null) {
                // Play once the manager has loaded that playlist: see onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent cannot load anything, so the wait is dropped and
                    // an error is broadcast.
                    pendingPlaylistId = null;
                    sendError(getString(R.string.audio_error_no_playlist));
                }
            } else {
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // advance decides the next index; moveTo ignores a negative result.
                moveTo(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                moveTo(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager on its worker thread once a playlist is loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called by the playlist manager on its worker thread with the playlist it just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // The volatile field is read once, so the null check and the post use the same instance
        // even if onDestroy clears the field in between.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /** Starts a waiting PLAY once the playlist it names has arrived with the track in it. */
    private void playPending(Playlist loaded) {
        // For example, a pending index of -1 with startIndex 2 plays track 2. The id must match
        // and the index must be valid in the delivered playlist; otherwise the request keeps
        // waiting, for example for a later expanded playlist.
        int index = pendingTrackIndex < 0 ? startIndex : pendingTrackIndex;
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.isValidIndex(index)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(index);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps this very instance: the service moves its cursor and sets its playbackState. A new
     * instance of the same playlist gets its cursor on the track being played.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // When the manager hands over the same playlist as a new object while track X plays,
            // the cursor moves to X in the new copy and the copy takes the current state. A
            // different playlist starts as Stopped.
            boolean same = newPlaylist == old || newPlaylist.isSameAs(old);
            if (same && newPlaylist != old && currentItem != null) {
                int index = newPlaylist.indexOf(currentItem);
                if (index >= 0) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = same ? state : PlaybackState.Stopped;
        }
    }

    /** With auto-start on, a START intent plays from startIndex while idle. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a playlist is set, its own mode takes precedence over the stored fallback.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, or -1 when no track is playing or paused. */
    public int getPosition() {
        // prepared is checked before player is used, because player is null after releasePlayer.
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Idle: no track loaded. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track is played from a URL. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public void seekTo(int millis) {
        // Ignored until prepared. The broadcast carries the requested position, not one read back
        // from the player.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            send(intent);
        }
    }

    /** Plays index (startIndex when none), or resumes it when it is the paused track. */
    private void playOrResume(int index) {
        if (index < 0) {
            index = startIndex;
        }
        // A track is resumed only when the index is the playlist's cursor and the loaded item is
        // the same track, meaning the same source and uri. For example, PLAY 3 while track 3 is
        // paused resumes it in place, and PLAY 3 while it is Preparing or Playing does nothing.
        // Any other case falls through to play(), which starts the track from the beginning.
        if (playlist != null && index == playlist.currentIndex() && currentItem != null
                && AudioItem.isSame(currentItem, playlist.get(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
            }
            // Already preparing or playing that track.
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        play(index);
    }

    /** After next or previous: plays that track unless idle, where only the cursor moves. */
    private void moveTo(int index) {
        if (index < 0) {
            return;
        }
        // While Stopped, next and previous only move the cursor, and the broadcast tells the UI
        // which track is now selected.
        if (isStopped()) {
            send(broadcast(BROADCAST_TRACK_CHANGED));
        } else {
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.get(index) : null;
        if (item == null) {
            sendError(getString(R.string.audio_error_no_playlist));
            return;
        }
        // The old player is released before the cursor moves, which also clears prepared for the
        // track now loading.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.uri;

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // A partial wake lock keeps the CPU running while the screen is off; the WAKE_LOCK
        // permission is needed for it.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Any failure to set the data source, such as a missing asset or a bad path, ends in
        // fail(), which stops playback and broadcasts the error.
        try {
            setDataSource(player, item);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail();
            return;
        }
        // These broadcasts go out before prepareAsync, so receivers learn the new track before
        // onPrepared switches the state to Playing.
        sendNowPlayingText();
        send(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
        // The notification is built after the state change, so its icon reflects Preparing rather
        // than the previous track's state.
        showNotification();
    }

    /**
     * The one place that decides where a track's audio comes from: its copy in the offline cache
     * (the app's cache index, "audio_cache.dat"), an asset in the playlist's folder, a file, or a
     * URL (streaming).
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        // Runs on every play, on the main thread. It reads the index file from storage when
        // AudioCacheService holds no copy in memory, and a cached copy takes precedence over every
        // other source.
        String cached = AudioCacheMap.findCachedFile(this, "audio_cache.dat", item.uri);
        // True only for a network URL with no cached copy; a web track that is cached plays as a
        // local file.
        streaming = cached.isEmpty() && URLUtil.isNetworkUrl(item.uri);
        if (!cached.isEmpty()) {
            player.setDataSource(cached);
        } else if (item.source == AudioItem.Source.ASSET) {
            // The descriptor is closed as soon as setDataSource returns, because MediaPlayer does
            // not need it after that call.
            try (AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri))) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    private void pause() {
        // Only a track that is Playing can be paused; a PAUSE while Preparing or Stopped is
        // ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            showNotification();
        }
    }

    private void stop() {
        // Releases the player, clears the track, broadcasts the idle state and empty text, and
        // then ends the service.
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    /** Reports the current track as unplayable and stops. */
    private void fail() {
        // The message is built before stop() clears nowPlayingText, so it still names the track
        // that failed.
        String message = getString(R.string.audio_error_playing, nowPlayingText);
        stop();
        sendError(message);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start() so that getPosition and getDuration can read the player as soon as
        // the state becomes Playing.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or when advance returns a negative index, playback stops and the
        // service ends.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's playbackState in step with the service, so screens reading the
            // playlist see the same state.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Runs in the foreground while a track is loaded; tapping opens the playlist's screen. */
    private void showNotification() {
        // Creating a channel that already exists does not change its importance, so this is
        // repeated on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        if (playlist != null && playlist.ownerName != null) {
            // Opens the activity whose class name the playlist carries. SINGLE_TOP reuses that
            // activity when it is already on top, and the fromNotification extra tells it how it
            // was opened.
            Intent open = new Intent().setClassName(this, playlist.ownerName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is added from API 23 on; from API 31 the platform requires either it
            // or FLAG_MUTABLE.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        Notification notification = builder.build();
        // From API 29 the foreground type is passed; the platform requires the mediaPlayback type
        // to be declared for this service.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
