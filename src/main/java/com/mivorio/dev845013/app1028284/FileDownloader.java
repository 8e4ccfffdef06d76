/*
 * Runs queued download requests one at a time on a background worker thread, writing a URI's
 * content to a file. It reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED through
 * local broadcasts, each carrying the request's extras plus the source URI. onHandleIntent reads
 * the request extras, and downloadFile holds a Wi-Fi lock while FileTransfer copies the data. The
 * inner listener turns progress callbacks into PROGRESS broadcasts. A CANCEL action is acted on at
 * once in onStartCommand, outside the queue, by setting volatile flags. The worker checks those
 * flags through the listener and again after the transfer returns.
 */
package com.mivorio.dev845013.app1028284;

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

    /**
     * Assigned in onCreate; every broadcast method sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand or onDestroy and read on the worker thread after
     * the transfer, hence volatile.
     */
    private volatile boolean cancelRequested;

    /**
     * URI of the request the worker is handling, set at the start of onHandleIntent; a CANCEL must
     * name this URI, or none, to take effect.
     */
    private volatile String fromUri;

    /**
     * Listener of the current transfer, kept in a field so a cancel arriving on another thread can
     * flag it while FileTransfer is still running.
     */
    volatile ProgressListener progressListener;

    /**
     * Timestamp extra of the current request, 0 when absent; compared with a CANCEL's timestamp so
     * cancels older than the request are ignored.
     */
    private volatile long timestamp;

    public FileDownloader() {
        // The name labels the IntentService's worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false.
     * Returns null on missing arguments or after an IOException, once ERROR has been broadcast. A
     * filename that cannot be guessed throws instead of returning.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a name guessed from the URI, e.g. a URI ending in
        // /docs/report.pdf yields report.pdf inside that directory.
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // An existing file is kept as is: no lock is taken and no DOWNLOADING or PROGRESS is sent,
        // yet the caller still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
            // The listener gets its own copy of the request intent, whose extras it echoes in
            // every PROGRESS broadcast.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            FileTransfer.transfer(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs after success, after an IOException and after any other exception, so the Wi-Fi
            // lock is not left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Every broadcast method builds the same shape: a fresh intent with the event action, the
     * default category and all extras of the request intent. The event's own extras are added
     * last, overwriting any request extras with the same keys.
     */
    private void broadcastCancelled(final String fromUri, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            //noinspection ConstantConditions
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(final String fromUri, final String intoPath, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            //noinspection ConstantConditions
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH", intoPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(final String fromUri, final String intoPath, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            //noinspection ConstantConditions
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH", intoPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String fromUri, final String errorMsg, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            //noinspection ConstantConditions
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer as cancelled, so its next onProgress call returns true and
        // the worker's later cancelRequested check sees it.
        cancelRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // onStartCommand has handled a CANCEL already; as a download it would only report ERROR.
        if ("com.mivorio.dev845013.app1028284.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the download starts, so a CANCEL handled meanwhile in
        // onStartCommand can be matched against this request.
        fromUri = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev845013.app1028284.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev845013.app1028284.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is missing.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.OVERWRITE", true);
        // A missing URI or target path is reported as ERROR here, before downloadFile is called.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel that arrived during the transfer wins over its result: CANCELLED is sent even
        // when a file came back, and no DOWNLOADED follows.
        if (cancelRequested) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file here means downloadFile already broadcast ERROR, so nothing more is sent.
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev845013.app1028284.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev845013.app1028284.extra.TIMESTAMP", 0L);
                // A cancel is stale only when both timestamps are set and the cancel's is older.
                // E.g. a request stamped 5000 ignores a cancel stamped 4000 but honours one
                // stamped 5000, 6000 or 0.
                boolean isValid = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                // A cancel without a URI matches any current download, and an empty URI never
                // matches. Otherwise the URI must equal the current one and pass the timestamp
                // check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValid)) {
                    cancelRequested = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the download being cancelled rather than the one in the
                    // cancel intent, which may be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent is passed on, so a CANCEL is queued too; onHandleIntent returns early for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileTransfer callbacks to PROGRESS broadcasts for one request, and hands the cancel
     * flag back to the transfer as onProgress's return value.
     */
    private final class ProgressListener implements FileTransfer.ProgressCallback {

        private Intent intent;

        private String fromUri;

        /**
         * Written on the main thread by onStartCommand or onDestroy, read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int reportInterval() {
            // Reports every 5% of the total, but at least every 2097152 bytes. E.g. a
            // 104857600-byte total gives 5242880, while 10485760 gives 524288, so the 2097152
            // floor is used; a total of 0 also gives 2097152.
            return Math.max(((int) (totalBytes * 0.05)), 2097152);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no further PROGRESS is sent and true is returned on every call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * TOTAL_BYTES carries whatever setTotalBytes last stored, 0 if it was never called.
     */
    private void broadcastProgress(final String fromUri, final long progress, final long total, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            //noinspection ConstantConditions
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PROGRESS_BYTES", progress);
        broadcastIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
