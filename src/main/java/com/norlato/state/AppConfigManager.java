package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.e.AppConfigTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Class to manage app config.
 */
public final class AppConfigManager {

    private AppConfig config;
    /**
     * Listeners waiting for a refresh to finish. Whichever refresh completes first, by success or
     * failure, notifies and clears all of them, including ones added after it started.
     */
    private List<ConfigListener> pendingListeners;

    /**
     * Interface to handle listening for config events
     */
    public interface ConfigListener {
        void onConfigLoaded(AppConfig config);
        void onConfigFailed(AppConfig config, Exception error);
    }

    ///////////
    // General Methods
    ///////////

    public AppConfigManager() {
        pendingListeners = new ArrayList<>();
    }

    /**
     * Get singleton instance
     */
    public static AppConfigManager getInstance() {
        return AppConfigManagerHolder.instance;
    }

    /**
     * Register for even updates
     */
    public void register() {
        // Reload config on login, logout, distinct id and app language changes
        IntentFilter filter = new IntentFilter();
        // Each of these broadcasts triggers a refresh through accountReceiver.
        filter.addAction("ApplicationState.ACTION_LOGIN");
        filter.addAction("ApplicationState.ACTION_LOGOUT");
        filter.addAction("DistinctIdStorage.ACTION_DISTINCT_ID_GENERATED");
        filter.addAction("ACTION_APP_LANGUAGE_CHANGED");
        accountReceiver.registerLocal(filter);

        // Register for global locale changes when app locale is not set
        localeReceiver.registerGlobal(new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Register for update events
        UpdatesManager.getInstance().addListener(new UpdatesManager.UpdateListener(UpdateObjectType.CONFIG) {
            @Override
            public void onUpdates(List<Update> updates) {
                refreshConfig();
            }
        });
    }

    ///////////
    // Accessor Methods
    ///////////

    /**
     * Get the config fields but will trigger a call to refresh config but though the listener
     * config may be null if not already loaded
     * @return
     */
    public AppConfig.NorlaToConfig getConfig() {
        // Null until a config has loaded. A stale config is still returned while a refresh runs.
        return getCurrentConfig() != null ? getCurrentConfig().getNorlaToConfig() : null;
    }

    /**
     * Get the config options but will trigger a call to refresh config but though the listener
     * config may be null if not already loaded
     */
    public AppConfig.DataPermissions getConfigOptions() {
        return getCurrentConfig() != null ? getCurrentConfig().getDataPermissions() : null;
    }

    /**
     * Add a listener. If config is already loaded, it will be called back right away. Otherwise,
     * it will be called back when the config is loaded.
     */
    public void addListener(ConfigListener listener) {
        // With a loaded, fresh config the listener is called synchronously on the caller's thread.
        // Otherwise it waits and a new refresh starts, even if one is already running.
        if (config != null && !isConfigStale()) {
            listener.onConfigLoaded(getCurrentConfig());
        } else {
            pendingListeners.add(listener);
            refreshConfig();
        }
    }

    /**
     * Gets the active config. This will check staleness and refresh it if need be.
     */
    private AppConfig getCurrentConfig() {
        // If we don't have a config or we've been on same session for too long, reload
        if (config == null || isConfigStale()) {
            // The refresh is asynchronous; this returns the current value without waiting.
            refreshConfig();
        }
        // Even if we're refreshing the config, we want to still give it since we already have it.
        // It will be stale, but will be better than just blocking
        return config;
    }

    /**
     * Resets the config, saves the config and notifies the app
     */
    private void storeConfig(AppConfig config) {
        this.config = config;
        // Reset our 'staleness' timer for the last time this config was updated
        AppStatePrefs.setLastConfigUpdate(System.currentTimeMillis());

        // Notify others that this has been updated
        BroadcastHelper.sendLocalBroadcast(new Intent("AppConfigManager.ACTION_CONFIG_CHANGED"));
    }

    /**
     * Check if the config is stale.
     */
    private boolean isConfigStale() {
        long lastUpdate = AppStatePrefs.getLastConfigUpdate();
        long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdate;
        // 600000 ms is ten minutes. If the wall clock moves backwards the difference goes
        // negative, and the config counts as fresh until the clock passes the stamp again.
        return timeSinceLastUpdate > 600000L;
    }

    /**
     * Refresh the config. Stores the loaded config and notifies the pending listeners
     */
    private void refreshConfig() {
        NorlaToApplication.getInstance().getTaskManager().execute(new AppConfigTask(), new TaskListener<AppConfig>() {
            @Override
            protected void onSuccess(AppConfig result) {
                super.onSuccess(result);

                // Stored before notifying, so listeners that call getConfig see the new value.
                storeConfig(result);

                // Notify any pending within this lifecycle
                for (ConfigListener listener : pendingListeners) {
                    listener.onConfigLoaded(result);
                }

                pendingListeners.clear();
            }

            @Override
            protected void onFailure(Exception error) {
                // Notify any pending within this lifecycle
                for (ConfigListener listener : pendingListeners) {
                    // Passes the previously loaded config, which is null if none has ever loaded.
                    listener.onConfigFailed(config, error);
                }

                pendingListeners.clear();
            }
        });
    }

    ///////////
    // Listeners
    ///////////

    /**
     * Account receiver for login/logout. Anytime a change occurs,
     * we need to reload the config.
     */
    private final IntentReceiverBase accountReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            refreshConfig();
        }
    };

    /**
     * Locale receiver that updates the config when the locale changes and the appLanguage is unset.
     */
    private final IntentReceiverBase localeReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            // Only when no app language is chosen; a chosen language ignores system locale
            // changes.
            if (AppLocale.isLanguageUnset()) {
                Locale systemLocale = AppLocale.getSystemLocale();
                Locale appLocale = AppLocale.getAppLocale();

                // Reload config only if the system language matches the app language
                if (Objects.equals(systemLocale.getLanguage(), appLocale.getLanguage())) {
                    // Refreshes only when the app locale's language matches the new system
                    // language.
                    refreshConfig();
                }
            }
        }
    };

    ///////////
    // Holder Class (provides lazy-loading)
    ///////////
    private static class AppConfigManagerHolder {
        public static AppConfigManager instance = new AppConfigManager();
    }
}
