package com.norlato.tasks;

import com.octo.android.robospice.persistence.CacheManager;

/**
 * The NoOpCacheManager is used by {@link BackgroundTaskService} to not cache any results; the data is
 * returned unchanged.
 */
class NoOpCacheManager extends CacheManager {

    /**
     * Returns the given data as is and ignores the key.
     */
    @Override
    public <T> T saveDataToCacheAndReturnData(T data, Object cacheKey) {
        return data;
    }
}
