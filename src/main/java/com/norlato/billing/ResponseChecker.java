package com.norlato.billing;

import com.norlato.billing.exception.AlreadyPurchasedBillingException;
import com.norlato.billing.exception.BillingUnavailableBillingException;
import com.norlato.billing.exception.InternalBillingException;
import com.norlato.billing.exception.InvalidRequestBillingException;
import com.norlato.billing.exception.ItemUnavailableBillingException;
import com.norlato.billing.exception.ServiceUnavailableBillingException;
import com.norlato.billing.exception.UserCanceledBillingException;

/**
 * Maps billing response codes to typed exceptions, and every exception carries the caller's
 * message.
 */
public final class ResponseChecker {

    /**
     * Returns normally only for 0. Codes without a case of their own, including 6, 8 and the -1
     * from getResponseCode, fall to the default case and throw InternalBillingException.
     */
    public static void checkResponseCode(int responseCode, String message) throws
            AlreadyPurchasedBillingException, BillingUnavailableBillingException, InternalBillingException, InvalidRequestBillingException,
            ItemUnavailableBillingException, ServiceUnavailableBillingException, UserCanceledBillingException {
        switch (responseCode) {
            // Success
            case 0:
                break;

            // Transaction has been cancelled by user
            case 1:
                throw new UserCanceledBillingException(message);

            // Billing service is unavailable
            case 2:
                throw new ServiceUnavailableBillingException(message);

            // Billing is unavailable
            case 3:
                throw new BillingUnavailableBillingException(message);

            // Requested product is not available for purchase
            case 4:
                throw new ItemUnavailableBillingException(message);

            // Invalid arguments passed
            case 5:
                throw new InvalidRequestBillingException(message);

            // Product is already owned
            case 7:
                throw new AlreadyPurchasedBillingException(message);

            // Any other code is treated as an internal error
            default:
                throw new InternalBillingException(message);
        }
    }
}
