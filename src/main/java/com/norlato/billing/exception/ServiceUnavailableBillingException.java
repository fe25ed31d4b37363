/*
 * Final BillingException subclass, created from a single message string.
 */
package com.norlato.billing.exception;

public final class ServiceUnavailableBillingException extends BillingException {
    public ServiceUnavailableBillingException(String message) { super(message); }
}
