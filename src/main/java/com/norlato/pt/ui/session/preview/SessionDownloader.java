/*
 * Takes one session from fetching its components to downloading its assets, and reports each stage
 * to a single DownloadListener. start() must run first so the task runner works and the display
 * broadcast receiver is registered; stop() undoes both and detaches the asset listener.
 * fetchComponents runs the components task, then a timeline task when the timeline is missing or
 * uninitialized, then startAssetDownload. Asset results arrive in assetListener, which checks
 * space and network before startBatchDownload; that method's success reloads state into
 * downloadCallback. Not-found errors pass through handleFailure, which reloads the current session
 * to tell a session switch apart from a component failure.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.session.timeline.SessionMedia;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.api.exception.AssetGoneException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.api.exception.VideoAssetGoneException;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.time.Stopwatch;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.file.FileUtils;
import com.norlato.state.ProgramManager;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.AssetsDownloadManager;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.storage.assets.exceptions.InsufficientSpaceException;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.TaskManagerFactory;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.CurrentProgramSessionTask;
import com.norlato.tasks.sessions.CurrentSessionTask;
import com.norlato.tasks.sessions.SessionComponentsTask;
import com.norlato.tasks.sessions.TimelineTask;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SessionDownloader {
    /**
     * The session is shared with AssetsManager and is changed in place: its asset state and
     * timeline are set from results here.
     */
    private final Session session;
    /**
     * Runs the components, timeline and current-session tasks; it is started in start() and
     * stopped in stop().
     */
    private final TaskManager taskRunner = TaskManagerFactory.createDefaultManager();
    private final Context context;

    private List<SessionComponent> components;

    private SessionDownloader.DownloadListener listener;
    /**
     * Started on each startAssetDownload call; downloadCallback reads its elapsed time for the
     * analytics event once media is loaded.
     */
    private final Stopwatch downloadTimer = new Stopwatch();
    /**
     * Passed to AssetsManager.setAssetGoneIgnored on the next asset load; set to true only in
     * onAssetsFailed, after repeated asset-gone retries for non-video assets.
     */
    private boolean forceReload;
    /**
     * Weakly held so repeated fetches reuse one components task and cancel() can reach it; once it
     * is collected, fetchComponents builds a new one.
     */
    private WeakReference<SessionComponentsTask> cachedTask = new WeakReference<>(null);

    /**
     * Counts asset-gone retries; it goes from 0 to 5 over five refetches and is reset to 0 on the
     * next failure.
     */
    private int retryCount = 0;

    /**
     * Reacts to download-display state broadcasts; a missing or non-matching action, or a null
     * state extra, does nothing.
     */
    private final IntentReceiverBase displayReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {

            if ("AssetDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY".equals(intent.getAction())) {
                final String sessionName = intent.getStringExtra("PrepareAssetTask.SESSION_NAME");
                final String mediaId = intent.getStringExtra("PrepareAssetTask.MEDIA_ID");
                final AssetsDownloadManager.DownloadDisplayState currentDownloadState = (AssetsDownloadManager.DownloadDisplayState) intent.getSerializableExtra("PrepareAssetTask.EXTRA_ASSET_INFO");

                Logger.debug("SessionDownloader", "AssetsDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY Received - CurrentDownloadState = %s.", currentDownloadState);

                if (currentDownloadState != null) {
                    // When the assets are already ready, STOP and PREPARE fall through to the progress update.
                    switch (currentDownloadState) {
                        // With assets not ready, a STOP becomes a WiFiRequiredException when
                        // shouldRequireWifi holds, otherwise a NetworkException; the return keeps
                        // it from falling into PREPARE.
                        case STOP: {
                            if (!session.isAssetsReady()) {
                                Logger.debug("SessionDownloader", "DownloadDisplay[STOP] Received. ");

                                if (listener != null) {
                                    if (shouldRequireWifi()) {
                                        listener.onFailDownloadingSession(new WiFiRequiredException());
                                    } else {
                                        listener.onFailDownloadingSession(new NetworkException());
                                    }
                                }
                                return;
                            }
                        }
                        // Restarts from the earliest missing stage. An empty component list or a
                        // null timeline reruns the whole fetch, otherwise only the asset step is
                        // retried.
                        case PREPARE: {
                            if (!session.isAssetsReady()) {
                                Logger.debug("SessionDownloader", "DownloadDisplay[PREPARE] Received. ");
                                if (listener != null) {
                                    listener.onStartPreparingSession();
                                }
                                //previous fetch + download failed!
                                if (session.getComponents().size() == 0 || session.getSessionTimeline() == null) {
                                    fetchComponents();
                                } else {
                                    // retry download assets
                                    startAssetDownload();
                                }
                                return;
                            }
                        }
                        case DOWNLOADING:
                            // Fills in a missing asset state from AssetsManager's stored state for
                            // this session name, so the progress check below can pass.
                            if (session.getAssetsState() == null) {
                                SessionAssetProgress localState = AssetsManager.getInstance().getSessionAssetsState(session.getName());
                                Logger.warn("SessionDownloader", "session has no asset state cached");
                                session.setAssetsState(localState);
                            }
                            Logger.debug("SessionDownloader", "DownloadDisplay[DOWNLOADING][%s][%s][%s] Received. ", sessionName, session.getName(), mediaId);

                            // Progress is reloaded only when the broadcast's media id appears in
                            // this session's timeline; the sessionName extra is only logged. The
                            // inner break limits one broadcast to one loadSessionState call.
                            if (!TextUtils.isEmpty(mediaId)
                                    && session.getAssetsState() != null
                                    && session.getSessionTimeline() != null) {
                                for (SessionMedia media : session.getSessionTimeline().getMedia()) {
                                    if (mediaId.equals(media.getId())) {
                                        Logger.debug("SessionDownloader", "AssetsDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY[UPDATING PROGRESS] for Media[%s] Received.", mediaId);
                                        AssetsManager.getInstance().loadSessionState(session, downloadCallback);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * AssetsManager reports results for any session through this listener, so results for other
     * session ids are dropped.
     */
    private final AssetsManager.AssetsListener assetListener = new AssetsManager.AssetsListener() {
        @Override
        public void onAssetsLoaded(String sessionId, SessionAssetProgress progress) {
            if (!session.getId().equals(sessionId)) {
                Logger.debug("SessionDownloader", "onBatchTaskFinished for sessionId[%s] mismatches current session[%s][%s]", sessionId, session.getId(), session.getName());
                return;
            }

            Logger.debug("SessionDownloader", "Ready to get user permission for download session[%s] [%d]bytes", session.getName(), progress.getBytesToDownload());

            session.setAssetsState(progress);

            // Ready assets skip all checks. Otherwise bytesToDownload must be strictly below the
            // available cache bytes: 500,000,000 needed with exactly 500,000,000 free fails as
            // insufficient space. With enough space, a non-Wi-Fi connection fails only when the
            // saved download-permission flag is set.
            if (session.isAssetsReady()) {
                startBatchDownload();
            } else {
                boolean enoughSpace = progress.getBytesToDownload() < FileUtils.getAvailableCacheBytes();
                boolean isWifi = NetworkUtils.isWifi();

                if (enoughSpace) {
                    if (!isWifi && UserSavedState.isDownloadPermission()) {
                        if (listener != null) {
                            listener.onFailDownloadingSession(new WiFiRequiredException());
                        }
                    } else {
                        startBatchDownload();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailDownloadingSession(new InsufficientSpaceException("No space left on device"));
                    }
                }
            }
        }

        // Nothing happens without a listener or for another session id. For asset-gone errors the
        // first five failures each refetch components. The sixth resets the count and then either
        // reports a VideoAssetGoneException or refetches with forceReload set.
        @Override
        public void onAssetsFailed(String sessionId, Exception error) {
			Logger.warn("SessionDownloader", "onBatchTaskFailed[%s] %s", sessionId, error.getLocalizedMessage());
			if (listener != null && session.getId().equals(sessionId)) {
                if (error instanceof AssetGoneException) {
                    Logger.warn("SessionDownloader", "Retry[%d] for AssetGoneException", retryCount);
                    if (retryCount < 5) {
                        fetchComponents();
                        retryCount++;
                    } else {
                        retryCount = 0;
                        boolean isVideoMove = error instanceof VideoAssetGoneException;
                        if (isVideoMove) {
                            listener.onFailDownloadingSession(error);
                        } else {
                            setForceReload(true);
                            fetchComponents();
                        }
                    }
                } else {
                    listener.onFailDownloadingSession(error);
                }
			}
        }
    };

    /**
     * Receives asset state both after a batch download and from DOWNLOADING broadcasts; a null
     * result is ignored. Loaded media means the download finished, otherwise it is a progress
     * update. Analytics is tracked on each success that finds media loaded.
     */
    private final TaskListener<SessionAssetProgress> downloadCallback = new TaskListener<SessionAssetProgress>() {

		@Override
		public void onSuccess(SessionAssetProgress result) {
			super.onSuccess(result);

            if (result == null)
                return;

			if (listener != null) {
				if (session.isMediaLoaded()) {
					listener.onFinishDownloadingSession(result);
				} else {
					listener.onDownloadingStateChanged(result);
				}
			}

			if (session.isMediaLoaded()) {
				final long duration = downloadTimer.getElapsedTime();
				Map<String, String> properties = Collections.singletonMap("duration", String.valueOf(duration));
				AnalyticsManager.getInstance().track("Session Download", properties);
			}
		}

        @Override
        public void onFailure(Exception error) {
            super.onFailure(error);
			if (listener != null) {
				listener.onFailDownloadingSession(error);
			}
        }
    };

    public SessionDownloader(Context context, Session session) {
        this.context = context;
        this.session = session;
    }

    /**
     * May stay null; every callback in this class checks for null before notifying.
     */
    public void setListener(SessionDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Must precede fetchComponents, so that tasks have a running manager and display broadcasts
     * are received.
     */
    public void start() {
        taskRunner.start(context);
        displayReceiver.registerLocal(new IntentFilter("AssetDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY"));
    }

    /**
     * Also removes assetListener, which startAssetDownload adds and which is removed nowhere else
     * in this class.
     */
    public void stop() {
        taskRunner.stop();
        displayReceiver.unregisterLocal();
        AssetsManager.getInstance().removeListener(assetListener);
    }

    private void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * The global display state is set to PREPARE before the task runs, and each call wraps the
     * task in a fresh BackoffRetryPolicy.
     */
    public void fetchComponents() {
        AssetsDownloadManager.getInstance().setDownloadDisplayState(AssetsDownloadManager.DownloadDisplayState.PREPARE);
        
        SessionComponentsTask componentsTask = cachedTask.get();
        if (componentsTask == null) {
            componentsTask = new SessionComponentsTask(session, SessionComponent.INTERACTIVE_TYPES);
            cachedTask = new WeakReference<>(componentsTask);
        }
        taskRunner.execute(componentsTask
                .retryPolicy(new BackoffRetryPolicy()), new TaskListener<ComponentList>() {
            @Override
            public void onSuccess(final ComponentList result) {
                setComponents(result.components);
                if (listener != null) {
                    listener.onComponentsReceived(result.components);
                }

                // A timeline that is present and initialized skips the request and goes straight
                // to asset download.
                if (session.getSessionTimeline() == null || !session.getSessionTimeline().isInitialized()) {
                    // The user's own session: no share token.
                    taskRunner.execute(new TimelineTask(session.getId(), session.getComponents(),
                            null), new TaskListener<SessionTimeline>() {
                        @Override
                        public void onSuccess(SessionTimeline result) {
                            // On both success paths the receiver is registered again just before
                            // asset download begins.
                            displayReceiver.registerLocal(new IntentFilter("AssetDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY"));
                            setTimeline(result);
                            // Missing media URLs are reported before assets are requested, so gaps
                            // are logged even if the download later fails.
                            reportMissingMoves(result);

                            startAssetDownload();
                            if (listener != null) {
                                listener.onTimelineReceived(result);
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Logger.warn("SessionDownloader", "Fail to retrieve session timeline - session id = %s", session.getId());
                            // NotFoundException on either the timeline or the components request
                            // goes through handleFailure; any other error goes straight to the
                            // listener.
                            if (error instanceof NotFoundException) {
                                handleFailure(error);
                            } else {
                                if (listener != null) {
                                    listener.onFailDownloadingSession(error);
                                }
                            }
                        }
                    });
                } else {
                    displayReceiver.registerLocal(new IntentFilter("AssetDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY"));
                    startAssetDownload();
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (error instanceof NotFoundException) {
                    handleFailure(error);
                } else {
                    if (listener != null) {
                        listener.onFailDownloadingSession(error);
                    }
                }
            }
        });
    }

    /**
     * Sends one analytics event for each media entry whose URL is null or empty. The event names
     * Audio when the media has audio, otherwise Video: an audio entry with no URL yields "Move
     * Audio is missing".
     */
    private void reportMissingMoves(SessionTimeline result) {
        List<SessionMedia> media = result.getMedia();
        if (media != null) {
            for (SessionMedia sessionMedia : media) {
                if (TextUtils.isEmpty(sessionMedia.getUrl())) {
                    String action = String.format("Move %s is missing", sessionMedia.hasAudio() ? "Audio" : "Video");
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("session_id", session.getId());
                    data.put("session_name", session.getName());
                    data.put("isFitTest", Boolean.toString(session.isFitTest()));
                    data.put("isFreestyle", Boolean.toString(session.hasTemplateId()));
                    data.put("template_id", session.getTemplateId());
                    data.put("coaching_type", String.valueOf(session.getCoachingType()));

                    AnalyticsManager.getInstance().track(action, data);
                }
            }
        }
    }

    /**
     * Cancels only the components task, and only while the weak reference still holds it; timeline
     * and asset work keep running.
     */
    public void cancel() {
        SessionComponentsTask componentsTask = cachedTask.get();
        if (componentsTask != null) {
            taskRunner.cancel(componentsTask);
        }
    }

    /**
     * If this session equals the current freestyle or program session, that session is reloaded
     * and the result goes to notifyFailure; otherwise the original exception is reported directly.
     * If the reload itself fails, the listener gets the reload's error instead of the original.
     */
    private void handleFailure(final Exception exception) {
        if (Objects.equals(session, SessionManager.getInstance().getCurrentFreestyleSession())) {
            taskRunner.execute(new CurrentSessionTask(true), new TaskListener<Session>() {
                @Override
                protected void onSuccess(Session result) {
                    super.onSuccess(result);
                    notifyFailure(result, exception);
                }

                @Override
                protected void onFailure(Exception error) {
                    super.onFailure(error);
                    if (listener != null) {
                        listener.onFailDownloadingSession(error);
                    }

                }
            });
        } else if (Objects.equals(session, SessionManager.getInstance().getCurrentSession())) {
            taskRunner.execute(new CurrentProgramSessionTask(true), new TaskListener<SessionLoadResult>() {
                @Override
                protected void onSuccess(SessionLoadResult result) {
                    super.onSuccess(result);
                    if (listener != null) {

                        // A load result carrying its own exception is reported as a component
                        // failure with that exception, not the original one.
                        if (result.exception != null) {
                            listener.onFailDownloadingComponents(result.exception);
                        } else {
                            notifyFailure(result.session, exception);
                        }
                    }
                }
                @Override
                protected void onFailure(Exception error) {
                    super.onFailure(error);
                    if (listener != null) {
                        listener.onFailDownloadingSession(error);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailDownloadingSession(exception);
            }
        }
    }

    /**
     * The session parameter shadows the field and holds the reloaded session; null means none was
     * found, so the original exception is reported as a download failure.
     */
    private void notifyFailure(Session session, Exception exception) {
        if (listener == null) {
            return;
        }

        if (session == null) {
            this.listener.onFailDownloadingSession(exception);
        } else {
            if (!Objects.equals(session,this.session)) {
                // User has switched to a new session.
                this.listener.onSessionChanged(session);
            } else {
                // Error happened downloading session components.
                this.listener.onFailDownloadingComponents(exception);
            }
        }
    }

    /**
     * The asset load answers through assetListener, so the listener is added before loadAssets is
     * called.
     */
    private void startAssetDownload() {
        downloadTimer.start();

        // Listen for the result of loading the session's assets
        AssetsManager assetsManager = AssetsManager.getInstance();
        assetsManager.addListener(assetListener);
        assetsManager.setAssetGoneIgnored(forceReload);
        assetsManager.loadAssets(session);
    }

    /**
     * onStart reports the start of the download; on success the state is reloaded into
     * downloadCallback, which decides between finished and progress.
     */
    private void startBatchDownload() {
        AssetsManager assetsManager = AssetsManager.getInstance();
        assetsManager.prepareAssetsAsync(session, new TaskListener<Void>() {
            @Override
            protected void onStart() {
                super.onStart();
                if (listener != null) {
                    listener.onStartDownloadingSession();
                }
            }

            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                AssetsManager.getInstance().loadSessionState(session, downloadCallback);
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                if (listener != null) {
                    listener.onFailDownloadingSession(error);
                }
            }
        });
    }

    /**
     * All three conditions must hold: off Wi-Fi with the permission flag set but getSimOperator()
     * returning null gives false, so a STOP is reported as a NetworkException.
     */
    private boolean shouldRequireWifi() {
        boolean isWiFi = NetworkUtils.isWifi();
        boolean downloadPermission = UserSavedState.isDownloadPermission();
        boolean simAvailable = NetworkUtils.getSimOperator() != null;

        return !isWiFi && downloadPermission && simAvailable;
    }

    public void setComponents(List<SessionComponent> components) {
        this.components = components;
    }

    /**
     * Stores the timeline on the session itself rather than on this object, so the session's own
     * getters see it.
     */
    public void setTimeline(SessionTimeline result) {
        session.setSessionTimeline(result);
    }

    /**
     * Receives every stage and failure of the download flow; each call from this class is made
     * only when a listener is set.
     */
    public interface DownloadListener {
        void onStartPreparingSession();


        void onComponentsReceived(List<SessionComponent> components);
        void onFailDownloadingComponents(Exception error);

        void onTimelineReceived(SessionTimeline timeline);

        void onStartDownloadingSession();

        void onFailDownloadingSession(Exception error);

        void onFinishDownloadingSession(SessionAssetProgress progress);

        void onDownloadingStateChanged(SessionAssetProgress progress);

        void onSessionChanged(Session session);
    }

    /**
     * The constructor is private, so only this class creates it; it carries no message.
     */
    public static class NetworkException extends Exception {
        private NetworkException() {
        }
    }

    /**
     * Reported when off Wi-Fi with the download-permission flag set, or on a STOP when
     * shouldRequireWifi holds.
     */
    public static class WiFiRequiredException extends Exception {
        private WiFiRequiredException() {
            super("WiFi connection is required");
        }
    }

}
