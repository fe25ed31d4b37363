/*
 * Shows purchasable products in a grid, runs the billing flow for a tapped product, then submits
 * the receipt and waits for the server to confirm it. reloadData first checks for an existing
 * program purchase. If there is none, it loads the items and showProducts binds them to the grid.
 * A tap calls selectProduct, which starts BillingHelper.purchase. The result comes back in
 * onActivityResult, which stores pendingPurchase and goes through processPendingPurchase into
 * submitPurchase. submitPurchase enqueues a PurchaseResult, registers a local receiver and starts
 * a two-minute timeout. A matching broadcast leads to finishPurchase, which waits for a USER_PASS
 * update; the timeout leads instead to handlePurchaseFailure.
 */
package com.norlato.pt.ui.purchases;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.purchase.PurchasableItem;
import com.norlato.api.domain.purchase.PurchaseResult;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.billing.BillingHelper;
import com.norlato.billing.Purchase;
import com.norlato.billing.SkuProduct;
import com.norlato.billing.exception.BillingException;
import com.norlato.billing.exception.UserCanceledBillingException;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.SnackbarHelper;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.purchase.PurchasePair;
import com.norlato.state.PurchaseManager;
import com.norlato.state.SubmissionQueue;
import com.norlato.state.UpdatesManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.purchasables.PurchasableItemsTask;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A fragment that displays a list of purchasable items
 */
public class PurchasesFragment extends BaseFragment
{
    /**
     * Set to null after onPurchaseCompleted fires and in onDestroy, so completion is reported at
     * most once.
     */
    private PurchasesListener listener;

    private TextView placeholderView;
    private GridView productGrid;
    /**
     * Stays null until showProducts runs. processPendingPurchase and trackPurchaseResult use it to
     * map a purchase's product id back to its item.
     */
    private List<PurchasePair> products;

    /**
     * Holds only the purchase timeout, so removeCallbacksAndMessages(null) cancels it.
     */
    private Handler handler;

    /**
     * Created in submitPurchase, and dismissed on success or on failure.
     */
    private Snackbar processingSnackbar;

    private View shadowView;

    /** Currently pending purchase, the result of a successful add in the billing API */
    private Purchase pendingPurchase;

    /** The most recently selected product */
    private PurchasePair selectedProduct;

    /** For listening to the purchase complete update */
    private final UpdatesManager.UpdateListener purchaseUpdateListener = new UpdatesManager.UpdateListener(UpdateObjectType.USER_PASS)
    {
        // Runs for USER_PASS updates once finishPurchase has registered it, and it is the path to
        // onPurchaseCompleted.
        @Override
        public void onUpdates(List<Update> updates)
        {
            // Track completed purchase
            if (PurchasesFragment.this.pendingPurchase != null)
            {
                new AnalyticsManager.EventBuilder("Purchase Time - Premium")
                    .put("purchaseItem", PurchasesFragment.this.pendingPurchase.getProductId())
                    .put("purchaseId", PurchasesFragment.this.pendingPurchase.getOrderId())
                    .send();
            }

            // Clear listeners/handlers
            UpdatesManager.getInstance().removePollInterval(0L);
            // Undoes the zero poll interval and the listener registration that finishPurchase
            // added.
            UpdatesManager.getInstance().removeListener(this);
            // Cancels the two-minute timeout, so a success is not later reported as a failure as
            // well.
            PurchasesFragment.this.handler.removeCallbacksAndMessages(null);

            if (PurchasesFragment.this.processingSnackbar != null)
            {
                PurchasesFragment.this.processingSnackbar.dismiss();
            }
            ProgressDialogFragment.hideProgress(PurchasesFragment.this.getActivity());

            if (PurchasesFragment.this.listener != null)
            {
                PurchasesFragment.this.listener.onPurchaseCompleted();
                // Cleared so that a later update cannot report completion a second time.
                PurchasesFragment.this.listener = null;
            }
        }
    };

    /** Receiver for purchase result intents */
    private final IntentReceiverBase purchaseReceiver = new IntentReceiverBase()
    {
        @Override
        protected void onIntentReceived(Intent intent)
        {
            // The broadcast carries the id of the submitted product in the PRODUCT_ID extra.
            String productId = intent.getStringExtra("PRODUCT_ID");

            // Finish only when the submitted product matches the pending purchase
            if ((productId != null) &&
                (PurchasesFragment.this.pendingPurchase != null) &&
                (Objects.equals(productId, PurchasesFragment.this.pendingPurchase.getProductId())))
            {
                PurchasesFragment.this.finishPurchase();
                // The receiver is one-shot for a matching id. Broadcasts with other ids leave it
                // registered.
                this.unregisterLocal();
            }
        }
    };

    public PurchasesFragment()
    {
        // The handler is bound to the main looper, so the timeout Runnable runs on the UI thread
        // and may touch views.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public PurchasesFragment setListener(PurchasesListener listener)
    {
        this.listener = listener;

        return this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancels any pending timeout and the receiver, so neither can call back into a destroyed
        // fragment.
        this.handler.removeCallbacksAndMessages(null);
        this.purchaseReceiver.unregisterLocal();
        this.listener = null;

        ProgressDialogFragment.hideProgress(this.getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.f_purchases, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.placeholderView = view.findViewById(R.id.purchases_list_placeholder);

        this.productGrid = view.findViewById(R.id.purchases_list);
        this.productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item is read back through the adapter, so it is the same PurchasePair that
                // PurchaseAdapter shows at that position.
                PurchasePair item = (PurchasePair) parent.getAdapter().getItem(position);
                PurchasesFragment.this.selectProduct(item);
            }
        });

        this.shadowView = view.findViewById(R.id.unlock_premium_products_shadow);

        this.reloadData();
    }

    @Override
    public void reloadData()
    {
        super.reloadData();

        // A load error is treated the same as having no purchase, so the product list is still
        // offered.
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener()
        {
            @Override
            public void onPurchaseLoaded(ProgramPurchase programPurchase)
            {
                if (programPurchase != null)
                {
                    // User already has a program purchase
                    PurchasesFragment.this.placeholderView.setVisibility(View.VISIBLE);
                    if (PurchasesFragment.this.listener != null)
                    {
                        PurchasesFragment.this.listener.onPurchasesReady();
                    }
                }
                else
                {
                    // Only success is handled here, and it hands the entries, which may be null,
                    // to showProducts.
                    PurchasesFragment.this.getTasks().execute(
                        new PurchasableItemsTask(),
                        new TaskListener<PurchasableItemsTask.Result>()
                    {
                        @Override
                        protected void onSuccess(PurchasableItemsTask.Result result)
                        {
                            super.onSuccess(result);

                            PurchasesFragment.this.showProducts(result.entries);
                        }
                    });
                }
            }

            @Override
            public void onPurchaseError(Exception e)
            {
                // We do not know if the user has a program yet, so continue as if there is none
                this.onPurchaseLoaded(null);
            }
        });
    }

    /**
     * @param productEntries Products to show; null represents an error or no products available
     */
    private void showProducts(@Nullable List<PurchasePair> productEntries)
    {
        // If already showing products, update only if the count has changed
        if ((this.products != null) &&
                (productEntries != null) &&
                (this.products.size() == productEntries.size()))
        {
            // A list of the same size counts as unchanged even if its contents differ. For
            // example, reloading 2 entries while 2 are shown keeps the old adapter and sends no
            // analytics or listener callback.
            return;
        }

        // The list is stored even when it is null or empty. A later non-empty list then fails the
        // size check above and gets bound.
        this.products = productEntries;
        AnalyticsManager.ViewActionEvent presentedEvent = new AnalyticsManager.ViewActionEvent("Unlock Premium - Presented");

        if ((productEntries != null) && (productEntries.size() != 0))
        {
            PurchaseAdapter adapter = new PurchaseAdapter(productEntries);
            this.productGrid.setAdapter(adapter);
            this.productGrid.setVisibility(View.VISIBLE);

            // Entries are labelled by position: the first as monthly and the second as annual.
            // Each check guards lists shorter than that position.
            presentedEvent
                .put("monthly_price", productEntries.size() > 0 ? this.formatPrice(productEntries.get(0).getSku()) : "")
                .put("annual_price", productEntries.size() > 1 ? this.formatPrice(productEntries.get(1).getSku()) : "");

            // A purchase that came back while the products were still loading is taken up here.
            this.processPendingPurchase();
        }
        else
        {
            this.placeholderView.setText(R.string.purchases_products_not_available);
            this.placeholderView.setVisibility(View.VISIBLE);
        }

        presentedEvent.send();

        if (this.listener != null)
        {
            this.listener.onPurchasesReady();
        }

        // The shadow is shown in both branches, whether or not products were found.
        this.shadowView.setVisibility(View.VISIBLE);
    }

    private String formatPrice(SkuProduct product)
    {
        // Convert micro to decimal
        return BigDecimal.valueOf(product.getPrice()).movePointLeft(6).toString();
    }

    private void selectProduct(PurchasePair pair)
    {
        // The selection is recorded even when it is ignored, so trackDeclinedSubscription reports
        // the latest tap.
        this.selectedProduct = pair;
        // A stored pendingPurchase blocks new purchases until handlePurchaseFailure clears it.
        if (this.pendingPurchase != null)
        {
            Logger.log("PurchasesFragment", "Ignore product selection: processing purchase of product %s",
                    this.pendingPurchase.getProductId());
        }
        else
        {
            new AnalyticsManager.ViewActionEvent("Unlock Premium - Subscription - Tapped")
                .put("subscription_type", pair.getItem().getName())
                .put("price", this.formatPrice(pair.getSku()))
                .send();
            // The progress dialog stays up until one of the billing callbacks below hides it while
            // the fragment is attached.
            ProgressDialogFragment.showProgress(this.getActivity());

            // Call into the billing API to initiate purchase
            BillingHelper.purchase(this, pair.getSku(), new BillingHelper.BillingCallback<Void>()
            {
                @Override
                public void onSuccess(Void data)
                {
                    // The callback can arrive after the fragment has left its activity. In that
                    // case getActivity() is not usable.
                    if (!PurchasesFragment.this.isAdded() || PurchasesFragment.this.isDetached())
                    {
                        return;
                    }

                    ProgressDialogFragment.hideProgress(PurchasesFragment.this.getActivity());
                }

                @Override
                public void onFailure(BillingException e)
                {
                    Logger.log("PurchasesFragment", e);

                    if (PurchasesFragment.this.isAdded() && !PurchasesFragment.this.isDetached())
                    {
                        ProgressDialogFragment.hideProgress(PurchasesFragment.this.getActivity());

                        AlertDialogFragment.showInActivity(PurchasesFragment.this.getActivity(),
                                ErrorMessages.getErrorMessage((Context) PurchasesFragment.this.getActivity(), (Exception) e));
                    }
                    // The declined event is sent on any failure, even when the fragment is
                    // detached.
                    new AnalyticsManager.ViewActionEvent("Subscription Terms - Declined - Tapped")
                        .put("subscription_type", pair.getItem().getName())
                        .put("price", PurchasesFragment.this.formatPrice(pair.getSku()))
                        .send();
                }
            });

            // Sent right after the billing call starts, without waiting for either callback.
            new AnalyticsManager.ViewActionEvent("Subscription Terms - Presented")
                .put("subscription_type", pair.getItem().getName())
                .put("price", this.formatPrice(pair.getSku()))
                .send();
        }
    }

    private void processPendingPurchase()
    {
        if (this.pendingPurchase != null)
        {
            Logger.log("PurchasesFragment", "Processing purchase of product %s", this.pendingPurchase.getProductId());
            if (this.products != null)
            {
                for (PurchasePair pair : this.products)
                {
                    PurchasableItem item = pair.getItem();
                    // The item's id is lowercased but the purchase id is used as it is. For
                    // example, item "Premium_Monthly" matches purchase "premium_monthly".
                    if (this.pendingPurchase.getProductId().equals(item.getProductId().toLowerCase()))
                    {
                        // Attach the matching product to the pending purchase
                        this.pendingPurchase.setProduct(pair.getSku());
                        break;
                    }
                }

                // Hide the product list while we are trying to process
                this.productGrid.setVisibility(View.INVISIBLE);

                this.submitPurchase();
            }
            else
            {
                // The purchase stays pending, and showProducts calls back here once the products
                // arrive.
                Logger.log("PurchasesFragment", "Unable to process pending purchase: products are not loaded");
            }
        }
    }

    private void submitPurchase()
    {
        this.processingSnackbar = SnackbarHelper.makeSnackbar(this.getContext(), this.getView(), R.string.unlock_premium_processing_order,
            0);
        this.processingSnackbar.show();

        ProgressDialogFragment.showProgress(this.getActivity());

        // Prep for update and start waiting
        this.purchaseReceiver.registerLocal(new IntentFilter("SubmitPurchaseTask.ACTION_PURCHASE_SUBMITTED"));
        // The receiver is registered before the result is enqueued, so a quick broadcast is not
        // missed. The timeout of 2 minutes, or 120000 ms, is canceled by the USER_PASS listener or
        // by onDestroy.
        this.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Treat a timeout as a failure
                PurchasesFragment.this.handlePurchaseFailure();
            }
        }, TimeUnit.MINUTES.toMillis(2));

        // Submit the purchase result to the API
        PurchaseResult result = new PurchaseResult();
        result.setProductId(this.pendingPurchase.getProductId());
        result.setReceipt(this.pendingPurchase.getReceipt());
        result.setTransactionId(this.pendingPurchase.getOrderId());
        // The price is sent as the string of a double. For example, 4990000 micros becomes "4.99".
        result.setPrice(String.valueOf(BigDecimal.valueOf(this.pendingPurchase.getProduct().getPrice()).movePointLeft(6).doubleValue()));
        result.setCurrency(this.pendingPurchase.getProduct().getCurrency());
        result.setSignature(this.pendingPurchase.getSignature());
        // Submission happens in the queue. Its "SubmitPurchaseTask.ACTION_PURCHASE_SUBMITTED"
        // broadcast, with a PRODUCT_ID extra, wakes purchaseReceiver.
        SubmissionQueue.getInstance().enqueue(result);
    }

    private void finishPurchase()
    {
        // Success is tracked when the submission is confirmed, before the USER_PASS update
        // arrives.
        PurchasesFragment.this.trackPurchaseResult(true);

        // Listen for the user pass update and fetch updates immediately
        UpdatesManager.getInstance().addPollInterval(0L);
        // A zero poll interval plus the listener keeps this fragment waiting for the pass.
        // purchaseUpdateListener or handlePurchaseFailure removes both.
        UpdatesManager.getInstance().addListener(this.purchaseUpdateListener);

        // Fetches at once instead of waiting for the next poll.
        UpdatesManager.getInstance().fetchUpdates();
    }

    private void trackPurchaseResult(boolean success)
    {
        // Expects products and pendingPurchase to be set. Both callers reach this only after
        // submitPurchase, which needs both.
        for (PurchasePair pair : this.products)
        {
            PurchasableItem item = pair.getItem();
            if (this.pendingPurchase.getProductId().equals(item.getProductId().toLowerCase()))
            {
                Map<String, String> eventProperties = new HashMap<>();
                eventProperties.put("paid", String.valueOf(item.isPaid()));

                String type = null;
                // PASS and PROGRAM map to the event names. For example, a paid PROGRAM item sends
                // "Program Selected", then "Paid Program Selected" and "IAP TX Complete" with
                // paid=true and success=1.
                switch (item.getPurchasableType())
                {
                case PASS:
                    type = "Pass";
                    break;

                case PROGRAM:
                    type = "Program";
                    break;
                }

                String evtSelect = String.format("%s Selected", type);
                AnalyticsManager.getInstance().track(evtSelect, eventProperties);

                // "success" is added after the Selected event is sent, so only the paid and free
                // events carry it.
                eventProperties.put("success", String.valueOf(success ? 1 : 0));
                if (item.isPaid())
                {
                    String evtPaid = String.format("Paid %s Selected", type);
                    AnalyticsManager.getInstance().track(evtPaid, eventProperties);
                    AnalyticsManager.getInstance().track("IAP TX Complete", eventProperties);
                }
                else
                {
                    String evtFree = String.format("Free %s Selected", type);
                    AnalyticsManager.getInstance().track(evtFree, eventProperties);
                }

                // Only the first matching item is tracked.
                return;
            }
        }
    }

    private void handlePurchaseFailure()
    {
        // Tracked before pendingPurchase is set to null, because trackPurchaseResult reads it.
        this.trackPurchaseResult(false);

        if (this.pendingPurchase != null)
        {
            new AnalyticsManager.EventBuilder("Purchase Time - Premium - Failure")
                .put("purchaseItem", this.pendingPurchase.getProductId())
                .put("purchaseId", this.pendingPurchase.getOrderId())
                .send();
            // Clearing this lets selectProduct start a new purchase again.
            this.pendingPurchase = null;
        }

        if (this.processingSnackbar != null)
        {
            this.processingSnackbar.dismiss();
        }

        this.productGrid.setVisibility(View.VISIBLE);
        ProgressDialogFragment.hideProgress(this.getActivity());

        // Alert the user to the failure
        new AlertDialogFragment.AlertBuilder()
            .setMessageId(R.string.billing_error)
            .build()
            .showInManager(this.getFragmentManager());

        // Remove listeners/handlers
        UpdatesManager.getInstance().removePollInterval(0L);
        // Removes what finishPurchase added, in case the broadcast arrived before the timeout.
        UpdatesManager.getInstance().removeListener(this.purchaseUpdateListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // BillingHelper turns the activity result of the flow started in selectProduct into a
        // Purchase or a BillingException.
        BillingHelper.handlePurchaseResult(requestCode, resultCode, data, new BillingHelper.BillingCallback<Purchase>()
        {
            @Override
            public void onSuccess(Purchase data)
            {
                // We have a purchase
                PurchasesFragment.this.pendingPurchase = data;
                // If the products are not loaded yet, this only logs, and showProducts processes
                // the purchase later.
                PurchasesFragment.this.processPendingPurchase();
            }

            @Override
            public void onFailure(BillingException e)
            {
                Logger.log("PurchasesFragment", e);
                if (!PurchasesFragment.this.isAdded() || PurchasesFragment.this.isDetached())
                {
                    return;
                }

                ProgressDialogFragment.hideProgress(PurchasesFragment.this.getActivity());
                // A user cancel is not shown as an error. It is only tracked as declined.
                if (e instanceof UserCanceledBillingException)
                {
                    PurchasesFragment.this.trackDeclinedSubscription();
                }
                else
                {
                    AlertDialogFragment.showInActivity(PurchasesFragment.this.getActivity(),
                        ErrorMessages.getErrorMessage((Context) PurchasesFragment.this.getActivity(), (Exception) e));
                }
            }
        });
    }

    private void trackDeclinedSubscription()
    {
        AnalyticsManager.EventBuilder builder = new AnalyticsManager.EventBuilder("Subscription Terms - Declined - Tapped");
        // The product properties are added only after a tap has set selectedProduct.
        if (this.selectedProduct != null)
        {
            builder.put("subscription_type", this.selectedProduct.getItem().getName())
                .put("price", this.formatPrice(this.selectedProduct.getSku()));
        }

        builder.send();
    }

    /**
     * Implemented by the host of this fragment, which registers itself through setListener.
     */
    public interface PurchasesListener
    {
        /** Notifies listener when purchases are loaded and displayed, or when the user already has all relevant purchases */
        void onPurchasesReady();
        /**
         * Called once, when the USER_PASS update arrives after a confirmed submission.
         */
        void onPurchaseCompleted();
    }
}
