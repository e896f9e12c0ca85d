/*
 * Downloads one URI per queued intent to a file or directory and reports each stage as a local
 * broadcast that repeats the caller's extras. IntentService runs onHandleIntent on its worker
 * thread, one intent at a time. onHandleIntent reads the request extras and calls downloadFile,
 * which holds a Wi-Fi lock around DownloadHelper.download, then reports DOWNLOADED. Progress
 * reaches receivers through a ProgressListener that DownloadHelper calls back. onStartCommand
 * handles cancel intents by matching them against the current job's URI and timestamp and flagging
 * both the service and the listener; onDestroy raises the same flags.
 */
package com.mivorio.dev58853.app253616;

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

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev58853.app253616.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev58853.app253616.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev58853.app253616.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev58853.app253616.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev58853.app253616.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev58853.app253616.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev58853.app253616.extra.ACCEPT_HEADER";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev58853.app253616.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev58853.app253616.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev58853.app253616.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev58853.app253616.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev58853.app253616.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev58853.app253616.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev58853.app253616.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev58853.app253616.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand, on the
     * main thread, reads or sets them.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Holds the current job's listener so that onStartCommand and onDestroy can flag it from
     * another thread; each download replaces it.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when uri or toPath is null or the download throws
     * IOException; IOException is reported here as ERROR.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File file = null;
        if (uri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                String name = URLUtil.guessFileName(uri, null, null);
                if (name == null) {
                    // This IllegalArgumentException is not an IOException, so it is thrown out of
                    // this method rather than broadcast as ERROR.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, name);
            }

            // With overwrite false, an existing file is returned untouched, with no DOWNLOADING
            // broadcast, and onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }

            // hold a Wi-Fi lock while the download runs
            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (lock != null) {
                    // With reference counting off, one release frees the lock however many times
                    // it was acquired.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toFile = file.getAbsolutePath();

                // broadcast starting
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Every broadcast first copies all of the caller's extras, so receivers can match
                // it to their request; the URI and path extras set after it override any copied
                // values.
                if (sourceIntent != null) broadcast.putExtras(sourceIntent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_TO_PATH, toFile);
                broadcastManager.sendBroadcast(broadcast);

                progressListener = new ProgressListener(uri, new Intent(sourceIntent));
                // The listener is passed in so that DownloadHelper can report progress and read
                // its cancel flag while the copy runs.
                DownloadHelper.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), sourceIntent);
                file = null;
            } finally {
                // Released only when held, because acquire may have failed or never been called.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) broadcast.putExtras(sourceIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) broadcast.putExtras(sourceIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the service and the running listener so that an active download can stop at its
        // next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent sourceIntent) {
        // A cancel is acted on in onStartCommand; the copy that super queues has nothing to
        // download and would otherwise end in an invalid-parameters ERROR.
        if (ACTION_CANCEL.equals(sourceIntent.getAction())) return;
        // A cancel applies to the job it matched; the jobs queued behind it still run.
        cancelled = false;
        fromUri = sourceIntent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp is 0, and 0 makes any cancel request for this URI pass the timestamp
        // test in onStartCommand.
        timestamp = sourceIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = sourceIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = sourceIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = sourceIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the caller asks
        // otherwise.
        boolean overwrite = sourceIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing source or target ends the job with an ERROR broadcast and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), sourceIntent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, sourceIntent);

        // onStartCommand has reported the cancel, so a file returned after it is not reported.
        if (cancelled) {
            return;
        }

        // A null file means the IOException path has already broadcast ERROR, so nothing more is
        // sent.
        if (file != null) {
            // broadcast downloaded
            String toFile = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) broadcast.putExtras(sourceIntent.getExtras());
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toFile);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches unless both timestamps are set and the cancel's is older: with
                // a job stamped 1000, a cancel stamped 900 is ignored, while 1000, 1200 or 0 all
                // match.
                boolean timestampOk = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A null URI cancels whatever job is current, an empty URI cancels nothing, and
                // any other URI must equal the current job's URI.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // The CANCELLED broadcast carries the fromUri field, which holds the most
                    // recent job's URI rather than the URI from the cancel intent.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // Every intent, cancels included, is still queued by IntentService and its return value is
        // kept.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adapts one download's callbacks into PROGRESS broadcasts and carries that download's cancel
     * flag.
     */
    final class ProgressListener implements DownloadHelper.Listener {

        private Intent sourceIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String uri, Intent intent) {
            fromUri = uri;
            sourceIntent = intent;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, downloadedBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10 MiB, or an unset total of 0, gives 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0, so PROGRESS broadcasts report a total of 0
            // and the buffer stays at 2 MiB.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends the running byte count and the total, plus the caller's extras, for receivers to
     * compute a percentage.
     */
    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) broadcast.putExtras(sourceIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
