package com.branerix.hrbremix;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.putCacheMap) to that file in
 * the app's files folder, and answers SAVED, CANCELLED (no map registered) or ERROR. A foreground
 * service, started with ContextCompat.startForegroundService.
 */
public class AudioCacheSaver extends CacheIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            send(reply("CANCELLED", request));
            return;
        }
        try {
            map.save(this, filename);
            send(reply("SAVED", request));
        } catch (IOException | RuntimeException e) {
            sendError(request, e);
        }
    }
}
