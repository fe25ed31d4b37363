/*
 * Wraps the Google Play in-app billing service for querying product details and launching
 * purchases, and reports outcomes through a BillingCallback instead of throwing. Each public
 * request binds to the service and checks that both in-app products and subscriptions are
 * supported. It then runs one ServiceCall against the bound interface and unbinds inside the same
 * connection callback. Product queries split the id list into chunks, send one details request per
 * chunk and per type, and parse each JSON entry with Gson. A purchase launches the buy intent from
 * a Fragment with request code 1111, and the result must later be passed to handlePurchaseResult,
 * which checks for that same code.
 */
package com.norlato.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;

import com.android.vending.billing.IInAppBillingService;
import com.norlato.billing.exception.AlreadyPurchasedBillingException;
import com.norlato.billing.exception.BillingException;
import com.norlato.billing.exception.BillingUnavailableBillingException;
import com.norlato.billing.exception.InternalBillingException;
import com.norlato.billing.exception.InvalidRequestBillingException;
import com.norlato.billing.exception.InvalidResponseBillingException;
import com.norlato.billing.exception.ItemUnavailableBillingException;
import com.norlato.billing.exception.ServiceUnavailableBillingException;
import com.norlato.billing.exception.UserCanceledBillingException;
import com.norlato.core.logging.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All members are static and the class keeps no state between calls, so each request opens and
 * releases its own service binding.
 */
public final class BillingHelper {

    private static final String LOG_TAG = "BillingHelper";
    
    /**
     * Looks up the given ids as in-app products and as subscriptions, and the callback receives
     * one combined list with in-app entries first. A null or empty id list reaches
     * requestProductsByType and is reported through onFailure as an
     * InvalidRequestBillingException.
     */
    public static void queryProducts(final Context context, final List<String> productIds, final BillingCallback<List<SkuProduct>> callback) {
        executeWithService(context, new ServiceCall<List<SkuProduct>>() {
            @Override
            public List<SkuProduct> call(IInAppBillingService service) throws AlreadyPurchasedBillingException,
                    BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException,
                    InvalidResponseBillingException, ItemUnavailableBillingException, ServiceUnavailableBillingException,
                    UserCanceledBillingException {
                return requestProducts(context, service, productIds);
            }
        }, callback);
    }

    /**
     * Requests a buy intent for the product's id and type and starts it from the fragment. Success
     * here only means the purchase screen was launched. If the fragment is detached, getContext
     * returns null and the bind step reports an InvalidRequestBillingException through onFailure.
     */
    public static void purchase(final Fragment fragment, final SkuProduct product, final BillingCallback<Void> callback) {
        executeWithService(fragment.getContext(), new ServiceCall<Void>() {
            @Override
            public Void call(final IInAppBillingService service) throws AlreadyPurchasedBillingException,
                    BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException,
                    InvalidResponseBillingException, ItemUnavailableBillingException, ServiceUnavailableBillingException,
                    UserCanceledBillingException {
                // The buy-intent call is wrapped in a BundleProvider so that startPurchaseFlow can
                // validate its inputs first and turn a RemoteException from the call into an
                // InternalBillingException.
                startPurchaseFlow(fragment, new BundleProvider() {
                    @Override
                    public Bundle getBundle() throws RemoteException {
                        // The last argument is the developer payload, sent empty; the type string
                        // is "inapp" or "subs" from SkuProduct.Type.toString, or an empty string
                        // for UNKNOWN.
                        return service.getBuyIntent(
                                5,
                                fragment.getContext().getPackageName(),
                                product.getProductId(),
                                product.getType().toString(),
                                ""
                        );
                    }
                }, callback);
                return null;
            }
        }, callback);
    }

    /**
     * Binds to the billing service and, once connected, runs the call and hands its result to
     * onSuccess, or hands any BillingException to onFailure. Failures before connection are also
     * sent to onFailure, so callers only need the callback: a null context, no resolvable service,
     * or bindService returning false.
     */
    private static <T> void executeWithService(final Context context, final ServiceCall<T> call, final BillingCallback<T> callback) {
        try {
            boolean bindServiceResult = bindBillingService(context, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    try {
                        // asInterface wraps the raw binder in the generated AIDL interface so that
                        // the service methods can be called on it.
                        IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                        // checkBillingSupport throws rather than returning false when either
                        // product type is unsupported, so that case reaches onFailure through the
                        // catch below with the mapped exception type.
                        if (checkBillingSupport(context, service)) {
                            callback.onSuccess(call.call(service));
                        } else {
                            callback.onFailure(new InternalBillingException("Billing is not supported"));
                        }
                    } catch (BillingException ex) {
                        callback.onFailure(ex);
                    } finally {
                        // Unbinding sits in finally so the connection is released after each
                        // attempt, whether the call succeeded or threw. It passes this, the same
                        // ServiceConnection object given to bindService. A failure to unbind is
                        // also reported through onFailure.
                        try {
                            unbindBillingService(context, this);
                        } catch (BillingException ex) {
                            callback.onFailure(ex);
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // We don't care about this - we always have to unbind if we bound before
                    // so we do it in onServiceConnected
                }
            });
            // When bindService returns false, onServiceConnected never runs, so this branch is the
            // only report the caller gets for that failure.
            if (!bindServiceResult) {
                callback.onFailure(new InternalBillingException("Can not bind billing service"));
            }
        } catch (BillingException ex) {
            callback.onFailure(ex);
        }
    }

    /**
     * Targets the Play Store package with the billing BIND action and first checks that such a
     * service resolves, so a device without it yields an InternalBillingException instead of a
     * failed bind.
     */
    private static boolean bindBillingService(Context context, ServiceConnection serviceConnection) throws InternalBillingException, InvalidRequestBillingException {
        Logger.debug(LOG_TAG, "Binding to Google Billing Service...");
        if (context == null) {
            throw new InvalidRequestBillingException("Unable to bind to Google Billing Service: context is null");
        }
        if (serviceConnection == null) {
            throw new InvalidRequestBillingException("Unable to bind to Google Billing Service: serviceConnection is null");
        }

        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the service intent explicit; newer Android releases reject
        // implicit intents passed to bindService.
        intent.setPackage("com.android.vending");

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> intentServices = packageManager.queryIntentServices(intent, 0);
        if (intentServices == null || intentServices.isEmpty()) {
            throw new InternalBillingException("Unable to bind to Google Billing Service: unable to find service");
        }

        // BIND_AUTO_CREATE starts the service if it is not running; executeWithService checks the
        // returned flag.
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Needs the same ServiceConnection that was passed to bindBillingService; a null context or
     * connection is reported as an InvalidRequestBillingException.
     */
    private static void unbindBillingService(Context context, ServiceConnection serviceConnection) throws InvalidRequestBillingException {
        Logger.debug(LOG_TAG, "Unbinding from Google Billing Service...");
        if (context == null) {
            throw new InvalidRequestBillingException("Unable to unbind from Google Billing Service: context is null");
        }
        if (serviceConnection == null) {
            throw new InvalidRequestBillingException("Unable to unbind from Google Billing Service: serviceConnection is null");
        }

        context.unbindService(serviceConnection);
    }

    /**
     * Asks the service about in-app products and then about subscriptions, passing each response
     * code through ResponseChecker. Any non-zero code throws its mapped exception, for example 3
     * gives BillingUnavailableBillingException, and subscriptions are not queried if the in-app
     * check fails. A RemoteException from either call becomes an InternalBillingException. The
     * method returns true only after both checks pass.
     */
    private static boolean checkBillingSupport(Context context, IInAppBillingService service) throws AlreadyPurchasedBillingException,
            BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException, ItemUnavailableBillingException,
            ServiceUnavailableBillingException, UserCanceledBillingException {
        Logger.debug(LOG_TAG, "Checking Google Billing support...");

        if (context == null) {
            throw new InvalidRequestBillingException("Unable to check Google Billing support: context is null");
        }
        if (service == null) {
            throw new InvalidRequestBillingException("Unable to check Google Billing support: service is null");
        }

        try {
            String message = "Google Billing is not supported: In-App Products are not supported";
            int responseCode = service.isBillingSupported(5,
                    context.getPackageName(), SkuProduct.Type.PRODUCT.toString());
            ResponseChecker.checkResponseCode(responseCode, message);
        } catch (RemoteException ex) {
            throw new InternalBillingException("Unable to check Google Billing support", ex);
        }

        try {
            String message = "Google Billing is not supported: Subscriptions are not supported";
            int responseCode = service.isBillingSupported(5,
                    context.getPackageName(), SkuProduct.Type.SUBSCRIPTION.toString());
            ResponseChecker.checkResponseCode(responseCode, message);
        } catch (RemoteException ex) {
            throw new InternalBillingException("Unable to check Google Billing support", ex);
        }

        Logger.debug(LOG_TAG, "Google Billing is supported");
        return true;
    }

    /**
     * Queries the same id list once as in-app products and once as subscriptions and concatenates
     * the results. An exception from either pass aborts the whole query, so no partial list is
     * returned.
     */
    private static List<SkuProduct> requestProducts(Context context, IInAppBillingService service, List<String> productIds)
            throws AlreadyPurchasedBillingException, BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException,
            InvalidResponseBillingException, ItemUnavailableBillingException, ServiceUnavailableBillingException, UserCanceledBillingException {
        Logger.debug(LOG_TAG, "Requesting Google Billing products...");

        final List<SkuProduct> result = new ArrayList<>();
        result.addAll(requestProductsByType(context, service, productIds, SkuProduct.Type.PRODUCT));
        result.addAll(requestProductsByType(context, service, productIds, SkuProduct.Type.SUBSCRIPTION));

        return result;
    }

    /**
     * Validates the inputs, then sends the ids in chunks and appends each chunk's parsed products
     * in request order.
     */
    private static List<SkuProduct> requestProductsByType(Context context, IInAppBillingService service, List<String> productIds, SkuProduct.Type type)
            throws AlreadyPurchasedBillingException, BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException,
            InvalidResponseBillingException, ItemUnavailableBillingException, ServiceUnavailableBillingException, UserCanceledBillingException {
        if (type == null) {
            throw new InvalidRequestBillingException("Unable to request Google Billing products: type is null");
        }
        if (context == null) {
            throw new InvalidRequestBillingException(String.format(
                    "Unable to request Google Billing products with type [%s]: context is null",
                    type.toString()
            ));
        }
        if (service == null) {
            throw new InvalidRequestBillingException(String.format(
                    "Unable to request Google Billing products with type [%s]: service is null",
                    type.toString()
            ));
        }
        if (productIds == null || productIds.size() == 0) {
            throw new InvalidRequestBillingException(String.format(
                    "Unable to request Google Billing products with type [%s]: productIds is empty",
                    type.toString()
            ));
        }

        final List<SkuProduct> results = new ArrayList<>();
        final int total = productIds.size();
        // product ids are requested in chunks of 20
        final int step = 20;
        // For 45 ids the loop builds the chunks [0,20), [20,40) and [40,45), because the end index
        // is clamped to total. Each chunk is copied into a new ArrayList since putStringArrayList
        // takes an ArrayList, not a subList view.
        for (int i = 0; i < total; i += step) {
            ArrayList<String> subList = new ArrayList<>(productIds.subList(i, i + step > total ? total : i + step));
            Bundle bundle = new Bundle();
            // ITEM_ID_LIST is the bundle key that getSkuDetails reads the requested ids from.
            bundle.putStringArrayList("ITEM_ID_LIST", subList);
            results.addAll(requestProductDetails(context, service, bundle, type));
        }

        return results;
    }

    /**
     * Makes one getSkuDetails call for one chunk and one type, checks the response code, and
     * parses each JSON string in DETAILS_LIST into a SkuProduct.
     */
    private static List<SkuProduct> requestProductDetails(
            Context context,
            IInAppBillingService service,
            Bundle bundle,
            SkuProduct.Type type
    ) throws AlreadyPurchasedBillingException, BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException,
            InvalidResponseBillingException, ItemUnavailableBillingException, ServiceUnavailableBillingException, UserCanceledBillingException {
        if (type == null) {
            throw new InvalidRequestBillingException("Unable to request Google Billing products: type is null");
        }
        if (context == null) {
            throw new InvalidRequestBillingException(String.format(
                    "Unable to request Google Billing products with type [%s]: context is null",
                    type.toString()
            ));
        }
        if (service == null) {
            throw new InvalidRequestBillingException(String.format(
                    "Unable to request Google Billing products with type [%s]: service is null",
                    type.toString()
            ));
        }
        if (bundle == null) {
            throw new InvalidRequestBillingException(String.format(
                    "Unable to request Google Billing products with type [%s]: bundle is null",
                    type.toString()
            ));
        }

        Bundle response;
        // SecurityException is caught alongside RemoteException, so both surface as an
        // InternalBillingException that names the type.
        try {
            response = service.getSkuDetails(
                    5,
                    context.getPackageName(),
                    type.toString(),
                    bundle
            );
        } catch (RemoteException | SecurityException ex) {
            throw new InternalBillingException(String.format(
                    "Unable to request Google Billing products with type [%s]",
                    type.toString()
            ), ex);
        }

        if (response == null) {
            throw new InvalidResponseBillingException(String.format(
                    "Google Billing service returned null for type [%s]",
                    type.toString()
            ));
        }

        // A missing RESPONSE_CODE counts as 0, so a response without that key passes this check as
        // a success.
        int responseCode = getResponseCode(response);
        ResponseChecker.checkResponseCode(responseCode, String.format(
                Locale.US,
                "Google Billing service returned unsuccessful response code %d for type [%s]",
                responseCode,
                type.toString()
        ));

        // A successful response without DETAILS_LIST is treated as an error rather than as an
        // empty list.
        if (!response.containsKey("DETAILS_LIST")) {
            throw new InvalidResponseBillingException(String.format(
                    "Google Billing service returned no products for type [%s]",
                    type.toString()
            ));
        }

        ArrayList<String> detailsList = response.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            throw new InvalidResponseBillingException(String.format(
                    "Google Billing service returned no details for type [%s]",
                    type.toString()
            ));
        }

        List<SkuProduct> result = new ArrayList<>(detailsList.size());
        Gson gson = new Gson();
        // Entries that fail to parse are logged and skipped instead of failing the request, so the
        // list can be shorter than detailsList; for example, 20 entries with one malformed entry
        // give 19 products.
        for (String details : detailsList) {
            try {
                SkuProduct product = gson.fromJson(details, SkuProduct.class);
                result.add(product);
            } catch (Exception ex) {
                Logger.error(LOG_TAG, "Unable to parse Google Billing product %s", ex, details);
            }
        }

        Logger.debug(LOG_TAG, "Google Billing service returned %d products for type [%s]", result.size(), type.toString());
        return result;
    }

    /**
     * Fetches the buy-intent bundle, checks its response code, and launches the IntentSender of
     * the PendingIntent from the fragment. onSuccess(null) fires right after the launch, while the
     * actual purchase outcome arrives later in the fragment's onActivityResult.
     */
    private static void startPurchaseFlow(Fragment fragment, BundleProvider bundleProvider, BillingCallback<Void> callback)
            throws AlreadyPurchasedBillingException, BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException,
            InvalidResponseBillingException, ItemUnavailableBillingException, ServiceUnavailableBillingException, UserCanceledBillingException {
        if (fragment == null) {
            throw new InvalidRequestBillingException("Unable to start purchase flow: fragment is null");
        }
        if (bundleProvider == null) {
            throw new InvalidRequestBillingException("Unable to start purchase flow: bundle provider is null");
        }

        try {
            Bundle response = bundleProvider.getBundle();
            if (response == null) {
                throw new InvalidResponseBillingException("Unable to start purchase flow: Google Billing service returned null");
            }

            // A response code of 7 makes ResponseChecker throw AlreadyPurchasedBillingException,
            // which reaches the caller through the onFailure call in executeWithService.
            int responseCode = getResponseCode(response);
            ResponseChecker.checkResponseCode(responseCode, String.format(
                    Locale.US,
                    "Unable to start purchase flow: Google Billing service returned unsuccessful responseCode %d",
                    responseCode
            ));

            PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                throw new InvalidResponseBillingException("Unable to start purchase flow: Google Billing service returned null intent");
            }

            try {
                // Request code 1111 must match the check in handlePurchaseResult, or that method
                // ignores the result. The empty Intent, the zero flags and the empty Bundle add no
                // fill-in data or options.
                fragment.startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        1111,
                        new Intent(),
                        0,
                        0,
                        0,
                        new Bundle()
                );
                callback.onSuccess(null);
            } catch (IntentSender.SendIntentException ex) {
                throw new InternalBillingException("Unable to start purchase flow", ex);
            }
        } catch (RemoteException ex) {
            throw new InternalBillingException("Unable to start purchase flow", ex);
        }
    }

    /**
     * Takes the arguments of onActivityResult unchanged and ignores any request code other than
     * 1111 without calling the callback. Without data, the outcome depends on resultCode alone.
     * RESULT_CANCELED becomes a UserCanceledBillingException, and any other value, including
     * RESULT_OK, becomes an InvalidResponseBillingException.
     */
    public static void handlePurchaseResult(
            int requestCode,
            int resultCode,
            Intent data,
            BillingCallback<Purchase> callback
    ) {
        if (requestCode == 1111) {
            if (data == null) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onFailure(new UserCanceledBillingException("Unable to process purchase result: purchase is cancelled"));
                } else if (resultCode != Activity.RESULT_OK) {
                    callback.onFailure(new InvalidResponseBillingException("Unable to process purchase result: unsuccessful result code"));
                } else {
                    callback.onFailure(new InvalidResponseBillingException("Unable to process purchase result: purchase data is null"));
                }
            } else {
                Bundle extras = data.getExtras();
                // The response code comes from the extras, and resultCode is not consulted on this
                // path. An absent code counts as 0, so success then depends only on the purchase
                // data and signature extras being present.
                int responseCode = getResponseCode(extras);

                try {
                    ResponseChecker.checkResponseCode(responseCode, String.format(Locale.US, "Unable to process purchase result: unsuccessful response code %d", responseCode));
                } catch (BillingException ex) {
                    callback.onFailure(ex);
                    return;
                }

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (purchaseData == null) {
                    callback.onFailure(new InvalidResponseBillingException("Unable to process purchase result: purchaseData is null"));
                    return;
                }

                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                if (dataSignature == null) {
                    callback.onFailure(new InvalidResponseBillingException("Unable to process purchase result: signature is null"));
                    return;
                }

                // The raw JSON string and its signature are stored on the Purchase next to the
                // parsed fields, so the exact received text stays available for checking against
                // the signature.
                try {
                    final Purchase purchase = new Gson().fromJson(purchaseData, Purchase.class);
                    purchase.setReceipt(purchaseData);
                    purchase.setSignature(dataSignature);
                    callback.onSuccess(purchase);
                } catch (Exception ex) {
                    callback.onFailure(new InternalBillingException(String.format("Unable to process purchase result: unable to parse response %s", purchaseData), ex));
                }
            }
        }
    }

    /**
     * Reads RESPONSE_CODE as either an Integer or a Long, and a Long is narrowed to int, so 7L
     * becomes 7. A missing key yields 0, which means success. Any other type yields -1, which
     * ResponseChecker's default case maps to InternalBillingException.
     */
    private static int getResponseCode(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            return 0;
        }

        if (responseCode instanceof Integer) {
            return (int)responseCode;
        } else if (responseCode instanceof Long) {
            return (int)(long)responseCode;
        } else {
            return -1;
        }
    }

    /**
     * One unit of work run against a connected service; its return value goes to onSuccess and any
     * declared exception goes to onFailure.
     */
    private interface ServiceCall<T> {
        T call(IInAppBillingService service) throws AlreadyPurchasedBillingException, BillingUnavailableBillingException, InternalBillingException,
                InvalidRequestBillingException, InvalidResponseBillingException, ItemUnavailableBillingException, ServiceUnavailableBillingException,
                UserCanceledBillingException;
    }

    /**
     * Defers the remote call so that the receiving method decides when it runs and handles its
     * RemoteException itself.
     */
    private interface BundleProvider {
        Bundle getBundle() throws RemoteException;
    }

    /**
     * For requests that go through the service, these methods are invoked from onServiceConnected,
     * which Android delivers on the main thread.
     */
    public interface BillingCallback<T> {
        void onSuccess(T result);
        void onFailure(BillingException exception);
    }
}
