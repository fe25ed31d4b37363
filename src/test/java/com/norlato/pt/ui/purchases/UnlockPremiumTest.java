package com.norlato.pt.ui.purchases;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.android.vending.billing.StandInBillingService;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;
import com.norlato.state.PurchaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockPremiumTest extends SignedInTestBase {

    private static final String MONTH = "com.norlato.pass.month";

    /** Lets BillingHelper's bind to the Play Store's billing service reach the stand-in. */
    @Before
    public void wireBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        IBinder binder = Robolectric.buildService(StandInBillingService.class).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), binder);
        StandInBillingService.reset();
        StandInBillingService.putProduct("subs", MONTH, "{\"productId\":\"" + MONTH + "\",\"type\":\"subs\","
                + "\"price\":\"$9.99\",\"price_amount_micros\":\"9990000\",\"price_currency_code\":\"USD\","
                + "\"title\":\"Monthly Pass\",\"description\":\"All workouts\"}");
    }

    private Activity openStoreAndBuy() {
        open("/subscriptions");
        Activity top = host.runUntil(20000, a -> a instanceof UnlockPremiumActivity && a.findViewById(R.id.purchases_list) != null
                && ((GridView) a.findViewById(R.id.purchases_list)).getAdapter() != null);
        GridView grid = top.findViewById(R.id.purchases_list);
        assertNotNull(AppHost.describe(top), grid.getAdapter());
        assertTrue(AppHost.describe(top), AppHost.describe(top).contains("Monthly Pass"));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.runFor(1000);
        return top;
    }

    @Test
    public void unpaidStoreShowsTheItemsAndRefusesTheBuy() {
        Activity top = openStoreAndBuy();
        assertNull(shadowOf(top).getLastIntentSenderRequest());
        assertNotNull(((FragmentActivity) top).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof android.support.v4.app.DialogFragment).findFirst().orElse(null));
        assertNull(fetchPurchase());
    }

    @Test
    public void purchaseSetByTheStandInUnlocksPremium() {
        StandInBillingService.setPurchase(MONTH, "{\"orderId\":\"GPA.1234\",\"productId\":\"" + MONTH
                + "\",\"purchaseToken\":\"token-1\"}", "signature-1");
        AtomicBoolean submitted = new AtomicBoolean();
        IntentReceiverBase receiver = new IntentReceiverBase() {
            @Override
            protected void onIntentReceived(Intent intent) {
                submitted.set(true);
            }
        };
        receiver.registerLocal(new IntentFilter("SubmitPurchaseTask.ACTION_PURCHASE_SUBMITTED"));
        Activity top = openStoreAndBuy();
        ShadowActivity.IntentSenderRequest request = shadowOf(top).getLastIntentSenderRequest();
        assertNotNull(request);
        shadowOf(top).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                StandInBillingService.purchaseResultIntent(MONTH));
        assertTrue(host.waitFor(20000, submitted::get));
        receiver.unregisterLocal();
        assertNotNull(fetchPurchase());
    }

    private ProgramPurchase fetchPurchase() {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseLoaded(ProgramPurchase purchase) {
                outcome.set(purchase == null ? "none" : purchase);
            }

            @Override
            public void onPurchaseError(Exception e) {
                outcome.set(e);
            }
        });
        assertTrue(host.waitFor(15000, () -> outcome.get() != null));
        return outcome.get() instanceof ProgramPurchase ? (ProgramPurchase) outcome.get() : null;
    }
}
