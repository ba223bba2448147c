package com.branerix.hrbremix;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an item's location into the app's cache folder on a worker thread. A failure is told to
 * onError first, with code -1 for an I/O failure or -3 for an HTTP failure. It always ends with
 * onLoaded, whose result holds the file, or no file when the download failed or was cancelled.
 */
final class Downloader implements Runnable {

    interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    final AudioItem item;
    private final File file;
    private final LoadListener listener;
    private volatile boolean cancelled;

    Downloader(Context context, AudioItem item, LoadListener listener) {
        this.item = item;
        String name = Uri.parse(item.location).getLastPathSegment();
        this.file = new File(context.getCacheDir(), name != null ? name : "track");
        this.listener = listener;
    }

    void start() {
        new Thread(this, "Downloader").start();
    }

    /** Stops the download; it then ends with a result that holds no file. */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        boolean loaded = false;
        try {
            loaded = download();
        } catch (IOException e) {
            listener.onError(e.toString(), -1);
        } finally {
            if (!loaded) {
                file.delete();
            }
            listener.onLoaded(new LoadResult(loaded ? file : null));
        }
    }

    private boolean download() throws IOException {
        URLConnection connection = new URL(item.location).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP location: " + item.location);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(15000);
        http.setReadTimeout(15000);
        try {
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                listener.onError("HTTP " + code + " " + http.getResponseMessage(), -3);
                return false;
            }
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return !cancelled;
        } finally {
            http.disconnect();
        }
    }
}
