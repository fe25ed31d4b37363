/*
 * A final SignUpException subtype that only wraps a given cause.
 */
package com.norlato.api.exception;

public final class EmailAlreadyTakenException extends SignUpException {

    public EmailAlreadyTakenException(Throwable throwable) {
        super(throwable);
    }

}
