/*
 * Tests AudioService playback under Robolectric, with ShadowMediaPlayer answering for every track
 * and a sample playlist from PlaylistTest. send builds an action intent from its name, clears the
 * recorded broadcasts, delivers it as a start command and idles the main looper, so each check
 * sees only what that action caused. playFor advances the main looper's clock to let a track play
 * on and end. The last test starts with no playlist, so the service must get one from the playlist
 * manager before it plays.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix of action, broadcast and extra names; send, states and last build their names
     * from it.
     */
    private static final String P = "com.dorrazo.gus.azmi.offline.";

    /**
     * Broadcasts received since the last send or explicit clear.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The stand-in audio device: every track lasts 3 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // By the assertions below, index 0 is welcome.ogg, 1 counting.ogg, 2 morning.ogg and 4
        // goodbye.ogg, the last.
        playlist = PlaylistTest.samplePlaylist(app);
        service.setPlaylist(playlist);
    }

    /**
     * A negative trackIndex sends no TRACK_INDEX extra.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        broadcasts.clear();
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest match, or null when none came.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, so a 3 s track ends within
     * playFor(3000).
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetTrackInTheForeground() {
        send("PLAY", 1);

        // An asset track goes from Preparing to Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Counting", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("counting.ogg", service.getCurrentItem().uri);
        assertEquals(3000, service.getDuration());
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification opens the player activity and marks the launch as coming from the
        // notification.
        assertEquals(P + "Audioplayer_1588499108_d4243323de", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        send("PLAY", 0);
        playFor(1000);

        send("PAUSE", -1);
        assertEquals(List.of("Paused"), states());
        assertTrue(service.isPaused());
        int position = service.getPosition();
        // At least 1000 because a second of clock went by before the pause.
        assertTrue(position >= 1000);

        // While paused the notification carries the pause drawable; after resuming it carries the
        // play drawable.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(service).getLastForegroundNotification().icon);

        send("PLAY", 0);
        assertEquals(List.of("Playing"), states());
        // Playing again resumes at the exact paused position.
        assertEquals(position, service.getPosition());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(service).getLastForegroundNotification().icon);
    }

    @Test
    public void stopsAndLeavesTheForeground() {
        send("PLAY", 0);

        send("STOP", -1);
        assertEquals(List.of("Stopped"), states());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Position and duration are -1 once no track is loaded.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesToNextAndPreviousTrack() {
        send("PLAY", 0);

        send("NEXT", -1);
        assertEquals("counting.ogg", service.getCurrentItem().uri);
        assertEquals(List.of("Preparing", "Playing"), states());

        send("PREVIOUS", -1);
        assertEquals("welcome.ogg", service.getCurrentItem().uri);
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void seeksAndReportsThePosition() {
        send("PLAY", 0);
        broadcasts.clear();

        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek is reported through POSITION_CHANGED with the new position.
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void movesOnWhenATrackEndsAndStopsAfterTheLast() {
        // Starts on index 3, the track before the last.
        send("PLAY", 3);
        broadcasts.clear();

        // After 3 s the track ends and the next one is prepared and played.
        playFor(3000);
        assertEquals("goodbye.ogg", service.getCurrentItem().uri);
        assertEquals(List.of("Preparing", "Playing"), states());

        broadcasts.clear();
        playFor(3000);
        assertEquals(List.of("Stopped"), states());
        // The index stays on the last track, 4, after stopping.
        assertEquals(4, playlist.currentIndex());
    }

    @Test
    public void reportsATrackItCannotPlay() {
        // No media info for any source, so the player cannot prepare the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);

        send("PLAY", 0);

        assertEquals(List.of("Stopped"), states());
        // The error message names the track's title.
        assertEquals("Unable to play Welcome", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistFirst() throws Exception {
        String file = "Audioplayer_1588499108_d4243323de_playlist.json";
        // Writes the playlist file that the load intent points at.
        new Playlist.PlaylistFile(PlaylistTest.samplePlaylist(app)).write(app, file);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audioplayer_1588499108_d4243323de_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
        // With no playlist, PLAY only passes on the load request and the service stays stopped.
        service.setPlaylist(null);
        controller.withIntent(play).startCommand(0, 1);
        assertTrue(service.isStopped());

        // The service asked the playlist manager to load the list; its worker thread hands it back.
        Intent load = shadowOf(app).getNextStartedService();
        ServiceController<Audioplayer_1588499108_d4243323de_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1588499108_d4243323de_PlaylistManager.class, load).create().startCommand(0, 1);
        // The manager's worker looper is taken by reflection and idled so it loads the file, then
        // the main looper is idled to deliver the result.
        shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        // The very instance the manager loaded, compared by reference.
        assertTrue(service.getPlaylist() == Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist());
        // Index 2 from the play intent is honoured once the list arrives.
        assertEquals("morning.ogg", service.getCurrentItem().uri);
    }
}
