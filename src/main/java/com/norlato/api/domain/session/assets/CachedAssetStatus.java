package com.norlato.api.domain.session.assets;

/**
 * Represents the status of a Session asset.
 */
public enum CachedAssetStatus {

    /**
     * The starting status. AssetInfo.getStatus also maps a null status to this.
     */
    PENDING_LOAD,
    LOADING_NOW,
    LOADED,
    CACHED,
    FAILED_LOAD,
    FAILED_ERROR

}
