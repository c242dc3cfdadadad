/*
 * Tests the playlist manager service directly. setUp records its local broadcasts, creates it
 * through a service controller, takes the looper its work runs on and clears the static loaded
 * playlist. Each run sends LOAD, EXPAND, SAVE or CANCEL intents as startService would, then idles
 * that worker looper and the main looper so work and broadcasts finish before the checks. Tests
 * check the broadcast order and status extras, the static status and loaded playlist, and the JSON
 * file in app storage, as well as the playlist file reader and expander on their own.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts share this prefix, while extras use a different one.
     */
    private static final String PACKAGE = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de.PlaylistManager";
    private static final String EXTRA = "com.dorrazo.gus.azmi.offline.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1588499108_d4243323de_playlist.json";
    /**
     * One day in milliseconds, 86,400,000, the max age most loads use.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<Audioplayer_1588499108_d4243323de_PlaylistManager> controller;
    private ShadowLooper worker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PACKAGE + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(Audioplayer_1588499108_d4243323de_PlaylistManager.class).create();
        // Reads the private mServiceLooper field by reflection so tests can idle or pause the
        // service's background looper.
        worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        // The loaded playlist is static and outlives a test, so it is reset to null each time.
        Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(null);
    }

    private Intent intent(String action) {
        return new Intent(PACKAGE + ".action." + action, null, app, Audioplayer_1588499108_d4243323de_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1588499108_d4243323de_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1588499108_d4243323de_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588499108_d4243323de_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1588499108_d4243323de_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends the intents as startService would, then lets the worker and the broadcasts run. */
    private void run(Intent... intents) {
        broadcasts.clear();
        for (Intent intent : intents) {
            // Flags 0 and start id 1, delivered in the order given.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // The worker runs first so queued commands complete, then the main looper so broadcasts
        // that LocalBroadcastManager posted to it reach the receiver.
        worker.idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the last dot segment plus ":STATUS" when a status is present; a not-found load
            // gives PLAYLIST_NOT_LOADED:NOT_FOUND.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
        return names;
    }

    private PlaylistStatus status() {
        return Audioplayer_1588499108_d4243323de_PlaylistManager.getStatus(app);
    }

    private Playlist seed() {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The expanded playlist must keep this identity: isSameAs holds, and its folder equals the
        // part of this name before the slash.
        builder.fileName = "Audioplayer_1588499108_d4243323de/playlist_37";
        builder.ownerName = "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de";
        return builder.build();
    }

    private void save(Playlist playlist) throws IOException {
        new Playlist.PlaylistFile(playlist).write(app, FILE);
    }

    @Test
    public void expandBuildsTheSamplePlaylistAndSavesIt() throws Exception {
        Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(seed());

        // With the seed loaded, expand builds tracks from the four resource arrays and, because
        // SAVE_AFTER_EXPANDING is set, saves too: EXPANDED, then SAVED.
        run(expand());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals("Audioplayer_1588499108_d4243323de/playlist_37", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist();
        assertEquals(5, expanded.size());
        // Five tracks in resource order: index 2 is morning.ogg and index 3 is titled Evening.
        assertEquals("morning.ogg", expanded.get(2).uri);
        assertEquals("Evening", expanded.get(3).title);
        assertEquals("Audioplayer_1588499108_d4243323de", expanded.folder);
        assertEquals("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de", expanded.ownerName);
        assertTrue(expanded.isSameAs(seed()));

        // The saved file in the app's files folder must also hold five tracks.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(5, json.getJSONArray("tracks").length());
    }

    @Test
    public void loadReadsTheSavedPlaylist() throws Exception {
        save(PlaylistTest.samplePlaylist(app));

        // A freshly saved sample is within the one-day max age, so it is FRESH and its id travels
        // with the broadcast.
        run(load(DAY));

        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.isSameTracks(PlaylistTest.samplePlaylist(app)));
        assertEquals(loaded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void loadChecksTheAgeAndReportsMissingOrBrokenFiles() throws Exception {
        // With no file yet, the load reports NOT_FOUND.
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), received());

        Playlist old = PlaylistTest.samplePlaylist(app);
        // Two days old against a one-day limit counts as STALE, and no playlist is kept.
        old.timestamp = System.currentTimeMillis() - 2 * DAY;
        save(old);
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), received());
        assertNull(Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist());

        // Max age 0 takes a file of any age.
        run(load(0));
        assertEquals(List.of("PLAYLIST_LOADED"), received());

        // Dated in the future counts as stale.
        old.timestamp = System.currentTimeMillis() + DAY;
        save(old);
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), received());

        // Saving again keeps the playlist's own timestamp, so a stale list stays stale.
        run(intent("SAVE"));
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), received());

        // A file that is not JSON reports ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), received());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = PlaylistTest.samplePlaylist(app);
        // The current index 3 must survive the save and read back.
        playlist.setCurrentIndex(3);
        Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(playlist);

        run(intent("SAVE"));

        assertEquals(List.of("PLAYLIST_SAVED"), received());
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        assertEquals(3, file.toPlaylist(app).currentIndex());
    }

    @Test
    public void cancelStopsAQueuedLoadAndExpansion() throws Exception {
        save(PlaylistTest.samplePlaylist(app));
        // With the worker paused, the load and the cancel are both queued before any work runs, so
        // the load yields only a cancelled error and no playlist.
        worker.pause();
        run(load(DAY), intent("CANCEL"));
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audioplayer_1588499108_d4243323de_PlaylistManager.getLoadedPlaylist());

        Audioplayer_1588499108_d4243323de_PlaylistManager.setLoadedPlaylist(seed());
        // A later expand, sent with no new cancel, still reports CANCELLED_EXPANDING.
        run(expand());
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void cancelledReadersAndExpandersStopWithoutAPlaylist() throws Exception {
        save(PlaylistTest.samplePlaylist(app));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Marking the file cancelled before read makes it report cancelled and convert to null.
        file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        file.read(app, FILE);
        assertTrue(file.isCancelled());
        assertNull(file.toPlaylist(app));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a/b", "b");
        // Cancelled up front, the expander builds null and is no longer running; one array fills
        // all four fields since only cancellation matters here.
        expander.cancel();
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1588499108_d4243323de_track_files);
        assertNull(expander.addTracks(files, files, files, files).build());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        Playlist playlist = PlaylistTest.samplePlaylist(app);
        playlist.description = "Sample";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.get(0).artist = "espeak-ng";
        save(playlist);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        Playlist read = file.toPlaylist(app);

        // The round trip must keep the timestamp, identity, tracks, names, repeat mode and
        // per-track fields, and a year left unset reads back as null.
        assertEquals(playlist.timestamp, file.timestamp);
        assertEquals(playlist.timestamp, read.timestamp);
        assertTrue(read.isSameAs(playlist));
        assertTrue(read.isSameTracks(playlist));
        assertEquals(playlist.name, read.name);
        assertEquals("Sample", read.description);
        assertEquals(playlist.folder, read.folder);
        assertEquals(playlist.ownerName, read.ownerName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("espeak-ng", read.get(0).artist);
        assertEquals("Two greetings from a playlist file", read.get(2).description);
        assertNull(read.get(2).year);
    }

    @Test
    public void statusNamesAreThePersistedOnes() {
        List<String> names = new ArrayList<>();
        for (PlaylistStatus status : PlaylistStatus.values()) {
            names.add(status.name());
        }
        // Names are compared in declaration order, and a fresh app's status is UNKNOWN.
        assertEquals(List.of("UNKNOWN", "LOADING", "FRESH", "STALE", "NOT_FOUND", "ERROR_LOADING", "CANCELLED_LOADING",
                "SAVING", "SAVED", "ERROR_SAVING", "EXPANDING", "EXPANDED", "ERROR_EXPANDING", "CANCELLED_EXPANDING"), names);
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }
}
