/*
 * Prepares an asset in move mode, with downloading enabled. Downloads go to the preview folder for
 * the asset's MIME type. When the disk check leaves the asset PENDING_LOAD,
 * AssetsManager.removeObsoleteFiles is called for it before any download starts.
 */
package com.norlato.storage.assets;

import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.api.domain.session.assets.CachedAssetStatus;
import com.norlato.core.file.ExternalStorageUnavailableException;

public class MoveAssetTask extends PrepareAssetTask {

    public MoveAssetTask(AssetInfo assetInfo) {
        super(assetInfo);
        this.readyToDownload = true;
        this.moveMode = true;
    }

    @Override
    protected void verifyDiskCache(AssetInfo assetInfo) throws ExternalStorageUnavailableException {
        this.cacheDir = AssetsManager.getPreviewFile(assetInfo.getMimeType());
        super.verifyDiskCache(assetInfo);
        if (assetInfo.getStatus() == CachedAssetStatus.PENDING_LOAD) {
            AssetsManager.removeObsoleteFiles(assetInfo);
        }
    }
}
