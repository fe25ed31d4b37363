/*
 * Summarizes download progress for a session's assets. The constructor walks the given AssetInfo
 * list once. That pass fixes the total and cached byte counts, the assets then pending or loading,
 * and the URLs that had failed to load. Status checks such as isAllCached and allResolved re-read
 * each asset's current status on every call. Byte figures come from that first pass plus the live
 * loadByteSize of the assets that were in progress.
 */
package com.norlato.api.domain.session.assets;

import com.norlato.core.logging.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SessionAssetProgress {

    private static final String TAG = SessionAssetProgress.class.getSimpleName();

    /**
     * Kept as the caller's list, not a copy, so status changes on its assets show up in later
     * checks.
     */
    private final List<AssetInfo> assetInfos;
    private final List<AssetInfo> assetInfosInProgress = new ArrayList<>();
    private final Set<String> skippedMedia = new HashSet<>();
    private final boolean missedSomeAssetUrls;

    private int videosTotalBytes;
    private int videosTotalCachedBytes;
    private int videosToDownloadBytes;

    private boolean wasNotificationShown;

    public SessionAssetProgress(final List<AssetInfo> assetInfos, boolean missedSomeAssetUrls) {
        this.assetInfos = assetInfos;
        this.missedSomeAssetUrls = missedSomeAssetUrls;
        this.tallyAssets(this.assetInfos);
    }

    private void tallyAssets(final List<AssetInfo> assetInfos) {
        for (AssetInfo assetInfo : assetInfos) {
            CachedAssetStatus status = assetInfo.getStatus();
            videosTotalBytes += assetInfo.getContentLength();
            // Every asset adds to the total, but only CACHED ones count as already fetched, so
            // LOADED, FAILED_LOAD and FAILED_ERROR assets stay in the bytes to download.
            // FAILED_LOAD URLs go into a set, so a duplicate URL counts once.
            switch (status) {
                case LOADING_NOW:
                case PENDING_LOAD:
                    assetInfosInProgress.add(assetInfo);
                    break;
                case FAILED_LOAD:
                    skippedMedia.add(assetInfo.getUrl());
                    break;
                case CACHED:
                    videosTotalCachedBytes += assetInfo.getContentLength();
                    break;
            }
        }
        videosToDownloadBytes = videosTotalBytes - videosTotalCachedBytes;
        Logger.log(TAG, "Session total bytes[%d] cached bytes[%d] remaining bytes[%d]", videosTotalBytes,
                videosTotalCachedBytes, videosToDownloadBytes);
    }

    /**
     * Tests whether all AssetInfo objects are in CACHED status
     *
     * @return is this complete?
     */
    public boolean isAllCached() {
        // An empty asset list counts as all cached.
        for (AssetInfo assetInfo : assetInfos) {
            if (assetInfo.getStatus() != CachedAssetStatus.CACHED) {
                return false;
            }
        }
        return true;
    }

    /**
     * There are "missing assets" If this class was constructed with `missedSomeAssetUrls == true`
     * or there are any FAILED_LOAD assets.
     *
     * @return true if any assets are missing
     */
    public boolean hasMissingAssets() {
        return missedSomeAssetUrls || !skippedMedia.isEmpty();
    }

    /**
     * Test whether all assets that must be downloaded are in a resolved state: CACHED or FAILED_LOAD.
     */
    public boolean allResolved() {
        // LOADED is not resolved here, although getReadyAssetCount counts it as ready; an empty
        // list returns true.
        final EnumSet<CachedAssetStatus> resolved = EnumSet.of(CachedAssetStatus.CACHED, CachedAssetStatus.FAILED_LOAD);
        for (AssetInfo assetInfo : assetInfos) {
            if (!resolved.contains(assetInfo.getStatus())) {
                return false;
            }
        }
        return true;
    }

    public int getAssetCount() {
        return assetInfos.size();
    }

    public float getLoadedFraction() {
        // Divides the live loaded bytes by the bytes fixed at construction. With assets of 100,
        // 200 and 300 bytes where only the 300-byte one is CACHED, 300 bytes remain; once the
        // other two report 50 and 100 loaded bytes, the result is 0.5. Returns 0 when nothing
        // remained to download.
        return getBytesToDownload() == 0 ? 0f : (float) getLoadedBytes() / (float) getBytesToDownload();
    }

    public int getReadyAssetCount() {
        int readyCount = 0;
        for (AssetInfo assetInfo : assetInfos) {
            if (assetInfo.getStatus() == CachedAssetStatus.LOADED || assetInfo.getStatus() == CachedAssetStatus.CACHED) {
                readyCount++;
            }
        }
        return readyCount;
    }

    /**
     * @return number of bytes downloaded so far
     */
    public int getLoadedBytes() {
        int bytesDownloaded = 0;
        // Only assets that were PENDING_LOAD or LOADING_NOW at construction are summed; assets
        // added to the list or restarted later are not.
        for (AssetInfo assetInfo : assetInfosInProgress) {
            int loadSize = assetInfo.getLoadByteSize();
            bytesDownloaded += loadSize;
        }
        Logger.log(TAG, "Loaded Video Size = [%s] ", bytesDownloaded);
        return bytesDownloaded;
    }

    /**
     * @return the asset infos of this session
     */
    public List<AssetInfo> getAssetInfos() {
        return assetInfos;
    }

    /**
     * @return number of bytes to be downloaded
     */
    public int getBytesToDownload() {
        return videosToDownloadBytes;
    }

    public boolean isWasNotificationShown() {
        return wasNotificationShown;
    }

    public void setWasNotificationShown(boolean wasNotificationShown) {
        this.wasNotificationShown = wasNotificationShown;
    }
}
