package com.branerix.hrbremix;

/**
 * Implemented by what follows the status of cache items (AudioCacheService). The changes
 * themselves arrive through a StatusCallback.
 */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
    }
}
