/*
 * Exception type for playback failures that wraps the underlying cause.
 */
package com.norlato.player.exception;

public final class PlaybackException extends PlayerException {
    public PlaybackException(final Throwable cause) {
        super(cause);
    }
}
