/*
 * Caches category objects by id, filling them from CategoriesTask. The cache is reloaded when a
 * local login or app-language broadcast arrives, and when the system locale changes while no app
 * language is set and the system and app languages agree. addListener answers at once when the
 * cache is filled; otherwise it queues the listener and starts a load. Queued listeners are
 * notified and dropped after the task succeeds or fails, and they receive the cache as it then
 * stands, which may be empty. registerReceivers must be called for these reloads to happen.
 */
package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.Category;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.CategoriesTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ConfigCache {

    /**
     * Despite its name, this receiver also handles ACTION_APP_LANGUAGE_CHANGED.
     */
    private final IntentReceiverBase loginReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            loadItems();
        }
    };

    private final IntentReceiverBase localeReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            // Reload when no app language is set and the system and app locale languages match
            if (AppLocale.isLanguageUnset()) {
                Locale systemLocale = AppLocale.getSystemLocale();
                Locale appLocale = AppLocale.getAppLocale();
                // Only the language codes are compared, so "en-US" and "en-GB" count as a match.
                if (Objects.equals(systemLocale.getLanguage(), appLocale.getLanguage())) {
                    loadItems();
                }
            }
        }
    };

    // Cache
    private final Map<String, Category> cache = new HashMap<>();

    // Temporary Holder of Listeners
    private final List<Listener> pendingListeners = new ArrayList<>();

    public static ConfigCache getInstance() {
        return InstanceHolder.instance;
    }

    private ConfigCache() {
    }

    public void registerReceivers() {
        IntentFilter local = new IntentFilter();
        local.addAction("ApplicationState.ACTION_LOGIN");
        local.addAction("ACTION_APP_LANGUAGE_CHANGED");
        loginReceiver.registerLocal(local);

        IntentFilter global = new IntentFilter();
        global.addAction(Intent.ACTION_LOCALE_CHANGED);
        localeReceiver.registerGlobal(global);
    }

    public void addListener(Listener listener) {
        // If Cache not Filled, Add them to Pending List so they are notified once loaded
        if (!cache.isEmpty()) {
            listener.onCategoriesLoaded(cache);
        } else {
            pendingListeners.add(listener);
            // Each call on an empty cache starts another load; whichever load finishes first
            // notifies every listener queued so far.
            loadItems();
        }
    }

    public Category getCachedValue(String key) {
        return cache.get(key);
    }

    private void loadItems() {
        CategoriesTask task = new CategoriesTask();
        NorlaToApplication.getInstance().getTaskManager().execute(task, new TaskListener<CategoriesTask.Result>() {
            @Override
            protected void onSuccess(CategoriesTask.Result result) {
                super.onSuccess(result);
                cacheItems(result.categories);
                for (Listener listener : pendingListeners) {
                    listener.onCategoriesLoaded(Collections.unmodifiableMap(cache));
                }
                // The queue is cleared after notifying, so each queued listener is called only
                // once.
                pendingListeners.clear();
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                // On failure the cache keeps its earlier contents, so listeners get the old
                // categories or an empty map.
                for (Listener listener : pendingListeners) {
                    listener.onCategoriesLoaded(Collections.unmodifiableMap(cache));
                }
                pendingListeners.clear();
            }
        });
    }

    private void cacheItems(List<Category> categories) {
        // The cache is fully replaced: categories missing from the new result disappear, and
        // categories with a null id are skipped.
        cache.clear();
        for (Category category : categories) {
            if (category.getId() != null) {
                cache.put(category.getId(), category);
            }
        }
    }

    public interface Listener {
        void onCategoriesLoaded(Map<String, Category> cachedCategories);
    }

    private static class InstanceHolder {
        public static ConfigCache instance = new ConfigCache();
    }
}
