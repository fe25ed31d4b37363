/*
 * Loads the items the logged-in user can buy from the purchase API, asks the billing helper for
 * the store products behind the PASS-type items, and pairs each store product with every item that
 * has the same product id. The billing query answers through a callback, so the task thread waits
 * on a private monitor until a callback notifies it or fifteen seconds pass. It then matches
 * whatever products were collected. The pairs are returned in a Result, whose class is the result
 * type handed to the CacheableTask base class.
 */
package com.norlato.tasks.purchasables;

import com.norlato.api.PurchaseApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.purchase.PurchasableItem;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.billing.BillingHelper;
import com.norlato.billing.SkuProduct;
import com.norlato.billing.exception.BillingException;
import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;
import com.norlato.purchase.PurchasePair;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

public final class PurchasableItemsTask extends CacheableTask {

    /**
     * Monitor that the task thread waits on and that both billing callbacks notify, one per task
     * instance.
     */
    private final Object lock = new Object();

    public PurchasableItemsTask() {
        super(Result.class);
    }

    @Override
    protected boolean canExecute() {
        // The task needs a logged-in user because load reads the auth session from
        // ApplicationState.
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException, InterruptedException {
        return load();
    }

    @Override
    protected String getName() {
        return "GetPurchasableItemsTask";
    }

    /**
     * Items are fetched first, then their store products, then the two are matched; if billing
     * fails or no answer comes in time, the product list is empty and the Result holds no pairs.
     */
    protected Result load() throws NorlaToApiException, NetworkUnreachableException, InterruptedException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        List<PurchasableItem> items = PurchaseApi.getInstance()
                .getPurchasableItems(session, distinctId);

        List<SkuProduct> products = loadSkuProducts(items);

        return new Result(matchItems(items, products));
    }

    private List<SkuProduct> loadSkuProducts(List<PurchasableItem> items) throws InterruptedException {
        // Only PASS items are queried, and their ids are lowercased because matchItems compares
        // the store id with the lowercased item id, so item id "Pass.Monthly" is queried as
        // "pass.monthly".
        final List<String> skus = new ArrayList<>(items.size());
        for(PurchasableItem item : items) {
            if(PurchasableItem.PurchasableType.PASS == item.getPurchasableType()) {
                skus.add(item.getProductId().toLowerCase());
            }
        }

        final List<SkuProduct> results = new ArrayList<>();
        BillingHelper.queryProducts(CoreApplication.getInstance(),
                skus, new BillingHelper.BillingCallback<List<SkuProduct>>() {
                    @Override
                    public void onSuccess(List<SkuProduct> result) {
                        // Products are added before notifyAll, so the waiting thread finds them in
                        // the list once it wakes.
                        results.addAll(result);
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onFailure(BillingException e) {
                        // A billing failure is only logged; the waiter still wakes and returns an
                        // empty list.
                        Logger.logException(getName(), e);

                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });

        synchronized (lock) {
            // Waits at most 15000 ms; when the time runs out, whatever the list holds, possibly
            // nothing, is returned.
            lock.wait(15000); // timeout
        }
        return results;
    }

    /**
     * Compares every product with every item, which costs products times items comparisons; an
     * item matched by two products gives two pairs, and pairs with a null id on either side are
     * skipped. Example: product "pass.monthly" and item "Pass.Monthly" give one pair.
     */
    private static List<PurchasePair> matchItems(List<PurchasableItem> items, List<SkuProduct> skuProducts) {
        List<PurchasePair> purchaseEntries = new ArrayList<>();

        for(SkuProduct sku : skuProducts) {
            for(PurchasableItem item : items) {
                if(sku.getProductId() != null && item.getProductId() != null &&
                        sku.getProductId().equals(item.getProductId().toLowerCase())) {
                    purchaseEntries.add(new PurchasePair(sku, item));
                }
            }
        }

        return purchaseEntries;
    }

    public static class Result {
        /**
         * Stored as given, without a copy.
         */
        public final List<PurchasePair> entries;

        public Result(List<PurchasePair> entries) {
            this.entries = entries;
        }
    }
}
