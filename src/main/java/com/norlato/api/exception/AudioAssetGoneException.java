/*
 * Subtype of AssetGoneException, so catching the parent also catches this one; the cause is passed
 * up unchanged.
 */
package com.norlato.api.exception;

public class AudioAssetGoneException extends AssetGoneException {

    public AudioAssetGoneException(Throwable t) {
        super(t);
    }
}
