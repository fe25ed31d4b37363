package com.norlato.pt;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.facebook.katana.ProxyAuth;
import com.fitbit.serverinteraction.SsoService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.norlato.api.ApiConfig;
import com.norlato.api.domain.user.User;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.backend.BackendServer;
import com.norlato.backend.Store;
import com.norlato.state.PurchaseManager;
import com.norlato.tasks.CacheableTask;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.PasswordLoginTask;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: what Android itself would do around the
 * app. It starts the backend replacement and points ApiConfig at it, gives the app an ordinary
 * phone (external storage with room, Wi-Fi), binds and starts the app's declared services when the
 * app asks for them, launches activities from intents the app starts and moves the ones they cover
 * through their lifecycle, runs the main looper while background work goes on, and reads or draws
 * what the top activity shows. The system services' shadows (downloads, media sessions) are set
 * for every run in robolectric.properties.
 */
public final class AppHost {

    private static final String MEDIA_BROWSER = "android.media.browse.MediaBrowserService";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String FITBIT_PACKAGE = "com.fitbit.FitbitMobile";

    /** Waits end as soon as their condition holds; on a loaded machine they may take this many times longer. */
    private static final long PATIENCE = 3;

    /** Where an activity stands in its lifecycle, as the host has moved it. */
    private enum Stage { RESUMED, PAUSED, STOPPED, DESTROYED }

    public final BackendServer backend;
    private final Application app;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final Map<Activity, Stage> stages = new HashMap<>();
    /** Each activity the app started, with the activity that started it. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /** The request (target and request code) each activity the app started was started with. */
    private final Map<Activity, Object> requests = new HashMap<>();
    /** The one running instance of each of the app's services. */
    private final Map<Class<? extends Service>, Service> services = new HashMap<>();
    private int startId;

    private AppHost(BackendServer backend) {
        this.backend = backend;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the backend replacement on loopback, points the API at it and makes the services bindable. */
    public static AppHost start() throws Exception {
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        HostKeyStore.install();
        dropEndedThreads();
        // an ordinary phone: external storage mounted, with room for media
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        AppHost host = new AppHost(BackendServer.start());
        ApiConfig.getInstance().setScheme("http");
        ApiConfig.getInstance().setHost(host.backend.getHost());
        host.installProviders();
        host.bindServices();
        host.bindBilling();
        host.installFacebookApp();
        host.installPlayServices();
        host.setNetwork(true);
        return host;
    }

    public void stop() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                end(controllers.get(i).get());
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        backend.stop();
    }

    /**
     * Runs the app's task through its task manager (which the first activity starts, with the
     * music player) and returns its result (TRUE for none) or its failure.
     */
    @SuppressWarnings("unchecked")
    public Object run(CacheableTask<?> task) {
        NorlaToApplication.getInstance().initFeedPlayer();
        AtomicReference<Object> outcome = new AtomicReference<>();
        NorlaToApplication.getInstance().getTaskManager().execute((CacheableTask<Object>) task, new TaskListener<Object>() {
            @Override
            protected void onSuccess(Object result) {
                outcome.set(result == null ? Boolean.TRUE : result);
            }

            @Override
            protected void onFailure(Exception exception) {
                outcome.set(exception);
            }
        });
        assertTrue("task did not finish: " + task, waitFor(20000, () -> outcome.get() != null));
        return outcome.get();
    }

    /**
     * Signs in through the app's own login task, as the login form does, and returns the user once
     * the app's loads after sign-in have gone through (the backend has been quiet a moment).
     */
    public User signIn(String email, String password) {
        Object result = run(new PasswordLoginTask(email, password));
        if (!(result instanceof User)) {
            throw new AssertionError("sign-in failed: " + result, result instanceof Throwable ? (Throwable) result : null);
        }
        waitFor(5000, () -> backend.quietFor(500));
        return (User) result;
    }

    /**
     * The device's network: Wi-Fi, or none. A change is broadcast as Android does, so the app's
     * network monitors hear it.
     */
    public void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The app's named background threads outlive a test in ThreadRunner's static map, but the
     * sandbox ends their loopers; the ended ones are forgotten so the app starts them afresh.
     */
    @SuppressWarnings("unchecked")
    private static void dropEndedThreads() throws Exception {
        java.lang.reflect.Field field = com.norlato.core.threading.ThreadRunner.class.getDeclaredField("threads");
        field.setAccessible(true);
        java.util.Map<String, android.os.HandlerThread> threads = (java.util.Map<String, android.os.HandlerThread>) field.get(null);
        synchronized (com.norlato.core.threading.ThreadRunner.class) {
            threads.values().removeIf(thread -> !thread.isAlive() || thread.getLooper() == null);
        }
    }

    /** Creates the content providers the manifest declares, as Android does when the app starts. */
    @SuppressWarnings("unchecked")
    private void installProviders() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo providerInfo : info.providers == null ? new ProviderInfo[0] : info.providers) {
            try {
                Robolectric.setupContentProvider(
                        (Class<? extends ContentProvider>) Class.forName(providerInfo.name), providerInfo.authority);
            } catch (ClassNotFoundException | RuntimeException e) {
                // a provider that can't start here is left out
            }
        }
    }

    /**
     * Each service the manifest declares answers a bind (explicit, or as a media browser) with the
     * binder its own onBind returns, as Android would create and bind it.
     */
    @SuppressWarnings("unchecked")
    private void bindServices() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo serviceInfo : info.services == null ? new ServiceInfo[0] : info.services) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(serviceInfo.name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                create(type);
            } catch (RuntimeException e) {
                // a service that can't start here is left out
            }
        }
    }

    /** Creates the service (onCreate) and lets the app's binds to it reach its binder. */
    private Service create(Class<? extends Service> type) {
        ComponentName name = new ComponentName(app, type);
        Intent intent = new Intent(app, type);
        Intent browse = new Intent(MEDIA_BROWSER).setComponent(name);
        Service service = Robolectric.buildService(type, intent).create().get();
        services.put(type, service);
        for (Intent bind : new Intent[] {intent, browse}) {
            IBinder binder = service.onBind(bind);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
            }
        }
        return service;
    }

    /**
     * A service the app started: its one instance (created anew if it stopped itself) gets the
     * intent in onStartCommand, as Android starts a service.
     */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            app.getPackageManager().getServiceInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return; // not declared in the manifest: Android starts none
        }
        Service service = services.get(type);
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            if (service != null) {
                service.onDestroy();
            }
            service = create(type);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Launches the activity the intent resolves to (an explicit one, or a deep link). */
    public Activity launch(Intent intent) {
        return launch(intent, null, null);
    }

    /**
     * Launches the activity as Android does in the app's one task: a new task (CLEAR_TASK) ends
     * every activity first; CLEAR_TOP ends those over an instance of the same activity; a
     * single-top one on top takes the intent in onNewIntent.
     */
    private Activity launch(Intent intent, Activity caller, Object request) {
        Class<? extends Activity> type = resolve(intent);
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = controllers.size() - 1; i >= 0; i--) {
                end(controllers.get(i).get());
            }
        }
        Activity existing = find(type);
        if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = controllers.size() - 1; controllers.get(i).get() != existing; i--) {
                end(controllers.get(i).get());
            }
        }
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TOP;
        if (existing != null && existing == top() && singleTop) {
            pause(existing);
            controllerOf(existing).newIntent(intent);
            resume(existing);
            return existing;
        }
        if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            end(existing);
        }
        return show(type, intent, caller, request);
    }

    /**
     * Builds the activity over the top one, which it covers: that one is paused, and stopped once a
     * full-screen one shows over it.
     */
    private Activity show(Class<? extends Activity> type, Intent intent, Activity caller, Object request) {
        Activity covered = top();
        if (covered != null) {
            pause(covered);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // kept before it runs: it may finish at once, its result going to its caller
        requests.put(controller.get(), request);
        if (caller != null && forResult(request)) {
            // started for a result: it knows its caller, as on Android
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
        }
        controller.setup();
        controllers.add(controller);
        Activity activity = controller.get();
        stages.put(activity, Stage.RESUMED);
        if (caller != null) {
            callers.put(activity, caller);
        }
        if (covered != null && coversScreen(activity)) {
            stop(covered);
        }
        settle();
        return activity;
    }

    private int launchMode(Class<? extends Activity> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** Whether the activity fills the screen (neither a floating window nor translucent). */
    private static boolean coversScreen(Activity activity) {
        TypedArray window = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean covers = !window.getBoolean(0, false) && !window.getBoolean(1, false);
        window.recycle();
        return covers;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException("not launched here: " + activity);
    }

    private Stage stageOf(Activity activity) {
        return stages.getOrDefault(activity, Stage.DESTROYED);
    }

    private void pause(Activity activity) {
        if (stageOf(activity) == Stage.RESUMED) {
            stages.put(activity, Stage.PAUSED);
            controllerOf(activity).pause();
        }
    }

    private void stop(Activity activity) {
        pause(activity);
        if (stageOf(activity) == Stage.PAUSED) {
            stages.put(activity, Stage.STOPPED);
            controllerOf(activity).stop();
        }
    }

    /** Pauses, stops and destroys the activity, as Android ends one that finished or was cleared. */
    private void end(Activity activity) {
        stop(activity);
        if (stageOf(activity) == Stage.STOPPED) {
            stages.put(activity, Stage.DESTROYED);
            if (!activity.isFinishing()) {
                activity.finish();
            }
            controllerOf(activity).destroy();
        }
    }

    /** Brings a covered activity back: restarted if it was stopped, then resumed. */
    private void resume(Activity activity, Runnable beforeResume) {
        Stage stage = stageOf(activity);
        if (stage == Stage.STOPPED) {
            controllerOf(activity).restart();
        }
        beforeResume.run();
        if (stage == Stage.STOPPED || stage == Stage.PAUSED) {
            stages.put(activity, Stage.RESUMED);
            controllerOf(activity).resume();
        }
    }

    private void resume(Activity activity) {
        resume(activity, () -> { });
    }

    /**
     * Ends the activities that finished. When the one on screen finished, the activity under it
     * comes back, receiving first the result of the one that it started for a result.
     */
    private void settle() {
        List<Activity> finished = new ArrayList<>();
        Activity front = null;
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            if (stageOf(activity) != Stage.DESTROYED) {
                front = activity;
                if (activity.isFinishing()) {
                    finished.add(activity);
                }
            }
        }
        if (finished.isEmpty()) {
            return;
        }
        for (Activity activity : finished) {
            pause(activity);
        }
        Activity next = top();
        if (next != null && finished.contains(front)) {
            resume(next, () -> {
                for (Activity activity : finished) {
                    if (callers.get(activity) == next) {
                        deliverResult(activity, next);
                    }
                }
            });
        }
        for (Activity activity : finished) {
            end(activity);
        }
    }

    /**
     * Does what the system does between frames: starts the services and launches the activities
     * (in the order the app started them) that the app asked for, and ends finished activities.
     */
    private void step() {
        deliverPushes();
        for (Intent service = shadowOf(app).getNextStartedService(); service != null;
                service = shadowOf(app).getNextStartedService()) {
            if (service.getComponent() != null && service.getComponent().getPackageName().equals(app.getPackageName())) {
                startService(service);
            }
        }
        List<Intent> started = new ArrayList<>();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                next = shadowOf(app).getNextStartedActivity()) {
            started.add(0, next);
        }
        for (Intent next : started) {
            // the request as the app made it, read before the activity is built (which writes the
            // component into the intent) or changes its intent
            Object request = requestOf(next);
            if (next.getComponent() != null && !next.getComponent().getPackageName().equals(app.getPackageName())
                    && !next.getComponent().getPackageName().equals(FACEBOOK_PACKAGE)) {
                showOtherApp(next, request);
            } else {
                try {
                    launch(next, top(), request);
                } catch (IllegalArgumentException notTheApps) {
                    showOtherApp(next, request);
                }
            }
        }
        settle();
    }

    /**
     * Play services' part of push: the messages the backend replacement sent to this device's GCM
     * token start the app's GCM listener service (the manifest's c2dm RECEIVE service) with the
     * message's fields and the sender as "from".
     */
    private void deliverPushes() {
        String sender = app.getString(R.string.gcm_sender_id);
        String token;
        try {
            token = InstanceID.getInstance(app).getToken(sender, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (java.io.IOException e) {
            return;
        }
        for (Map<String, String> message : backend.store().collectPushes(token)) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            ResolveInfo listener = app.getPackageManager().resolveService(intent, 0);
            if (listener != null) {
                intent.setComponent(new ComponentName(app, listener.serviceInfo.name)).putExtra("from", sender);
                message.forEach(intent::putExtra);
                startService(intent);
            }
        }
    }

    /** The target and request code the app started the intent with (null when no activity of the app started it). */
    private static Object requestOf(Intent intent) {
        Object instrumentation = Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Map<Intent.FilterComparison, Object> requests = ReflectionHelpers.getField(instrumentation, "intentRequestCodeMap");
        return requests.get(new Intent.FilterComparison(intent));
    }

    /** A screen of another app (the store, a browser, a share sheet); its intent is the one the app started. */
    public static class OtherApp extends Activity {
    }

    /** Another app's screen that the app started covers it, as when the user leaves for another app, until Back. */
    private void showOtherApp(Intent intent, Object request) {
        show(OtherApp.class, new Intent(intent), top(), request);
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The launcher activity, as the home screen would start it. */
    public Activity launchApp() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        String className;
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("No activity for " + intent);
            }
            className = info.activityInfo.name;
        }
        try {
            return (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs the main looper for up to the given time while background work goes on, launching each
     * activity the app starts, until the top activity matches. Returns the top activity.
     */
    public Activity runUntil(long timeoutMs, Predicate<Activity> done) {
        return run(timeoutMs * PATIENCE, done);
    }

    private Activity run(long timeoutMs, Predicate<Activity> done) {
        loop(timeoutMs, () -> top() != null && done.test(top()));
        return top();
    }

    /**
     * Runs the main looper while background work goes on, doing the system's part between frames
     * (step, the windows' surfaces), until the condition holds or the time is up; returns whether
     * it held.
     */
    private boolean loop(long timeoutMs, java.util.function.BooleanSupplier done) {
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            step();
            Activity top = top();
            if (top != null) {
                giveSurfaces(top.getWindow().getDecorView());
            }
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper for the given time. */
    public Activity runFor(long ms) {
        return run(ms, activity -> false);
    }

    /** The newest activity that is not finishing. */
    public Activity top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** The activity's name and the texts and buttons that show on its window. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(view instanceof Button ? "  [" + text + "]" : "  " + text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawFrame(root, new Canvas(bitmap));
        // an opaque window's surface has no alpha: what it leaves clear (a TextureView's software
        // cache) shows black on the screen
        bitmap.setHasAlpha(activity.getWindow().getAttributes().format != PixelFormat.OPAQUE);
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /**
     * Draws the window as ViewRootImpl draws a frame: the frame's time is the views' drawing time,
     * which view animations (View.startAnimation) follow.
     */
    private static void drawFrame(View root, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        root.draw(canvas);
    }

    /**
     * Runs the main looper, as runUntil does, until the condition holds (no activity needed);
     * returns whether it held within the time.
     */
    public boolean waitFor(long timeoutMs, java.util.function.BooleanSupplier done) {
        return done.getAsBoolean() || loop(timeoutMs * PATIENCE, done);
    }

    private final java.util.Set<android.view.TextureView> surfaced =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * Gives each TextureView on the window its SurfaceTexture once it is attached, as the system
     * does when it draws the window (Robolectric draws none), so the app's players can start.
     */
    private void giveSurfaces(View view) {
        if (view instanceof android.view.TextureView) {
            android.view.TextureView textureView = (android.view.TextureView) view;
            if (textureView.isAttachedToWindow() && textureView.getSurfaceTextureListener() != null
                    && surfaced.add(textureView)) {
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0),
                        Math.max(1, textureView.getWidth()), Math.max(1, textureView.getHeight()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                giveSurfaces(group.getChildAt(i));
            }
        }
    }

    /**
     * Runs as runUntil does, drawing the top activity's window before each check as the system
     * draws a frame (Robolectric draws none), so views that move in draw (a ViewPager's smooth
     * scroll, scrolling lists) reach their end.
     */
    public Activity runUntilDrawn(long timeoutMs, Predicate<Activity> done) {
        return runUntil(timeoutMs, activity -> {
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                drawFrame(root, new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            return done.test(activity);
        });
    }

    /** Whether the app started it for a result (a request with a request code of 0 or more). */
    private static boolean forResult(Object request) {
        return request != null && (int) ReflectionHelpers.getField(request, "requestCode") >= 0;
    }

    /**
     * Hands the result of an activity that finished to the activity that started it, if it was
     * started for a result, as Android does when the finished one leaves the screen.
     */
    private void deliverResult(Activity finished, Activity caller) {
        Object request = requests.get(finished);
        if (forResult(request)) {
            shadowOf(caller).internalCallDispatchActivityResult(ReflectionHelpers.getField(request, "target"),
                    ReflectionHelpers.getField(request, "requestCode"), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
    }

    /** The user presses Back on the screen on top: the activity handles it, and a finished one leaves. */
    public void pressBack() {
        top().onBackPressed();
        step();
    }

    /** The running instance of one of the app's services. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** The newest live activity of the given type, wherever it stands. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (type.isInstance(activity) && !activity.isFinishing() && !activity.isDestroyed()) {
                return type.cast(activity);
            }
        }
        return null;
    }

    /**
     * The Play Store's part of billing: the app's bind to its billing service reaches the billing
     * stand-in, which offers the store's products and has no purchase yet.
     */
    private void bindBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        IBinder binder = Robolectric.buildService(StandInBillingService.class).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), binder);
        StandInBillingService.reset();
    }

    /** Puts another app's package on the phone, at the version and signed with the given key. */
    private PackageInfo installPackage(String packageName, int versionCode, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * The Facebook app (ProxyAuth), signed in with the backend's stand-in Facebook account: the
     * Facebook SDK's login through it is answered there, and the SDK's Graph calls reach the
     * backend's Graph stand-in (HostHttps). The phone is an emulator ("generic") running a
     * debuggable build of the app, on which the SDK takes a Facebook app of any signature (it would
     * ask for Facebook's own key).
     */
    private void installFacebookApp() {
        ShadowBuild.setBrand("generic");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        HostHttps.install(backend.getHost());
        JsonObject account = backend.facebookAccount();
        ProxyAuth.signIn(account.get("id").getAsString(), account.get("first_name").getAsString(),
                account.get("access_token").getAsString());
        installPackage(FACEBOOK_PACKAGE, 0, new Signature("0f0f0f0f"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(FACEBOOK_PACKAGE, ProxyAuth.class.getName()));
    }

    /**
     * The Fitbit app, signed like the app and signed in with the Fitbit account (as the start's
     * -Dstart.fitbitApp gives it): the app's bind to its single sign-on service reaches SsoService,
     * which offers the account under the name of the backend's user linked to it (else its address).
     */
    public void installFitbitApp(String fitbitAccount) {
        Store.User user = backend.store().fitbitUser(fitbitAccount);
        SsoService.signIn(fitbitAccount, user != null && user.profile.get("name").isJsonPrimitive()
                ? user.profile.get("name").getAsString() : fitbitAccount);
        Signature signature = new Signature("0a0b0c0d");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signature};
        ServiceInfo service = new ServiceInfo();
        service.packageName = FITBIT_PACKAGE;
        service.name = SsoService.class.getName();
        service.applicationInfo = installPackage(FITBIT_PACKAGE, 0, signature).applicationInfo;
        service.exported = true;
        ComponentName name = new ComponentName(FITBIT_PACKAGE, service.name);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(service.name));
        Intent bind = new Intent(service.name).setComponent(name).setPackage(FITBIT_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                Robolectric.buildService(SsoService.class, bind).create().get().onBind(bind));
    }

    /**
     * The phone's Google Play services and Play Store, at the version the served play-services-base
     * asks for and signed with the certificate it checks them against, so its availability check passes.
     */
    private void installPlayServices() throws Exception {
        // the certificates play-services-basement accepts for Play services
        Object[] google = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzh"), "zzx");
        Signature signature = new Signature((byte[]) ReflectionHelpers.callInstanceMethod(google[0], "getBytes"));
        for (String name : new String[] {GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, "com.android.vending"}) {
            installPackage(name, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE, signature);
        }
    }

    /**
     * The user buys the monthly pass in the store screen: the billing stand-in grants it, and the
     * app submits it and loads the user's pass as after a real purchase.
     */
    public void buyPass() {
        String month = "com.norlato.pass.month";
        StandInBillingService.setPurchase(month, "{\"orderId\":\"GPA.1234\",\"productId\":\"" + month
                + "\",\"purchaseToken\":\"token-1\"}", "signature-1");
        AtomicBoolean submitted = new AtomicBoolean();
        IntentReceiverBase receiver = new IntentReceiverBase() {
            @Override
            protected void onIntentReceived(Intent intent) {
                submitted.set(true);
            }
        };
        receiver.registerLocal(new IntentFilter("SubmitPurchaseTask.ACTION_PURCHASE_SUBMITTED"));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norlato://app/subscriptions")));
        Activity store = runUntil(20000, a -> a instanceof UnlockPremiumActivity && a.findViewById(R.id.purchases_list) != null
                && ((GridView) a.findViewById(R.id.purchases_list)).getAdapter() != null);
        GridView grid = store.findViewById(R.id.purchases_list);
        assertNotNull(describe(store), grid.getAdapter());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        runFor(1000);
        ShadowActivity.IntentSenderRequest request = shadowOf(store).getLastIntentSenderRequest();
        assertNotNull("buy intent", request);
        shadowOf(store).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                StandInBillingService.purchaseResultIntent(month));
        assertTrue("submitted", waitFor(20000, submitted::get));
        receiver.unregisterLocal();
        PurchaseManager.getInstance().refreshPurchase();
        assertTrue("premium", waitFor(20000, () -> PurchaseManager.getInstance().getCurrentPurchase() != null));
    }
}
