/*
 * A final NorlaToApiException subtype that only wraps a given cause.
 */
package com.norlato.api.exception;

public final class BadGateWayException extends NorlaToApiException {

    public BadGateWayException(Throwable cause) {
        super(cause);
    }
}
