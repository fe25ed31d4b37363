/*
 * Final checked billing failure whose constructor takes just a message.
 */
package com.norlato.billing.exception;

public final class InvalidRequestBillingException extends BillingException {
    public InvalidRequestBillingException(String message) { super(message); }
}
