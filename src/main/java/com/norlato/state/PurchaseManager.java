/*
 * Keeps the signed-in user's current program purchase in one shared instance and reloads it from
 * the server when needed. registerReceivers sets up the triggers. A login or app-language intent
 * refetches the purchase. So does a system locale change while the app language follows the
 * system, and so do some USER_PASS updates. A logout clears it. Every change goes through
 * setCurrentPurchase, which broadcasts only when the value really differs, and the refreshing flag
 * follows the fetch task so isIdle can report a load in progress.
 */
package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.update.PurchaseUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.i.TimePassTask;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Manages data for current program purchase state.
 */
public final class PurchaseManager {

    //region Holders
    private static class PurchaseManagerHolder {
        /**
         * The holder class, and with it the instance, is initialised the first time getInstance
         * reads this field, once and under the JVM's class-initialisation lock.
         */
        public static PurchaseManager instance = new PurchaseManager();
    }
    //endregion

    //region Singleton
    public static PurchaseManager getInstance() {
        return PurchaseManagerHolder.instance;
    }

    private PurchaseManager() {
        // Singleton constructor
    }
    //endregion

    //region Fields
    private ProgramPurchase currentPurchase;
    //endregion

    //region State
    private boolean refreshing;
    //endregion

    private final IntentReceiverBase loginReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            refreshPurchase();
        }
    };

    private final IntentReceiverBase logoutReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            setCurrentPurchase(null);
        }
    };

    private final IntentReceiverBase localeReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            // An explicitly chosen app language ignores system locale changes. Otherwise the
            // purchase is refetched only when the resolved app language now matches the system
            // language.
            if (!AppLocale.isLanguageUnset()) return;

            Locale systemLocale = AppLocale.getSystemLocale();
            Locale appLocale = AppLocale.getAppLocale();
            String systemLanguage = systemLocale.getLanguage();
            String appLanguage = appLocale.getLanguage();
            if (Objects.equals(systemLanguage, appLanguage)) {
                refreshPurchase();
            }
        }
    };

    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        // One receiver handles both login and app-language changes, since each only needs
        // refreshPurchase.
        filter.addAction("ApplicationState.ACTION_LOGIN");
        filter.addAction("ACTION_APP_LANGUAGE_CHANGED");
        loginReceiver.registerLocal(filter);
        logoutReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGOUT"));
        localeReceiver.registerGlobal(new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Subscribe for time pass updates
        UpdatesManager.getInstance().addListener(new UpdatesManager.UpdateListener(UpdateObjectType.USER_PASS) {

            @Override
            public void onUpdates(List<Update> updates) {
                if (!updates.isEmpty()) {
                    // Only the last update in the batch is used, and earlier ones in the same
                    // batch are ignored.
                    PurchaseUpdate lastUpdate = (PurchaseUpdate) updates.get(updates.size() - 1);
                    ProgramPurchase updatedPurchase = lastUpdate.getObject();
                    if (updatedPurchase == null) return;
                    // A completed pass is not stored; it triggers a full refetch. Any other pass
                    // replaces the stored value without a network call.
                    if (updatedPurchase.isCompleted()) {
                        refreshPurchase();
                    } else {
                        setCurrentPurchase(updatedPurchase);
                    }
                }
            }
        });
    }

    /**
     * <p>Loads user's current purchase from server.</p>
     */
    public void refreshPurchase() {
        // Uses no listener, so the result reaches other code only through the broadcast sent by
        // setCurrentPurchase.
        fetchPurchase(null);
    }

    /**
     * <p>Loads user's current purchase from server.</p>
     *
     * @param listener    Listener with callback methods
     */
    public void fetchPurchase(final PurchaseListener listener) {
        TimePassTask task = new TimePassTask();
        NorlaToApplication.getInstance().getTaskManager().execute(task, new TaskListener<ProgramPurchase>() {

            @Override
            protected void onStart() {
                super.onStart();
                refreshing = true;
            }

            @Override
            protected void onSuccess(ProgramPurchase purchase) {
                super.onSuccess(purchase);
                // The purchase is stored and broadcast before the listener runs, so a listener
                // calling getCurrentPurchase already sees it.
                setCurrentPurchase(purchase);
                refreshing = false;
                if (listener != null) {
                    listener.onPurchaseLoaded(purchase);
                }
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                // On failure the stored purchase stays unchanged and the error goes only to the
                // listener, if one was given.
                refreshing = false;
                if (listener != null) {
                    listener.onPurchaseError(e);
                }
            }
        });
    }

    /**
     * <p>Gets current program purchase.</p>
     *
     * @return   Program purchase
     */
    public ProgramPurchase getCurrentPurchase() {
        return currentPurchase;
    }

    /**
     * <p>Sets new program purchase instance and broadcasts intent.</p>
     *
     * @param purchase    Purchase instance (may be null)
     */
    private void setCurrentPurchase(ProgramPurchase purchase) {
        ProgramPurchase oldPurchase = currentPurchase;
        this.currentPurchase = purchase;
        // The field is always replaced, so an equal but newer instance is kept. An intent is sent
        // only when the values differ: null replacing null sends nothing, while logout after a
        // stored purchase does send one.
        if (!Objects.equals(purchase, oldPurchase)) {
            Intent intent = new Intent("TimePassManager.ACTION_TIME_PASS_CHANGED");
            BroadcastHelper.sendLocalBroadcast(intent);
        }
    }

    /**
     * <p>Checks if there are no operations in progress.</p>
     *
     * @return true if idle
     */
    public boolean isIdle() {
        // True before any fetch has started and after the last started fetch reports success or
        // failure.
        return !refreshing;
    }

    public interface PurchaseListener {

        void onPurchaseLoaded(ProgramPurchase purchase);

        void onPurchaseError(Exception e);
    }
}
