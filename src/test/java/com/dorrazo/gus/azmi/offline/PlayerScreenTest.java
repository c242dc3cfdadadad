package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screen, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final String PM = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.";

    private final List<String> managerBroadcasts = new ArrayList<>();
    private Application app;
    private ServiceHost host;

    @Before
    public void setUp() {
        // The host's audio device: every track lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost()
                .bindable(new Intent("com.dorrazo.gus.azmi.offline.audio.action.START", null, app, AudioService.class))
                .bindable(new Intent(app, AudioCacheService.class));
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_NOT_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
    }

    /** Opens the player from the main screen's first entry. */
    private ActivityController<Audioplayer_1588499108_d4243323de> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView entries = main.findViewById(R.id.entries);
        layout(entries);
        entries.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<Audioplayer_1588499108_d4243323de> player =
                Robolectric.buildActivity(Audioplayer_1588499108_d4243323de.class, intent).setup();
        host.run();
        return player;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static RecyclerView rows(Audioplayer_1588499108_d4243323de activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        layout(recycler);
        return recycler;
    }

    private static String text(Audioplayer_1588499108_d4243323de activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The options menu as the screen makes and prepares it. */
    private static Menu optionsMenu(Audioplayer_1588499108_d4243323de player) {
        Menu menu = new MenuBuilder(player);
        player.onCreateOptionsMenu(menu);
        player.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensWithTheSamplePlaylistExpandedThenLoaded() {
        ActivityController<Audioplayer_1588499108_d4243323de> player = open();
        int tracks = PlaylistTest.samplePlaylist(app).size();
        assertEquals(tracks, rows(player.get()).getAdapter().getItemCount());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", managerBroadcasts.toString());
        assertTrue(app.getFileStreamPath("Audioplayer_1588499108_d4243323de_playlist.json").exists());

        player.pause().stop().destroy();
        host.run();
        managerBroadcasts.clear();
        player = open();
        assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
        assertEquals(tracks, rows(player.get()).getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysATrackAndTheControlsFollow() {
        Audioplayer_1588499108_d4243323de player = open().get();
        rows(player).getChildAt(1).performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(service.getNowPlayingText(), text(player, R.id.track_title));
        assertEquals("0:03", text(player, R.id.time_total));
        assertEquals(3000, ((SeekBar) player.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(player, R.id.time_current));
    }

    @Test
    public void buttonsAndMenuControlPlayback() {
        Audioplayer_1588499108_d4243323de player = open().get();
        AudioService service = host.service(AudioService.class);
        rows(player).getChildAt(0).performClick();
        host.run();

        player.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        player.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(service.isPlaying());

        player.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(1, service.getPlaylist().currentIndex());
        player.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(0, service.getPlaylist().currentIndex());

        SeekBar seekBar = player.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(player, R.id.time_current));

        player.onOptionsItemSelected(optionsMenu(player).findItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        assertEquals(player.getString(R.string.no_track), text(player, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesSurviveARestart() {
        ActivityController<Audioplayer_1588499108_d4243323de> controller = open();
        Audioplayer_1588499108_d4243323de player = controller.get();
        player.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(player.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        player.onOptionsItemSelected(optionsMenu(player).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

        controller.pause().stop().destroy();
        host.run();
        player = open().get();
        Menu menu = optionsMenu(player);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        player.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        player.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }
}
