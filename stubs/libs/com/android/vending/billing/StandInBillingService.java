// Stand-in for the Play Store billing service (not served here): a Service whose binder answers the in-app billing
// calls as a store where nothing has been paid. Billing is supported for "inapp" and "subs" at API versions 3 to 5;
// product details are the app's store products, read from products.json beside this file (each in the JSON form
// getSkuDetails returns, found by its "type" and "productId"); a buy intent is refused with
// BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE (3) unless a test set a purchase for that product with setPurchase, in
// which case the buy intent carries the purchase data that purchaseResultIntent also returns.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StandInBillingService extends Service {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /** The action of the intent inside a granted buy intent. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.standin.PURCHASE";

    private static final Map<String, String> products = readProducts();
    private static final Map<String, String[]> purchases = new HashMap<>();

    /** The store's products from products.json, each JSON detail keyed by its type and product id. */
    private static Map<String, String> readProducts() {
        Map<String, String> result = new HashMap<>();
        try (InputStream in = StandInBillingService.class.getResourceAsStream("products.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject product = list.getJSONObject(i);
                result.put(product.getString("type") + "|" + product.getString("productId"), product.toString());
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Lets the product be bought: its buy intent is granted and carries this purchase (for tests). */
    public static void setPurchase(String productId, String purchaseJson, String signature) {
        synchronized (purchases) {
            purchases.put(productId, new String[]{purchaseJson, signature});
        }
    }

    /** Forgets all purchases (for tests). */
    public static void reset() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    /**
     * The result data the purchase screen returns for a product set with setPurchase, or null when none was set
     * (for tests, to hand to the activity result).
     */
    public static Intent purchaseResultIntent(String productId) {
        String[] purchase;
        synchronized (purchases) {
            purchase = purchases.get(productId);
        }
        if (purchase == null) {
            return null;
        }
        Intent data = new Intent(ACTION_PURCHASE);
        data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
        data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        return data;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            boolean supported = apiVersion >= 3 && apiVersion <= 5 && ("inapp".equals(type) || "subs".equals(type));
            return supported ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle response = new Bundle();
            ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (ids == null) {
                response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
                return response;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String id : ids) {
                String json = products.get(type + "|" + id);
                if (json != null) {
                    details.add(json);
                }
            }
            response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            Intent purchase = purchaseResultIntent(sku);
            // Google Play grants a buy intent for any product it sells and shows its own purchase
            // screen; here only a product given a purchase with setPurchase gets one, and its
            // intent is the purchase result data, addressed to the app's own package.
            if (purchase == null) {
                response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return response;
            }
            Context context = getApplicationContext();
            purchase.setPackage(context.getPackageName());
            PendingIntent buyIntent = PendingIntent.getActivity(context, sku.hashCode(), purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            response.putParcelable("BUY_INTENT", buyIntent);
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
