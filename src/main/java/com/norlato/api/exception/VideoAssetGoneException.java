/*
 * AssetGoneException subtype; handlers that catch the parent also catch this one, and the cause is
 * passed up unchanged.
 */
package com.norlato.api.exception;

public class VideoAssetGoneException extends AssetGoneException {

    public VideoAssetGoneException(Throwable t) {
        super(t);
    }
}
