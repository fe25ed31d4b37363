package com.norlato.api.exception;

public final class UnauthorizedException extends NorlaToApiException {
    /**
     * Constructor.
     * 
     * @param t
     *            Cause of the exception.
     */
    public UnauthorizedException(Throwable t) {
        // Copies details when the cause is an API exception, so getStatusCode reflects the wrapped
        // response.
        super(t);
    }
}
