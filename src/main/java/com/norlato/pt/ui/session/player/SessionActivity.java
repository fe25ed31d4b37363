/*
 * Runs one workout session on screen: it plays an intro video, gets the session ready, and then
 * either plays it through a bound NorlatoSessionPlayerService into a TextureView or hands it to a
 * CastService presentation on a second display. If the cached session has no media loaded,
 * reloadData fetches it with SessionTask and downloads it with SessionDownloader.
 * onFinishDownloadingSession then calls prepareAssets, which starts and binds the service, and
 * onServiceConnected builds the player layout and pushes session, listeners, surface and start
 * position. startSession acts only once both isIntroFinished and isSessionPrepared are true, and
 * it is retried from intro completion, onStart, onResume and the cast callbacks. onStart binds and
 * onStop stops playback and unbinds, while the leave dialog or a corrupted asset releases the
 * player and stops the service. A finished session leads to the report screen or the
 * group-feedback screen.
 */
package com.norlato.pt.ui.session.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.MediaRouteButton;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.Category;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.core.accessibility.AccessibilityUtils;
import com.norlato.core.collections.ListFilters;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.OrientationWatcher;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.Size;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.music.MusicController;
import com.norlato.notifications.Notification;
import com.norlato.player.Action;
import com.norlato.player.NorlatoSessionPlayerService;
import com.norlato.player.PlayerStatus;
import com.norlato.player.SessionPlayerListener;
import com.norlato.player.TimelineMediaPlayer;
import com.norlato.player.exception.AssetException;
import com.norlato.player.exception.DecoderException;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.common.LoadingView;
import com.norlato.pt.ui.common.video.NorlaToVideoView;
import com.norlato.pt.ui.session.groupfeedback.MoveGroupFeedbackActivity;
import com.norlato.pt.ui.session.music.MusicFragment;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.pt.ui.session.player.cast.CastController;
import com.norlato.pt.ui.session.player.cast.CastService;
import com.norlato.pt.ui.session.player.cast.CastSessionPlayerLayout;
import com.norlato.pt.ui.session.preview.SessionDownloader;
import com.norlato.pt.ui.session.summary.SessionReportActivity;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.ConfigCache;
import com.norlato.state.PurchaseManager;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.exceptions.InsufficientSpaceException;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.CannotExecuteException;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.SessionComponentsTask;
import com.norlato.tasks.sessions.SessionTask;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Activity player
 */
public class SessionActivity extends NorlaToActivity implements
        TextureView.SurfaceTextureListener,
        SessionPlayerListener, SessionDownloader.DownloadListener {

    /**
     * Log tag passed to every Logger call in this activity.
     */
    private static final String TAG = "SessionActivity";

    /**
     * Fragment tags let onCreate find dialogs that the FragmentManager restored after recreation,
     * and let the music fragment be found by onInterceptSessionStart and onBackPressed.
     */
    private static final String TAG_LEAVE_DIALOG = "SessionActivity.LEAVE_DIALOG";
    private static final String TAG_CORRUPTED_ASSET_DIALOG = "SessionActivity.TAG_CORRUPTED_ASSET_DIALOG";
    private static final String TAG_ERROR_DIALOG = "SessionActivity.TAG_ERROR_DIALOG";
    private static final String TAG_MUSIC_CONTROLLER = "SessionActivity.MUSIC_CONTROLLER";

    /**
     * Read from the "SESSION_ID" extra by injectExtras; it stays null when the intent has no
     * extras.
     */
    private String sessionId;
    /**
     * Comes from the SessionManager cache in onCreate, or is replaced by the SessionTask result in
     * reloadData; it can be null until that task succeeds.
     */
    private Session session;
    /**
     * Starts true; it becomes false on a recreated activity or when touch exploration is active,
     * or takes the PlayerRegistry value, and onServiceConnected hands it to the service for a
     * session that has not started.
     */
    private boolean playWhenReady = true;

    // Player
    private SessionDownloader sessionDownloader;
    /**
     * Non-null only from onServiceConnected until unbindPlayer or releasePlayer, so every use is
     * guarded by a null check.
     */
    private NorlatoSessionPlayerService sessionPlayerService;
    /**
     * Taken from the player layout and registered on the service as a controller listener; onStart
     * re-registers it and onStop removes it.
     */
    private SessionAnnotation sessionAnnotation;

    // Video rendering
    private TextureView textureView;
    /**
     * Last video size reported through onVideoSizeChanged; configureTextureView does nothing until
     * both this and textureView are set.
     */
    private TimelineMediaPlayer.VideoSize videoParams;
    /**
     * Kept so updatePlayerSurface can hand the same Surface to a service that binds after the
     * TextureView became available.
     */
    private Surface surface;

    // Views
    private ViewGroup playerView;
    /**
     * Removed from contentView once the intro completes or when the activity is recreated.
     */
    private NorlaToVideoView introView;
    private LoadingView loadingView;
    private View musicControllerContainer;
    private ViewGroup contentView;
    private ViewGroup mediaRouteButtonContainer;

    /**
     * Started at the end of onCreate and stopped in onDestroy.
     */
    private OrientationWatcher orientationEventListener;

    /**
     * startSession proceeds only when this and isSessionPrepared are both true; the intro
     * completion listener sets this one.
     */
    private boolean isIntroFinished;
    private boolean isSessionPrepared;
    /**
     * Set when a release is requested while no service is bound, so onServiceConnected releases
     * the player instead of building the UI.
     */
    private boolean releaseSessionPlayer; // flag to release session player when connection with service is established
    /**
     * True when bindService returns false or the service disconnects; onResume then retries
     * startSession.
     */
    private boolean serviceDisconnected;

    // Cast
    private CastController castController;
    /**
     * Container inside the player layout that holds the TextureView; resetPlayerUI uses it to
     * detach the view.
     */
    private ViewGroup videoView;

    /**
     * Does nothing for a null id; the "SESSION_ID" key must match the one injectExtras reads.
     */
    public static void startMe(Context context, String sessionId) {
        if (sessionId != null) {
            Intent intent = new Intent(context, SessionActivity.class);
            intent.putExtra("SESSION_ID", sessionId);
            context.startActivity(intent);
        }
    }

    @Override
    protected boolean allowPlayingSession() {
        return true;
    }

    @Override
    protected boolean willPlayMusic() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before initViews, because initViews looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_session);

        // Fills sessionId, which the SessionManager lookup just below needs.
        injectExtras();
        initViews(savedInstanceState);

        // Check for the session
        session = SessionManager.getInstance().getSession(sessionId);
        Logger.debug(TAG, "onCreate() called session = %s", (session != null ? session.getName() : "null"));

        // Prepare session data
        if (session != null && session.isMediaLoaded()) {
            // The media is already loaded, so the session only counts as prepared here; the
            // service starts later, when startSession finds no bound service and calls
            // prepareAssets.
            isSessionPrepared = true;
            loadingView.reset();
            loadingView.setProgress(0, false);
            loadingView.setIndeterminate(true);

            // hold it to stop audio in standby mode
            SessionManager.getInstance().setPendingSession(session);

        } else {
            // could not get session
            Logger.warn(TAG, "session cannot be null.");
            // Without a loaded session, reloadData fetches and downloads it, and the download
            // callback then calls prepareAssets.
            reloadData();
        }

        // Show the leave dialog again and drop a restored error dialog
        if (FragmentUtils.contains(getSupportFragmentManager(), TAG_LEAVE_DIALOG)) {
            FragmentUtils.remove(getSupportFragmentManager(), TAG_LEAVE_DIALOG);
            // onAction calls resumePlayback when bound and adds a new leave dialog whose button
            // handlers belong to this instance.
            onAction(Action.LEAVE_SESSION);
        }
        if (FragmentUtils.contains(getSupportFragmentManager(), TAG_ERROR_DIALOG)) {
            FragmentUtils.remove(getSupportFragmentManager(), TAG_ERROR_DIALOG);
        }

        // the activity should take into account the orientation of the device
        orientationEventListener = new OrientationWatcher(this, new OrientationWatcher.OrientationCallback() {

            @Override
            public void onOrientation(int orientation) {
                // Orientation changes only re-fit the music panel and the route button, passing
                // false so system UI visibility flags are not considered.
                updateViewsWithSystemUi(false);
            }
        });
        orientationEventListener.start();

        // refresh music state if need (for default source)
        if ((PurchaseManager.getInstance().getCurrentPurchase() != null) == false) {
            MusicController.getInstance().refreshSourceIfChanged();
        }
    }

    /**
     * Starts the service with startService before binding, because bindToPlayer binds with flags 0
     * and so does not create the service itself; a failed bind marks the service as disconnected.
     */
    private void startPlayerService() {
        Intent intent = new Intent(this, NorlatoSessionPlayerService.class);
        intent.putExtra("SESSION_ID", sessionId);
        startService(intent);
        boolean result = bindToPlayer();
        serviceDisconnected = !result;
    }

    /**
     * Binds with flags 0 (no BIND_AUTO_CREATE), so from onStart it connects only to a service that
     * was already started; it returns bindService's result.
     */
    private boolean bindToPlayer() {
        Intent intent = new Intent(this, NorlatoSessionPlayerService.class);
        intent.putExtra("SESSION_ID", sessionId);
        boolean result = bindService(intent, serviceConnection, 0);
        return result;
    }

    /**
     * Connection callbacks that turn a bound service into the on-screen player.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug(TAG, "onServiceConnected... serviceIsBound = %s", (sessionPlayerService != null) ? "YES" : "NO");
            // A second connection while a service is already held is ignored.
            if (sessionPlayerService == null) {
                // We've bounded to LocalService, cast the IBinder and get LocalService instance
                NorlatoSessionPlayerService.LocalBinder binder = (NorlatoSessionPlayerService.LocalBinder) service;
                sessionPlayerService = binder.getService();

                // A leave request came in while unbound, so the player is released now and no UI
                // is built.
                if (releaseSessionPlayer) {
                    // our activity is stopped/closed - release player
                    releasePlayer();
                } else {
                    // Pushes whatever surface is stored now, which may be null; a later setSurface
                    // call from the TextureView pushes the real one.
                    updatePlayerSurface();

                    SessionPlayerView playerView = SessionPlayerLayout.create(SessionActivity.this);
                    // The player layout is rebuilt on every connection, replacing whatever
                    // playerView held before.
                    SessionActivity.this.playerView.removeAllViews();
                    SessionActivity.this.playerView.addView(playerView);

                    sessionAnnotation = playerView.getSessionAnnotation();

                    videoView = playerView.getVideoView();
                    // A new TextureView each time; its surface callbacks come back to this
                    // activity, which passes them through setSurface to the service.
                    textureView = new TextureView(videoView.getContext());
                    videoView.addView(textureView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    textureView.setSurfaceTextureListener(SessionActivity.this);
                    // Tapping the video calls resumePlayback on the service, provided it is still
                    // bound when the tap happens.
                    videoView.setOnClickListener(view -> {
                        if (sessionPlayerService != null) {
                            sessionPlayerService.resumePlayback();
                        }
                    });

                    if (sessionPlayerService != null) {
                        sessionPlayerService.setSession(session);
                        sessionPlayerService.addControllerListener(sessionAnnotation);
                        sessionPlayerService.addListener(SessionActivity.this);

                        // Read before pausePlayback, so the start-position branch below sees
                        // whether the session had started before this connection.
                        boolean sessionStarted = sessionPlayerService.isSessionStarted();

                        // pause service if our activity is started
                        if (!isStopped()) {
                            sessionPlayerService.pausePlayback();
                        }

                        // For a session that has not started, a PlayerRegistry entry with a
                        // position above zero restores the component and position; a missing entry
                        // or position 0 just applies playWhenReady.
                        if (!sessionStarted) {
                            // check that player already exist
                            PlayerStatus playerStatus = PlayerRegistry.getInstance().getPlayer(sessionId);
                            if (playerStatus != null && playerStatus.getPosition() > 0) {
                                // set position and playWhenReady
                                Logger.debug(TAG, "startSession setPlayerPosition %d %s", playerStatus.getPosition(), playWhenReady ? "READY" : "NOT READY");
                                sessionPlayerService.setPosition(playerStatus.getCurrentComponent(), playerStatus.getPosition(), playWhenReady);
                            } else {
                                Logger.debug(TAG, "startSession startSession");
                                sessionPlayerService.setPlayWhenReady(playWhenReady);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug(TAG, "onServiceDisconnected...");
            // Marks the loss so onResume retries startSession, and drops the listeners and the
            // reference.
            serviceDisconnected = true;
            unbindPlayer();
        }
    };

    @Override
    protected void onDestroy() {
        // Pauses any presentation, and stops CastService only when the activity is not being
        // recreated for a configuration change, so rotating keeps the cast going.
        super.onDestroy();

        // stop presentation
        CastService service = CastService.getInstance();
        if (service != null) {
            service.pausePresentation();
        }

        // stop cast service if finished the session
        if (!isChangingConfigurations() && CastService.getInstance() != null) {
            CastService.stopService();
        }

        //onDestroy sessionDownloader gets stopped.
        if (sessionDownloader != null) {
            // The downloader is stopped and its listener cleared so no download callback reaches
            // this destroyed activity.
            sessionDownloader.stop();
            sessionDownloader.setListener(null);
        }

        orientationEventListener.stop();
    }

    /**
     * Leaves sessionId untouched when the intent carries no extras.
     */
    private void injectExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sessionId = extras.getString("SESSION_ID");
        }
    }

    private void initViews(Bundle savedInstanceState) {
        contentView = findViewById(R.id.session_player_content);
        // Any system UI visibility change re-fits the panels with system UI flag handling turned
        // on.
        contentView.setOnSystemUiVisibilityChangeListener(visibility -> updateViewsWithSystemUi(true));

        // lay out Content View over the full activity size, behind the system bars
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);

        playerView = findViewById(R.id.session_player_video);
        loadingView = findViewById(R.id.session_player_loading);
        musicControllerContainer = findViewById(R.id.session_player_music);

        introView = findViewById(R.id.session_player_intro);
        // Completing the intro is one of the two conditions startSession waits for; it shows the
        // system UI, removes the intro view and then tries to start.
        introView.setOnCompletionListener(() -> {
            WindowUtils.showSystemUi(introView);

            contentView.removeView(introView);
            isIntroFinished = true;

            // Try start if everything was initialized
            startSession();
        });
        // Only a DecoderException from the intro shows the init error dialog; other intro errors
        // are not handled here.
        introView.setOnErrorListener(error -> {
            if (error instanceof DecoderException) {
                showInitPlayerErrorDialog();
            }
        });

        // On a first launch the intro plays, with system UI hidden only on screens that are not
        // large and when no CastService exists. On recreation the intro is skipped and
        // playWhenReady becomes false, so a restored session does not start playing by itself.
        if (savedInstanceState == null) {
            if (!WindowUtils.isLargeScreen(introView.getContext()) && CastService.getInstance() == null) {
                WindowUtils.hideSystemUi(introView);
            }
            introView.play();
        } else {
            contentView.removeView(introView);
            isIntroFinished = true;
            playWhenReady = false;
        }

        mediaRouteButtonContainer = findViewById(R.id.media_route_button_container);

        Size screenSize = WindowUtils.getDisplaySize(this);
        // The route button container is bounded to the full display size whenever the size is
        // known.
        if (screenSize != null) {
            WindowUtils.setViewBounds(mediaRouteButtonContainer,
                    new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight()));
        }

        // Init CastController if supported
        MediaRouteButton button = findViewById(R.id.session_player_media_route_button);
        // With no controller, onStart falls back to calling startSession directly.
        if (button != null && AppStatePrefs.isFullSupport()) {
            castController = new CastController(button);
        }
    }

    @Override
    public void reloadData() {
        ConfigCache.getInstance().addListener(new ConfigCache.Listener() {
            @Override
            public void onCategoriesLoaded(Map<String, Category> categoryMap) {
                // fetch session
                getTaskManager().execute(
                        new SessionTask(sessionId).retryPolicy(new BackoffRetryPolicy()), new
                        TaskListener<Session>() {
                            @Override
                            public void onSuccess(final Session s) {
                                super.onSuccess(s);
                                session = s;

                                // hold it to stop audio in standby mode
                                SessionManager.getInstance().setPendingSession(session);

                                // The downloader is created once, with the first session fetched,
                                // and reused on later reloads.
                                if (sessionDownloader == null) {
                                    sessionDownloader = new SessionDownloader(getApplicationContext(), session);
                                }

                                WeakReference<SessionActivity> sessionActivityWeakRef = new WeakReference<SessionActivity>(SessionActivity.this);

                                // Registers this activity for the SessionDownloader callbacks
                                // handled at the end of the class.
                                sessionDownloader.setListener(sessionActivityWeakRef.get());
                                sessionDownloader.start();
                                sessionDownloader.fetchComponents();
                            }
                        });
            }
        });
    }

    /**
     * Does nothing while finishing or while the session's media is not loaded. Otherwise it shows
     * an indeterminate loader, marks the session prepared and starts the player service, unless a
     * cast presentation is showing.
     */
    private void prepareAssets() {
        if (isFinishing()) {
            return;
        }

        if (session == null || !session.isMediaLoaded()) {
            Logger.warn(TAG, "Session not ready and asset manager not loading now");
            return;
        }

        loadingView.reset();
        loadingView.setProgress(0, false);
        loadingView.setIndeterminate(true);

        isSessionPrepared = true;

        if (CastService.getInstance() == null || CastService.getInstance().isPresentationShowing() == false) {
            startPlayerService();
        }
    }

    /**
     * Called from several places, so it acts only once both conditions hold. If the session is not
     * prepared it calls reloadData and returns, and that path ends in prepareAssets rather than
     * another startSession.
     */
    private void startSession() {
        Logger.debug(TAG, "startSession called isIntroFinished=%s isSessionPrepared=%s sessionPlayer=%s",
                (isIntroFinished) ? "TRUE" : "FALSE",
                (isSessionPrepared) ? "TRUE" : "FALSE",
                (sessionPlayerService == null) ? "NULL" : "NOT NULL");

        if (!isIntroFinished) {
            return;
        }

        if (!isSessionPrepared) {
            // Try to reload data
            reloadData();
            return;
        }

        CastService service = CastService.getInstance();

        // Cast playback is used only when a presentation is showing and the session has no
        // completion date; the cast layout's annotation goes to CastService and the screen is kept
        // on.
        if (service != null && service.isPresentationShowing() && session.getCompleteDate() == null) {
            SessionPlayerView playerView = CastSessionPlayerLayout.create(this);

            WindowUtils.showSystemUi(SessionActivity.this.playerView);
            SessionActivity.this.playerView.addView(playerView);

            service.startSession(session, playerView.getSessionAnnotation(), this);

            // show media route button
            showMediaRouterButtonIfNeed();

            // Keep screen on while cast presentation is active
            WindowUtils.setKeepScreenOn(getWindow(), true);
        } else {
            // A PlayerRegistry entry overrides playWhenReady with the state stored for this
            // session.
            PlayerStatus playerStatus = PlayerRegistry.getInstance().getPlayer(session.getId());
            if (playerStatus != null) {
                playWhenReady = playerStatus.isPlayWhenReady();
            }

            if (AccessibilityUtils.isTouchExplorationActive(this)) {
                // for accessibility always use user control
                playWhenReady = false;

                // announce before start session
                String startTips = getString(R.string.accessibility_session_start_tips);
                playerView.announceForAccessibility(startTips);
            }

            // With no bound service the assets are prepared and the service is started; an already
            // bound service is left as it is.
            if (sessionPlayerService == null) {
                prepareAssets();
            }

            // show media route button if we don't play session
            if (playWhenReady == false) {
                showMediaRouterButtonIfNeed();
            }
        }
    }

    // interface SessionListener

    @Override
    public boolean onInterceptSessionStart() {
        // hold the start while the music controller is shown
        boolean musicFragmentVisible = getSupportFragmentManager().findFragmentByTag(TAG_MUSIC_CONTROLLER) != null;
        boolean needWarmup = musicFragmentVisible && sessionPlayerService != null &&
                session != null && !session.isAudioCoaching();
        return needWarmup;
    }

    @Override
    public void onSessionStarted(PlayerStatus status) {
        WindowUtils.setKeepScreenOn(getWindow(), true);

        if (FragmentUtils.contains(getSupportFragmentManager(), TAG_LEAVE_DIALOG)) {
            if (sessionPlayerService != null) {
                sessionPlayerService.resumePlayback();
            }
        }

        // hide if presentation display was connected
        if (CastService.getInstance() == null) {
            // media router button
            ViewAnimations.fadeOut(mediaRouteButtonContainer);
        }
    }

    @Override
    public void onSessionPaused(PlayerStatus status) {
        // Allow screen to turn off
        WindowUtils.setKeepScreenOn(getWindow(), false);

        // show media route button if have playerService
        if (sessionPlayerService != null) {
            showMediaRouterButtonIfNeed();
        }
    }

    @Override
    public void onSessionFinished() {
        // Session completed successfully!
        if (UserSavedState.isFeedbackEnabled()) {
            openSessionReport();
        } else {
            ProgressDialogFragment.showProgress(getSupportFragmentManager());
            getTaskManager().execute(
                    new SessionComponentsTask(sessionId, EnumSet.of(SessionComponent.ComponentType.MOVE), true),
                    sessionComponentsTaskListener);
        }
    }

    /**
     * The first fetch passes true; on failure it is repeated with false through the second
     * listener.
     */
    private final TaskListener<ComponentList> sessionComponentsTaskListener = new TaskListener<ComponentList>() {
        @Override
        protected void onSuccess(ComponentList result) {
            super.onSuccess(result);
            onGetSessionTaskComplete(result);
        }

        @Override
        protected void onFailure(Exception exception) {
            super.onFailure(exception);
            getTaskManager().execute(
                    new SessionComponentsTask(sessionId, EnumSet.of(SessionComponent.ComponentType.MOVE), false),
                    sessionComponentsTaskCachedListener);
        }
    };

    /**
     * A second failure hides the progress and opens the report, so the user is never left on the
     * finished player.
     */
    private final TaskListener<ComponentList> sessionComponentsTaskCachedListener = new TaskListener<ComponentList>() {
        @Override
        protected void onSuccess(ComponentList result) {
            super.onSuccess(result);
            onGetSessionTaskComplete(result);
        }

        @Override
        protected void onFailure(Exception exception) {
            super.onFailure(exception);
            ProgressDialogFragment.hideProgress(getSupportFragmentManager());
            openSessionReport();
        }
    };

    /**
     * Any component with isRequestFeedback leads to MoveGroupFeedbackActivity; a null result, a
     * null list or no such component leads to the report.
     */
    private void onGetSessionTaskComplete(ComponentList result) {
        //App should check for feedback
        if (result != null && result.components != null &&
                !ListFilters.filter(result.components, SessionComponent::isRequestFeedback).isEmpty()) {
            AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MoveGroupFeedbackActivity.startMe(this, sessionId);
        } else {
            ProgressDialogFragment.hideProgress(getSupportFragmentManager());
            openSessionReport();
        }
    }

    /**
     * Clears the task down to the home path, then starts the report on top, so going back from the
     * report lands on home.
     */
    private void openSessionReport() {
        AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SessionReportActivity.startMe(this, sessionId);
    }

    @Override
    public void onAction(Action action) {
        switch (action) {
            case LEAVE_SESSION:
                if (sessionPlayerService != null) {
                    sessionPlayerService.resumePlayback();
                }
                showLeaveDialog();
                break;

            case CHOOSE_MUSIC:
                if (sessionPlayerService != null) {
                    sessionPlayerService.resumePlayback();
                }
                showMusicController();
                break;
        }
    }

    @Override
    public void onError(Exception error) {
        if (error instanceof DecoderException) {
            showInitPlayerErrorDialog();
        } else if (error instanceof AssetException) {
            AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder()
                    .setMessageId(R.string.error_session_player_corrupted_asset)
                    .setCancelable(false)
                    .setNegativeButton(R.string.error_session_player_corrupted_asset_reload, (dialog, which) -> {

                        // Reloading marks the session unprepared; release, view clearing, the
                        // loader and the reload happen only while a service is bound.
                        isSessionPrepared = false;
                        if (sessionPlayerService != null) {
                            releasePlayer();
                            playerView.removeAllViews();
                            loadingView.show();
                            reloadData();
                        }
                    });
            builder.build().show(getSupportFragmentManager(), TAG_CORRUPTED_ASSET_DIALOG);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Logger.debug(TAG, "onVideoSizeChanged...");

        videoParams = new TimelineMediaPlayer.VideoSize(width, height);
        configureTextureView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A completed session, known by its flag or its completion date, skips playback and goes
        // straight to the finish flow.
        if (session != null && (session.isCompleted() || session.getCompleteDate() != null)) {
            // session is completed - send user to the feedback
            onSessionFinished();
        } else {
            // Composed Intent to connect service with the right session
            if (session != null && (CastService.getInstance() == null ||
                                            CastService.getInstance().isPresentationShowing() == false)) {
                // Binds only when no presentation is showing; because of flags 0 this reconnects
                // only to a service that is still running.
                bindToPlayer();
            }

            // Attach View from our activity
            if (castController != null) {
                castController.attach(castListener);
            } else {
                // Only start presentation of video here if cast was not found
                startSession();
            }

            // if we already initialized session player - pause it
            if (sessionPlayerService != null) {
                // A service that is still bound is paused and its controller listener
                // re-registered, balancing the removal in onStop.
                sessionPlayerService.pausePlayback();
                sessionPlayerService.addControllerListener(sessionAnnotation);
            }
        }
    }

    @Override
    public void onResume() {
        // Resumes the intro if it is unfinished and retries startSession after a lost connection.
        // It pauses the cast controller once the intro is done, re-fits the panels and registers
        // the music listener that onPause removes.
        super.onResume();

        if (!isIntroFinished) {
            introView.play();
        }

        if (sessionPlayerService == null && serviceDisconnected) {
            startSession();
        }

        if (isIntroFinished) {
            if (castController != null) {
                castController.pause();
            }
        }

        updateViewsWithSystemUi(false);
        MusicController.getInstance().addStateListener(musicListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!isIntroFinished) {
            introView.pause();
        }

        // Except during audio coaching, resumePlayback is called on a bound service when the
        // activity leaves the foreground.
        if (sessionPlayerService != null && !session.isAudioCoaching()) {
            sessionPlayerService.resumePlayback();
        }

        if (castController != null) {
            castController.resume();
        }

        // Removes the listener registered in onResume.
        MusicController.getInstance().removeStateListener(musicListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Playback is stopped and the annotation removed before unbindPlayer clears the reference
        // at the end of this method.
        if (sessionPlayerService != null) {
            sessionPlayerService.stopPlayback();
            sessionPlayerService.removeControllerListener(sessionAnnotation);
        }

        CastService service = CastService.getInstance();
        if (service != null) {
            service.pausePresentation();
            // With a cast service present, the presentation is paused and the player layout
            // cleared.
            playerView.removeAllViews();
        }

        if (castController != null) {
            castController.detach();
        }

        // reset player views view
        resetPlayerUI();

        unbindPlayer();
    }

    /**
     * Removes both listeners and unbinds, but unlike releasePlayer it does not stop the service;
     * it does nothing when no service is bound.
     */
    private void unbindPlayer() {
        if (sessionPlayerService != null) {
            sessionPlayerService.removeListener(this);
            sessionPlayerService.removeControllerListener(sessionAnnotation);

            unbindService(serviceConnection);
            sessionPlayerService = null;
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, back logs an analytics event and opens the leave dialog
        // instead of closing; otherwise it pops the top entry, such as the music panel.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            AnalyticsManager.ViewActionEvent ev = new AnalyticsManager.ViewActionEvent("Component - Leave - Tapped");
            if (session != null) {
                ev.put("session_id", session.getId());
                ev.put("session_name", session.getName());
            }
            ev.send();

            onAction(Action.LEAVE_SESSION);
        } else {
            if (FragmentUtils.contains(getSupportFragmentManager(), TAG_MUSIC_CONTROLLER)) {
                new AnalyticsManager.ViewActionEvent("Music - Back - Tapped").send();
            }

            super.onBackPressed();
        }
    }

    @Override
    protected boolean willShowNotification(Notification notification) {
        return false;
    }

    @Override
    protected boolean willShowAchievements() {
        return false;
    }

    @Override
    protected boolean willShowNotice(Notice notice) {
        return false;
    }

    @SuppressLint("PrivateResource")
    private void showMusicController() {
        // Does nothing while the activity is stopped; otherwise it re-fits the panels first so the
        // new fragment gets current bounds.
        if (isStopped()) {
            return;
        }

        // we will need to update bounds after change view position on system bar sizes
        updateViewsWithSystemUi(false);

        FragmentManager fm =
                getSupportFragmentManager();
        // Added only once; the back stack entry lets back remove the panel.
        if (fm.findFragmentByTag(TAG_MUSIC_CONTROLLER) == null) {
            FragmentTransaction transaction;
            transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in,
                                              R.anim.abc_fade_out);
            transaction.add(R.id.session_player_music, new MusicFragment(), TAG_MUSIC_CONTROLLER);
            transaction.addToBackStack((String) null); // unnamed back stack entry
            transaction.commit();
            fm.executePendingTransactions(); // force immediate on top to change back button behavior
        }
    }

    /**
     * The leave button stores null in PlayerRegistry for this session, ends any cast session,
     * releases the player (or defers that until connection) and opens home in a cleared task.
     */
    private void showLeaveDialog() {
        AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
        builder.setMessageId(R.string.session_player_leave_session_dialog);
        builder.setPositiveButton(R.string.session_player_leave_session_option, (dialog, which) -> {
            if (session != null) {
                PlayerRegistry.getInstance().putPlayer(session.getId(), null);
            }

            // Stop presentation when ActionBar[Leave Session] was clicked
            CastService service = CastService.getInstance();
            if (service != null) {
                service.endSession();
            }

            if (sessionPlayerService != null) {
                releasePlayer();
            } else {
                // release session player when connection with service is established
                releaseSessionPlayer = true;
            }

            AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(),
                                               Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            new AnalyticsManager.ViewActionEvent("Leave Session - Leave - Tapped").send();
        });
        AnalyticsManager.ViewActionEvent event = new AnalyticsManager.ViewActionEvent("Leave Session - Cancel - Tapped");
        // One cancel event is shared by the cancel button and dialog dismissal, so both send the
        // same analytics event.
        AlertDialogFragment.CancelListener cancelListener = event::send;
        builder.setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelListener.onCancelled();
            }
        });
        builder.setCancelListener(cancelListener);
        FragmentUtils.add(getSupportFragmentManager(), TAG_LEAVE_DIALOG, builder.build());

        new AnalyticsManager.ViewActionEvent("Leave Session - Presented").send();
    }

    private void showMediaRouterButtonIfNeed() {
        // Shown only with full support, a known session and a session that is not audio coaching.
        if (AppStatePrefs.isFullSupport() && session != null && !session.isAudioCoaching()) {
            ViewAnimations.fadeIn(mediaRouteButtonContainer);
        }
    }

    private void showInitPlayerErrorDialog() {
        // The dialog cannot be cancelled; OK opens the home path with CLEAR_TOP.
        AnalyticsManager.getInstance().track("Session Player - Initialization Error");

        AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder()
                .setMessageId(R.string.splash_video_initialization_error)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        AppPathNavigator.openPathWithFlags(SessionActivity.this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_CLEAR_TOP));
        builder.build().show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }

    /**
     * Unlike unbindPlayer, this also releases the player and stops the service. Listeners are
     * removed first so no callbacks arrive during release. When unbound it only sets the
     * deferred-release flag, and it resets the player UI in both cases.
     */
    private void releasePlayer() {
        Logger.debug(TAG, "releasePlayer called...");

        if (sessionPlayerService != null) {
            sessionPlayerService.removeListener(this);
            sessionPlayerService.removeControllerListener(sessionAnnotation);

            sessionPlayerService.releasePlayer();

            unbindService(serviceConnection);
            sessionPlayerService.stopSelf();
            sessionPlayerService = null;
        } else {
            // release session player when connection with service is established
            releaseSessionPlayer = true;
        }

        // reset player views view
        resetPlayerUI();
    }

    /**
     * Detaches the TextureView and the tap handler; onServiceConnected creates a new TextureView
     * on the next connection.
     */
    public void resetPlayerUI() {
        if (videoView != null) {
            videoView.removeView(textureView);
            textureView = null;
            videoView.setOnClickListener(null);
        }
    }

    private final CastService.CastListener castListener = new CastService.CastListener() {

        @Override
        public void onSessionEnded() {
            // Cast ended, so startSession falls back to local playback; the player views are
            // cleared only while no service is bound.
            if (sessionPlayerService == null) {
                // clear the player views only if sessionPlayerService is not connected
                playerView.removeAllViews();
            }
            startSession();
        }

        @Override
        public void onSessionError() {
            // After a cast error the views are cleared and the session is fetched again.
            playerView.removeAllViews();
            reloadData();
        }

        @Override
        public void onPresentationShown() {
            // When this device's presentation becomes the second display, the local player is
            // released and cleared before startSession takes the cast branch.
            if (sessionPlayerService != null) {
                // we are become secondary display - stop and remove player
                releasePlayer();
                playerView.removeAllViews();

                showMediaRouterButtonIfNeed();
            }
            startSession();
        }
    };

    /**
     * Registered only between onResume and onPause; on connection it asks the music controller to
     * resume if allowed.
     */
    private final MusicController.StateListenerAdapter musicListener = new MusicController
            .StateListenerAdapter() {

        @Override
        public void onConnected() {
            MusicController.getInstance().resumeIfAllowed();
        }
    };

    /**
     * Bounds the music panel to the display size, then fits the route button and the music panel
     * to the window decor, passing on whether system UI flags should be handled.
     */
    private void updateViewsWithSystemUi(boolean needHandleSystemUiFlagVisible) {
        // set music panel height to make it smaller if user scroll down expanded status bar
        Size screenSize = WindowUtils.getDisplaySize(this);
        if (screenSize != null) {
            WindowUtils.setViewBounds(musicControllerContainer,
                    new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight()));
        }

        WindowUtils.fitViewToDecor(mediaRouteButtonContainer, needHandleSystemUiFlagVisible);
        WindowUtils.fitViewToDecor(musicControllerContainer, needHandleSystemUiFlagVisible);
    }

    /**
     * Only logs; the timeline is not used here.
     */
    @Override
    public void onTimelineReceived(SessionTimeline timeline) {
        Logger.debug(TAG, "onTimelineReceived...");
    }

    @Override
    public void onComponentsReceived(List<SessionComponent> components) {
        Logger.debug(TAG, "onComponentsReceived...");
    }

    @Override
    public void onFailDownloadingComponents(Exception error) {
        Logger.debug(TAG, "onFailDownloadingComponents %s", error.getMessage());
    }

    @Override
    public void onStartPreparingSession() {
    }

    @Override
    public void onStartDownloadingSession() {

    }

    @Override
    public void onSessionChanged(Session session) {

    }

    @Override
    public void onDownloadingStateChanged(SessionAssetProgress sessionAssetProgress) {

    }

    @Override
    public void onFinishDownloadingSession(SessionAssetProgress sessionAssetProgress) {
        Logger.debug(TAG, "onFinishDownloadingSession... ");
        // After finish downloading - start prepare assets for playing
        prepareAssets();
    }

    @Override
    public void onFailDownloadingSession(final Exception error) {
        Logger.debug(TAG, "onFailDownloadingSession %s", error.getMessage());
        if (!(error instanceof CannotExecuteException)) {
            if (error instanceof InsufficientSpaceException) {
                AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder()
                        .setMessageId(R.string.session_preview_download_disk_full)
                        .setNegativeButton(R.string.session_preview_download_no, (dialog, which) -> {
                            AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }).setCancelListener(() -> {
                            AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        });
                // The storage settings screen is preferred, with the general settings as fallback;
                // the open-settings button is added only if one of them resolves.
                Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                ComponentName cn = intent.resolveActivity(getPackageManager());
                if (cn == null) {
                    intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    cn = intent.resolveActivity(getPackageManager());
                }
                if (cn != null) {
                    final Intent i = intent;
                    builder.setPositiveButton(R.string.session_preview_download_disk_full_ok, (dialog, which) -> startActivity(i));
                }
                builder.build().show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
            } else {
                AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder()
                        .setTitleId(R.string.error_view_title_unexpected)
                        .setMessageId(R.string.error_view_description_unexpected)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) ->
                                AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_CLEAR_TOP));
                builder.build().show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debug(TAG, "VideoView.onSurfaceTextureAvailable");

        // configure for same as video params
        configureTextureView();

        Surface surface = new Surface(surfaceTexture);
        setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debug(TAG, "VideoView.onSurfaceTextureSizeChanged");
        // Recomputes the transform because the view's width and height have changed.
        configureTextureView();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player's surface is cleared first, and returning true lets the TextureView release
        // the SurfaceTexture.
        Logger.debug(TAG, "VideoView.onSurfaceTextureDestroyed");
        setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Stores the surface (null on destruction) and forwards it to any bound service.
     */
    private void setSurface(Surface surface) {
        this.surface = surface;
        updatePlayerSurface();
    }

    /**
     * Audio coaching always sends a null surface; with no bound service the surface is only stored
     * until onServiceConnected.
     */
    private void updatePlayerSurface() {
        // set surface to null if audio coaching
        Surface surface = (session != null && session.isAudioCoaching()) ? null : this.surface;

        if (sessionPlayerService != null) {
            sessionPlayerService.setSurface(surface);
        }
    }

    /**
     * TextureView stretches the frame to the view, so one axis is scaled around the centre to
     * restore the video's aspect ratio and crop the overflow. Example: 640x480 video in a
     * 1920x1080 view gives scaleY = (1920/640)/(1080/480) = 1.333, top and bottom cropped. A
     * 1920x1080 video in a 1080x1920 view gives scaleX = 1.778/0.5625 = 3.16, sides cropped.
     */
    private void configureTextureView() {
        if (textureView != null && videoParams != null) {
            int videoWidth = videoParams.getWidth();
            int videoHeight = videoParams.getHeight();

            float viewWidth = textureView.getWidth();
            float viewHeight = textureView.getHeight();

            // configure transform
            float scaleX, scaleY;
            if (((float) videoWidth / videoHeight) < (viewWidth / viewHeight)) {
                scaleX = 1;
                scaleY = (viewWidth / videoWidth) / (viewHeight / videoHeight);
            } else {
                scaleX = (viewHeight / videoHeight) / (viewWidth / videoWidth);
                scaleY = 1;
            }

            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
            textureView.setTransform(matrix);
            // set scaleX if we change transformation on same sizes of scaleX and scaleY
            textureView.setScaleX(1.000001f);
        }
    }

}
