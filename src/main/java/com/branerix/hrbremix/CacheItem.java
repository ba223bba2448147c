package com.branerix.hrbremix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an AudioCacheMap: the file the audio is downloaded to, whether it is there, and the
 * status of the item and of each of its parts (AudioCacheMap.setItemSize).
 */
public class CacheItem {

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.READY;
    public CacheItemStatus[] parts = new CacheItemStatus[0];

    /** A new item with no file: what a map answers for a URI it does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.parts = parts.clone();
        return item;
    }

    JSONObject toJson(String uri) throws JSONException {
        final JSONArray partNames = new JSONArray();
        for (CacheItemStatus part : parts) partNames.put(part.name());
        return new JSONObject().put("uri", uri).put("path", path).put("cached", cached)
            .put("status", status.name()).put("parts", partNames);
    }

    /** An unknown status name throws IllegalArgumentException. */
    static CacheItem fromJson(JSONObject json) throws JSONException {
        final CacheItem item = new CacheItem();
        item.path = json.optString("path");
        item.cached = json.optBoolean("cached");
        item.status = CacheItemStatus.valueOf(json.optString("status", item.status.name()));
        final JSONArray partNames = json.optJSONArray("parts");
        if (partNames != null) {
            item.parts = new CacheItemStatus[partNames.length()];
            for (int i = 0; i < item.parts.length; i++) item.parts[i] = CacheItemStatus.valueOf(partNames.getString(i));
        }
        return item;
    }
}
