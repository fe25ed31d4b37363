/*
 * Final BillingException subclass; callers supply only a message string.
 */
package com.norlato.billing.exception;

public final class InvalidResponseBillingException extends BillingException {
    public InvalidResponseBillingException(String message) { super(message); }
}
