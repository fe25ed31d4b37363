/*
 * Sets up process-wide state when the app starts. attachBaseContext installs multidex, then
 * onCreate initializes core services, seeds ObjectId from the device ID and process ID, fills the
 * API config, installs crash reporting and the leak watcher, and starts or registers a run of
 * singleton managers in a fixed order. The analyzer process used by LeakCanary skips all of this.
 * The application's task manager is built in the constructor but is only started lazily by
 * initFeedPlayer, which also sets the feed player tokens once per process. Notification channels
 * are created at startup and again on every configuration change.
 */
package com.norlato.pt;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;
import android.provider.Settings;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.ApiConfig;
import com.norlato.core.CoreApplication;
import com.norlato.core.init.CoreInitializer;
import com.norlato.core.utils.ObjectId;
import com.norlato.remotelog.RemoteLogger;
import com.norlato.notifications.NotificationUtils;
import com.norlato.pt.ui.session.player.cast.CastInitializer;
import com.norlato.state.AppConfigManager;
import com.norlato.state.ApplicationState;
import com.norlato.state.ConfigCache;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.NotificationManager;
import com.norlato.state.ProgramManager;
import com.norlato.state.PurchaseManager;
import com.norlato.state.SessionIdManager;
import com.norlato.state.ServiceCatalog;
import com.norlato.state.SessionManager;
import com.norlato.state.SessionState;
import com.norlato.state.SubmissionQueue;
import com.norlato.state.UpdatesManager;
import com.norlato.storage.assets.AssetsDownloadManager;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.TaskManagerFactory;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import fm.feed.android.playersdk.Player;
import io.fabric.sdk.android.Fabric;

/**
 * The entry point of the Android app
 */
public class NorlaToApplication extends CoreApplication {

    /**
     * Built in the constructor but left idle until the first initFeedPlayer call starts it.
     */
    private final TaskManager taskManager;

    /**
     * Set by initFeedPlayer so that its body runs only on the first call in this process.
     */
    private boolean initialized;
    /**
     * Assigned in onCreate, so getRefWatcher returns null in the analyzer process, where onCreate
     * returns early.
     */
    private RefWatcher refWatcher;

    /**
     * The cast only succeeds when the core singleton is an instance of this class.
     */
    public static NorlaToApplication getInstance() {
        return (NorlaToApplication) CoreApplication.getInstance();
    }

    public NorlaToApplication() {
        this.taskManager = TaskManagerFactory.createDefaultManager();
    }

    public boolean isPackageEmpty() {
        return getPackageName().equals("");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can already be loaded by the
        // initialization code there.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (LeakCanary.isInAnalyzerProcess(this)) {
                  // This process is dedicated to LeakCanary for heap analysis.
                  // You should not init your app in this process.
                  return;
              }
        // From here on the order is fixed: core init, ObjectId seeding, and API config all happen
        // before any manager below is started or registered.
        CoreInitializer.initialize();
        ObjectId.initialize(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Process.myPid());
        configureApi();
        Fabric.with(this, new Crashlytics());
        // Kept in a field so that getRefWatcher can hand it out later.
        refWatcher = LeakCanary.install(this);
        SessionIdManager.getInstance().start();
        SessionState.getInstance().start();
        RemoteLogger.getInstance().start();
        UpdatesManager.getInstance().registerReceiver();
        AnalyticsManager.getInstance().start();
        ApplicationState.getInstance().refreshUser();
        AppConfigManager.getInstance().register();
        SessionManager.getInstance().start();
        SubmissionQueue.getInstance().registerReceivers();
        DistinctIdStorage.getInstance().ensureDistinctId();
        PurchaseManager.getInstance().registerReceivers();
        ProgramManager.getInstance().registerReceivers();
        NotificationManager.getInstance().registerReceivers();
        AssetsDownloadManager.getInstance().start();
        ConfigCache.getInstance().registerReceivers();
        ServiceCatalog.getInstance().registerReceivers();
        NotificationUtils.createChannels();
        CastInitializer.initialize(this);
    }

    /**
     * Writes the scheme, host and credentials into the shared ApiConfig. onCreate calls it before
     * any manager starts.
     */
    private void configureApi() {
        final ApiConfig apiConfig = ApiConfig.getInstance();
        apiConfig.setScheme("https");
        apiConfig.setHost("api.workout-app.example");
        apiConfig.setApplicationId("");
        apiConfig.setClientId(AppConstants.API_KEY);
        apiConfig.setLegacyKey(AppConstants.API_SECRET);
    }

    /**
     * Reads the field from the application context, so any Context of this app works. The result
     * is null if onCreate returned early.
     */
    public static RefWatcher getRefWatcher(Context context) {
        NorlaToApplication application = (NorlaToApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Starts the task manager and initializes the FeedSdk Player once.
     */
    public void initFeedPlayer() {
        // The flag is set before the work, so the calls made from every activity's onCreate after
        // the first one do nothing.
        if (!initialized) {
            initialized = true;
            taskManager.start(this);
            // Both feed player credentials come from string resources.
            Player.setTokens(this, getString(R.string.feed_fm_credentials), getString(R.string.feed_fm_token));
        }
    }

    public final TaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onCreate also creates the channels; here they are created again after each configuration
        // change.
        NotificationUtils.createChannels();
    }

}
