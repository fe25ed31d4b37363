/*
 * Runs the launch screen, which waits for three things before moving on: a minimum display time, a
 * device video-support check and an auto-login attempt. If auto-login succeeds, control passes to
 * PostLoginNavigator. If it fails offline, the error screen opens; if it fails online, single
 * sign-on starts through SsoManager. The SSO path is a chain of callbacks: fetch the current
 * profile, confirm it in SsoConfirmationActivity, get credentials from GetCurrentAuthTask, request
 * authorization, check the returned state, then log in with the returned code. Every SSO exit goes
 * through exitSsoProcess, which releases SsoManager and then either navigates onward or opens the
 * front door screen, and onPause resets all waiting state so each resume starts over.
 */
package com.norlato.pt.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norlato.api.domain.auth.SsoCredentials;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.UnauthorizedException;
import com.norlato.core.time.Stopwatch;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.onboarding.SsoManager.SsoCallback;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.pt.ui.onboarding.login.ErrorDialogs;
import com.norlato.pt.ui.onboarding.login.LoginCallbackBase;
import com.norlato.pt.ui.onboarding.login.PostLoginNavigator;
import com.norlato.pt.ui.onboarding.sso.SsoConfirmationActivity;
import com.norlato.pt.ui.utils.DeviceSupportCheck;
import com.norlato.pt.ui.utils.DeviceSupportLevel;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.AutoLoginTask;
import com.norlato.tasks.auth.CredentialsLoginTask;
import com.norlato.tasks.auth.GetCurrentAuthTask;
import com.norlato.core.network.NetworkUtils;
import com.squareup.picasso.Picasso;

public class SplashActivity extends NorlaToActivity
{
    private static final String TAG = "SplashActivity";
    private static final String DIALOG_FRAGMENT_TAG   = TAG + ".DIALOG_FRAGMENT_TAG";

    /**
     * Milliseconds the splash must have been shown before moveNextIfCan acts, measured as
     * stopwatch laps summed into splashElapsedTime.
     */
    private static final long MIN_SPLASH_DURATION = 1000L;

    /**
     * Request code that onActivityResult matches to route the confirmation screen's result.
     */
    private static final int REQUEST_CODE_SSO_CONFIRMATION = 0x1001;


    @Override
    protected boolean requiresAuthSession()
    {
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation()
    {
        return false;
    }

    /**
     * Used only for the delayed retry of moveNextIfCan; onPause drops all of its callbacks.
     */
    private final Handler handler = new Handler();
    private final Stopwatch stopwatch = new Stopwatch();

    private ViewGroup videoView;
    private ProgressBar progressBar;

    /**
     * Running total of stopwatch laps since the last resume; onPause sets it back to zero.
     */
    private long splashElapsedTime;

    private DeviceSupportCheck deviceSupportCheck;
    private DeviceSupportLevel deviceSupportLevel;
    /**
     * The auto-login listener sets this to the next action; while it is null the login result has
     * not arrived, so moveNextIfCan keeps waiting.
     */
    private Runnable nextMoveRunnable;

    /**
     * Runs when the device check finishes: it stores the level and tries again to move on, because
     * the login result may already be waiting.
     */
    private DeviceSupportCheck.LevelListener deviceSupportCheckCompletionListener = (level) -> {
        deviceSupportLevel = level;
        moveNextIfCan();
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_splash);

        progressBar = findViewById(R.id.splash_progress);
        videoView = findViewById(R.id.test_video_view);

        // Warms Picasso's cache with the placeholder image without displaying it.
        Picasso.get().load(R.drawable.trainers_placeholder).fetch();
    }

    /**
     * Set when the confirmation screen returns OK; the resume that follows then skips restarting
     * the splash checks while SSO continues.
     */
    private boolean ssoProcessInProgress = false;

    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.debug(TAG, "onResume");

        if (ssoProcessInProgress) {
            ssoProcessInProgress = false;
            return;
        }

        // The progress bar fades in only after two seconds, so short launches never show it.
        progressBar.animate().alpha(1f).setStartDelay(2000L);
        stopwatch.start();

        // Reset so that moveNextIfCan does nothing until the new check reports a level.
        deviceSupportLevel = DeviceSupportLevel.UNKNOWN;
        deviceSupportCheck = new DeviceSupportCheck(videoView, deviceSupportCheckCompletionListener);
        deviceSupportCheck.start();

        // Check auth state and show login if not authorized
        getTaskManager().execute(new AutoLoginTask(), createAutoLoginBackgroundTaskListener());
    }

    private TaskListener<User> createAutoLoginBackgroundTaskListener() {
        return new TaskListener<User>() {

            @Override
            public void onSuccess(User result)
            {
                // The action is stored rather than run, because the minimum time or the device
                // check may still be pending.
                SplashActivity.this.nextMoveRunnable = buildNextMoveRunnable();
                moveNextIfCan();
            }

            private Runnable buildNextMoveRunnable() {
                return () ->{
                    Logger.debug(TAG, "onTaskFinished nextMoveRunnable.run");
                    navigateAfterLogin();
                };
            }

            @Override
            public void onFailure(Exception e)
            {
                // An offline failure opens the error screen at once, without waiting for the
                // splash time or the device check.
                if (!NetworkUtils.isConnected())
                {
                    ErrorActivity.startMe(SplashActivity.this, ErrorView.Mode.OFFLINE);
                }
                else
                {
                    SplashActivity.this.nextMoveRunnable = () -> {
                        Logger.debug(TAG, "onTaskFailed nextMoveRunnable.run");
                        startSsoProcess();
                    };

                    moveNextIfCan();
                }
            }
        };
    }

    private void navigateAfterLogin() {
        PostLoginNavigator navigator = new PostLoginNavigator(this);
        navigator.setCallback(new LoginCallbackBase() {
            @Override
            public void openHome(final Context context)
            {
                // A null calling activity means the splash was not started for a result, so normal
                // home navigation runs; otherwise the caller receives RESULT_OK and this screen
                // closes.
                if(getCallingActivity() == null) {
                    super.openHome(context);
                }
                else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onLoginError(Exception exception)
            {
                String errorMessage = ErrorMessages.getErrorMessage((Context) SplashActivity.this, exception);

                // Retry reruns this same navigator, not the whole splash flow.
                ErrorDialogs.RetryListener retryListener = LoginRetryHandler.create(navigator);
                ErrorDialogs
                        .createRetryDialog(errorMessage, retryListener)
                        .showInManager(getSupportFragmentManager());
            }
        });
        navigator.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.debug(TAG, "onPause");

        // Drops any pending delayed moveNextIfCan so nothing runs while paused.
        handler.removeCallbacksAndMessages(null);

        if (deviceSupportCheck != null)
        {
            deviceSupportCheck.stop();
            deviceSupportCheck = null;
        }
        deviceSupportLevel = DeviceSupportLevel.UNKNOWN;

        splashElapsedTime = 0L;

        // Cleared so that a login result from before the pause is never acted on; onResume starts
        // auto-login again.
        nextMoveRunnable = null;

        // Removes either splash dialog that moveNextIfCan may have added.
        FragmentUtils.remove(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    private void moveNextIfCan()
    {
        Logger.debug(TAG, "moveNextIfCan");

        // Adds each lap to the running total. Example, if lap returns the time since the previous
        // lap: a first call 300 ms in gives a total of 300, which is not over 1000, so a retry is
        // scheduled in |1000 - 300| = 700 ms, and that call adds about 700 more.
        long stopwatchElapsed = stopwatch.lap();
        splashElapsedTime += stopwatchElapsed;

        // The comparison is strictly greater, so a total of exactly 1000 still takes the
        // scheduling branch.
        if (splashElapsedTime > MIN_SPLASH_DURATION)
        {
            Logger.debug(TAG, "Splash duration elapsed");

            if (nextMoveRunnable == null)
            {
                // Login is still pending, and its listener calls this method again when it
                // finishes, so no retry is scheduled here.
                return;
            }

            Logger.debug(TAG, "deviceSupportLevel: %s", deviceSupportLevel);
            switch (deviceSupportLevel)
            {
                case HD_LIMITED:
                case FULL:
                case SD_ONLY:
                    // The level is saved only for these three outcomes, never for NOT_SUPPORTED.
                    AppStatePrefs.setDeviceSupportLevel(deviceSupportLevel);
                    nextMoveRunnable.run();
                    break;

                case NOT_SUPPORTED:
                    Logger.debug(TAG, "Device is NOT supported!");

                    // UNKNOWN in the prefs means no supported level was ever saved, so the user
                    // sees a dialog that cannot be cancelled and whose OK finishes the activity.
                    if (AppStatePrefs.getDeviceSupportLevel() == DeviceSupportLevel.UNKNOWN)
                    {
                        //First run on un-supported device
                        AlertDialogFragment.AlertBuilder deviceNotSupportedDialog = new AlertDialogFragment.AlertBuilder()
                                .setCancelable(false)
                                .setMessageId(R.string.splash_device_not_supported)
                                .setPositiveButton(R.string.ok, (dialog, which) -> finish());

                        FragmentUtils.add(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG, deviceNotSupportedDialog.build());
                    }

                    else if (getParent() == null)
                    {
                        // A device that passed the check on an earlier run now fails it; the user
                        // is warned, and OK runs the pending action anyway.
                        AlertDialogFragment.AlertBuilder videoInitErrorDialog = new AlertDialogFragment.AlertBuilder()
                                .setCancelable(false)
                                .setMessageId(R.string.splash_video_initialization_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> nextMoveRunnable.run());

                        FragmentUtils.add(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG, videoInitErrorDialog.build());

                    }
                    else
                    {
                        // When there is a parent activity, the screen just closes with no dialog.
                        finish();
                    }
                    break;
                // UNKNOWN lands here because the check has not reported yet; its listener calls
                // this method again once it does.
                default:
                    break;
            }
        }
        else
        {
            Logger.debug(TAG, "Schedule move on splash duration elapsed");

            //Let moveNextIfCan() to be invoked with delay when MIN_SPLASH_DURATION elapsed.
            handler.removeCallbacksAndMessages(null);
            // Only one retry is pending at a time, because the handler's queue was cleared just
            // above.
            handler.postDelayed(() -> {
                moveNextIfCan();
            }, Math.abs(MIN_SPLASH_DURATION - stopwatchElapsed));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SSO_CONFIRMATION:
                onActivityResultSsoConfirmation(resultCode);
                break;
        }
    }

    private void onActivityResultSsoConfirmation(int resultCode) {
        // OK continues SSO by fetching credentials; any other result leaves SSO and opens the
        // front door screen.
        if (resultCode == Activity.RESULT_OK) {
            // onActivityResult runs before onResume, so the resume that follows sees this flag.
            ssoProcessInProgress = true;
            getTaskManager().execute(new GetCurrentAuthTask(), createGetFitbitSsoTokenTaskListener());
        } else {
            exitSsoProcess();
        }
    }

    private void startSsoProcess() {
        getSsoManager().requestCurrentProfile(new SsoCallback() {
            @Override
            void onSuccess(Bundle data) {
                // The profile bundle from the service goes to the confirmation screen, whose
                // result comes back with REQUEST_CODE_SSO_CONFIRMATION.
                SsoConfirmationActivity.startMeForResult(SplashActivity.this, REQUEST_CODE_SSO_CONFIRMATION, data);
            }

            @Override
            void onFailure(Bundle data) {
                // Logs the error text that SsoManager puts in every failure bundle.
                Logger.warn("FitbitSso", "Failed to retrieve current profile: %s", data.getString("com.fitbit.serverinteraction.SsoService.EXTRA_ERROR_MESSAGE"));
                exitSsoProcess();
            }
        });
    }

    /**
     * Leaves SSO without navigating, which ends at the front door screen.
     */
    void exitSsoProcess() {
        exitSsoProcess(false);
    }

    void exitSsoProcess(boolean navigate) {
        exitSsoProcess(navigate, null);
    }

    /**
     * The manager is released first in both branches, so the service binding never outlives the
     * SSO attempt.
     */
    private void exitSsoProcess(boolean navigate, NorlaToApiException exception) {
        if (ssoManager != null) {
            ssoManager.release();
        }
        ssoManager = null;
        if (navigate) {
            navigateAfterLogin();
        } else {
            // Notices carried by an API error are handed to ApplicationState before the front door
            // screen opens.
            if (exception != null && exception.getErrorInfo() != null && !exception.getErrorInfo().getNotices().isEmpty()) {
                ApplicationState.getInstance().addNotices(exception.getErrorInfo().getNotices());
            }
            FrontDoorActivity.startMe(this);
            // Zero resources turn off the screen switch animation.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    void exitSsoProcess(NorlaToApiException exception) {
        // A null exception means success and navigates on, so exitSsoProcess(null) behaves like
        // exitSsoProcess(true); a non-null one exits to the front door with its notices.
        exitSsoProcess(exception == null, exception);
    }

    private TaskListener<SsoCredentials> createGetFitbitSsoTokenTaskListener() {
        return new TaskListener<SsoCredentials>() {

            @Override
            protected void onFailure(Exception e) {
                Logger.error("FitbitSso", "SSO state token request failed", e);
                // API errors keep their notices; any other error exits plainly.
                if (e instanceof NorlaToApiException) {
                    exitSsoProcess((NorlaToApiException)e);
                } else {
                    exitSsoProcess();
                }
            }

            @Override
            protected void onSuccess(SsoCredentials result) {
                // getSsoManager returns the manager created for the profile request if it has not
                // been released, so its live connection can be reused.
                getSsoManager().requestAuthorization(result, createSsoCallback(result));
            }

            private SsoCallback createSsoCallback(SsoCredentials credentials) {
                return new SsoCallback() {
                    @Override
                    void onSuccess(Bundle data) {
                        String state = data.getString("com.fitbit.serverinteraction.SsoService.EXTRA_STATE");
                        String authCode;
                        // The reply must echo the state sent in the request and carry an
                        // authorization code, otherwise SSO stops; the code is read only when the
                        // state matches.
                        if (credentials.getState().equals(state) && (authCode = data.getString("com.fitbit.serverinteraction.SsoService.EXTRA_CODE")) != null) {
                            getTaskManager().execute(new CredentialsLoginTask(credentials, authCode), createFitbitSsoCallbackTaskListener());
                        } else {
                            exitSsoProcess();
                        }
                    }

                    @Override
                    void onFailure(Bundle data) {
                        // The toast shows the app's message for an unauthorized error, not the
                        // service's own error text.
                        Toast toast = Toast.makeText(SplashActivity.this, ErrorMessages.getErrorMessage((Context) SplashActivity.this, (Exception) new UnauthorizedException(new Exception())), Toast.LENGTH_LONG);
                        toast.show();
                        exitSsoProcess();
                    }
                };
            }
        };
    }

    /**
     * Created lazily and reused until exitSsoProcess or onDestroy releases it and sets it to null.
     */
    private SsoManager getSsoManager() {
        if (ssoManager == null) {
            ssoManager = new SsoManager(this);
        }
        return ssoManager;
    }


    private SsoManager ssoManager;

    private TaskListener<User> createFitbitSsoCallbackTaskListener()
    {
        return new TaskListener<User>() {
            @Override
            protected void onFailure(Exception e) {
                Logger.error("FitbitSso", "SSO callback request failed", e);
                if (e instanceof NorlaToApiException) {
                    exitSsoProcess((NorlaToApiException)e);
                } else {
                    exitSsoProcess();
                }
            }

            @Override
            protected void onSuccess(User result) {
                // Success navigates on through PostLoginNavigator.
                exitSsoProcess(true);
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Releases the binding if the activity is destroyed partway through SSO.
        if (ssoManager != null) {
            ssoManager.release();
            ssoManager = null;
        }
    }

    /**
     * Starting for a result makes navigateAfterLogin return RESULT_OK to this caller instead of
     * opening home.
     */
    public static void startMeForResult(final Activity context, final int requestCode)
    {
        Logger.debug(TAG, "startActivityForResult");
        Intent intent = new Intent(context, SplashActivity.class);
        context.startActivityForResult(intent, requestCode);
    }
}
