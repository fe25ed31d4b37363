/*
 * Final checked billing failure that carries only a message and no cause.
 */
package com.norlato.billing.exception;

public final class AlreadyPurchasedBillingException extends BillingException {
    public AlreadyPurchasedBillingException(String message) { super(message); }
}
