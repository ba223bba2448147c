package com.branerix.hrbremix;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH and answers DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. A reply of an unacceptable MIME type, an HTTP failure or an I/O error is an
 * ERROR. ACTION_CANCEL stops the download of its URI, running or waiting.
 */
public class FileDownloader extends CacheIntentService {

    static final String ACTION_CANCEL = "com.branerix.hrbremix.FileDownloader.action.CANCEL";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.branerix.hrbremix.extra.UNACCEPTABLE_MIME_TYPES";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    boolean command(Intent intent) {
        if (!ACTION_CANCEL.equals(intent.getAction())) return false;
        cancel(AudioCacheService.EXTRA_FROM_URI, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return true;
    }

    @Override
    void handle(Intent request) {
        send(reply("DOWNLOADING", request));
        try {
            send(reply(download(request) ? "DOWNLOADED" : "CANCELLED", request));
        } catch (IOException | RuntimeException e) {
            sendError(request, e);
        }
    }

    /**
     * Writes into a ".part" file that becomes the target file only when complete, so a download
     * that does not finish leaves no partial file and the file of an earlier download as it was.
     * Returns false when the download is cancelled before it ends.
     */
    private boolean download(Intent request) throws IOException {
        final File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        final File part = new File(file.getPath() + ".part");
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String type = connection.getContentType();
            final String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) throw new IOException("Unacceptable MIME type " + mimeType);

            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled()) return false;
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.nanoTime() - lastProgress >= PROGRESS_INTERVAL_NANOS) {
                        lastProgress = System.nanoTime();
                        send(reply("PROGRESS", request)
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (isCancelled()) return false;
            if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
            return true;
        } finally {
            connection.disconnect();
            part.delete();
        }
    }
}
