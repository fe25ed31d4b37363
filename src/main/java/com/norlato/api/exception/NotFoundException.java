/*
 * Passes the cause up, keeping any status code and error info it already carried.
 */
package com.norlato.api.exception;

public class NotFoundException extends NorlaToApiException {
    public NotFoundException(final Throwable cause) {
        super(cause);
    }
}
