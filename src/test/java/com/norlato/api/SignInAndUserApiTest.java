/*
 * Exercises the account and profile clients (UserApi2, AssetApi, ServicesApi, TrainerApi) against
 * the backend provided by BackendTestBase. Most tests sign in first and pass the resulting
 * LoginResponse together with DISTINCT_ID into every later call. Results are checked by reading
 * back through the same clients (getUser, getServices, getUserTrainers) or by looking into
 * server.store(). Several tests depend on call order: a Fitbit id validates only before it is
 * registered, an SSO state is accepted once, and a password change must happen before the old
 * password is rejected.
 */
package com.norlato.api;

import android.net.Uri;

import com.norlato.api.a.DomainAssetResponse;
import com.norlato.api.a.RegistrationParams;
import com.norlato.api.domain.UploadedAsset;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.auth.Service;
import com.norlato.api.domain.auth.SsoCredentials;
import com.norlato.api.domain.update.UploadInfo;
import com.norlato.api.domain.user.FitnessPreferences;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.GdprData;
import com.norlato.api.domain.user.Gender;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.BadTokenException;
import com.norlato.api.exception.FitbitValidationException;
import com.norlato.api.exception.SignInException;
import com.norlato.core.utils.ChecksumUtils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Sign-in, tokens, registration, profile, password, consent, uploads, services and trainers. */
public class SignInAndUserApiTest extends BackendTestBase {

    @Test
    public void emailSignInGivesCompleteSessionAndUser() throws Exception {
        LoginResponse login = signInDemo();

        // A complete session is needed before the login is used for getUser; the fetched user must
        // carry the same id as the login and the demo e-mail.
        assertTrue(login.isComplete());
        User user = UserApi2.getInstance().getUser(login, DISTINCT_ID);
        assertEquals(login.getUserId(), user.getId());
        assertEquals(DEMO_EMAIL, user.getEmail());
    }

    @Test
    public void rememberTokenSignsInAgainAndUnknownCodeIsBadToken() throws Exception {
        LoginResponse login = signInDemo();

        // The remember token from the first sign-in yields a session for the same user id but with
        // a fresh access token, so the token is reusable rather than tied to one access token.
        LoginResponse again = UserApi2.getInstance().fetchOAuthToken(DISTINCT_ID, login.getRememberToken(), false);
        assertEquals(login.getUserId(), again.getUserId());
        assertNotEquals(login.getAccessToken(), again.getAccessToken());
        try {
            // An unknown code must raise BadTokenException; fail() catches the case where the call
            // returns normally.
            UserApi2.getInstance().fetchOAuthToken(DISTINCT_ID, "no-such-code", false);
            fail();
        } catch (BadTokenException expected) {
        }
    }

    @Test(expected = SignInException.class)
    public void wrongPasswordFailsSignIn() throws Exception {
        // The expected attribute makes the test pass only if signIn throws SignInException for the
        // wrong password.
        signIn(DEMO_EMAIL, "wrong-password");
    }

    @Test
    public void propertiesAndPasswordAreChanged() throws Exception {
        LoginResponse login = signInDemo();
        UserApi2 api = UserApi2.getInstance();

        // Each property takes a value of its own type: a String for NAME, a float for HEIGHT and
        // the Gender enum for GENDER.
        api.updateUserProperty(login, DISTINCT_ID, User.Property.NAME, "Renamed");
        api.updateUserProperty(login, DISTINCT_ID, User.Property.HEIGHT, 181.5f);
        api.updateUserProperty(login, DISTINCT_ID, User.Property.GENDER, Gender.FEMALE);
        User user = api.getUser(login, DISTINCT_ID);
        assertEquals("Renamed", user.getName());
        // A float tolerance is used because the height travels as a float.
        assertEquals(181.5f, user.getHeight(), 0.001f);
        assertEquals(Gender.FEMALE, user.getGender());

        // Both password arguments carry the same value; afterwards the new password must sign in
        // and the old demo password must fail, proving it was replaced.
        api.changePassword(login, DISTINCT_ID, "new-secret", "new-secret");
        assertTrue(signIn(DEMO_EMAIL, "new-secret").isComplete());
        try {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            fail();
        } catch (SignInException expected) {
        }
    }

    @Test
    public void passwordResetSendsOneMail() throws Exception {
        UserApi2.getInstance().requestPasswordReset(DISTINCT_ID, DEMO_EMAIL);

        // Each stored reset mail is an array whose first element is the recipient address, and
        // exactly one must be queued per request.
        assertEquals(1, server.store().resetMails.size());
        assertEquals(DEMO_EMAIL, server.store().resetMails.get(0)[0]);
    }

    @Test
    public void fitbitAccountIsValidatedRegisteredAndSignedIn() throws Exception {
        UserApi2 api = UserApi2.getInstance();
        // First and last name "Fit" and "Bit" come back later as the single name "Fit Bit".
        RegistrationParams params = new RegistrationParams("Fit", "Bit", false, new Date(0), Gender.MALE, null, null, null, null, true);

        // Validation must succeed before registration; once the same Fitbit id is registered, the
        // second validation below throws FitbitValidationException.
        api.validateFitbitUser(DISTINCT_ID, "fitbit-7", "fitbit-token");
        LoginResponse registered = api.registerFitbitUser(DISTINCT_ID, "fitbit-7", "fitbit-token", "code", params);
        LoginResponse signedIn = api.signInWithFitbit(DISTINCT_ID, "fitbit-7", "fitbit-token", false);

        assertEquals(registered.getUserId(), signedIn.getUserId());
        assertEquals("Fit Bit", api.getUser(signedIn, DISTINCT_ID).getName());
        try {
            api.validateFitbitUser(DISTINCT_ID, "fitbit-7", "fitbit-token");
            fail();
        } catch (FitbitValidationException expected) {
        }
    }

    @Test
    public void fitbitSsoCallbackSignsInOnceForEachState() throws Exception {
        UserApi2 api = UserApi2.getInstance();
        // The SSO info supplies the token and state that the callback must echo back.
        SsoCredentials sso = api.getFitbitSsoInfo();

        LoginResponse login = api.completeFitbitCallback(sso.getSsoToken(), DISTINCT_ID, sso.getState(), "fitbit-9", false);
        assertTrue(login.isComplete());
        try {
            // Reusing the same state a second time must raise BadTokenException, so each state
            // completes only one sign-in.
            api.completeFitbitCallback(sso.getSsoToken(), DISTINCT_ID, sso.getState(), "fitbit-9", false);
            fail();
        } catch (BadTokenException expected) {
        }
    }

    @Test
    public void consentIsRequiredUntilAffirmedAndTextsAreServed() throws Exception {
        LoginResponse login = signInDemo();
        UserApi2 api = UserApi2.getInstance();

        GdprData data = api.getGdprData(login, DISTINCT_ID);
        // Consent for account features is still required until updateConsent is called for that
        // category.
        assertTrue(data.getGdprStatus().getAttributes().requiresConsent(GdprCategory.ACCOUNT_SOFTWARE_FEATURES));
        // The consent texts are fetched from the base URL carried in the consent status, not from
        // a fixed address.
        String base = data.getGdprStatus().getAttributes().getContentBaseUrl();
        assertEquals("Account features", api.getConsents(base).getConsents().getAccountSoftwareFeatures().getTitle());

        api.updateConsent(login, DISTINCT_ID, GdprCategory.ACCOUNT_SOFTWARE_FEATURES);
        data = api.getGdprData(login, DISTINCT_ID);
        assertFalse(data.getGdprStatus().getAttributes().requiresConsent(GdprCategory.ACCOUNT_SOFTWARE_FEATURES));
    }

    @Test
    public void uploadedPictureIsServedWithChecksumAndBecomesProfilePicture() throws Exception {
        LoginResponse login = signInDemo();
        // An eight-byte temporary file is written, so the Content-Length header checked later must
        // read "8".
        File file = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        }

        // An upload token must be fetched first; the upload returns a DomainAssetResponse whose
        // asset is cast to UploadedAsset to get its URL.
        UploadInfo token = UserApi2.getInstance().getUploadToken(login, DISTINCT_ID);
        DomainAssetResponse response = AssetApi.getInstance().uploadAsset(token, Uri.fromFile(file), "image/jpeg", DomainAssetResponse.class);
        String url = ((UploadedAsset) response.getAsset()).getUrl();
        // The asset headers are then requested for that URL: Content-MD5 must match ChecksumUtils
        // over the same file and an object id must be present.
        Map<String, String> headers = AssetApi.getInstance().getAssetHeaders(DISTINCT_ID, url, "image/jpeg");

        assertEquals(ChecksumUtils.computeChecksum(file), headers.get("Content-MD5"));
        assertEquals(String.valueOf(file.length()), headers.get("Content-Length"));
        assertNotNull(headers.get("X-Object-Id"));
        // The uploaded URL is set as the profile picture and must come back unchanged as the
        // user's image URL.
        UserApi2.getInstance().updateUserProperty(login, DISTINCT_ID, User.Property.PROFILE_PIC_URL, url);
        assertEquals(url, UserApi2.getInstance().getUser(login, DISTINCT_ID).getImageUrl());
    }

    @Test
    public void serviceIsConnectedAndDisconnected() throws Exception {
        LoginResponse login = signInDemo();
        ServicesApi api = ServicesApi.getInstance();

        // Connection state is read back through the service helper rather than trusted from the
        // authorize response.
        assertNotNull(api.authorizeService(login, DISTINCT_ID, "facebook", "facebook-token"));
        assertTrue(service(login, "facebook").isConnected());
        api.removeService(login, DISTINCT_ID, "facebook");
        assertFalse(service(login, "facebook").isConnected());
    }

    @Test
    public void assessmentIsTakenAndTrainerIsChosen() throws Exception {
        // A separate account is used, so the user's trainer list is expected to be empty before a
        // trainer is chosen.
        LoginResponse login = signIn("new@workout-app.example", "workout2");
        FitnessPreferences preferences = new FitnessPreferences();
        preferences.setFitnessLevel(2);
        UserApi2.getInstance().submitAssessment(login, DISTINCT_ID, preferences);

        TrainerApi trainers = TrainerApi.getInstance();
        assertTrue(trainers.getUserTrainers(login, DISTINCT_ID).isEmpty());
        // The trainer at index 1 of the catalogue is chosen, and the user's first trainer must
        // then have the key "sam".
        trainers.updateTrainer(login, DISTINCT_ID, trainers.getTrainers(login, DISTINCT_ID).get(1));
        assertEquals("sam", trainers.getUserTrainers(login, DISTINCT_ID).get(0).getTrainer().getKey());
    }

    /**
     * Scans the user's services in order for a matching key and throws AssertionError when none
     * matches, so a missing service fails the test with a message instead of a
     * NullPointerException.
     */
    private static Service service(LoginResponse login, String key) throws Exception {
        for (Service service : ServicesApi.getInstance().getServices(login, DISTINCT_ID)) {
            if (key.equals(service.getKey())) {
                return service;
            }
        }
        throw new AssertionError("No service " + key);
    }
}
