/*
 * Exception type for decoder failures, created without a cause.
 */
package com.norlato.player.exception;

public final class DecoderException extends PlayerException {
    protected DecoderException() {
        super(null);
    }
}
