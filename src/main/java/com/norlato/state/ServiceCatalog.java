/*
 * Holds the list of auth services fetched by ServicesTask. The list is fetched again on login and
 * app-language broadcasts, and on system locale changes when no app language is set and the
 * languages agree. fetchServices lets a caller learn when a fetch ends. Until the first success
 * the list is empty, so findService returns null.
 */
package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.auth.Service;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.services.ServicesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ServiceCatalog {

    private final IntentReceiverBase loginReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            refreshServices();
        }
    };

    private final IntentReceiverBase localeReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            // Reload when no app language is set and the system and app locale languages match
            if (AppLocale.isLanguageUnset()) {
                Locale systemLocale = AppLocale.getSystemLocale();
                Locale appLocale = AppLocale.getAppLocale();
                if (Objects.equals(systemLocale.getLanguage(), appLocale.getLanguage())) {
                    refreshServices();
                }
            }
        }
    };

    // List of Services
    private List<Service> services = new ArrayList<>();

    public static ServiceCatalog getInstance() {
        return InstanceHolder.instance;
    }

    private ServiceCatalog() {
    }

    public void registerReceivers() {
        IntentFilter local = new IntentFilter();
        local.addAction("ApplicationState.ACTION_LOGIN");
        local.addAction("ACTION_APP_LANGUAGE_CHANGED");
        loginReceiver.registerLocal(local);
        // A one-action filter built directly, matching the locale filter in the other managers.
        localeReceiver.registerGlobal(new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public void refreshServices() {
        fetchServices(null);
    }

    public void fetchServices(final Callback callback) {
        ServicesTask task = new ServicesTask();
        NorlaToApplication.getInstance().getTaskManager().execute(task, new TaskListener<ServicesTask.Result>() {
            @Override
            protected void onSuccess(ServicesTask.Result result) {
                super.onSuccess(result);
                // The whole list reference is replaced; a failed fetch keeps the previous list.
                ServiceCatalog.this.services = result.services;

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);

                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * A linear scan that returns the first service whose key equals the argument; a null argument
     * never matches.
     */
    public Service findService(String key) {
        for (Service service : services) {
            if (service.getKey().equals(key)) {
                return service;
            }
        }
        return null;
    }

    public List<Service> getServices() {
        // Returns the stored list reference itself.
        return services;
    }

    private static class InstanceHolder {
        public static ServiceCatalog instance = new ServiceCatalog();
    }

    public interface Callback {
        void onError(Exception e);
        void onSuccess();
    }
}
