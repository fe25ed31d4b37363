/*
 * Base for the asset-gone errors; the cause passes to NorlaToApiException, which copies its error
 * details.
 */
package com.norlato.api.exception;

public class AssetGoneException extends NorlaToApiException {

    public AssetGoneException(Throwable t) {
        super(t);
    }
}
