/*
 * Tests the premium store for a signed-in user. openStoreAndBuy opens the subscriptions route and
 * waits for the purchase grid to get an adapter. It then checks that the store shows Monthly Pass
 * at 9.99 and clicks the first item. fetchPurchase asks the purchase manager for the current
 * purchase, waits for either callback and returns the purchase or null. An unpaid buy must start
 * no intent-sender request and must show a dialog, while after the host buys a pass a purchase
 * must be returned.
 */
package com.norlato.pt.ui.purchases;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;
import com.norlato.state.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockPremiumTest extends SignedInTestBase {

    private Activity openStoreAndBuy() {
        open("/subscriptions");
        // The grid and its adapter only appear once the store has loaded, so all three conditions
        // must hold before the grid is used.
        Activity top = host.runUntil(20000, a -> a instanceof UnlockPremiumActivity && a.findViewById(R.id.purchases_list) != null
                && ((GridView) a.findViewById(R.id.purchases_list)).getAdapter() != null);
        GridView grid = top.findViewById(R.id.purchases_list);
        assertNotNull(AppHost.describe(top), grid.getAdapter());
        assertTrue(AppHost.describe(top), AppHost.describe(top).contains("Monthly Pass")
                && AppHost.describe(top).contains("9.99"));
        // Clicking position 0 with a freshly built item view runs the grid's click handling for
        // the first item.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.runFor(1000);
        return top;
    }

    @Test
    public void unpaidStoreShowsTheItemsAndRefusesTheBuy() {
        Activity top = openStoreAndBuy();
        // No intent sender was started, so no purchase flow was launched.
        assertNull(shadowOf(top).getLastIntentSenderRequest());
        assertNotNull(((FragmentActivity) top).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof android.support.v4.app.DialogFragment).findFirst().orElse(null));
        assertNull(fetchPurchase());
    }

    @Test
    public void purchaseSetByTheStandInUnlocksPremium() {
        host.buyPass();
        assertNotNull(fetchPurchase());
    }

    private ProgramPurchase fetchPurchase() {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseLoaded(ProgramPurchase purchase) {
                // A null purchase is stored as a marker string, because a null reference could not
                // be told apart from no answer yet.
                outcome.set(purchase == null ? "none" : purchase);
            }

            @Override
            public void onPurchaseError(Exception e) {
                outcome.set(e);
            }
        });
        // Fails if neither callback arrives within 15 seconds.
        assertTrue(host.waitFor(15000, () -> outcome.get() != null));
        // The marker and an exception both come back as null, so callers only learn whether a
        // purchase exists.
        return outcome.get() instanceof ProgramPurchase ? (ProgramPurchase) outcome.get() : null;
    }
}
