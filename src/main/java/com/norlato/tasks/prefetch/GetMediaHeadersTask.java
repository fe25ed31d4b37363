/*
 * Checks each asset URL, grouped by asset type, by asking the server for its headers, and deletes
 * the cached copy of any asset the server reports as gone. downloadAssets reads the distinct id
 * once, then walks the map type by type and URL by URL. A NetworkException for one URL is caught,
 * so the remaining URLs are still checked. The task returns no value.
 */
package com.norlato.tasks.prefetch;

import android.text.TextUtils;

import com.norlato.api.AssetApi;
import com.norlato.api.exception.AssetGoneException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.file.FileUtils;
import com.norlato.core.utils.ResourceUtils;
import com.norlato.state.DistinctIdStorage;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.tasks.CacheableTask;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Task for fetching the headers of the given asset urls and deleting cached assets that are gone.
 */
public class GetMediaHeadersTask extends CacheableTask {

    /**
     * Keys are asset types and values are the URLs of that type; a null or empty list for a key is
     * skipped.
     */
    private final Map<String, List<String>> assetUrls;

    public GetMediaHeadersTask(Map<String, List<String>> assetUrls) {
        super(Void.class);

        this.assetUrls = assetUrls;

        // Sets the priority value this task hands to CacheableTask.
        setPriority(100);
    }

    @Override
    protected Object execute() throws NorlaToApiException, ExternalStorageUnavailableException {
        return downloadAssets();
    }

    protected Void downloadAssets() throws NorlaToApiException, ExternalStorageUnavailableException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        for (String assetType : assetUrls.keySet()) {
            List<String> urlsOfSameType = assetUrls.get(assetType);
            if (urlsOfSameType == null || urlsOfSameType.size() <= 0) {
                // There are no assets to check for this type.
                continue;
            }

            for (String assetUrl : urlsOfSameType) {
                // TextUtils.isEmpty is true for both null and "", so neither is sent to the API.
                if (!TextUtils.isEmpty(assetUrl)) {
                    // Fetch the asset's headers; a gone asset is removed from the cache
                    try {
                        // Only the exceptions this call throws matter; the returned headers are
                        // not used.
                        AssetApi.getInstance().getAssetHeaders(distinctId, assetUrl, assetType);
                    } catch (AssetGoneException e) {
                        // Other exceptions, such as a NorlaToApiException that is not an
                        // AssetGoneException, leave the loop early and skip the remaining URLs.
                        File cacheDir = FileUtils.getCacheDir();
                        // The path is the cache directory, then cacheDirName appended with no
                        // separator added here, then the type and the Base64 of the URL. For type
                        // "video" and URL u this gives <cacheDir><cacheDirName>/video/<base64(u)>,
                        // so the same URL always maps to the same file.
                        FileUtils.deleteFile(new File(
                                cacheDir.getAbsolutePath() + AssetsManager.cacheDirName + File.separator + assetType
                                        + File.separator + ResourceUtils.encodeBase64(assetUrl)));
                    } catch (NetworkException e) {
                    }
                }
            }
        }

        return null;

    }

    @Override
    protected String getName() {
        return "GetMediaHeadersTask";
    }
}
