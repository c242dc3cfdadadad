/*
 * Drives the audio player screen as a user would. Each test opens the main screen, clicks its
 * first entry, builds the player activity from the intent that click started, and lets a test host
 * serve the audio and cache services the player binds. Playlist manager broadcasts are recorded by
 * their action suffix so tests can check the load order. Shared helpers lay views out at 480 by
 * 800, read texts, pick context menu entries and prepare the options menu. Tests act through
 * clicks, menu items and context menus, then check the bound services, views, toasts, dialogs and
 * files.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The player screen, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Prefix of the playlist manager's broadcast actions; the receiver strips it so recorded names
     * read like PLAYLIST_LOADED.
     */
    private static final String PM = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager.broadcast.";

    /**
     * App-op name whose mode the ringtone test sets to errored before the first prompt and to
     * allowed before returning from the settings screen.
     */
    private static final String WRITE_SETTINGS_OP = "android:write_settings";

    /**
     * Suffixes of manager broadcasts in the order received; tests clear it before any step whose
     * broadcasts they check.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    private Application app;
    /**
     * Host holding the two service intents the player may bind; tests call run after each step
     * that reaches the services and fetch the service instances from it.
     */
    private ServiceHost host;

    @Before
    public void setUp() {
        // The host's audio device: every track lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app = RuntimeEnvironment.getApplication();
        // The audio service is registered with an intent carrying its START action, the cache
        // service with a plain component intent.
        host = new ServiceHost()
                .bindable(new Intent("com.dorrazo.gus.azmi.offline.audio.action.START", null, app, AudioService.class))
                .bindable(new Intent(app, AudioCacheService.class));
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_NOT_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        // LocalBroadcastManager matches intent categories against the filter, so broadcasts sent
        // with the default category only arrive if it is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the suffix, so a loaded playlist is recorded as PLAYLIST_LOADED.
                managerBroadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
    }

    /** Opens the player from the main screen's first entry. */
    private ActivityController<Audioplayer_1588499108_d4243323de> open() {
        // setup takes the activity through create, start, resume and visible; host.run follows so
        // every test starts after the host has had its turn.
        ActivityController<Audioplayer_1588499108_d4243323de> player = fromMainScreen().setup();
        host.run();
        return player;
    }

    private static ActivityController<Audioplayer_1588499108_d4243323de> fromMainScreen() {
        // The main screen is set up fresh each time, so the player gets exactly the extras the
        // first entry's click puts on its intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView entries = main.findViewById(R.id.entries);
        layout(entries);
        entries.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Returns an unstarted controller, letting callers choose which lifecycle steps run.
        return Robolectric.buildActivity(Audioplayer_1588499108_d4243323de.class, intent);
    }

    private static void layout(View view) {
        // Exact 480 by 800 measure specs give the view a fixed size, so a RecyclerView lays out
        // its visible rows and getChildAt can return them.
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

    /** The options menu in the screen's action bar, as it was last prepared. */
    private static Menu optionsMenu(Audioplayer_1588499108_d4243323de player) {
        // invalidateOptionsMenu only schedules a rebuild; idling the main looper runs it, so the
        // returned menu shows the current checked states.
        player.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) player.findViewById(R.id.action_bar)).getMenu();
    }

    @Test
    public void opensWithTheSamplePlaylistExpandedThenLoaded() {
        ActivityController<Audioplayer_1588499108_d4243323de> player = open();
        // The sample playlist's size is the expected row count both on first open and on
        // reopening.
        int tracks = PlaylistTest.samplePlaylist(app).size();
        assertEquals(tracks, rows(player.get()).getAdapter().getItemCount());
        // No playlist file exists yet, so loading fails first, the sample is expanded, and the
        // result is written to the playlist file checked next.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", managerBroadcasts.toString());
        assertTrue(app.getFileStreamPath("Audioplayer_1588499108_d4243323de_playlist.json").exists());

        // Tearing down the first player and running the host before reopening means the second
        // open finds the saved file and reports only PLAYLIST_LOADED.
        player.pause().stop().destroy();
        host.run();
        managerBroadcasts.clear();
        player = open();
        assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
        assertEquals(tracks, rows(player.get()).getAdapter().getItemCount());

        // Up leads back to the main screen.
        player.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The home item must start the main screen and finish the player.
        assertEquals(MainActivity.class.getName(), shadowOf(player.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThemAndComingBackBindsAgain() {
        // Only create and start run and the host has not been run, yet both services are already
        // bound.
        ActivityController<Audioplayer_1588499108_d4243323de> player = fromMainScreen().create().start();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        // Stopping must drop both bindings even though the host never ran.
        player.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // After restarting, both bindings come back, and a row click must reach the audio service
        // through them and start playback.
        player.start();
        host.run();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        rows(player.get()).getChildAt(0).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void tapPlaysATrackAndTheControlsFollow() {
        Audioplayer_1588499108_d4243323de player = open().get();
        // Row 1 is the second track, so the service's current index must become 1.
        rows(player).getChildAt(1).performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(service.getNowPlayingText(), text(player, R.id.track_title));
        // setUp makes every track last 3000 ms, so the total reads 0:03 and the seek bar's maximum
        // is 3000.
        assertEquals("0:03", text(player, R.id.time_total));
        assertEquals(3000, ((SeekBar) player.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        // Moving the main looper's clock on by 1100 ms passes one second of playback, shown as
        // 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(player, R.id.time_current));
    }

    @Test
    public void buttonsAndMenuControlPlayback() {
        Audioplayer_1588499108_d4243323de player = open().get();
        AudioService service = host.service(AudioService.class);
        rows(player).getChildAt(0).performClick();
        host.run();

        // Pause must swap in the play button; tapping play then resumes the service.
        player.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        player.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(service.isPlaying());

        // From index 0, next moves to 1 and prev returns to 0.
        player.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(1, service.getPlaylist().currentIndex());
        player.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(0, service.getPlaylist().currentIndex());

        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 ms must reach the
        // service and show as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(player, R.id.time_current));

        // Stop is taken from the prepared options menu; afterwards the title falls back to the
        // no_track string.
        player.onOptionsItemSelected(optionsMenu(player).findItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        assertEquals(player.getString(R.string.no_track), text(player, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesSurviveARestart() {
        ActivityController<Audioplayer_1588499108_d4243323de> controller = open();
        Audioplayer_1588499108_d4243323de player = controller.get();
        // The shuffle indicator turns shuffle on and the repeat indicator then sets ONE_TRACK,
        // each confirmed by a toast; the menu item then switches repeat to ALL_TRACKS.
        player.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(player.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        player.onOptionsItemSelected(optionsMenu(player).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

        // After a full teardown and reopen, the checked menu items must show shuffle on and repeat
        // all, so both modes outlived the first player.
        controller.pause().stop().destroy();
        host.run();
        player = open().get();
        Menu menu = optionsMenu(player);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Turning shuffle off through the menu must be reflected when the menu is prepared again.
        player.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertTrue(optionsMenu(player).findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private static void pick(Audioplayer_1588499108_d4243323de player, int row, int title) {
        // Builds the row's context menu as a long press would and matches by title, so the test
        // does not depend on item ids or order; an absent title fails with the title in the
        // message.
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        rows(player).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(player.getString(title))) {
                player.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + player.getString(title));
    }

    @Test
    public void trackInfoShowsTheAssetTracksDialog() throws InterruptedException {
        Audioplayer_1588499108_d4243323de player = open().get();
        pick(player, 0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = null;
        // The dialog does not appear synchronously; this polls up to 500 times, 10 ms apart (about
        // 5 s), idling the main looper each time and stopping at the first AlertDialog.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog must show the first sample track's title and description.
        AudioItem track = PlaylistTest.samplePlaylist(app).get(0);
        assertEquals(track.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(track.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePromptsToTheService() {
        // Registers a media store provider, an ogg MIME mapping and mounted external storage so
        // copying a track and registering it as a sound can run.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the first ringtone pick must show the write-settings
        // prompt.
        shadowOf(appOps).setMode(WRITE_SETTINGS_OP, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audioplayer_1588499108_d4243323de player = open().get();

        pick(player, 0, R.string.audio_context_menu_ringtone);
        // The write-settings prompt, then the system screen for it.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.write_settings_permission_request),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the OK result is delivered, so the return passes and the flow
        // moves on to the storage permission.
        shadowOf(appOps).setMode(WRITE_SETTINGS_OP, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted first, then the result is delivered with the request code the
        // activity used.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // With both permissions held, the test gives the notification and alarm picks no prompt
        // steps before running the host.
        pick(player, 1, R.string.audio_context_menu_notification_sound);
        host.run();
        pick(player, 3, R.string.audio_context_menu_alarm_sound);
        host.run();

        Playlist sample = PlaylistTest.samplePlaylist(app);
        // Rows 0, 1 and 3 pair with ringtone, notification and alarm; each track must be copied
        // into its public folder, and each type's default URI must end in ids 1, 2 and 3, in the
        // order of the picks.
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] tracks = {0, 1, 3};
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), sample.get(tracks[i]).uri).exists());
            assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
        }
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audioplayer_1588499108_d4243323de player = open().get();
        managerBroadcasts.clear();
        MenuItem refresh = optionsMenu(player).findItem(R.id.refresh);
        // While the refresh runs its action view is expanded; after host.run only
        // PLAYLIST_EXPANDED arrives, the view collapses and the list is full again.
        player.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals("[PLAYLIST_EXPANDED]", managerBroadcasts.toString());
        assertTrue(!refresh.isActionViewExpanded());
        assertEquals(PlaylistTest.samplePlaylist(app).size(), rows(player).getAdapter().getItemCount());
    }

    private static JSONObject webTrack(String uri, String title) throws JSONException {
        // A track entry as the playlist JSON stores it, with its source given as FILE.
        return new JSONObject().put("uri", uri).put("title", title).put("source", "FILE");
    }

    @Test
    public void offlineEntriesDownloadPlayCancelAndDeleteThroughTheCache() throws Exception {
        // The 8192-byte body is the whole fast response and half of the slow one; the latch holds
        // the slow one at its midpoint.
        byte[] body = new byte[8192];
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            // Declares twice the body length, sends one half and flushes, then waits up to 10 s
            // for the latch before sending the rest; errors once the client has gone are ignored.
            exchange.sendResponseHeaders(200, 2L * body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
        try {
            String track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
            String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.ogg";
            // A playlist of two web tracks, saved where the app keeps its playlist.
            JSONObject playlist = new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("id", "Audioplayer_1588499108_d4243323de/playlist_37")
                    .put("tracks", new JSONArray().put(webTrack(track, "Track")).put(webTrack(slow, "Slow")));
            // The current timestamp keeps the file from being stale, so opening must load these
            // two rows instead of the sample.
            try (FileOutputStream out = app.openFileOutput("Audioplayer_1588499108_d4243323de_playlist.json", 0)) {
                out.write(playlist.toString().getBytes("UTF-8"));
            }
            Audioplayer_1588499108_d4243323de player = open().get();
            assertEquals(2, rows(player).getAdapter().getItemCount());
            AudioCacheService cache = host.service(AudioCacheService.class);
            AudioService audio = host.service(AudioService.class);

            // Download must fill the cache with an 8192-byte copy, mark it DOWNLOADED and play the
            // track from that copy rather than streaming.
            pick(player, 0, R.string.audio_context_menu_download);
            host.run();
            assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(track).state);
            File copy = new File(cache.getCacheDirectory(), cache.getCacheItem(track).fileName);
            assertEquals(body.length, copy.length());
            assertTrue(audio.isPlaying());
            assertEquals(track, audio.getCurrentItem().uri);
            assertTrue(!audio.isStreaming());

            // Caching an item that is already downloaded moves it to READY.
            pick(player, 0, R.string.audio_context_menu_cache);
            host.run();
            assertEquals(CacheItem.State.READY, cache.getCacheItem(track).state);

            pick(player, 1, R.string.audio_context_menu_cache);
            // Only deliver is called here, not run; the loop then polls for up to about 5 s until
            // the slow item reaches DOWNLOADING, so the cancel arrives mid-transfer.
            host.deliver();
            for (int i = 0; i < 500 && cache.getCacheItem(slow).state != CacheItem.State.DOWNLOADING; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            pick(player, 1, R.string.audio_context_menu_cancel_download);
            host.deliver();
            // The server is released only after the cancel is delivered; the slow item must end
            // CANCELLED and the cache folder must hold just the first file.
            release.countDown();
            host.run();
            assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(slow).state);
            assertEquals(1, new File(cache.getCacheDirectory()).list().length);

            // Deleting the cached copy of the first track must remove its file.
            pick(player, 0, R.string.audio_context_menu_cache_delete);
            host.run();
            // The cache deletes the file on a background thread.
            for (int i = 0; i < 500 && copy.exists(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(!copy.exists());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            server.stop(0);
        }
    }
}
