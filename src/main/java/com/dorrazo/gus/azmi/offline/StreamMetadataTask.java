package com.dorrazo.gus.azmi.offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTcast server's status page, 7.html on the stream's
 * scheme, host and port. The page's body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page that cannot be read as such gives null; a failed fetch gives AudioResult.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLISECS = 10000;
    /** The page is one short line; nothing past this is read. */
    private static final int MAX_PAGE_CHARS = 8192;

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // SHOUTcast serves the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder html = new StringBuilder();
                try (Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1")) {
                    char[] buffer = new char[1024];
                    int count;
                    while (html.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                        html.append(buffer, 0, count);
                    }
                }
                return parse(html.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return AudioResult.empty();
        }
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    static AudioResult parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        AudioResult result = new AudioResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamName = fields[6];
        return result;
    }
}
