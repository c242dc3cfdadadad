/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as local broadcasts. onStartCommand sees every incoming intent on the main thread, so it
 * handles a cancel at once by setting volatile flags on the service and on the current
 * ProgressListener. Other intents pass to onHandleIntent, which reads the extras, calls
 * downloadFile, then sends DOWNLOADED or CANCELLED. downloadFile sends DOWNLOADING, holds a WiFi
 * lock while DownloadUtils.download runs, and turns an IOException into an ERROR broadcast.
 * onCreate must run before any request, since every broadcast goes through broadcastManager.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service to download a file from the web. From URL and local file path must be specified and,
 * optionally, an Accept header, unacceptable MIME-types and whether or not to overwrite an
 * existing file.
 * <p/>
 * Error, progress and completion information is sent to the calling context via local broadcast
 * intents.
 */
public class FileDownloader extends IntentService {

    private static final String PACKAGE_NAME = "com.dorrazo.gus.azmi.offline";
    public static final String ACTION_PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADING = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED =  PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";

    /**
     * Private, so only code in this class can build a cancel intent; onStartCommand acts on it and
     * onHandleIntent skips it.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";

    /**
     * Identifies a request; onStartCommand compares a cancel's timestamp with the current
     * download's to drop stale cancels, and 0 means absent.
     */
    public static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";

    /**
     * Timestamp of the download in progress, written by the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced for each one; its cancelled flag is how a cancel
     * reaches the running transfer, through onProgress's return value.
     */
    volatile ProgressListener progressListener;
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy and checked once downloadFile returns; nothing here
     * sets it back to false.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request's extras are copied first, so receivers get their own extras back, then FROM_URI
     * is overwritten and ERROR_MESSAGE added.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        String action = ACTION_ERROR;
        String eFromUri = fromUri;
        String eErrorMessage = errorMessage;

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, eFromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, eErrorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        String action = ACTION_CANCELLED;
        String eFromUri = fromUri;

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, eFromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the written or already existing file, or null when either argument is null or an
     * IOException occurred after its ERROR broadcast; an IllegalArgumentException for an
     * undeterminable file name propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // If just directory was passed then extract the filename, as determined by the server,
            // from the fromURI.
            if (toFile.isDirectory()) {
                // Example: a directory /sdcard/x and a fromUri ending in /files/report.pdf give
                // the target /sdcard/x/report.pdf.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            // If file already exists and it's not ok to overwrite then just return.
            if (!overwrite && toFile.exists()) return toFile;
            // Allocate a WiFI lock so download isn't terminated by sleeping phone.
            WifiManager.WifiLock wifiLock =
                    ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            // The lock is not reference counted, so the single release in finally frees it; if
            // acquire is unsupported, the download goes on without the lock.
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Announce that the download is starting
                String localPath = toFile.getAbsolutePath();
                String action = ACTION_DOWNLOADING;
                String eFromUri = fromUri;
                String eLocalPath = localPath;

                // DOWNLOADING carries the resolved absolute path, which differs from the request's
                // EXTRA_TO_PATH when a directory was given.
                Intent intent = new Intent();
                intent.setAction(action);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, eFromUri);
                intent.putExtra(EXTRA_TO_PATH, eLocalPath);
                broadcastManager.sendBroadcast(intent);

                // A fresh listener per download starts uncancelled and gets a copy of the request,
                // so its progress broadcasts carry the request's extras.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                DownloadUtils.download(eFromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            }
            catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Runs on success and on any exception, including ones not caught here.
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        }
        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker thread see the cancel
        // through onProgress.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is acted on in onStartCommand; it is queued here only so that the
        // IntentService stops once its last request is done.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Stored before the download starts so a cancel arriving meanwhile can be compared with
        // it.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing URI or path ends the request with an ERROR broadcast carrying whatever fromUri
        // was given, possibly null.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        // A cancel takes precedence, so a file returned after it is reported as CANCELLED; a null
        // file with no cancel sends nothing here, as downloadFile already sent ERROR.
        if (cancelled) sendCancelledBroadcast(fromUri, intent);
        else if (file != null) {
            String action = ACTION_DOWNLOADED;
            String eFromUri = fromUri;
            String eLocalPath = file.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, eFromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, eLocalPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String eFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Ignore cancel requests older than the current download
                boolean timestampOk = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // By operator precedence, a cancel without a URI matches any download regardless
                // of timestamp; one with a URI needs a non-empty exact match with fromUri and
                // timestampOk.
                if (eFromUri == null || eFromUri.length() > 0 && eFromUri.equals(fromUri) && timestampOk) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Names the service's current fromUri, not the one in the cancel request, so
                    // for a URI-less cancel it is whatever was last set, possibly null.
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to the IntentService queue, so a cancel also
        // reaches onHandleIntent later.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays DownloadUtils progress callbacks as PROGRESS broadcasts and hands the cancel flag
     * back to the download.
     */
    final class ProgressListener implements DownloadUtils.Listener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no broadcast is sent and the method returns true.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final int getProgressInterval() {
            // Example: 100 MB total gives 5,242,880 bytes; 10 MB gives 524,288, so the
            // 2,097,152-byte floor applies; before setTotalBytes, totalBytes is 0 and the floor is
            // used.
            double size = totalBytes * 0.05; // Give progress every 5% or 2MB, whichever is bigger
            return Math.max((int) size, 2097152);
        }
    }
}
