/*
 * Caches the media files a session's timeline refers to and tracks the caching progress of each
 * session. loadAssets removes duplicate URLs from the timeline media, turns each one into an
 * AssetInfo and runs one CacheAssetTask per entry on a task manager that is created on first use.
 * Once every entry has reported, it stores a SessionAssetProgress under the session name and calls
 * the registered listeners. prepareAssetsAsync reads that stored progress, so loadAssets must have
 * finished for the session first; it then runs download tasks, checks MD5 checksums once
 * everything is resolved and may post a notification. Static helpers build and empty cache
 * directories, and a local video-quality broadcast clears all stored progress.
 */
package com.norlato.storage.assets;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.norlato.analytics.AnalyticsEventKey;
import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.api.domain.session.assets.CachedAssetStatus;
import com.norlato.api.domain.session.assets.Reason;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.session.timeline.SessionMedia;
import com.norlato.api.domain.session.timeline.api.Timeline;
import com.norlato.api.exception.AudioAssetGoneException;
import com.norlato.api.exception.VideoAssetGoneException;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.file.FileUtils;
import com.norlato.core.utils.ChecksumUtils;
import com.norlato.notifications.NotificationUtils;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.state.SessionState;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.exceptions.Md5EmptyFileException;
import com.norlato.storage.assets.exceptions.Md5MismatchException;
import com.norlato.storage.assets.exceptions.Md5MissingException;
import com.norlato.tasks.CacheableTask;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.TaskManagerFactory;
import com.norlato.tasks.prefetch.GetMediaHeadersTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Manager class to handle downloading, verifying and clearing of cached session assets.
 */
public final class AssetsManager {

    /**
     * Path segment of the older cache directory, kept only so that deleteLegacyAssets can empty
     * it.
     */
    private static final String legacyCacheDir = File.separator + "CashedAssets";
    /**
     * Starts with the separator so it can be appended straight to the absolute cache path; each
     * session directory is cacheDirName followed by a separator and the session name.
     */
    public static final String cacheDirName = File.separator + "CachedAssets";
    /**
     * The slash inside "video/mp4" also acts as a path separator on Android, so this names two
     * nested directories under CachedAssets.
     */
    private static final String videoCacheSubdir = cacheDirName + File.separator + "video/mp4";
    private static final String audioCacheSubdir = cacheDirName + File.separator + "audio/mp4";
    /**
     * Appended either to a session directory (getPreviewFile) or to a MIME-type directory
     * (removeObsoleteFiles).
     */
    private static final String previewSubdir = File.separator + "Preview";

    /**
     * Shared by every ensureDirectory call; that method is static synchronized, so only one thread
     * updates the counter at a time, and it returns to 0 after a success or after giving up.
     */
    private static int mkdirRetryCount = 0; //keep count of retry so we don't get stuck into infinite loop.
    /**
     * Private constructor to prevent instantiation
     */
    private AssetsManager() {
        // Instance field initializers run before the constructor body, so configReceiver already
        // exists when it is registered here.
        configReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_CONFIG_SYSTEM_VIDEO_QUALITY_CHANGED"));
    }

    /**
     * The holder class is initialized by the JVM on the first call, which creates the single
     * instance lazily and exactly once.
     */
    public static AssetsManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static AssetsManager instance = new AssetsManager();
    }

    /**
     * Both callbacks are given the session id, even though the first parameter of onAssetsLoaded
     * is named sessionName (see prepareAssets).
     */
    public interface AssetsListener {

        void onAssetsLoaded(String sessionName, SessionAssetProgress sessionAssetsState);

        void onAssetsFailed(String sessionName, Exception e);
    }

    /**
     * Pairs the asset list with a flag that is passed on to SessionAssetProgress;
     * createAssetsResult always sets the flag to false.
     */
    private static class AssetsResult {
        private final Collection<AssetInfo> assets;

        private final boolean missedUrls;

        private AssetsResult(Collection<AssetInfo> assets, boolean missedUrls) {
            this.assets = assets;
            this.missedUrls = missedUrls;
        }

        Collection<AssetInfo> getAssets() {
            return assets;
        }

        boolean isMissedUrls() {
            return missedUrls;
        }
    }

    /**
     * Callers always iterate over a copy of this set, so a listener can add or remove itself
     * during a callback without a ConcurrentModificationException.
     */
    private Set<AssetsListener> listeners = new HashSet<>();
    /**
     * When true, results whose reason is ASSET_EXPIRED count as loaded assets instead of being
     * turned into gone-asset failures in prepareAssets.
     */
    private boolean assetGoneIgnored;

    public void addListener(AssetsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AssetsListener listener) {
        listeners.remove(listener);
    }

    public void setAssetGoneIgnored(boolean ignored) {
        assetGoneIgnored = ignored;
    }

    /**
     * Created and started lazily by getTaskManager; do not read this field directly.
     */
    private TaskManager taskManager;

    /**
     * Loads new assets for the media of the session timeline.
     */
    public void loadAssets(Session session) {
        if (session == null || TextUtils.isEmpty(session.getId())) {
            Logger.warn("AssetsManager", "Can't load assets for null or without id session");
            return;
        }
        Timeline timeline = session.getSessionTimeline();
        if (timeline == null) {
            Logger.error("AssetsManager", "Can't load assets if session has no timeline.");
            return;
        }

        // Returns as soon as the tasks are queued; results reach callers only through the
        // AssetsListener callbacks.
        AssetsResult result = createAssetsResult(session, timeline);
        prepareAssets(session, result);
    }

    /**
     * After clearing, createDownloadTasks finds no progress and returns null until loadAssets has
     * completed again for the session.
     */
    public void clearAssetStates() {
        if (sessionAssetStates != null) {
            sessionAssetStates.clear();
        }
    }

    /**
     * Creates assets list for timeline
     *
     * @return AssetsResult
     */
    private AssetsResult createAssetsResult(Session session, Timeline timeline) {
        List<AssetInfo> assetInfos = new ArrayList<>();
        List<SessionMedia> mediaList = timeline.getMedia();

        // Strip duplicate urls
        Map<String, SessionMedia> deduplicatedMedia = new HashMap<>();
        // Later media with the same URL replace earlier ones; for example, three media where two
        // share a URL produce two AssetInfo entries, in HashMap order rather than timeline order.
        for (SessionMedia media : mediaList) {
            deduplicatedMedia.put(media.getUrl(), media);
        }
        for (SessionMedia media : deduplicatedMedia.values()) {
            AssetInfo info = new AssetInfo(
                    media,
                    session.getId(),
                    session.getName(),
                    session.getTemplateId(),
                    null);
            // removeObsoleteFiles later keeps only the preview file whose name equals this id.
            info.setVideoOrAudioId(media.getMediaId());
            assetInfos.add(info);
        }
        return new AssetsResult(assetInfos, false);
    }

    /**
     * Initializes Assets by
     * 1) Spawning parallel cache tasks for the assets
     * 2) Creating the session asset state once all of them have reported
     */
    private void prepareAssets(final Session session, AssetsResult result) {
        final Collection<AssetInfo> assetInfos = result.getAssets();
        final boolean hasMissedUrls = result.isMissedUrls();
        final String sessionId = session.getId();
        final String sessionName = session.getName();
        // Completion is detected by counting reports up to this number; with an empty list no task
        // runs, so onAssetsLoaded is never called for this load.
        final int totalVideosCount = assetInfos.size();
        final List<AssetInfo> cachedAssetInfos = new ArrayList<>();
        final List<SessionMedia> failedAssets = new ArrayList<>();
        // Single-element array so the anonymous listeners can increment one counter shared by all
        // assets of this call.
        final int[] failureCount = new int[1];
        Logger.debug("AssetsManager",
                "AssetsManager prepareBasicAssetInfoInBatch called [%s][%d videos] - hasMissedUrls = %s",
                session.getName(), totalVideosCount, result.isMissedUrls()?"YES":"NO");
        for (final AssetInfo assetInfo : assetInfos) {
            getTaskManager().execute(new CacheAssetTask(assetInfo, false), new TaskListener<AssetInfo>() {
                @Override
                public void onSuccess(AssetInfo result) {
                    super.onSuccess(result);
                    // An expired asset is routed to onFailure and never added to cachedAssetInfos,
                    // so the count cannot reach totalVideosCount and no onAssetsLoaded follows for
                    // this load.
                    if (result.getReason() == Reason.ASSET_EXPIRED && !assetGoneIgnored) {
                        Exception e;
                        if (result.isVideo()) {
                            e = new VideoAssetGoneException(new Exception("Video Media Asset Gone. " + result.getMediaId()));
                        } else {
                            e = new AudioAssetGoneException(new Exception("Audio Media Asset Gone. " + result.getMediaId()));
                        }
                        // Calls this listener's own onFailure, so a gone asset takes the same
                        // logging and counting path as a failed task.
                        onFailure(e);
                    } else {
                        cachedAssetInfos.add(result);
                        // A FAILED_LOAD result still counts toward completion; its media is only
                        // collected here and removed from the timeline later.
                        if (result.getStatus() == CachedAssetStatus.FAILED_LOAD) {
                            Logger.error("AssetsManager", "[%s][%s] FAILED_LOAD detected", result.getMediaId(), result.getMedia() == null ? null : result.getMedia().getUrl());
                            failedAssets.add(result.getMedia());
                        }
                        Logger.debug("AssetsManager", "[%s][%s] AssetsManager.cachedAssetInfos.size() = %d/%d",
                                sessionName, result.getUrl(), cachedAssetInfos.size(), totalVideosCount);
                        // For example, with 4 assets the fourth successful report makes the size
                        // 4, and only that report builds and publishes the progress.
                        if (cachedAssetInfos.size() == totalVideosCount) {
                            SessionAssetProgress assetProgress = new SessionAssetProgress(
                                    cachedAssetInfos,
                                    hasMissedUrls);
                            if (!failedAssets.isEmpty()) {
                                // The failed media are removed from the session timeline before
                                // the listeners are told about the progress.
                                session.getSessionTimeline().filterMedia(failedAssets);
                            }
                            // put returns any earlier progress stored under this name; its
                            // notification flag is copied over so createDownloadTasks can tell
                            // whether the ready notification was already shown.
                            SessionAssetProgress oldState = sessionAssetStates.put(sessionName, assetProgress);
                            // Preserve previous states if any - Notification related
                            if (oldState != null) {
                                assetProgress.setWasNotificationShown(oldState.isWasNotificationShown());
                            }
                            Set<AssetsListener> tempListeners = new HashSet<>(listeners);
                            for (AssetsListener listener : tempListeners) {
                                listener.onAssetsLoaded(sessionId, assetProgress);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    Logger.error("AssetsManager", "prepareBasicAssetInfoInBatch[%s][%s][%s] failed %s",
                            assetInfo.getMedia() == null ? null : assetInfo.getMedia().getUrl(),
                            assetInfo.getReason(),
                            assetInfo.getStatus(),
                            e.getLocalizedMessage());
                    failureCount[0]++;
                    // The counter is incremented first, so notifyLoadFailed sees 1 only on the
                    // first failure of this batch.
                    notifyLoadFailed(failureCount, sessionId, e);
                }
            });
        }
    }

    /**
     * Notifies listeners only when the counter equals 1; for example, the second and third
     * failures of the same batch are only logged.
     */
    private void notifyLoadFailed(int[] failureCount, String sessionId, Exception e) {
        if (failureCount[0] == 1) {
            Set<AssetsListener> tempListeners = new HashSet<>(listeners);
            for (AssetsListener listener : tempListeners) {
                listener.onAssetsFailed(sessionId, e);
            }
        }
    }


    // User Session State Handling

    /**
     * Session Name to Session Assets Progress mapping
     */
    private final ArrayMap<String, SessionAssetProgress> sessionAssetStates = new ArrayMap<>();

    /**
     * Get current session asset state. Will be used to retrieve assets
     *
     * @return SessionAssetsProgress
     */
    public SessionAssetProgress getSessionAssetsState(String sessionName) {
        // Returns null until loadAssets has completed for this name, and again after a clear or a
        // video-quality broadcast.
        return sessionAssetStates.get(sessionName);
    }


    /**
     * Public method to load a single asset from an already known video url
     */
    public void loadAssetFromUrl(
            String videoUrl,
            String sessionId,
            String sessionName,
            String mimeType,
            String license,
            TaskListener<AssetInfo> listener) {
        if (TextUtils.isEmpty(videoUrl)) {
            Logger.warn("AssetsManager", "Can't load asset for empty url");
            return;
        }
        // Builds a stand-alone AssetInfo from the URL without touching any stored session
        // progress.
        AssetInfo assetInfo = new AssetInfo(videoUrl, "video/mp4", sessionId, sessionName, mimeType, license);
        // The id is the hex form of the URL's hashCode, so the same URL always gets the same id; a
        // hash of 255 gives "ff", and -1 gives "ffffffff".
        assetInfo.setVideoOrAudioId(Integer.toHexString(videoUrl.hashCode()));
        // The caller's listener receives the MoveAssetTask result directly; sessionAssetStates is
        // not updated.
        getTaskManager().execute(new MoveAssetTask(assetInfo), listener);
    }

    /**
     * Starts async download task for assets.
     * After result TaskListener is notified
     */
    public void prepareAssetsAsync(final Session session, TaskListener<Void> listener) {
        if (session == null || TextUtils.isEmpty(session.getId())) {
            Logger.warn("AssetsManager", "Can't load assets for null or without id session");
            return;
        }
        Logger.debug("AssetsManager", "Execute prepare asset task");
        // Runs on the application task manager rather than this class's asset task manager; the
        // wrapped work only hands the download tasks to the asset task manager.
        NorlaToApplication.getInstance().getTaskManager().execute(new CacheableTask(Void.class) {
            @Override
            protected Object execute() {
                return prepare();
            }

            // Always returns null, matching the Void result type declared to CacheableTask.
            protected Void prepare() {
                downloadSessionAssets(session);
                return null;
            }

            @Override
            protected String getName() {
                return String.format("Preparing assets for session[%s]", session.getId());
            }
        }, listener);
    }


    // Asset downloading Module

    /**
     * Starts the download tasks for the assets of a session.
     */
    private void downloadSessionAssets(Session session) {
        // Also requires session.getAssetsState() to be non-null; after this point
        // createDownloadTasks still needs stored progress under the session name.
        if (session == null || TextUtils.isEmpty(session.getId()) || session.getAssetsState() == null) {
            Logger.warn("AssetsManager", "Can't load video asset for null or without id session or session assets is null");
            return;
        }
        // The session is marked as not loaded before any download task is queued.
        session.setMediaLoaded(false);
        List<? extends CacheableTask> downloadMediaTasks = createDownloadTasks(session);
        // The tasks are stored under the session id, so cancelSessionDownloads must be given the
        // id to find them; a null list from createDownloadTasks is stored as well, and the cancel
        // loop skips it.
        putDownloadTasks(session.getId(), downloadMediaTasks);
    }


    /**
     * Creates the download tasks based on session
     *
     * @return downloadMediaTasks
     */
    private List<? extends CacheableTask> createDownloadTasks(final Session session) {
        if (session == null) {
            Logger.error("AssetsManager", "Can't update assets when there is session is null");
            return null;
        }
        if (session.getName() == null) {
            Logger.error("AssetsManager", "Can't update assets when there is session name is null");
            return null;
        }
        // Looked up by session name, the same key prepareAssets writes, so loadAssets must have
        // completed for this session.
        final SessionAssetProgress appSessionAssetProgress = sessionAssetStates.get(session.getName());
        if (appSessionAssetProgress == null) {
            Logger.error("AssetsManager", "Can't update assets when there is SessionAssetsState is null");
            return null;
        }

        final List<AssetInfo> assetInfoList = appSessionAssetProgress.getAssetInfos();
        // The notification flag is reset only when some asset is unresolved, so a session whose
        // assets are all cached does not show the ready notification again.
        if (!appSessionAssetProgress.allResolved()) {
            appSessionAssetProgress.setWasNotificationShown(false);
        }

        List<CacheableTask> tasks = new ArrayList<>();
        final int[] failureCount = new int[1];
        for (AssetInfo assetInfo : assetInfoList) {
            final AssetInfo asset = assetInfo;
            CacheAssetTask task = new CacheAssetTask(assetInfo);
            tasks.add(task);
            // Each task is both kept for cancellation and started here; every success re-reads the
            // whole session progress instead of checking only its own asset.
            getTaskManager().execute(task, new TaskListener<AssetInfo>() {
                @Override
                public void onSuccess(AssetInfo result) {
                    super.onSuccess(result);
                    SessionAssetProgress assetProgress = sessionAssetStates.get(session.getName());
                    if (assetProgress != null) {
                        boolean wasShown = assetProgress.isWasNotificationShown();
                        final boolean allLoaded = assetProgress.allResolved();

                        Logger.debug("AssetsManager",
                                "Session[%s][%s] allLoaded[%s] videos count=%d, loaded=%d, percentage=%f, getLoadVideosSize()=%d, getVideosTotalBytesToDownload()=%d, wasNotificationShown=%s",
                                session.getId(),
                                session.getName(),
                                allLoaded,
                                assetProgress.getAssetCount(),
                                assetProgress.getReadyAssetCount(),
                                assetProgress.getLoadedFraction(),
                                assetProgress.getLoadedBytes(),
                                assetProgress.getBytesToDownload(),
                                wasShown);

                        // Only the first success that sees every asset resolved while the flag is
                        // false runs verification; setting the flag afterwards stops later
                        // successes from repeating it, and if verification throws, the flag stays
                        // false.
                        if (allLoaded && !wasShown) {
                            try {
                                Logger.debug("AssetsManager", "READY TO VERIFY MD5");
                                verifyAllMd5(assetInfoList);
                                if (SessionState.getInstance().isBackground()) {
                                    // The notification is posted only while the app is in the
                                    // background, but the flag is set in either case, so returning
                                    // to the foreground does not bring it back later.
                                    showDownloadNotification(session);
                                }
                                assetProgress.setWasNotificationShown(true);
                            } catch (Exception e) {
                                onFailure(e);
                            }

                        }
                    }
                }


                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    Logger.error("AssetsManager", "Download media[%s] failed due to %s",
                            asset.getUrl(), e.toString());
                    // This counter is shared by every task created in this call, so listeners hear
                    // only the first download failure of the batch.
                    failureCount[0]++;
                    notifyLoadFailed(failureCount, session.getId(), e);
                }
            });
        }
        return tasks;
    }

    /**
     * The first pass collects assets that are missing or empty; a checksum mismatch is not caught
     * there and propagates at once, stopping the check of the remaining assets.
     */
    private void verifyAllMd5(List<AssetInfo> assetInfoList) throws Md5MismatchException {
        final List<AssetInfo> md5ErrorList = new ArrayList<>();
        for (AssetInfo assetInfo : assetInfoList) {
            try {
                verifyMd5(assetInfo);
            } catch (Md5MissingException | Md5EmptyFileException e) {
                md5ErrorList.add(assetInfo);
            }
        }
        if (!md5ErrorList.isEmpty()) {
            final int MAX_NO_OF_RETRY = 3;
            // The retry count is shared by all assets of the list
            int retryCount = 0;
            for (AssetInfo assetInfo : md5ErrorList) {
                // Because the counter is not reset, an asset that needed two retries leaves it at
                // 2, and the next failing asset then gets one attempt before the method throws.
                while (retryCount < MAX_NO_OF_RETRY) {
                    try {
                        Logger.error("AssetsManager", "verifyAssetMd5 retry "+retryCount+" for "+assetInfo.getUrl());
                        verifyMd5(assetInfo);
                        break;
                    } catch (Md5MissingException | Md5EmptyFileException e) {
                        // On the third failed attempt overall, the leftover file is deleted, an
                        // analytics event chosen by the exception type is tracked, and the whole
                        // verification fails.
                        if (retryCount == MAX_NO_OF_RETRY - 1) {
                            //delete whatever is left of the file
                            FileUtils.deleteFile(new File(assetInfo.getFilePath()));
                            Logger.error("AssetsManager", "Md5 check failed after maximum retry. " + assetInfo.getUrl());
                            Map<String, String> metaDataMap = assetInfo.toMetadataMap();
                            if (e instanceof Md5EmptyFileException) {
                                AnalyticsManager.getInstance().track("Move Download File Empty", metaDataMap);
                            } else {
                                AnalyticsManager.getInstance().track("Move File Not Found", metaDataMap);
                            }
                            throw new Md5MismatchException("Maximum Retry Reached.  Assets file is empty for Md5 check");
                        }
                        retryCount++;
                        Logger.info("AssetsManager", "Md5 empty retry " + retryCount);
                    }
                }
            }
        }
    }

    /**
     * Calculate the Md5 for a file, compare if its md5 is consistent with the md5 value provided by the server
     */
    private void verifyMd5(AssetInfo assetInfo) throws Md5EmptyFileException, Md5MismatchException, Md5MissingException {
        final String serverMd5 = assetInfo.getMd5();
        // An empty server checksum skips verification entirely, so the asset counts as valid.
        if (serverMd5.isEmpty()) {
            Logger.error("AssetsManager", "[%s] %s server MD5 is empty", assetInfo.getUrl(), assetInfo.getFilePath());
            return;
        }
        final long fileSize;
        final File file;
        final String fileLocation = assetInfo.getFilePath();
        //verify md5 to ensure it is not corrupted
        if (fileLocation != null) {
            file = new File(fileLocation);
            fileSize = file.length();
        } else {
            fileSize = 0;
            file = null;
        }

        final Map<String, String> metaData = assetInfo.toMetadataMap();
        // The server checksum goes into the metadata under the Field key; on a mismatch, the
        // computed checksum is added under the Choice key.
        metaData.put(AnalyticsEventKey.Field.key, serverMd5);
        // The existence check must come first: File.length() returns 0 for a missing file, which
        // would otherwise be reported as an empty file.
        if (file == null || !file.exists()) {
            Logger.error("AssetsManager", "[%s] %s missing for MD5 check", assetInfo.getUrl(), fileLocation);
            throw new Md5MissingException("Move File Not Found " + assetInfo.getUrl());
        }
        if (fileSize <= 0) {
            Logger.error("AssetsManager", "[%s] %s is empty for MD5 check.", assetInfo.getUrl(), fileLocation);
            throw new Md5EmptyFileException("Md5 is empty for " + assetInfo.getUrl());
        }
        final String fileMd5 = ChecksumUtils.computeChecksum(file);
        // The comparison uses String.equals, so ChecksumUtils and the server must produce the same
        // letter case for the hex digits.
        if (!fileMd5.equals(serverMd5)) {
            metaData.put(AnalyticsEventKey.Choice.key, fileMd5);
            //If corrupt delete asset file from disk
            FileUtils.deleteFile(file);
            AnalyticsManager.getInstance().track("Move Download Corrupted, MD5 Mismatch", metaData);
            // Marks the asset PENDING_LOAD, the same status resetAsset assigns.
            assetInfo.setStatus(CachedAssetStatus.PENDING_LOAD);
            Logger.error("AssetsManager", "[%s][%s][size %s] failed MD5 check fileMd5[%s] serverMd5[%s]",
                    assetInfo.getUrl(), fileLocation, fileSize, fileMd5, serverMd5);
            throw new Md5MismatchException("Move Download Corrupted, MD5 Mismatch " + assetInfo.getUrl());
        }
    }


    private void showDownloadNotification(Session session) {
        Logger.debug("AssetsManager", "showNotification()");
        NorlaToApplication context = NorlaToApplication.getInstance();
        String link;
        // The deep link opens the current session when there is a template id, the session's own
        // path under the sessions route when there is a shell id, and the new-session path
        // otherwise.
        if (session.hasTemplateId()) {
            link = AppPaths.getCurrentSession();
        } else if (session.hasSessionShellId()) {
            link = AppPaths.getSessions() + "/" + session.getId();
        } else {
            link = AppPaths.getNewSession();
        }
        // Create intent to show the screen in UI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification = NotificationUtils.createSessionReadyNotification(context, session, pendingIntent);
        // The id comes from the session id's hash, so posting again for the same session replaces
        // its earlier notification; every id is recorded for cancelNotifications.
        int notificationId = session.getId().hashCode();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        notificationIds.add(notificationId);
    }

    private List<Integer> notificationIds = new ArrayList<>();

    /**
     * Cancels every notification posted through showDownloadNotification since the last call, then
     * forgets the ids.
     */
    public void cancelNotifications() {
        NorlaToApplication context = NorlaToApplication.getInstance();
        for (Integer id : notificationIds) {
            NotificationManagerCompat.from(context).cancel(id);
        }
        notificationIds.clear();
    }

    public void loadSessionState(Session session, TaskListener<SessionAssetProgress> listener) {
        if (session == null || TextUtils.isEmpty(session.getId())) {
            Logger.warn("AssetsManager", "Can't load assets for null or without id session");
            return;
        }
        final NorlaToApplication context = NorlaToApplication.getInstance();
        UpdateAssetsStateTask task = new UpdateAssetsStateTask(session);
        // Runs on the application task manager; the listener receives whatever
        // SessionAssetProgress UpdateAssetsStateTask produces.
        context.getTaskManager().execute(task, listener);
    }

    /**
     * Lazily created task manager for all the tasks associated in this class
     *
     * @return TaskManager
     */
    private TaskManager getTaskManager() {
        // The first call creates the asset task manager and starts it with the application
        // context; later calls reuse it.
        if (taskManager == null) {
            taskManager = TaskManagerFactory.createAssetsManager();
            taskManager.start(NorlaToApplication.getInstance());
        }
        return taskManager;
    }

    //remember the download tasks of a session so they can be cancelled later
    private void putDownloadTasks(String sessionName, List<? extends CacheableTask> tasks) {
        // A later call for the same key replaces the earlier list without cancelling its tasks.
        sessionTasks.put(sessionName, tasks);
    }

    private final ArrayMap<String, List<? extends CacheableTask>> sessionTasks = new ArrayMap<>();

    /**
     * Cancels all downloads for videos belonging to a specific session
     */
    public void cancelSessionDownloads(String sessionName) {
        // Each stored task is cancelled on the asset task manager; the entry is then removed even
        // when none was stored.
        List<? extends CacheableTask> tasks = sessionTasks.get(sessionName);
        if (tasks != null) {
            for (CacheableTask task : tasks) {
                getTaskManager().cancel(task);
            }
        }
        sessionTasks.remove(sessionName);
    }


    /**
     * Clean up file directory corresponding to a session name
     *
     * @param sessionName Session Name
     */
    public static void deleteSessionAssets(String sessionName) {
        try {
            // Empties the cache directory for this session (CachedAssets followed by the session
            // name); unavailable external storage is logged and not rethrown.
            FileUtils.cleanDirectory(FileUtils.getCacheDir().getAbsolutePath() + cacheDirName + File.separator + sessionName);
        } catch (ExternalStorageUnavailableException e) {
            Logger.warn("AssetsManager", "Can't perform delete assets because external storage unavailable.- %s", e.toString());
        }
    }

    public static void deleteLegacyAssets() {
        try {
            FileUtils.cleanDirectory(FileUtils.getCacheDir().getAbsolutePath() + legacyCacheDir);
        } catch (ExternalStorageUnavailableException e) {
            Logger.warn("AssetsManager", "Can't perform delete assets because external storage unavailable.- %s", e.toString());
        }
    }

    /**
     * The session directory is created if it is missing; the result is null only if the directory
     * still does not exist afterwards.
     */
    public static File getAssetFile(String sessionName) throws ExternalStorageUnavailableException {
        return resolveCacheFile(sessionName, false);
    }

    static File getPreviewFile(String sessionName) throws ExternalStorageUnavailableException {
        return resolveCacheFile(sessionName, true);
    }

    /**
     * For session "S", isFilter true resolves to the cache path plus /CachedAssets/S/Preview, and
     * false resolves to the cache path plus /CachedAssets/S.
     */
    private static File resolveCacheFile(String sessionName, boolean isFilter) throws ExternalStorageUnavailableException {
        File cacheDirFile = FileUtils.getCacheDir();
        File cacheDir = isFilter ?
                new File(cacheDirFile.getAbsolutePath() + cacheDirName + File.separator + sessionName + previewSubdir) :
                new File(cacheDirFile.getAbsolutePath() + cacheDirName + File.separator + sessionName);
        ensureDirectory(cacheDir);
        return !cacheDir.exists() ? null : cacheDir;

    }

    /**
     * Ensures asset directory creation.
     * Creates the directory if it is missing, retrying once before giving up.
     *
     * @throws ExternalStorageUnavailableException
     */
    private static synchronized void ensureDirectory(File dir) throws ExternalStorageUnavailableException {
        // A regular file at the path also enters this branch; mkdirs then returns false, so the
        // call ends in the exception after one retry.
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                // Trace: the first mkdirs failure raises the counter to 1 and recurses; a second
                // failure resets it to 0 and throws, so there are at most two attempts per call.
                if (mkdirRetryCount >= 1) {
                    Logger.error("AssetsManager", "Making cache directory %s failed after retry[%d]", dir.getAbsolutePath(), mkdirRetryCount);
                    mkdirRetryCount = 0;
                    throw new ExternalStorageUnavailableException("Making cache directory failed");
                } else {
                    mkdirRetryCount++;
                    ensureDirectory(dir);
                }
            } else {
                mkdirRetryCount = 0;
            }
        }
    }

    public static void scanDeviceAssets() throws ExternalStorageUnavailableException {
        final String vpath = FileUtils.getCacheDir().getAbsolutePath() + videoCacheSubdir;
        final String apath = FileUtils.getCacheDir().getAbsolutePath() + audioCacheSubdir;
        final List<String> videoFiles = FileUtils.listFileNames(vpath);
        final List<String> audioFiles = FileUtils.listFileNames(apath);

        // Media headers are fetched only when either directory lists at least one file; otherwise
        // the cleanup time is recorded at once.
        if ((videoFiles != null && videoFiles.size() > 0)
                || (audioFiles != null && audioFiles.size() > 0)) {

            Map<String, List<String>> timeLineMap = new HashMap<>();
            // A listing that returned null is still stored in the map under its MIME type key.
            timeLineMap.put("audio/mp4", audioFiles);
            timeLineMap.put("video/mp4", videoFiles);
            NorlaToApplication.getInstance().getTaskManager().execute(new GetMediaHeadersTask(timeLineMap),
                    new TaskListener<Void>() {
                        @Override
                        protected void onSuccess(Void result) {
                            super.onSuccess(result);
                            // The cleanup timestamp moves forward only when the header task
                            // succeeds, so a failure leaves isSyncOverdue true.
                            UserSavedState.setLastMediaCleanupTimestamp(System.currentTimeMillis());
                        }

                        @Override
                        protected void onFailure(Exception e) {
                            super.onFailure(e);
                            Logger.warn("AssetsManager", "Fail to iterate thru all on device asset files due to exception %s", e.getLocalizedMessage());
                        }
                    });
        } else {
            UserSavedState.setLastMediaCleanupTimestamp(System.currentTimeMillis());
        }
    }

    public static boolean isSyncOverdue() {
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; a sync is overdue once the current time
        // passes the last cleanup time plus that amount.
        return System.currentTimeMillis() > UserSavedState.getLastMediaCleanupTimestamp() + 1 * 24 * 60 * 60 * 1000; //1 day
    }

    /**
     * This method removes obsolete assets from the assets cache.
     *
     * @param assetInfo - the asset info to process
     */
    static void removeObsoleteFiles(AssetInfo assetInfo) throws ExternalStorageUnavailableException {
        if (assetInfo == null || assetInfo.getUrl() == null) {
            Logger.debug("AssetsManager", "Can't check and remove obsolete assets of a null move");
            return;
        }
        // The asset's MIME type is used as a directory path; for example, "video/mp4" gives the
        // cache path plus /CachedAssets/video/mp4/Preview.
        String vpath = FileUtils.getCacheDir().getAbsolutePath() + cacheDirName + File.separator + assetInfo.getMimeType() + previewSubdir;
        String videoOrAudioId = assetInfo.getVideoOrAudioId();
        // Nothing is deleted when the directory is empty or the asset has no id.
        if (!FileUtils.isDirectoryEmpty(vpath) && videoOrAudioId != null) {
            WildcardFileFilter files = new WildcardFileFilter("*");
            final File parentDir = new File(vpath);
            // A null directory filter makes commons-io list only the files directly in the Preview
            // directory, without recursing into subdirectories.
            Collection<File> needToBeRemovedFileList = org.apache.commons.io.FileUtils.listFiles(parentDir, files, null);
            //remove all files in the previewSubdir that doesn't match with assetinfo's moveId
            for (File fileToBeRemoved : needToBeRemovedFileList) {
                // Only a file whose name exactly equals the id survives; for example, with id "ff"
                // every other file in the directory is deleted.
                if (!fileToBeRemoved.getName().equals(videoOrAudioId)) {
                    FileUtils.deleteFile(fileToBeRemoved);
                }
            }
        }
    }

    /**
     * This method resets all asset data to their defaults.
     */
    static void resetAsset(AssetInfo assetInfo) {
        // Clears progress and returns the asset to PENDING_LOAD with the DEFAULT reason.
        assetInfo.setLoadPercentage(0);
        assetInfo.setLoadByteSize(0);
        assetInfo.setStatus(CachedAssetStatus.PENDING_LOAD);
        assetInfo.setReason(Reason.DEFAULT);
    }

    private final IntentReceiverBase configReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            final String action = intent.getAction();
            if ("ApplicationState.ACTION_CONFIG_SYSTEM_VIDEO_QUALITY_CHANGED".equals(action)) {
                // Clearing all progress means download preparation finds no state until loadAssets
                // runs again for each session.
                sessionAssetStates.clear();
            }
        }
    };
}
