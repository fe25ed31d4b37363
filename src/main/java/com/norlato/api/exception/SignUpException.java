/*
 * Protected constructors limit creation to subclasses and this package; the no-argument form has
 * no cause, so the status is -1.
 */
package com.norlato.api.exception;

public class SignUpException extends NorlaToApiException {
    protected SignUpException() {
        super((Throwable) null);
    }

    protected SignUpException(Throwable cause) {
        super(cause);
    }
}
