/*
 * Wraps a cause; the status code and error info come from it when it is a NorlaToApiException.
 */
package com.norlato.api.exception;

public class FitbitValidationException extends NorlaToApiException {

    public FitbitValidationException(Throwable t) {
        super(t);
    }
}
