/*
 * Tests the TrackInfoTask subclasses the player screen uses. StreamMetadataTask runs against a
 * local ShoutcastServer, while FileInfoTask and AssetInfoTask run against Robolectric's metadata
 * retriever, primed for a WAV file written to the app's files directory. Each run executes a task,
 * waits for its background work, drains the main looper so the listener callback lands, and
 * expects exactly one result. The tests check that failures still deliver AudioResult.empty(), and
 * pin down the rules StreamMetadataTask.parse applies to a status page.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<AudioResult> delivered = new ArrayList<>();
    /**
     * Every result the tasks deliver is appended here, in order.
     */
    private final TrackInfoTask.Listener listener = delivered::add;

    /** Runs the task as the player screen does and returns what its listener got. */
    @SafeVarargs
    private final <P> AudioResult run(TrackInfoTask<P> task, P... params) throws Exception {
        delivered.clear();
        // get waits up to 15 seconds for the background work. The listener is called on the main
        // looper, which the next line drains.
        task.execute(params).get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback per run, whether the task succeeds or fails.
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    /** A WAV file of a tenth of a second of silence (8 kHz, 16-bit mono) whose INFO chunk names it "Tone". */
    private static File writeWav(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Sizes: a 12-byte RIFF header, a 24-byte fmt chunk (8 plus 16), a 26-byte LIST chunk (8
        // plus 18), an 8-byte data header, and 1600 data bytes. The data is 8000 samples per
        // second times 2 bytes times 0.1 s, giving 1670 bytes with a RIFF size of 1662.
        ByteBuffer wav = ByteBuffer.allocate(12 + 24 + 26 + 8 + 1600).order(ByteOrder.LITTLE_ENDIAN);
        // fmt holds PCM format 1, one channel, 8000 Hz, 16000 bytes per second (8000 times 2), a
        // block of 2 bytes and 16 bits. LIST size 18 is INFO, INAM and its size, each 4 bytes,
        // plus 6 bytes of padded name.
        wav.put(ascii("RIFF")).putInt(wav.capacity() - 8).put(ascii("WAVE"))
                .put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put(ascii("LIST")).putInt(18).put(ascii("INFO")).put(ascii("INAM")).putInt(6).put(ascii("Tone\0\0"))
                .put(ascii("data")).putInt(1600);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole buffer is written, and the data bytes were never put, so they stay zero
            // and sound as silence.
            out.write(wav.array());
        }
        return file;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** What a device's retriever reads from the WAV file written above. */
    private static void addWavMetadata(DataSource source) {
        // The shadow retriever answers only for a registered data source, so each test registers
        // the same path or descriptor range the task reads.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        // The bitrate is given in bits per second, and the tests expect the result in kbit/s:
        // 128000 becomes 128.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
    }

    @Test
    public void streamTaskReportsTheServersListeners() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports. The title contains a
        // comma, to show it survives parsing.
        ShoutcastServer server = new ShoutcastServer(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "Artist - Song, live", 8000, 5);
        server.start();
        List<HttpURLConnection> clients = new ArrayList<>();
        try {
            String stream = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/;stream.wav";
            AudioResult idle = run(new StreamMetadataTask(listener), stream);
            assertEquals(0, idle.currentListeners);
            assertEquals(1, idle.online);
            assertEquals(5, idle.maxListeners);
            // getBitrate is 8000 times 16 divided by 1000, which is 128.
            assertEquals(server.getBitrate(), idle.bitrate);
            assertEquals("Artist - Song, live", idle.getStreamName());

            for (int i = 0; i < 2; i++) {
                HttpURLConnection client = (HttpURLConnection) new URL(stream).openConnection();
                clients.add(client);
                InputStream in = client.getInputStream();
                // Reading the 44-byte WAV header shows the connection is open; the server counts a
                // listener before sending headers.
                assertTrue(in.read(new byte[44]) > 0);
            }
            AudioResult busy = run(new StreamMetadataTask(listener), stream);
            assertEquals(2, busy.currentListeners);
            // Both clients connect from loopback, so the set of addresses gives one unique
            // listener while current and peak are 2.
            assertEquals(1, busy.uniqueListeners);
            assertEquals(2, busy.peakListeners);
        } finally {
            // Disconnecting ends the stream loops and stopping frees the port, even when an
            // assertion fails.
            for (HttpURLConnection client : clients) {
                client.disconnect();
            }
            server.stop();
        }
    }

    @Test
    public void failedFetchAndUnreadableFilesStillCallTheListener() throws Exception {
        ShoutcastServer server = new ShoutcastServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "", 8000, 1);
        // The address is read before start, and stopping closes the port, so the fetch fails.
        String stream = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        server.start();
        server.stop();
        // assertSame shows failures return the one shared empty result.
        assertSame(AudioResult.empty(), run(new StreamMetadataTask(listener), stream));

        // A device's retriever throws for a file it cannot read.
        String missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.mp3").getAbsolutePath();
        // Makes the shadow retriever throw for this path, as a device does for an unreadable file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException(missing));
        assertSame(AudioResult.empty(), run(new FileInfoTask(listener), missing));

        File unreadable = writeWav("unreadable.wav");
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(unreadable, ParcelFileDescriptor.MODE_READ_ONLY), 0, unreadable.length());
        // Makes the shadow retriever throw for this descriptor's whole range, from offset 0 to the
        // file length.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, unreadable.length()),
                new RuntimeException("setDataSource failed"));
        assertSame(AudioResult.empty(), run(new AssetInfoTask(listener), descriptor));
    }

    @Test
    public void assetTaskReadsWhatTheAssetHolds() throws Exception {
        File wav = writeWav("tone.wav");
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(wav, ParcelFileDescriptor.MODE_READ_ONLY), 0, wav.length());
        // Registers on the descriptor's file and the range from 0 to the length, the source
        // AssetInfoTask is expected to read.
        addWavMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, wav.length()));

        AudioResult result = run(new AssetInfoTask(listener), descriptor);

        assertEquals("Tone", result.getStreamName());
        assertEquals(128, result.bitrate);
    }

    @Test
    public void fileTaskReadsWhatTheFileHolds() throws Exception {
        File wav = writeWav("tone.wav");
        addWavMetadata(DataSource.toDataSource(wav.getAbsolutePath()));

        AudioResult result = run(new FileInfoTask(listener), wav.getAbsolutePath());

        assertEquals("Tone", result.getStreamName());
        assertEquals(128, result.bitrate);
    }

    @Test
    public void statusPageRules() {
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE; the title keeps its commas.
        AudioResult result = StreamMetadataTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,9,50,2,128,A, B</BODY></HTML>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("A, B", result.getStreamName());
        // A trailing comma with nothing after it gives an empty title rather than null.
        assertEquals("", StreamMetadataTask.parse("<html><body>0,0,0,32,0,64,</body></html>").getStreamName());

        // parse returns null for a body that is not the field list, for only six fields, for a
        // non-numeric count, and for text outside a body element.
        assertNull(StreamMetadataTask.parse("<html><body>Not Found</body></html>"));
        assertNull(StreamMetadataTask.parse("<html><body>1,1,1,32,1,128</body></html>"));
        assertNull(StreamMetadataTask.parse("<html><body>1,one,1,32,1,128,Song</body></html>"));
        assertNull(StreamMetadataTask.parse("1,1,1,32,1,128,Song"));
    }
}
