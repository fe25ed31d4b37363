/*
 * Base for tasks that make one favorites API call identified by a single string key: execute reads
 * the auth session and distinct ID and hands them to the subclass's fetch, which supplies getKey
 * to the API. canExecute returns true only while the user is logged in. executeWithPurchase starts
 * a FetchPurchaseTask and, alongside it, obtains the current purchase from PurchaseManager,
 * reporting both outcomes to one callback once each side has finished, in whichever order they
 * arrive.
 */
package com.norlato.tasks.g;

import com.norlato.api.FavoritesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.template.TemplateAssignment;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.PurchaseManager;
import com.norlato.tasks.CacheableTask;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;

/**
 * Base task for API calls that take a single key.
 *
 * @param <T> the result type
 */
public abstract class ApiTask<T> extends CacheableTask<T> {
    private final String key;

    /**
     * Private, so only classes nested in this file can extend ApiTask.
     */
    private ApiTask(final Class<T> resultClass, final String key) {
        super(resultClass);
        this.key = key;
    }

    protected String getKey() {
        return key;
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected String getName() {
        // The nested subclasses get their own simple class names here, e.g. "FetchPurchaseTask".
        return getClass().getSimpleName();
    }

    @Override
    protected T execute() {
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        return fetch(authSession, distinctId);
    }

    /**
     * Receives the session and distinct ID already looked up by execute; subclasses add the key
     * themselves.
     */
    protected abstract T fetch(final LoginResponse authSession, final String distinctId);

    public interface PurchaseCallback {
        void onResult(boolean success, ProgramPurchase program);
    }

    public static void executeWithPurchase(final TaskManager taskManager, final String key,
                                           final PurchaseCallback callback) {
        // Local abstract class declaring the shared flags, so the anonymous listener below can
        // both read and update them as fields of one object serving as task listener and purchase
        // listener.
        abstract class PurchaseWaiter extends TaskListener<TemplateAssignment>
                implements PurchaseManager.PurchaseListener {

            boolean purchaseDone;
            boolean templateDone;
            ProgramPurchase purchase;
            boolean success;
        }

        // reports to the callback once both the purchase and the task have finished
        final PurchaseWaiter listener = new PurchaseWaiter() {
            // success is set only here, so a failed task reports false even if the purchase
            // loaded.
            @Override protected void onSuccess(final TemplateAssignment result) {
                success = true;
                templateDone = true;
                notifyIfReady();
            }

            @Override protected void onFailure(final Exception e) {
                templateDone = true;
                notifyIfReady();
            }

            // purchase stays null when the purchase lookup fails, so the callback can receive
            // success with a null purchase.
            @Override public void onPurchaseLoaded(final ProgramPurchase purchase) {
                this.purchase = purchase;
                purchaseDone = true;
                notifyIfReady();
            }

            @Override public void onPurchaseError(final Exception e) {
                purchaseDone = true;
                notifyIfReady();
            }

            // Fires only after both flags are set; e.g. purchase loaded first, then task succeeds,
            // gives onResult(true, purchase).
            void notifyIfReady() {
                if (purchaseDone && templateDone) {
                    callback.onResult(success, purchase);
                }
            }
        };

        // A cached purchase is reported synchronously before the task starts, so purchaseDone is
        // already true and the task listener triggers the callback; otherwise fetchPurchase
        // reports later.
        if (PurchaseManager.getInstance().getCurrentPurchase() != null) {
            listener.onPurchaseLoaded(PurchaseManager.getInstance().getCurrentPurchase());
        } else {
            PurchaseManager.getInstance().fetchPurchase(listener);
        }

        // Started after the purchase side is set up, so the listener already carries any cached
        // purchase.
        taskManager.execute(new FetchPurchaseTask(key), listener);
    }

    public static class FetchPurchaseTask extends ApiTask<TemplateAssignment> {
        public FetchPurchaseTask(final String key) {
            super(TemplateAssignment.class, key);
        }

        @Override
        protected TemplateAssignment fetch(final LoginResponse authSession, final String distinctId) {
            return FavoritesApi.getInstance().getFavorite(authSession, distinctId, getKey());
        }
    }

    public static class RestorePurchaseTask extends ApiTask<TemplateAssignment> {
        public RestorePurchaseTask(final String key) {
            super(TemplateAssignment.class, key);
        }

        @Override
        protected TemplateAssignment fetch(final LoginResponse authSession, final String distinctId) {
            // Restore adds the favorite for the key, while FetchPurchaseTask only reads it and
            // ConsumePurchaseTask removes it.
            return FavoritesApi.getInstance().addFavorite(authSession, distinctId, getKey());
        }
    }

    public static class ConsumePurchaseTask extends ApiTask<Void> {
        public ConsumePurchaseTask(final String key) {
            super(Void.class, key);
        }

        @Override
        protected Void fetch(final LoginResponse authSession, final String distinctId) {
            FavoritesApi.getInstance().removeFavorite(authSession, distinctId, getKey());
            // Void result type, so null is the only value to return.
            return null;
        }
    }
}
