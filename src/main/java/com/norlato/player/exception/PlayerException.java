/*
 * Package-private checked base for the player exceptions, which pass the cause through to
 * Exception.
 */
package com.norlato.player.exception;

abstract class PlayerException extends Exception {
    PlayerException(final Throwable cause) {
        super(cause);
    }
}
