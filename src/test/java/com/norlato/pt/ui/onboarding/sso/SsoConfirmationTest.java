package com.norlato.pt.ui.onboarding.sso;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Single sign-on with the Fitbit app on the device: the splash asks the Fitbit app's SsoService for
 * its signed-in profile, asks the user to confirm it, and signs in with the code the Fitbit app
 * hands out for the backend's SSO state. The Fitbit app is played here by a service of another
 * package, signed like the app, that answers the messages as the SsoService would.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoConfirmationTest extends OnboardingTestBase {

    private static final String SSO_SERVICE = "com.fitbit.serverinteraction.SsoService";
    private static final String EXTRA = SSO_SERVICE + ".";
    private static final String FITBIT_PACKAGE = "com.fitbit.FitbitMobile";
    private static final String FITBIT_ACCOUNT = "demo-fitbit@workout-app.example";

    /** Whether the Fitbit app echoes the state of the authorization request (it does unless a test says). */
    private boolean echoState = true;

    private void installFitbitApp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        Signature signature = new Signature("0a0b0c0d");
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signature};

        ComponentName name = new ComponentName(FITBIT_PACKAGE, SSO_SERVICE);
        PackageInfo fitbit = new PackageInfo();
        fitbit.packageName = FITBIT_PACKAGE;
        fitbit.signatures = new Signature[] {signature};
        fitbit.applicationInfo = new ApplicationInfo();
        fitbit.applicationInfo.packageName = FITBIT_PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = FITBIT_PACKAGE;
        service.name = SSO_SERVICE;
        service.applicationInfo = fitbit.applicationInfo;
        service.exported = true;
        packages.installPackage(fitbit);
        packages.addOrUpdateService(service);
        packages.addIntentFilterForService(name, new IntentFilter(SSO_SERVICE));

        Messenger ssoService = new Messenger(new Handler(Looper.getMainLooper(), this::answer));
        Intent bind = new Intent(SSO_SERVICE).setComponent(name).setPackage(FITBIT_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, ssoService.getBinder());
    }

    /** The Fitbit app's answer: its profile (2), or an authorization code for the request's state (1). */
    private boolean answer(Message request) {
        Bundle data = new Bundle();
        if (request.what == 2) {
            data.putString(EXTRA + "EXTRA_PROFILE_FULL_NAME", "Dana Demo");
            data.putString(EXTRA + "EXTRA_PROFILE_FIRST_NAME", "Dana");
        } else {
            String state = request.getData().getString(EXTRA + "EXTRA_STATE");
            data.putString(EXTRA + "EXTRA_STATE", echoState ? state : "another-state");
            data.putString(EXTRA + "EXTRA_CODE", FITBIT_ACCOUNT);
        }
        Message reply = Message.obtain();
        reply.setData(data);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** Starts the app and returns the confirmation screen it opens for the Fitbit app's profile. */
    private SsoConfirmationActivity startToConfirmation() {
        host.launchApp();
        SsoConfirmationActivity confirmation = await(SsoConfirmationActivity.class);
        assertTrue(AppHost.describe(confirmation), AppHost.describe(confirmation).contains("DANA"));
        return confirmation;
    }

    @Test
    public void confirmedFitbitProfileSignsIn() {
        linkDemoToFitbit();
        installFitbitApp();

        SsoConfirmationActivity confirmation = startToConfirmation();
        tap(confirmation, R.id.continue_sso_button);
        assertTrue(confirmation.isFinishing());

        awaitHome();
        assertEquals(DEMO, ApplicationState.getInstance().getUser().getEmail());
    }

    /** Switching account, or a reply that does not carry the request's state, ends SSO at the front door. */
    @Test
    public void switchAccountOrAForeignStateLeadsToTheFrontDoor() {
        linkDemoToFitbit();
        installFitbitApp();

        SsoConfirmationActivity confirmation = startToConfirmation();
        TextView quit = confirmation.findViewById(R.id.quit_sso_button);
        ((Spanned) quit.getText()).getSpans(0, quit.length(), ClickableSpan.class)[0].onClick(quit);
        assertTrue(confirmation.isFinishing());
        await(FrontDoorActivity.class);

        echoState = false;
        confirmation = startToConfirmation();
        tap(confirmation, R.id.continue_sso_button);
        assertTrue(confirmation.isFinishing());
        await(FrontDoorActivity.class);
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
