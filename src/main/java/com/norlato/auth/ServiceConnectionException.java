/*
 * Failure reported through the connectors' callbacks, carrying a message and, optionally, the
 * underlying cause, such as an SDK error.
 */
package com.norlato.auth;

public class ServiceConnectionException extends Exception {
    public ServiceConnectionException(String message) {
        super(message);
    }

    public ServiceConnectionException(String message, Throwable t) {
        super(message, t);
    }
}
