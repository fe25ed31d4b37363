/*
 * Passes its cause up; getStatusCode stays -1 unless the cause held a response.
 */
package com.norlato.api.exception;

public class SignInException extends NorlaToApiException {
    public SignInException(Throwable t) {
        super(t);
    }
}
