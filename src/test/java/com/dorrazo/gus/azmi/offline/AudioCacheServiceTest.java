/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server whose endpoints
 * serve a full track, an HTML page, a 404, a truncated body and a slow body sent in two halves.
 * Every local broadcast from the cache service, the downloader and the loader is recorded in
 * received, and the helper methods filter that list by action. Robolectric records but does not
 * run the services the code under test starts, so runNext takes the next recorded start intent and
 * builds that service from it. waitFor idles the main looper until an action shows up, because
 * downloads finish on worker threads. tearDown releases the slow endpoint, destroys every tracked
 * controller, clears the two static cache maps and stops the server.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action prefixes of the cache service, downloader and loader broadcasts; tests match recorded
     * intents against prefix plus action name.
     */
    private static final String CACHE = "com.dorrazo.gus.azmi.offline.AudioCache.broadcast.";
    private static final String FD = "com.dorrazo.gus.azmi.offline.FileDownloader.broadcast.";
    private static final String LOADER = "com.dorrazo.gus.azmi.offline.AudioCacheLoader.broadcast.";
    /**
     * Index file used by the save and load test; tearDown drops any map held for it.
     */
    private static final String CACHE_FILE = "test_cache.dat";
    /**
     * Cache file selected in the playback test, also dropped in tearDown so no index in memory
     * reaches the next test.
     */
    private static final String APP_CACHE_FILE = "audio_cache.dat";
    /**
     * Each half of the slow body is 2,621,440 bytes (2.5 MiB), so 5,242,880 bytes are announced in
     * all.
     */
    private static final int SLOW_HALF = 2621440;

    /**
     * 100,000 bytes that setUp fills with i cast to byte, so values run 0 to 127 then -128 to -1
     * over and over; the downloaded copy is compared against it byte for byte.
     */
    private final byte[] track = new byte[100000];
    /**
     * Every broadcast the recorder got, in order of arrival.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds back the second half of /slow.mp3 until a test or tearDown counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Accept header of each /track.mp3 request; its size also counts how many fetches reached the
     * server. Writes are synchronized because they come from the server's handler thread.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Every controller passed through track(), destroyed in tearDown.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < track.length; i++) track[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the real port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the whole track as audio/mpeg with its exact length and logs the request's Accept
        // header.
        server.createContext("/track.mp3", exchange -> {
            synchronized (acceptHeaders) {
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        // A 200 answer with an HTML content type, which must end in ERROR despite the .mp3 path.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html".getBytes());
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A 404 with length -1, meaning no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Announces 100,000 bytes but sends 50,000 and closes, so the body ends short.
        server.createContext("/short.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            OutputStream out = exchange.getResponseBody();
            out.write(track, 0, track.length / 2);
            out.flush();
            exchange.close();
        });
        // Sends half of its body, then the rest once the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2L * SLOW_HALF);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SLOW_HALF]);
                out.flush();
                // await gives up after 10 seconds and returns, so the second half is then written
                // anyway.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_HALF]);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // STATUS_CHANGE carries the new state in EXTRA_STATUS and is read back by statuses().
        for (String action : Arrays.asList("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE")) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(FD + "PROGRESS");
        filter.addAction(FD + "CANCELLED");
        filter.addAction(LOADER + "LOADED");
        // A filter matches an intent only if it holds every category the intent carries, so this
        // lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(app);
        broadcastManager.registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Released first so the slow handler thread is not still waiting when the server is
        // stopped.
        slowRelease.countDown();
        for (ServiceController<?> controller : controllers) controller.destroy();
        broadcastManager.unregisterReceiver(recorder);
        // The maps are held per file name outside any one service (the save and playback tests
        // rely on this), so clearing them keeps one test's index from leaking into the next.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(APP_CACHE_FILE, null);
        server.stop(0);
    }

    @Test
    public void downloadIntentFetchesTrackIntoCacheAndAutoplays() throws Exception {
        String uri = base + "/track.mp3";
        Intent play = new Intent(app, MainActivity.class);
        PendingIntent autoplay = PendingIntent.getActivity(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD);
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
        // startCommand(0, 1) delivers the download intent with no flags and start id 1.
        ServiceController<AudioCacheService> controller = track(Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1));
        AudioCacheService service = controller.get();
        // Still QUEUED here, because the downloader has only been asked for and not yet run.
        assertEquals(CacheItem.State.QUEUED, service.getCacheItem(uri).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Running the requested downloader starts the fetch on its worker thread.
        runNext(FileDownloader.class);
        waitFor(CACHE + "DOWNLOADED");

        // STATUS_CHANGE broadcasts are filtered out, leaving the two cache events in order.
        assertEquals(Arrays.asList(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED"), cacheActions());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        Intent progress = last(FD + "PROGRESS");
        // The last progress report shows 100,000 of 100,000 bytes, so progress ends at the full
        // length.
        assertEquals((long) track.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertEquals((long) track.length, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        // Exactly one request, and it asked for any audio type.
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.saved);
        File file = new File(service.getCachePath(uri));
        assertEquals(file.getPath(), last(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(Arrays.equals(track, Files.readAllBytes(file.toPath())));
        // The autoplay PendingIntent was sent, so Robolectric records MainActivity as started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundRequestsDownloadOnceThenFindTrackAlreadyInCache() throws Exception {
        String uri = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = bind(controller);

        assertTrue(service.requestDownload(uri));
        // A second request while the first is queued still returns true but starts no second
        // downloader, as the null check after runNext shows.
        assertTrue(service.requestDownload(uri));
        runNext(FileDownloader.class);
        assertEquals(null, shadowOf(app).peekNextStartedService());
        waitFor(CACHE + "DOWNLOADED");
        assertTrue(service.isCached(uri));

        PendingIntent autoplay = PendingIntent.getActivity(app, 1, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // With the file already cached this call returns true and broadcasts ALREADY_IN_CACHE with
        // the path instead of fetching.
        assertTrue(service.download(uri, false, true, autoplay));
        waitFor(CACHE + "ALREADY_IN_CACHE");
        Intent already = last(CACHE + "ALREADY_IN_CACHE");
        assertEquals(uri, already.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(service.getCachePath(uri), already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(null, shadowOf(app).peekNextStartedService());
        // The already-cached answer leaves the item READY, not DOWNLOADED.
        assertEquals(CacheItem.State.READY, service.getCacheItem(uri).state);
        // Still a single fetch reached the server.
        assertEquals(1, acceptHeaders.size());
        // No download runs, so the download notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        ServiceController<AudioCacheService> controller = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = bind(controller);
        service.requestDownload(uri);
        // The downloader's controller is kept so the cancel intent reaches that same instance.
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // A progress broadcast means the first half has arrived and the transfer is in flight.
        waitFor(FD + "PROGRESS");
        assertEquals(CacheItem.State.DOWNLOADING, service.getCacheItem(uri).state);

        service.cancelDownload(uri);
        // Cancelling starts the downloader again with a CANCEL action rather than calling it; the
        // test delivers that intent by hand, as the system would.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.dorrazo.gus.azmi.offline.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // Lets the server finish sending so the worker's read returns and the cancel takes effect.
        slowRelease.countDown();
        // Runs all that was queued on the downloader's IntentService worker, then on the main
        // looper, so every resulting broadcast has been delivered.
        idleLooper("IntentService[FileDownloader]");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions().contains(FD + "CANCELLED"));
        assertFalse(actions().contains(CACHE + "ERROR"));
        assertFalse(actions().contains(CACHE + "DOWNLOADED"));
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        File file = new File(service.getCachePath(uri));
        assertFalse(file.exists());
        // No partial file is left anywhere in the cache directory.
        assertEquals(0, file.getParentFile().list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The next request downloads again rather than finding a partial file.
        service.requestDownload(uri);
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String uri = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = bind(controller);
        service.requestDownload(uri);
        runNext(FileDownloader.class);
        waitFor(CACHE + "DOWNLOADED");
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        Intent delete = new Intent(AudioCacheService.ACTION_DELETE);
        delete.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        // ACTION_DELETE goes to the same service instance that downloaded the file.
        controller.withIntent(delete).startCommand(0, 2);
        waitFor(CACHE + "DELETED");

        assertEquals(file.getPath(), last(CACHE + "DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // The item stays tracked, back in READY, with its file gone.
        assertEquals(CacheItem.State.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void refusedTypeFailedRequestAndShortBodyEndInError() throws Exception {
        ServiceController<AudioCacheService> controller = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = bind(controller);
        for (String path : Arrays.asList("/page.mp3", "/missing.mp3", "/short.mp3")) {
            String uri = base + path;
            // Cleared each round so events from the previous uri do not satisfy waitFor or the
            // checks.
            received.clear();
            service.requestDownload(uri);
            runNext(FileDownloader.class);
            waitFor(CACHE + "ERROR");

            Intent error = last(CACHE + "ERROR");
            // The error names the failing uri in EXTRA_FILE.
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertFalse(actions().contains(CACHE + "DOWNLOADED"));
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            // The whole cache directory is empty, so even the truncated body left no file.
            assertEquals(0, new File(service.getCacheDirectory()).list().length);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cacheIndexSurvivesSaveAndLoad() throws Exception {
        String uri = base + "/track.mp3";
        ServiceController<AudioCacheService> first = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = bind(first);
        service.requestDownload(uri);
        runNext(FileDownloader.class);
        waitFor(CACHE + "DOWNLOADED");
        String path = service.getCachePath(uri);

        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE);
        save.putExtra(AudioCacheService.EXTRA_FILENAME, CACHE_FILE);
        // Queues an AudioCacheSaver start for CACHE_FILE without running it yet.
        first.withIntent(save).startCommand(0, 2);
        // An item changes while the saver is still at work: a later save-if-changed still saves.
        Thread.sleep(5);
        // A new request changes the index while the save is pending; its downloader is started but
        // never run.
        service.requestDownload(base + "/missing.mp3");
        runNext(AudioCacheSaver.class);
        waitFor(CACHE + "SAVED");
        // Consuming the downloader's start here leaves the saver start as the next one for
        // runNext.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With ONLY_IF_CHANGED set the saver is still started, since the index changed after the
        // first save began.
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        first.withIntent(save).startCommand(0, 3);
        runNext(AudioCacheSaver.class);
        // Destroying the service and dropping the map leaves only the file on disk to restore
        // from.
        first.destroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);

        ServiceController<AudioCacheService> second = track(Robolectric.buildService(AudioCacheService.class).create());
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, CACHE_FILE);
        second.withIntent(load).startCommand(0, 1);
        runNext(AudioCacheLoader.class);
        waitFor(LOADER + "LOADED");
        // It was loaded while another cache was current; loading it again starts the loader again.
        second.withIntent(load).startCommand(0, 2);
        runNext(AudioCacheLoader.class);
        service = bind(second);
        // The loaded index is not current yet, so the uri is unknown until selectCache picks it.
        assertFalse(service.isItemTracked(uri));
        service.selectCache(CACHE_FILE);

        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        // The reloaded index gives the same cache path as before.
        assertEquals(path, service.getCachePath(uri));
        // Asking again finds the file on disk and fetches nothing.
        service.requestDownload(uri);
        waitFor(CACHE + "ALREADY_IN_CACHE");
    }

    @Test
    public void audioServicePlaysCachedCopyOfTrack() throws Exception {
        // Every data source gets a 3 s duration and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        String cachedUri = base + "/track.mp3";
        String liveUri = base + "/live";
        ServiceController<AudioCacheService> cacheController = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService cache = bind(cacheController);
        // Selecting the app's cache file starts its loader, which runs before any download.
        cache.selectCache(APP_CACHE_FILE);
        runNext(AudioCacheLoader.class);
        cache.requestDownload(cachedUri);
        runNext(FileDownloader.class);
        waitFor(CACHE + "DOWNLOADED");
        // After the download a saver run writes the index, which the third pass below reads.
        runNext(AudioCacheSaver.class);
        waitFor(CACHE + "SAVED");
        String cachedPath = cache.getCachePath(cachedUri);

        ServiceController<AudioService> audioController = track(Robolectric.buildService(AudioService.class).create());
        AudioService audio = audioController.get();
        audio.setPlaylist(new Playlist("cache_test/playlist_1", "Cache test", Arrays.asList(
                new AudioItem(cachedUri, "Cached", null, AudioItem.Source.STREAM),
                new AudioItem(liveUri, "Live", null, AudioItem.Source.STREAM))));
        // The cached track plays from the index in memory, then, as after a restart, from the saved one.
        int[] tracks = {0, 1, 0};
        for (int i = 0; i < tracks.length; i++) {
            // Third pass: the map in memory is dropped, so AudioService must find the cached copy
            // through the saved index.
            if (i == 2) AudioCacheService.putCacheMap(APP_CACHE_FILE, null);
            Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
            play.putExtra(AudioService.EXTRA_TRACK_INDEX, tracks[i]);
            audioController.withIntent(play).startCommand(0, i + 1);
            shadowOf(Looper.getMainLooper()).idle();
            // The player is read by reflection from the private player field.
            MediaPlayer player = ReflectionHelpers.getField(audio, "player");
            // Track 0 must play from the cached file path and track 1 from its live uri.
            assertEquals(DataSource.toDataSource(tracks[i] == 0 ? cachedPath : liveUri), shadowOf(player).getDataSource());
            assertTrue(audio.isPlaying());
            // Only the live track counts as streaming.
            assertEquals(tracks[i] == 1, audio.isStreaming());
        }
    }

    /** Destroyed after the test, so no receiver outlives it. */
    private <S extends Service> ServiceController<S> track(ServiceController<S> controller) {
        controllers.add(controller);
        return controller;
    }

    /**
     * Reaches the service through the binder's serviceRef rather than going through bindService.
     */
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** Starts the service that the code under test asked for, as the system would. */
    private <S extends Service> ServiceController<S> runNext(Class<S> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return track(Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }

    /**
     * Cache events without the STATUS_CHANGE broadcasts, which statuses() covers.
     */
    private List<String> cacheActions() {
        List<String> actions = new ArrayList<>();
        for (String action : actions()) {
            if (action.startsWith(CACHE) && !action.endsWith("STATUS_CHANGE")) actions.add(action);
        }
        return actions;
    }

    /**
     * State names from STATUS_CHANGE broadcasts, in arrival order.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE")) statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        }
        return statuses;
    }

    /**
     * Searches from the end, so the latest match wins; throws instead of returning null.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) return received.get(i);
        }
        throw new AssertionError("no " + action);
    }

    private void waitFor(String action) throws InterruptedException {
        waitUntil(() -> actions().contains(action));
    }

    /**
     * Polls every 5 ms for up to 10 s, idling the main looper each round so broadcasts posted from
     * worker threads get delivered.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
        }
    }

    /** Waits until the named background looper has run everything posted to it. */
    private static void idleLooper(String threadName) {
        // Matches by thread name, skipping dead threads; fails if no live looper has that name.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(threadName) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
                return;
            }
        }
        fail("no looper " + threadName);
    }
}
