package com.branerix.hrbremix;

import android.content.Intent;
import android.text.TextUtils;

import com.branerix.hrbremix.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ACTION_SET_DOWNLOADED records EXTRA_KEY as cached and downloaded at EXTRA_PATH in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (in the map registered for it if there is one, else in the file's
 * contents), saves that file and answers SAVED with all the extras it was given, CANCELLED or
 * ERROR. A foreground service, started with ContextCompat.startForegroundService.
 */
public class AudioCacheUpdater extends CacheIntentService {

    static final String ACTION_SET_DOWNLOADED = "com.branerix.hrbremix.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_KEY = "com.branerix.hrbremix.extra.KEY";
    static final String EXTRA_PATH = "com.branerix.hrbremix.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = request.getStringExtra(EXTRA_KEY);
        final String path = request.getStringExtra(EXTRA_PATH);
        try {
            if (!ACTION_SET_DOWNLOADED.equals(request.getAction()) || TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
                throw new IllegalArgumentException("Nothing to record: " + request);
            }
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) map = openOrCreate(filename);
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
            send(reply("SAVED", request));
        } catch (IOException | RuntimeException e) {
            sendError(request, e);
        }
    }

    private AudioCacheMap openOrCreate(String filename) throws IOException {
        try {
            return AudioCacheMap.open(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }
}
