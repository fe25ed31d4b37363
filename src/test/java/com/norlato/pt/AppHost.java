package com.norlato.pt;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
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
import com.norlato.api.ApiConfig;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.backend.BackendServer;
import com.norlato.state.PurchaseManager;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: what Android itself would do around the
 * app. It starts the backend replacement and points ApiConfig at it, binds the app's declared
 * services when the app asks for them, launches activities from intents the app starts, runs the
 * main looper while background work goes on, and reads or draws what the top activity shows.
 */
public final class AppHost {

    private static final String MEDIA_BROWSER = "android.media.browse.MediaBrowserService";

    public final BackendServer backend;
    private final Application app;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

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
        AppHost host = new AppHost(BackendServer.start());
        ApiConfig.getInstance().setScheme("http");
        ApiConfig.getInstance().setHost(host.backend.getHost());
        host.installProviders();
        host.bindServices();
        return host;
    }

    public void stop() {
        for (ActivityController<? extends Activity> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        backend.stop();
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
            ComponentName name = new ComponentName(app, type);
            Intent intent = new Intent(app, type);
            Intent browse = new Intent(MEDIA_BROWSER).setComponent(name);
            Service service;
            try {
                service = Robolectric.buildService(type, intent).create().get();
            } catch (RuntimeException e) {
                continue;
            }
            for (Intent bind : new Intent[] {intent, browse}) {
                IBinder binder = service.onBind(bind);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
                }
            }
        }
    }

    /** Launches the activity the intent resolves to (an explicit one, or a deep link). */
    public Activity launch(Intent intent) {
        Class<? extends Activity> type = resolve(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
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
        long end = SystemClock.uptimeMillis() + timeoutMs;
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        Activity top = top();
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && !next.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            if (next != null) {
                try {
                    top = launch(next);
                } catch (IllegalArgumentException ignored) {
                    // not one of the app's activities
                }
                continue;
            }
            top = top();
            if (top != null) {
                giveSurfaces(top.getWindow().getDecorView());
            }
            if (top != null && done.test(top)) {
                return top;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return top();
    }

    /** Runs the main looper for the given time. */
    public Activity runFor(long ms) {
        return runUntil(ms, activity -> false);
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
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= wallEnd) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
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

    /**
     * Hands the result of an activity that finished to the activity that started it for a result,
     * as Android does when the finished one leaves the screen.
     */
    public void deliverResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * Ends an activity as Android does when it finishes or its task is cleared (a screen opened
     * with FLAG_ACTIVITY_CLEAR_TASK): it is paused, stopped and destroyed.
     */
    public void destroy(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity && !activity.isDestroyed()) {
                activity.finish();
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Brings a running activity back to the front with a new intent, as Android does for a
     * singleTop activity that a link opens again: it pauses, takes the intent in onNewIntent and
     * resumes.
     */
    public void bringBack(Activity activity, Intent intent) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().newIntent(intent).resume();
            }
        }
    }

    /**
     * The newest live activity of the given type, wherever it stands. When an activity starts two
     * at once (a home in a cleared task, then a screen over it), runUntil launches the last one
     * first, so the screen meant to be on top may lie under the home.
     */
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
     * stand-in, which offers the given subscription and has no purchase yet.
     */
    public static void wireBilling(String product) {
        Application app = RuntimeEnvironment.getApplication();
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
        StandInBillingService.putProduct("subs", product, "{\"productId\":\"" + product + "\",\"type\":\"subs\","
                + "\"price\":\"$9.99\",\"price_amount_micros\":\"9990000\",\"price_currency_code\":\"USD\","
                + "\"title\":\"Monthly Pass\",\"description\":\"All workouts\"}");
    }

    /**
     * The user buys the monthly pass in the store screen: the billing stand-in grants it, and the
     * app submits it and loads the user's pass as after a real purchase.
     */
    public void buyPass() {
        String month = "com.norlato.pass.month";
        wireBilling(month);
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
