package com.dorrazo.gus.azmi.offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast (v1) streaming server, where a playlist's live streams come from. Every
 * path serves its one stream, an endless WAV tone (16-bit mono PCM at the sample rate it is given),
 * in real time. To browsers (a User-Agent with "Mozilla"), /7.html serves the status page, computed
 * from the open stream connections and the settings:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Listeners beyond the maximum are turned away with 503.
 */
public class ShoutcastServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final String songTitle;
    private final int sampleRate;
    private final int maxListeners;
    /** The client address of each open stream connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    public ShoutcastServer(InetSocketAddress address, String songTitle, int sampleRate, int maxListeners) throws IOException {
        this.songTitle = songTitle;
        this.sampleRate = sampleRate;
        this.maxListeners = maxListeners;
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ShoutcastServer");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(address, 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public InetSocketAddress getAddress() {
        return server.getAddress();
    }

    /** kbit/s of the stream. */
    public int getBitrate() {
        return sampleRate * 16 / 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if ("/7.html".equals(exchange.getRequestURI().getPath()) && agent != null && agent.contains("Mozilla")) {
            sendStatus(exchange);
        } else {
            sendStream(exchange);
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (listeners) {
            body = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners).size() + "," + getBitrate() + "," + songTitle;
        }
        byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(getBitrate()));
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            out.flush();
            // A 440 Hz tone, sent a tenth of a second at a time.
            byte[] chunk = new byte[sampleRate / 10 * 2];
            long sample = 0;
            while (!Thread.currentThread().isInterrupted()) {
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
                    chunk[i] = (byte) value;
                    chunk[i + 1] = (byte) (value >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stopped.
        } finally {
            synchronized (listeners) {
                listeners.remove(client);
            }
            exchange.close();
        }
    }

    /** A WAV header for an endless stream: the sizes say "as long as it goes". */
    private byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }
}
