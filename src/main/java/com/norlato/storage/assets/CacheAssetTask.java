/*
 * Prepares an asset for the main asset cache. It reuses the shared check-then-download flow, but
 * has the disk check look in the asset folder for the asset's MIME type. The one-argument
 * constructor allows downloading.
 */
package com.norlato.storage.assets;

import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.api.domain.session.assets.CachedAssetStatus;
import com.norlato.core.file.ExternalStorageUnavailableException;

public class CacheAssetTask extends PrepareAssetTask {

    public CacheAssetTask(AssetInfo assetInfo) {
        this(assetInfo, true);
    }

    /**
     * When readyToDownload is false, an asset found missing on disk stays PENDING_LOAD and nothing
     * is enqueued.
     */
    public CacheAssetTask(AssetInfo assetInfo, boolean readyToDownload) {
        super(assetInfo);
        this.readyToDownload = readyToDownload;
    }

    @Override
    protected void verifyDiskCache(AssetInfo assetInfo) throws ExternalStorageUnavailableException {
        // This is set before the base check because that check returns early when cacheDir is
        // null.
        this.cacheDir = AssetsManager.getAssetFile(assetInfo.getMimeType());
        super.verifyDiskCache(assetInfo);

        if (assetInfo.getStatus() == CachedAssetStatus.PENDING_LOAD) {
        }
    }
}
