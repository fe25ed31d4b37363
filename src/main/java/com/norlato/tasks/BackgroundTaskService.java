package com.norlato.tasks;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;

/**
 * Android service that takes care of executing tasks on background threads.
 * 
 * This service configures a {@link NoOpCacheManager}, so the results of the tasks are not cached.
 */
public class BackgroundTaskService extends SpiceService {

    @Override
    protected com.octo.android.robospice.request.notifier.RequestListenerNotifier createRequestRequestListenerNotifier() {
        return new TaskListenerNotifier();
    }

    @Override
    public CacheManager createCacheManager(Application application) {
        // Results pass through NoOpCacheManager unchanged, so any caching must come from
        // CacheableTask.getCachedResult.
        return new NoOpCacheManager();
    }

    @Override
    public int getThreadCount() {
        return 3;
    }
    
    @Override
    protected com.octo.android.robospice.networkstate.NetworkStateChecker getNetworkStateChecker() {
        // DefaultSpiceListener returns true for every context and does nothing on the other
        // callback.
        return new DefaultSpiceListener();
    }

}
