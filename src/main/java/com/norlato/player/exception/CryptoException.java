package com.norlato.player.exception;

/**
 * Represents an error with setup of encrypted media.
 */
public final class CryptoException extends PlayerException {
    /**
     * Keeps the failure that stopped encrypted media setup as the cause.
     */
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
