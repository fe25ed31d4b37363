/*
 * Final checked billing failure, constructed with a message and no cause.
 */
package com.norlato.billing.exception;

public final class ItemUnavailableBillingException extends BillingException {
    public ItemUnavailableBillingException(String message) { super(message); }
}
