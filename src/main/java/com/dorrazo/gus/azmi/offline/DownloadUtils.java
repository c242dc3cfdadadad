package com.dorrazo.gus.azmi.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download into a file. The body goes to a ".part" file beside the target, which is renamed
 * to the target only when complete, so a cancel or an error never leaves a partial file there.
 */
public class DownloadUtils {

    public interface Listener {
        /** Called first, with the content length, or 0 when it is unknown. */
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** Called with the bytes read so far, and once more at the end; true cancels. */
        boolean onProgress(long progressBytes);
    }

    private static final int TIMEOUT_MS = 30000;

    /**
     * Returns true when toFile holds the whole body, false when the listener cancelled. Throws
     * IOException on a failed request, a content type in unacceptableMimeTypes, or a write error.
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            if (listener != null) listener.setTotalBytes(totalBytes);
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                int interval = listener != null ? Math.max(listener.getProgressInterval(), 1) : Integer.MAX_VALUE;
                long nextProgress = interval;
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextProgress) {
                        nextProgress = progressBytes + interval;
                        if (listener.onProgress(progressBytes)) return false;
                    }
                }
            }
            if (totalBytes > 0 && progressBytes != totalBytes) {
                throw new IOException("Incomplete download, " + progressBytes + " of " + totalBytes + " bytes: " + fromUri);
            }
            if (listener != null && listener.onProgress(progressBytes)) return false;
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile.getPath());
            }
            complete = true;
            return true;
        } finally {
            if (!complete) partFile.delete();
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }
}
