package com.norlato.pt.ui.onboarding.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.connection.FitbitAccountActivity;
import com.norlato.state.ApplicationState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in with Facebook through the served Facebook SDK. No Facebook service answers here: the
 * login chooser runs up to the SDK starting its FacebookActivity for a result, and the test then
 * answers as that activity would (the SDK's login result with an access token the test builds).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends OnboardingTestBase {

    private static final String TOKEN = "facebook-token-of-demo";

    private Activity login;
    private ShadowActivity.IntentForResult facebookRequest;

    /**
     * Taps the Facebook button and takes the SDK's request to its FacebookActivity, which the test
     * answers in place of that activity (so the host does not start it).
     */
    private void tapFacebook() {
        login = open(LoginActivity.class);
        tap(login, R.id.login_facebook);
        facebookRequest = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull("the SDK starts its login activity", facebookRequest);
        assertEquals(FacebookActivity.class.getName(), facebookRequest.intent.getComponent().getClassName());
        assertEquals(facebookRequest.intent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Gives LoginActivity the result the SDK's FacebookActivity returns for the request. */
    private void answer(int resultCode, String factory, Object... args) throws Exception {
        Parcelable request = facebookRequest.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
        Method create = null;
        for (Method method : Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethods()) {
            if (method.getName().equals(factory) && method.getParameterTypes().length == args.length + 1
                    && method.getParameterTypes()[0] == requestType) {
                create = method;
            }
        }
        create.setAccessible(true);
        Object[] all = new Object[args.length + 1];
        all[0] = request;
        System.arraycopy(args, 0, all, 1, args.length);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, all));
        shadowOf(login).receiveResult(facebookRequest.intent, resultCode, data);
    }

    /**
     * The token the SDK hands back after the user agreed. Its profile is put in the SDK's profile
     * cache, so the profile fetch the SDK starts after a login is answered there and not by Facebook.
     */
    private static AccessToken token(String token) throws Exception {
        Method cache = Class.forName("com.facebook.internal.ProfileInformationCache")
                .getMethod("putProfileInformation", String.class, JSONObject.class);
        cache.setAccessible(true);
        cache.invoke(null, token, new JSONObject().put("id", "10001").put("name", "Demo User"));
        return new AccessToken(token, FacebookSdk.getApplicationId(), "10001",
                Arrays.asList("email", "public_profile", "user_friends"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
    }

    @Test
    public void facebookSignInOfALinkedAccountReachesHome() throws Exception {
        linkDemoToFitbit();
        host.backend.store().linkService(user(DEMO), "facebook", TOKEN);

        tapFacebook();
        answer(Activity.RESULT_OK, "createTokenResult", token(" " + TOKEN + " "));

        awaitHome();
        assertEquals(DEMO, ApplicationState.getInstance().getUser().getEmail());
    }

    /** A token no account is linked to gets a new account, which is then asked for its Fitbit account. */
    @Test
    public void facebookSignInWithANewTokenCreatesAnAccount() throws Exception {
        int accounts = host.backend.store().users.size();

        tapFacebook();
        answer(Activity.RESULT_OK, "createTokenResult", token("facebook-token-of-someone-new"));

        await(FitbitAccountActivity.class);
        assertTrue(ApplicationState.getInstance().isLoggedIn());
        assertEquals(accounts + 1, host.backend.store().users.size());
    }

    /** An SDK error is shown; a cancelled login says nothing and stays on the chooser. */
    @Test
    public void facebookErrorShowsTheErrorAndCancelStays() throws Exception {
        tapFacebook();
        answer(Activity.RESULT_CANCELED, "createCancelResult", "User canceled log in.");
        host.runFor(1000);
        assertTrue(host.top() == login);
        assertFalse(ApplicationState.getInstance().isLoggedIn());

        tapFacebook();
        answer(Activity.RESULT_OK, "createErrorResult", "Login failed", "The service answered with an error");

        assertFalse(awaitDialogMessage().isEmpty());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
