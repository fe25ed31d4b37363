/*
 * Exception type for asset failures that wraps the underlying cause.
 */
package com.norlato.player.exception;

public final class AssetException extends PlayerException {
    public AssetException(final Throwable cause) {
        super(cause);
    }
}
