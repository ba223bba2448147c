package com.branerix.hrbremix;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.branerix.hrbremix.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem for each URI, at most maxSize of them. When
 * another item is added, the least recently used one goes, its file is deleted and the result is
 * reported to deleteCallback. Every status change goes to statusCallback. The methods are
 * synchronized because the helper services read and write maps on their worker threads; the
 * callbacks are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String uri, String path, boolean result);
    }

    /** Holds nothing: an item put into it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener.StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) return false;
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    /**
     * The app's audio folder on the device's storage. It needs no context, because the service
     * builds its map before it has one.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.branerix.hrbremix/files/audio").getPath();
    }

    /**
     * A file in getDirectory() named after the URI's last path segment, with only safe characters,
     * and the URI's hash before the extension, so that URIs ending alike get files of their own.
     */
    public String createFilePath(String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        final String name = segment == null ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        if (dot <= 0) dot = name.length();
        final String base = name.substring(0, Math.min(dot, 64));
        return new File(getDirectory(), base + "-" + Integer.toHexString(uri.hashCode()) + name.substring(dot)).getPath();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the item, or CacheItem.empty() for a URI the map does not hold. */
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return find(uri).cached;
    }

    /** The path the item is downloaded to, "" when it has none. */
    public synchronized String getFilePath(String uri) {
        return find(uri).path;
    }

    /** The path of the item's downloaded file, "" while there is none. */
    public synchronized String getItemFilePath(String uri) {
        final CacheItem item = find(uri);
        return item.cached && new File(item.path).exists() ? item.path : "";
    }

    public synchronized CacheItemStatus getStatus(String uri) {
        return find(uri).status;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    /** Gives the item size parts; added ones are READY. */
    public synchronized void setItemSize(String uri, int size) {
        final CacheItem item = item(uri);
        final int old = item.parts.length;
        item.parts = Arrays.copyOf(item.parts, Math.max(size, 0));
        if (size > old) Arrays.fill(item.parts, old, size, CacheItemStatus.READY);
    }

    public void setStatus(String uri, CacheItemStatus status) {
        synchronized (this) {
            final CacheItem item = item(uri);
            if (item.status == status) return;
            item.status = status;
        }
        statusChanged(uri, status);
    }

    /** Sets the status of one part of an item; an index outside its size is ignored. */
    public void setStatusAt(String uri, int index, CacheItemStatus status) {
        synchronized (this) {
            final CacheItem item = items.get(uri);
            if (item == null || index < 0 || index >= item.parts.length || item.parts[index] == status) return;
            item.parts[index] = status;
        }
        statusChanged(uri, status);
    }

    /** Copies the other map's items into this one; where both hold a URI, the other's item wins. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes the items, least recently used first, as JSON to a file in the app's files folder. */
    public void save(Context context, String filename) throws IOException {
        final JSONArray json = new JSONArray();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) json.put(entry.getValue().toJson(entry.getKey()));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException, unreadable content
     * an IOException.
     */
    public static AudioCacheMap open(Context context, String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            final JSONArray json = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                final JSONObject item = json.getJSONObject(i);
                map.items.put(item.getString("uri"), CacheItem.fromJson(item));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem find(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The item of the URI, added when missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItemStatus status) {
        final CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(uri, status);
    }

    private void deleteFile(final String uri, final String path) {
        if (path == null || !new File(path).exists()) return;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean result) {
                final DeleteCallback callback = deleteCallback;
                if (callback != null) callback.onFileDeleted(uri, path, result);
            }
        }).execute(path);
    }
}
