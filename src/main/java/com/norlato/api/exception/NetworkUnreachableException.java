package com.norlato.api.exception;

/**
 * Exception, thrown when Network is unresponsive.
 */
public final class NetworkUnreachableException extends NetworkException {
    /**
     * Constructor.
     * 
     * @param t
     *            Cause of the exception.
     */
    public NetworkUnreachableException(Throwable t) {
        // Catchable as NetworkException and carries only the cause.
        super(t);
    }
}
