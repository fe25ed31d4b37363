/*
 * Takes one asset through a header fetch, a disk-cache check and, when needed, a DownloadManager
 * download, and records the outcome in the AssetInfo's status, reason and file path. execute leads
 * through prepareAsset to processAsset, which fetches missing metadata, lets the overridable
 * verifyDiskCache choose a status from the file in cacheDir, and then switches on that status. A
 * pending asset is enqueued through DownloadHelper with a completion receiver registered.
 * pollDownloadStatus then waits on lock, woken by that receiver or every 250 ms, and
 * onDownloadFinished turns the final DownloadManager status into cached, failed, or another wait.
 * Error types are mapped to a Reason by onAssetError, which also cancels the download, deletes
 * files and broadcasts progress.
 */
package com.norlato.storage.assets;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.norlato.analytics.AnalyticsEventKey;
import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.AssetApi;
import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.api.domain.session.assets.CachedAssetStatus;
import com.norlato.api.domain.session.assets.Reason;
import com.norlato.api.exception.AssetGoneException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.file.FileUtils;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.time.Stopwatch;
import com.norlato.core.utils.ResourceUtils;
import com.norlato.pt.NorlaToApplication;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.exceptions.InsufficientSpaceException;
import com.norlato.tasks.CacheableTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The Task Executor for {@link AssetsDownloadManager}
 * when move or cache asset files. Protect downloader from
 * concurrent access by using synchronized statement.
 */
@SuppressWarnings("TryFinallyCanBeTryWithResources")
class PrepareAssetTask extends CacheableTask {

    private static final String TAG = "PrepareAssetTask";

    /**
     * Local broadcast action sent by broadcastProgress; the four keys below name its extras.
     */
    static final String ACTION_UPDATE_LOADING_PERCENTAGE = "PrepareAssetTask.ACTION_UPDATE_LOADING_PERCENTAGE";
    static final String SESSION_NAME = "PrepareAssetTask.SESSION_NAME";
    static final String MEDIA_ID = "PrepareAssetTask.MEDIA_ID";
    /**
     * Under this key broadcastProgress puts the asset's Reason, not the AssetInfo.
     */
    static final String EXTRA_ASSET_INFO = "PrepareAssetTask.EXTRA_ASSET_INFO";
    static final String EXTRA_ASSET_STATUS = "PrepareAssetTask.EXTRA_ASSET_STATUS";

    /**
     * Fixed at construction; it names the cache file, keys the header request and is the download
     * source.
     */
    private final String url;
    /**
     * The asset's MIME type, passed to fetchRequestHeaders as the accept value.
     */
    private final String cacheKey;

    protected AssetInfo assetInfo;

    /**
     * Headers added to the DownloadManager request; the constructor seeds Accept with the MIME
     * type.
     */
    @SuppressWarnings("WeakerAccess")
    protected Map<String, String> requestHeaders;
    /**
     * The monitor pollDownloadStatus waits on and downloadReceiver notifies.
     */
    private final Object lock = new Object();
    /**
     * This stays -1 until startDownload stores the enqueue result, so the receiver ignores every
     * broadcast before then.
     */
    private long downloadId = -1;
    /**
     * Folder searched by verifyDiskCache and cleanUpFiles; subclasses set it, and verifyDiskCache
     * does nothing while it is null.
     */
    @SuppressWarnings("WeakerAccess")
    protected File cacheDir;
    /**
     * Gates the PENDING_LOAD branch: when false, the asset is left pending and nothing is
     * enqueued.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean readyToDownload = false;
    /**
     * In move mode the download goes to the preview folder, the Wi-Fi-only preference is ignored,
     * media IDs are logged as N/A and no progress broadcasts are sent.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean moveMode = false;

    // timer for download duration analytics
    private final Stopwatch durationTimer = new Stopwatch();

    /**
     * Wakes the polling thread as soon as this task's download completes, instead of leaving it
     * until the next 250 ms timeout.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completion broadcasts for other downloads, or any that arrive before an ID is
            // assigned, fall through without notifying.
            if (downloadId != -1 && downId == downloadId) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    };

    /**
     * The URL and MIME type are read from assetInfo right away, so a null argument fails here. The
     * MIME type serves as both the cache key and the Accept header value.
     */
    public PrepareAssetTask(AssetInfo assetInfo) {
        super(AssetInfo.class);
        this.assetInfo = assetInfo;
        this.url = this.assetInfo.getUrl();
        this.cacheKey = assetInfo.getMimeType();

        this.requestHeaders = new HashMap<>();
        this.requestHeaders.put("Accept", assetInfo.getMimeType());
    }

    @Override
    protected Object execute() throws Exception {
        return prepareAsset();
    }

    @Override
    protected String getName() {
        return String.format("Preparing asset[%s]", url);
    }

    /**
     * Returns the same AssetInfo it was given, mutated in place; callers read the outcome from its
     * status, reason and file path.
     */
    protected AssetInfo prepareAsset() throws Exception {
        if (this.assetInfo == null) {
            Logger.error(TAG, "Cannot execute task when CachedAssetInfo is null");
            throw new Exception("Cannot execute task when CachedAssetInfo is null.");
        }

        Logger.debug(TAG, "updateCachedAssetInfo[%s][%s]", moveMode ? "N/A" : assetInfo.getMediaId(), assetInfo.getUrl());

        processAsset(assetInfo);
        return assetInfo;
    }

    /**
     * Maps known error types to a Reason through onAssetError. Storage, space and argument errors
     * are recorded and rethrown. NotFoundException is rethrown only for non-audio assets, and
     * AssetGoneException is recorded and swallowed. Other API errors are only logged, and any
     * other Exception, such as one from onDownloadFailed, propagates with no extra handling.
     */
    private void processAsset(AssetInfo assetInfo)
            throws Exception {
        try {
            // Headers are fetched only when metadata is missing; they supply the content length
            // that updateProgress divides by.
            if (!assetInfo.hasMetadata()) {
                assetInfo.readHeaders(fetchRequestHeaders(this.url, this.cacheKey));
            }
            // This replaces any earlier status with CACHED or PENDING_LOAD, unless verifyDiskCache
            // returns early because the URL or cacheDir is null.
            verifyDiskCache(assetInfo);

            CachedAssetStatus assetStatus = assetInfo.getStatus();
            switch (assetStatus) {
                case FAILED_LOAD:
                case FAILED_ERROR:
                    // No break: once reset, the asset falls into the PENDING_LOAD case and may be
                    // downloaded again.
                    AssetsManager.resetAsset(assetInfo);
                    // a reset asset is handled like a pending one
                case PENDING_LOAD:
                    Logger.debug(TAG, "Pending to load[%s][%s] - ReadyToDownload[%s] / hasHeaders[%s]",
                            moveMode ? "N/A" : assetInfo.getMediaId(),
                            assetInfo.getUrl(),
                            readyToDownload,
                            assetInfo.hasMetadata());
                    if (readyToDownload) {
                        startDownload(assetInfo);
                    }
                    break;
                // verifyDiskCache in this class only sets PENDING_LOAD or CACHED, so LOADING_NOW
                // and LOADED arrive here only when it returned early and kept the earlier status.
                case LOADING_NOW:
                    Logger.debug(TAG, "Loading now[%s]", assetInfo.getUrl());
                    // Resumes handling of a download ID already on the asset, without enqueueing a
                    // new one.
                    onDownloadFinished(assetInfo);
                    break;
                case CACHED:
                    Logger.debug(TAG, "Already cached[%s]", assetInfo.getUrl());
                    break;
                case LOADED:
                    markCached(assetInfo);
                    break;
            }
        } catch (IllegalArgumentException e) {
            onAssetError(assetInfo, Reason.DEFAULT);
            throw e;
        } catch (InsufficientSpaceException ex) {
            onAssetError(assetInfo, Reason.INSUFFICIENT_SPACE);
            throw ex;
        } catch (ExternalStorageUnavailableException ex) {
            onAssetError(assetInfo, Reason.EXTERNAL_STORAGE_UNAVAILABLE);
            throw ex;
        } catch (NotFoundException ex) {
            onAssetError(assetInfo, Reason.SERVER_NOT_FOUND);
            // Audio assets are set to FAILED_LOAD by onAssetError and the task returns normally;
            // other assets end FAILED_ERROR and the exception is rethrown.
            if (assetInfo.getStatus() == CachedAssetStatus.FAILED_ERROR)
                throw ex;
        } catch (AssetGoneException e) {
            // An expired asset is reported and marked failed, but the task still returns the
            // AssetInfo instead of throwing.
            onAssetError(assetInfo, Reason.ASSET_EXPIRED);
        } catch (NorlaToApiException ex) {
            // No status or Reason is set for general API errors; they are only logged and
            // rethrown.
            Logger.exception(TAG, ex);
            throw ex;
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void verifyDiskCache(AssetInfo assetInfo)
            throws ExternalStorageUnavailableException {

        // When it skips, the status is left as it was, which is what lets LOADING_NOW or LOADED
        // reach the switch in processAsset.
        if (assetInfo == null || assetInfo.getUrl() == null || this.cacheDir == null) {
            Logger.warn(TAG, "Can't verify disk cache when CachedAssetInfo is null or moveId is null or cachedAssetDir is null");
            return;
        }

        // The Base64 of the URL is also the name DownloadHelper gives the download's destination
        // file, so a finished download is found here on the next run.
        String filename = ResourceUtils.encodeBase64(assetInfo.getUrl());
        File file = FileUtils.findFile(filename, this.cacheDir);

        if (FileUtils.isExistingFile(file)) {
            // An unplayable file is deleted and the asset marked pending, so it is downloaded
            // again.
            if (!MediaFileValidator.isPlayableMediaFile(file)) {
                FileUtils.deleteFile(file);
                assetInfo.setStatus(CachedAssetStatus.PENDING_LOAD);
            } else {
                assetInfo.setStatus(CachedAssetStatus.CACHED);
                assetInfo.setFilePath(file.getAbsolutePath());
            }
        } else {
            assetInfo.setStatus(CachedAssetStatus.PENDING_LOAD);
        }

        Logger.info(TAG, "VerifyDiskCache [%s] status[%s]", assetInfo.getUrl(), assetInfo.getStatus());
    }

    /**
     * The receiver registered in enqueueDownload is unregistered in finally, whether the wait
     * succeeds or throws.
     */
    private void startDownload(AssetInfo assetInfo)
            throws Exception {
        try {
            // The ID goes into the field the receiver compares against, and onto the asset that
            // the polling and status code read.
            this.downloadId = enqueueDownload();
            assetInfo.setStatus(CachedAssetStatus.LOADING_NOW);
            assetInfo.setDownloadId(downloadId);

            AssetsDownloadManager.getInstance().addToInProgressList(assetInfo);

            awaitDownload(assetInfo);
        } finally {
            unregisterDownloadReceiver();
        }
    }

    /**
     * Android throws IllegalArgumentException for a receiver that isn't registered; swallowing it
     * keeps the finally block in startDownload from replacing the real exception.
     */
    private void unregisterDownloadReceiver() {
        try {
            NorlaToApplication.getInstance().unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            //broadcast receiver not registered
        }
    }

    private void awaitDownload(AssetInfo assetInfo)
            throws Exception {
        // Blocks while the download is running, or pending or paused with usable network, then
        // decides the outcome from the final status.
        pollDownloadStatus(assetInfo);
        onDownloadFinished(assetInfo);
    }

    /**
     * The timer starts before enqueueing, so the reported duration includes queue time. The
     * receiver is registered before the download exists, so a fast completion broadcast isn't
     * missed.
     */
    @SuppressWarnings("WeakerAccess")
    protected long enqueueDownload() throws ExternalStorageUnavailableException {

        durationTimer.start();

        NorlaToApplication.getInstance().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        long downloadId = DownloadHelper.enqueueDownload(this.url, this.assetInfo, this.requestHeaders, this.moveMode);
        Logger.debug(TAG, "DownloaderHelper.addToDownloads url[%s] downloadId[%d]", this.url, downloadId);
        return downloadId;
    }

    /**
     * Reads the ID from assetInfo rather than the field, so the LOADING_NOW path can poll a
     * download enqueued by an earlier run.
     */
    private void pollDownloadStatus(AssetInfo assetInfo) throws Exception {
        long downloadId = assetInfo.getDownloadId();
        int downloadStatus;
        synchronized (lock) {
            // Running downloads keep the loop going, as do pending or paused ones while the network
            // allows downloading; others leave it and are handled by onDownloadFinished.
            while (isDownloadActive(downloadStatus = DownloadHelper.getStatus(downloadId))) {
                try {
                    updateProgress(assetInfo);
                    // The timed wait releases lock so the receiver can notify; the 250 ms bound
                    // also limits how stale the progress can get.
                    lock.wait(250);
                } catch (InterruptedException e) {
                    // An interrupt ends polling and leaves the download running.
                    throw new Exception(e);
                }
            }
        }

        // Only STATUS_FAILED is handled here; any other inactive status goes on to
        // onDownloadFinished.
        if (downloadStatus == DownloadManager.STATUS_FAILED) {
            handleFailedDownload(assetInfo);
        }

        // One last update after the loop, so that a FAILED_LOAD audio asset is pushed to 100
        // percent.
        updateProgress(assetInfo);
    }

    /**
     * Running always counts as active. Pending or paused counts only when connected and not
     * blocked by the Wi-Fi-only preference. For example, with that preference on, a cellular
     * connection and move mode off, a paused download ends the loop, and onDownloadFinished then
     * fails it for lack of network.
     */
    private boolean isDownloadActive(int downloadStatus) {
        if (downloadStatus == DownloadManager.STATUS_RUNNING) {
            return true;
        }
        if (downloadStatus != DownloadManager.STATUS_PENDING && downloadStatus != DownloadManager.STATUS_PAUSED) {
            return false;
        }
        boolean isDownloadOverWifiOnly = UserSavedState.isDownloadPermission();
        return NetworkUtils.isConnected() && !(isDownloadOverWifiOnly && !NetworkUtils.isWifi() && !moveMode);
    }

    /**
     * The reason column holds an HTTP code or a DownloadManager error code; DownloadHelper returns
     * 1000 when the row can't be read.
     */
    private void handleFailedDownload(AssetInfo assetInfo)
            throws Exception {
        int reason = DownloadHelper.getFailureReason(assetInfo.getDownloadId());
        Logger.error(TAG, "handleFailedDownloaderStatus[%s][%s] for reason[%d]",
                moveMode ? "N/A" : assetInfo.getMediaId(),
                assetInfo.getUrl(),
                reason);

        switch (reason) {
            case 404:
            case 410:
                // Audio throws nothing here. awaitDownload then calls onDownloadFinished, which
                // sees STATUS_FAILED and throws through onDownloadFailed.
                if (assetInfo.isAudio()) {
                    assetInfo.setStatus(CachedAssetStatus.FAILED_LOAD);
                    reportCorruptedAsset(assetInfo);
                } else {
                    assetInfo.setStatus(CachedAssetStatus.FAILED_ERROR);
                    throw new Exception("DownloadManager failed with reason " + reason);
                }
                break;
            default:
                assetInfo.setStatus(CachedAssetStatus.FAILED_ERROR);
                // Only reason 1006 is treated as insufficient space. Its
                // InsufficientSpaceException is caught in processAsset and goes through
                // onAssetError; the plain Exception thrown for other reasons is not.
                if (reason == 1006) {
                    assetInfo.setReason(Reason.INSUFFICIENT_SPACE);
                    throw new InsufficientSpaceException("Probably, SD card is full");
                }
                throw new Exception("DownloadManager failed with reason " + reason);

        }
    }

    /**
     * Every path sets the Reason, deletes the asset's file and broadcasts. A failed status is set
     * only for the not-found and expired reasons and the default.
     */
    private void onAssetError(AssetInfo assetInfo, Reason reason) {

        switch (reason) {
            case EXTERNAL_STORAGE_UNAVAILABLE:
            case INSUFFICIENT_SPACE:
                DownloadHelper.cancelDownload(assetInfo.getDownloadId());
                break;
            case SERVER_NOT_FOUND:
            case ASSET_EXPIRED:
                // Audio gets FAILED_LOAD, which updateProgress shows as fully loaded; other media
                // get FAILED_ERROR.
                if (assetInfo.isAudio()) {
                    assetInfo.setStatus(CachedAssetStatus.FAILED_LOAD);
                } else {
                    assetInfo.setStatus(CachedAssetStatus.FAILED_ERROR);
                }
                reportCorruptedAsset(assetInfo);
                break;
            default:
                assetInfo.setStatus(CachedAssetStatus.FAILED_ERROR);
                break;
        }

        assetInfo.setReason(reason);
        cleanUpFiles(assetInfo);
        broadcastProgress(assetInfo);
    }

    /**
     * Fields that are null or empty are left out of the event rather than sent as blanks.
     */
    private void reportCorruptedAsset(AssetInfo asset) {
        Map<String, String> properties = new HashMap<>();

        if (!TextUtils.isEmpty(asset.getUrl())) {
            properties.put(AnalyticsEventKey.Url.key, asset.getUrl());
        }

        if (!TextUtils.isEmpty(asset.getMediaId())) {
            properties.put(AnalyticsEventKey.ValueId.key, asset.getMediaId());
        }

        if (!TextUtils.isEmpty(asset.getSessionId())) {
            properties.put(AnalyticsEventKey.SessionId.key, asset.getSessionId());
        }

        if (!TextUtils.isEmpty(asset.getSessionName())) {
            properties.put(AnalyticsEventKey.SessionName.key, asset.getSessionName());
        }

        if (!TextUtils.isEmpty(asset.getTemplateId())) {
            properties.put(AnalyticsEventKey.TemplateId.key, asset.getTemplateId());
        }

        AnalyticsManager.getInstance().track("Move Asset Corrupted", properties);
    }

    /**
     * Unlike the corruption event, this always carries the duration in the Stopwatch's units and
     * the content length.
     */
    private void reportDownloadDuration(AssetInfo asset, long duration) {
        Map<String, String> properties = new HashMap<>();

        if (asset.getMedia() != null) {
            properties.put(AnalyticsEventKey.MoveName.key, asset.getMedia().getName());
        }

        if (!TextUtils.isEmpty(asset.getUrl())) {
            properties.put(AnalyticsEventKey.Url.key, asset.getUrl());
        }

        if (!TextUtils.isEmpty(asset.getMediaId())) {
            properties.put(AnalyticsEventKey.ValueId.key, asset.getMediaId());
        }

        if (!TextUtils.isEmpty(asset.getSessionId())) {
            properties.put(AnalyticsEventKey.SessionId.key, asset.getSessionId());
        }

        if (!TextUtils.isEmpty(asset.getSessionName())) {
            properties.put(AnalyticsEventKey.SessionName.key, asset.getSessionName());
        }

        if (!TextUtils.isEmpty(asset.getTemplateId())) {
            properties.put(AnalyticsEventKey.TemplateId.key, asset.getTemplateId());
        }

        properties.put(AnalyticsEventKey.Duration.key, String.valueOf(duration));
        properties.put(AnalyticsEventKey.Length.key, String.valueOf(asset.getContentLength()));

        AnalyticsManager.getInstance().track("Media Download Duration", properties);
    }

    /**
     * For example, 500 loaded of 2000 bytes gives 0.25. A content length of 0 gives Infinity,
     * clamped to 1 when bytes are loaded, or NaN when none are, and NaN never passes the
     * comparison below. Progress is stored and broadcast only when it rises, so repeated polls at
     * the same value send nothing.
     */
    private void updateProgress(AssetInfo assetInfo) {
        float assetLoadPercentage = assetInfo.getLoadPercentage();
        long downloadId = assetInfo.getDownloadId();
        int length = assetInfo.getContentLength();

        int loaded = DownloadHelper.getBytesDownloaded(downloadId);
        float percentage = Math.max(Math.min((float) loaded / (float) length, 1f), 0f);

        if (assetInfo.getStatus() == CachedAssetStatus.FAILED_LOAD) {
            percentage = 1.0f;
        }

        if (assetLoadPercentage < percentage) {
            assetInfo.setLoadPercentage(percentage);
            assetInfo.setLoadByteSize(loaded);
            broadcastProgress(assetInfo);
        }
    }

    private void broadcastProgress(final AssetInfo assetInfo) {
        // Move-mode downloads update the AssetInfo but send no local broadcast.
        if (!moveMode) {
            Intent intent = new Intent(ACTION_UPDATE_LOADING_PERCENTAGE);
            intent.putExtra(SESSION_NAME, assetInfo.getSessionName());
            intent.putExtra(MEDIA_ID, assetInfo.getMediaId());
            intent.putExtra(EXTRA_ASSET_STATUS, assetInfo.getStatus());
            intent.putExtra(EXTRA_ASSET_INFO, assetInfo.getReason());
            BroadcastHelper.sendLocalBroadcast(intent);
        }
    }

    /**
     * The distinct ID is sent along with the URL and accept value; the returned map is passed to
     * AssetInfo.readHeaders.
     */
    private static Map<String, String> fetchRequestHeaders(String url, String accept)
            throws NorlaToApiException, NetworkUnreachableException {
        String userId = DistinctIdStorage.getInstance().getDistinctId();
        final AssetApi assetApi = AssetApi.getInstance();
        return assetApi.getAssetHeaders(userId, url, accept);
    }

    private void onDownloadFinished(AssetInfo assetInfo)
            throws Exception {
        long downloadId = assetInfo.getDownloadId();
        // An ID of -1 means nothing was enqueued; the status is left unchanged and no exception is
        // raised.
        if (downloadId > -1) {
            int downloadStatus = DownloadHelper.getStatus(downloadId);
            Logger.debug(TAG, "onDownloadFinished[%s], status = %s", assetInfo.getUrl(), downloadStatus);
            switch (downloadStatus) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    onDownloadSucceeded(assetInfo, downloadId);
                    break;
                case DownloadManager.STATUS_FAILED:
                    onDownloadFailed(assetInfo, new Exception("Move Download failed. Media Url = " + assetInfo.getUrl()));
                    break;
                default:
                    // Statuses other than successful and failed, such as pending or paused, land
                    // here. The connectivity rule is the same as in isDownloadActive.
                    boolean isDownloadOverWifiOnly = UserSavedState.isDownloadPermission();
                    boolean isWifi = NetworkUtils.isWifi();
                    boolean isConnected = NetworkUtils.isConnected();
                    //fail when offline, or when downloads are Wi-Fi only and there is no Wi-Fi, except in move mode
                    if (!isConnected || isDownloadOverWifiOnly && !isWifi && !moveMode) {
                        onDownloadFailed(assetInfo, new Exception("Move Download failed due to no network. Media Url = " + assetInfo.getUrl()));
                    } else {
                        // Retrying waits on the same download again through awaitDownload,
                        // recursing until the status becomes successful or failed, or the network
                        // stops allowing the download.
                        retryDownload(assetInfo);
                    }
                    break;
            }
        } else {
            Logger.warn(TAG, "Not supported downloadId: %d", downloadId);
        }
    }

    /**
     * The asset briefly becomes LOADED, then markCached sets CACHED and broadcasts, before it
     * leaves the in-progress list.
     */
    private void onDownloadSucceeded(AssetInfo assetInfo, long downloadId) {
        assetInfo.setFilePath(DownloadHelper.getLocalUri(downloadId));

        assetInfo.setStatus(CachedAssetStatus.LOADED);

        markCached(assetInfo);

        AssetsDownloadManager.getInstance().removeFromInProgressList(assetInfo);

        long downloadDuration = durationTimer.getElapsed();
        Logger.debug(TAG, "Download [%s][%s] duration %d",
                assetInfo.getMedia() == null ? "N/A" : assetInfo.getMedia().getName(),
                moveMode ? "N/A" : assetInfo.getMediaId(),
                downloadDuration);

        reportDownloadDuration(assetInfo, downloadDuration);
    }

    private void retryDownload(AssetInfo assetInfo)
            throws Exception {
        awaitDownload(assetInfo);
    }

    private void markCached(AssetInfo assetInfo) {
        assetInfo.setStatus(CachedAssetStatus.CACHED);
        broadcastProgress(assetInfo);
    }

    /**
     * Status and cleanup are set before the given exception is thrown. That exception is not one
     * processAsset catches, so it reaches the task's caller unchanged.
     */
    private void onDownloadFailed(AssetInfo assetInfo,
                                  Exception exception)
            throws Exception {
        assetInfo.setStatus(CachedAssetStatus.FAILED_LOAD);
        AssetsDownloadManager.getInstance().removeFromInProgressList(assetInfo);
        cleanUpFiles(assetInfo);
        throw exception;
    }

    /**
     * Cancels the download first, then deletes the file at the recorded path. With no recorded
     * path, it searches cacheDir for the name from getVideoOrAudioId.
     */
    private void cleanUpFiles(AssetInfo assetInfo) {
        DownloadHelper.cancelDownload(assetInfo.getDownloadId());
        String filePath = assetInfo.getFilePath();
        File file;
        if (filePath == null) {
            file = FileUtils.findFile(assetInfo.getVideoOrAudioId(), cacheDir);
        } else {
            file = new File(filePath);
        }
        if (FileUtils.isExistingFile(file)) {
            FileUtils.deleteFile(file);
        }
    }
}
