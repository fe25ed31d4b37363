/*
 * A NorlaToApiException subtype built from a cause, with no state of its own.
 */
package com.norlato.api.exception;

public class PreconditionFailedException extends NorlaToApiException {

    public PreconditionFailedException(Throwable cause) {
        super(cause);
    }
}
