package com.norlato.pt.ui.onboarding;

import android.app.Activity;
import android.content.Intent;

import com.norlato.pt.AppHost;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.pt.ui.onboarding.login.*;
import com.norlato.pt.ui.auth.ForgotPasswordActivity;
import com.norlato.pt.ui.onboarding.signup.CreateFitbitAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class T6Probe {
    @Test
    public void probe() throws Exception {
        AppHost host = AppHost.start();
        Class<?>[] types = {FrontDoorActivity.class, LoginActivity.class, NorlatoLoginActivity.class, FitbitLoginActivity.class, ForgotPasswordActivity.class, CreateFitbitAccountActivity.class, ErrorActivity.class};
        for (Class<?> t : types) {
            try {
                Activity a = host.launch(new Intent(RuntimeEnvironment.getApplication(), t));
                a = host.runFor(1500);
                System.out.println("=== " + AppHost.describe(a));
            } catch (Throwable e) {
                System.out.println("=== FAIL " + t);
                e.printStackTrace(System.out);
            }
        }
        host.stop();
    }
}
