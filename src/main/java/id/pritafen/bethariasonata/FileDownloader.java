/*
 * Requests queue on the single worker thread, while onStartCommand runs on the main thread and
 * records each cancel in cancelTimes before the cancel intent joins the queue. onHandleIntent
 * checks that map before connecting and again after every buffer read, so a cancel reaches both
 * queued and running downloads. Between those checks it connects, filters by status and MIME type,
 * and streams the body to TO_PATH. The complete flag, set only after the final PROGRESS, decides
 * in the finally block whether the target file is deleted.
 */
package id.pritafen.bethariasonata;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; TOTAL_BYTES 0 when
 * the size is unknown), then DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED. Every broadcast
 * carries all extras of the request, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come
 * back to AudioCacheService. A response whose MIME type is in UNACCEPTABLE_MIME_TYPES ends in
 * ERROR. A file that is not completely downloaded is deleted.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel needs FROM_URI; without TIMESTAMP it uses the current time, so every request for
     * that URI stamped up to now is cancelled.
     */
    static final String ACTION_CANCEL = "id.pritafen.bethariasonata.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "id.pritafen.bethariasonata.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "id.pritafen.bethariasonata.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "id.pritafen.bethariasonata.FileDownloader.broadcast.CANCELLED";

    private static final String EXTRA_FROM_URI = "id.pritafen.bethariasonata.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "id.pritafen.bethariasonata.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "id.pritafen.bethariasonata.extra.ACCEPT_HEADER";
    /**
     * A request without TIMESTAMP reads as 0, so any cancel recorded for its URI cancels it.
     */
    private static final String EXTRA_TIMESTAMP = "id.pritafen.bethariasonata.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "id.pritafen.bethariasonata.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "id.pritafen.bethariasonata.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "id.pritafen.bethariasonata.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "id.pritafen.bethariasonata.extra.ERROR_MESSAGE";

    /**
     * Milliseconds between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * TIMESTAMP of the last CANCEL by URI. A request for that URI made at or before it is
     * cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * The name given to super names the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is recorded here, on the main thread, because onHandleIntent only sees it after
        // the running download has ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A second cancel for the same URI overwrites the stored time, even with a smaller
                // one.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (isCancelled(fromUri, timestamp)) {
            // Returning here, before the try, leaves any file at TO_PATH untouched and sends no
            // DOWNLOADING.
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }

        broadcast(intent, BROADCAST_DOWNLOADING);

        // TO_PATH must be set: File rejects a null path.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Stays false on every return inside the try, for a bad status, a refused type or a
        // cancel, so the finally block deletes whatever is at TO_PATH.
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 fails: 404 gives 4 here and a message such as "404 Not
            // Found"; a 304 fails too.
            if (responseCode / 100 != 2) {
                broadcastError(intent, responseCode + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && refused != null) {
                // Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg",
                // ignoring case; the ERROR message keeps the full header.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, contentType);
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown or beyond an int, which becomes
            // the 0 that TOTAL_BYTES uses for an unknown size.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0L;
            // Starting the clock here means the first PROGRESS comes only after 500 ms; a download
            // that ends sooner sends just the final one.
            long broadcastAt = System.currentTimeMillis();

            File dir = file.getParentFile();
            if (dir != null) {
                // A failed mkdirs surfaces as the IOException of FileOutputStream, which ends in
                // ERROR.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per buffer of up to 16384 bytes; the return runs the inner
                    // finally, closing both streams, then the outer one, which deletes the partial
                    // file.
                    if (isCancelled(fromUri, timestamp)) {
                        broadcast(intent, BROADCAST_CANCELLED);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    if (now - broadcastAt >= PROGRESS_INTERVAL) {
                        broadcastAt = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // The last PROGRESS shows the full size, so a progress bar ends full.
            broadcastProgress(intent, progressBytes, totalBytes);
            // Set only after both streams closed without error, so an IOException from a close
            // still deletes the file.
            complete = true;
            broadcast(intent, BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            // Some IOExceptions carry no message; then the class name, e.g.
            // "SocketTimeoutException", is sent instead.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                file.delete();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        // ConcurrentHashMap rejects a null key in get, hence the check; a request with no FROM_URI
        // is never cancelled.
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // With a cancel at 1000, requests stamped 900 or 1000 are cancelled and one stamped 1100
        // runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(request, BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(request, BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, action));
    }

    private Intent createBroadcast(Intent request, String action) {
        Intent intent = new Intent(action);
        // Every category of a broadcast must be in a receiver's IntentFilter, so receivers must
        // add CATEGORY_DEFAULT to theirs.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets a receiver tell which request a broadcast belongs to,
        // e.g. by FROM_URI.
        intent.putExtras(request);
        return intent;
    }
}
