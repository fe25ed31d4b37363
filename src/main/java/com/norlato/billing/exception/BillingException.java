/*
 * Abstract checked base for billing failures, with a message and an optional cause.
 */
package com.norlato.billing.exception;

public abstract class BillingException extends Exception {
    public BillingException(String message) { super(message); }
    public BillingException(String message, Throwable ex) { super(message, ex); }
}
