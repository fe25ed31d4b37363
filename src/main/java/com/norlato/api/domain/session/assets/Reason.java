/*
 * Causes an AssetInfo records for a failed load; DEFAULT otherwise.
 */
package com.norlato.api.domain.session.assets;

public enum Reason {

    INSUFFICIENT_SPACE,
    EXTERNAL_STORAGE_UNAVAILABLE,
    SERVER_NOT_FOUND,
    ASSET_EXPIRED,
    DEFAULT;

}
