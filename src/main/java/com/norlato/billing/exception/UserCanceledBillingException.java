/*
 * Final checked billing failure that holds a message but never a cause.
 */
package com.norlato.billing.exception;

public final class UserCanceledBillingException extends BillingException {
    public UserCanceledBillingException(String message) { super(message); }
}
