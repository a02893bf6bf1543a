package com.jalsaro.suaraadzanmerduoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, ERROR or CANCELLED (AudioCacheService's receiver names). The bytes go to a
 * ".part" file that is renamed to TO_PATH only when complete, so no partial file is left there.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent carries the FROM_URI to stop, and it acts only on the download that is
     * running.
     */
    private static final String ACTION_CANCEL = "com.jalsaro.suaraadzanmerduoffline.FileDownloader.action.CANCEL";

    /**
     * Receivers must match these action strings exactly; each broadcast carries FROM_URI and
     * TO_PATH, and ERROR also carries ERROR_MESSAGE.
     */
    private static final String BROADCAST_DOWNLOADED = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.jalsaro.suaraadzanmerduoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.suaraadzanmerduoffline.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.jalsaro.suaraadzanmerduoffline.extra.AUTOPLAY";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.suaraadzanmerduoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.example.suaraadzanmerduoffline.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.suaraadzanmerduoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.suaraadzanmerduoffline.extra.ERROR_MESSAGE";

    /**
     * Applies to connecting and to each single read, not to the whole download.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /** The URI being downloaded on the worker thread, null between downloads. */
    private volatile String activeUri;
    /**
     * Written on the main thread and read by the worker's copy loop; volatile makes the write
     * visible there.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel is handled here, on the main thread, because onHandleIntent would reach it only after
     * the running download. It marks the download of that URI, if it is the running one, and the
     * copy loop stops at its next read (a stalled read ends with the read timeout). The
     * connection is not closed from here: on some hosts that waits for the read in progress. The
     * intent still goes to the queue, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.equals(activeUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // Both extras are required, and a missing one ends in ERROR before any network use.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, toPath, "Nothing to download");
            return;
        }
        final File target = new File(toPath);
        // Without overwrite, a file already at the path is the complete download of this URI.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            // AUTOPLAY is passed on to DOWNLOADED so the receiver can decide whether to play.
            sendBroadcast(broadcast(BROADCAST_DOWNLOADED, fromUri, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
            return;
        }
        final File part = new File(toPath + ".part");
        // Reset before activeUri is set: in the other order, a cancel arriving between the two
        // writes would be wiped out.
        cancelled = false;
        activeUri = fromUri;
        HttpURLConnection connection = null;
        try {
            final URLConnection urlConnection = new URL(fromUri).openConnection();
            // HTTPS connections are HttpURLConnection too; file and other schemes are refused
            // here.
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(fromUri, toPath, "Not an HTTP address: " + fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sent before getResponseCode, which connects, so DOWNLOADING also comes before a
            // connection failure's ERROR.
            sendBroadcast(broadcast(BROADCAST_DOWNLOADING, fromUri, toPath));

            final int code = connection.getResponseCode();
            // Any code but 200, including 204 and 206, ends as ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, toPath, "HTTP " + code + " for " + fromUri);
                return;
            }
            final String mimeType = mimeType(connection.getContentType());
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Entries in the list must be lower case and have no parameters, or they never match.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(fromUri, toPath, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }

            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so after a cancel at most one more buffer
                // of up to 8192 bytes is written.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Runs even when a read or write fails, and an IOException from close is handled
                // below like any other.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri, toPath));
                return;
            }
            // An earlier target is removed only once the new bytes are complete in the part file.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                broadcastError(fromUri, toPath, "Cannot write " + toPath);
                return;
            }
            sendBroadcast(broadcast(BROADCAST_DOWNLOADED, fromUri, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
        } catch (IOException e) {
            part.delete();
            // A cancelled download whose read then failed (timeout) still ends as cancelled.
            if (cancelled) {
                sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri, toPath));
            } else {
                broadcastError(fromUri, toPath, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            // Cleared in every outcome, so a later cancel for this URI does nothing.
            activeUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The media type of a Content-Type header, without its parameters, in lower case. */
    private static String mimeType(String contentType) {
        if (contentType == null) return "";
        final int semicolon = contentType.indexOf(';');
        // For "Audio/MPEG; charset=x" this gives "audio/mpeg".
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    private Intent broadcast(String action, String fromUri, String toPath) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }

    private void broadcastError(String fromUri, String toPath, String message) {
        sendBroadcast(broadcast(BROADCAST_ERROR, fromUri, toPath).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
