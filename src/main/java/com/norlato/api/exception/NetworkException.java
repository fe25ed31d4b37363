package com.norlato.api.exception;

/**
 * Not a NorlaToApiException, so it carries no status code or error info.
 */
public class NetworkException extends Exception {
    /**
     * Constructor.
     * 
     * @param message
     *            Message of the exception.
     * @param t
     *            Cause of the exception.
     */
    public NetworkException(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Constructor.
     * 
     * @param t
     *            Cause of the exception.
     */
    public NetworkException(Throwable t) {
        super(t);
    }

}
