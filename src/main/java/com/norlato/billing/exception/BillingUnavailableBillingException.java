/*
 * Final checked billing failure built from a message alone.
 */
package com.norlato.billing.exception;

public final class BillingUnavailableBillingException extends BillingException {
    public BillingUnavailableBillingException(String message) { super(message); }
}
