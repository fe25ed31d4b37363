/*
 * Final checked billing failure built from a message, optionally with an underlying cause.
 */
package com.norlato.billing.exception;

public final class InternalBillingException extends BillingException {
    public InternalBillingException(String message) { super(message); }
    public InternalBillingException(String message, Throwable ex) { super(message, ex); }
}
