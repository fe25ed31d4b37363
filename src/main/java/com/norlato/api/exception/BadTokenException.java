/*
 * Final wrapper; passes the cause up, so a wrapped NorlaToApiException's status and error info
 * carry over.
 */
package com.norlato.api.exception;

public final class BadTokenException extends NorlaToApiException {
    public BadTokenException(Throwable t) {
        super(t);
    }
}
