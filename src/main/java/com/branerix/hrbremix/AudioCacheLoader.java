package com.branerix.hrbremix;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files folder, registers its map with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, passing
 * EXTRA_MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends CacheIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.open(this, filename));
            send(reply("LOADED", request));
        } catch (FileNotFoundException e) {
            send(reply("FILE_NOT_FOUND", request));
        } catch (IOException | RuntimeException e) {
            sendError(request, e);
        }
    }
}
