/*
 * Wraps the user and authentication endpoints: sign-in and registration, Fitbit linking, OAuth
 * token exchange, profile reads and updates, GDPR consent, assessments, password changes and
 * resets, feedback and upload tokens. signIn, signInWithFitbit, registerFitbitUser and
 * completeFitbitCallback each post credentials, receive a code and pass it to fetchOAuthToken,
 * which trades it for the LoginResponse that the session-bound calls then take; most of those run
 * checkSession and build their path from its user id. Each method fills a fresh RequestParams and
 * hands it to the shared requester, often rewrapping failures as SignInException,
 * FitbitValidationException or BadTokenException. getInstance returns a lazily created singleton
 * over the default HTTP transport.
 */
package com.norlato.api;

import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.Feedback;
import com.norlato.api.domain.auth.AuthCode;
import com.norlato.api.domain.auth.CodeResponse;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.auth.SsoCredentials;
import com.norlato.api.domain.update.UploadInfo;
import com.norlato.api.domain.user.AgeRestriction;
import com.norlato.api.domain.user.FitnessPreferences;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.GdprConsentRequest;
import com.norlato.api.domain.user.GdprData;
import com.norlato.api.domain.user.User;
import com.norlato.api.domain.user.UserConsents;
import com.norlato.api.exception.BadTokenException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.FitbitValidationException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.SignInException;
import com.norlato.api.a.FitbitCredentials;
import com.norlato.api.a.FitbitRegistrationRequest;
import com.norlato.api.a.LoginRequest;
import com.norlato.api.a.PasswordParams;
import com.norlato.api.a.RegistrationParams;
import com.norlato.api.a.RegistrationRequest;
import com.norlato.api.a.ResultCode;
import com.norlato.core.AppLocale;
import com.norlato.core.CoreApplication;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserApi2 {
    private final ApiRequester client;

    public static UserApi2 getInstance() {
        return InstanceHolder.instance;
    }

    protected UserApi2() {
        this(new HttpApiTransport());
    }

    /**
     * A null requester falls back to a new HttpApiTransport, so client is never null.
     */
    protected UserApi2(ApiRequester client) {
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * Two requests: the POST to /users/sign_in returns a ResultCode whose code fetchOAuthToken
     * exchanges for the session. NetworkUnreachableException is rethrown unchanged; any other
     * exception inside the try, including a NullPointerException from a null ResultCode or a
     * failed code check in fetchOAuthToken, becomes SignInException.
     */
    public final LoginResponse signIn(String distinctId, String email, String password, boolean didLogin)
            throws SignInException, NetworkUnreachableException {
        // These checks run before the try, so their failures are not wrapped in SignInException.
        ApiPreconditions.checkNotNull("Argument 'email' cannot be null", email);
        ApiPreconditions.checkNotNull("Argument 'password' cannot be null", password);
        RequestParams request = new RequestParams();
        request.path = "/users/sign_in";
        request.method = Request.Method.POST;
        request.distinctId = distinctId;
        try {
            return fetchOAuthToken(distinctId, client.post(request, ResultCode.class, new LoginRequest(email, password)).getCode(), didLogin);
        } catch (NetworkUnreachableException e) {
            throw e;
        } catch (Exception e) {
            throw new SignInException(e);
        }
    }

    /**
     * Uses the same two-step flow and exception mapping as signIn, against /users/sign_in/fitbit,
     * with the Fitbit user id and token placed where LoginRequest takes email and password.
     */
    public final LoginResponse signInWithFitbit(String distinctId, String fitbitUserId, String fitbitToken, boolean didLogin)
            throws SignInException, NetworkUnreachableException {
        ApiPreconditions.checkNotNull("Argument 'email' cannot be null", fitbitUserId);
        ApiPreconditions.checkNotNull("Argument 'password' cannot be null", fitbitToken);
        RequestParams request = new RequestParams();
        request.path = "/users/sign_in/fitbit";
        request.method = Request.Method.POST;
        try {
            return fetchOAuthToken(distinctId, client.post(request, ResultCode.class, new LoginRequest(fitbitUserId, fitbitToken)).getCode(), didLogin);
        } catch (NetworkUnreachableException e) {
            throw e;
        } catch (Exception e) {
            throw new SignInException(e);
        }
    }

    /**
     * Registers with the given email, password and name, then exchanges the returned code.
     * didLogin is always false here, so the beta header is never sent. NorlaToApiException from
     * either step is rethrown as FitbitValidationException.
     */
    public final LoginResponse registerFitbitUser(String distinctId, String email, String password, String name, RegistrationParams params) throws FitbitValidationException, NetworkException {
        ApiPreconditions.checkNotNull("Argument 'email' cannot be null", email);
        ApiPreconditions.checkNotNull("Argument 'password' cannot be null", password);
        RequestParams request = new RequestParams();
        request.path = "/users/fitbit";
        request.method = Request.Method.POST;
        request.distinctId = distinctId;
        try {
            // The password is passed twice, so both password arguments of RegistrationRequest
            // always match.
            return fetchOAuthToken(distinctId,
                    client.post(request, AuthCode.class, new RegistrationRequest(name, email, password, password, params)).getCode(),
                    false);
        } catch (NorlaToApiException e) {
            throw new FitbitValidationException(e);
        }
    }

    /**
     * Attaches a Fitbit registration to the session's user and sends the session credentials with
     * the request; success or failure is signalled only by exceptions. NetworkUnreachableException
     * passes through, any other exception from put becomes SignInException, and the checks above
     * the try are not wrapped.
     */
    public final void registerLinkFitbit(LoginResponse authSession, String distinctId, String email, String password, RegistrationParams params)
            throws SignInException, NetworkUnreachableException {
        ApiPreconditions.checkSession(authSession);
        ApiPreconditions.checkNotNull("Argument 'email' cannot be null", email);
        ApiPreconditions.checkNotNull("Argument 'password' cannot be null", password);
        RequestParams request = new RequestParams();
        request.path = String.format("/users/%s/register_link_fitbit", authSession.getUserId());
        request.method = Request.Method.POST;
        request.credentials = authSession;
        request.distinctId = distinctId;
        try {
            client.put(request, new FitbitRegistrationRequest(email, password, params));
        } catch (NetworkUnreachableException e) {
            throw e;
        } catch (Exception e) {
            throw new SignInException(e);
        }
    }

    /**
     * Failure can arrive in two ways: post throws NorlaToApiException, or the response parses into
     * an ApiError with a non-empty error list. Both end as FitbitValidationException, the second
     * built from the ApiError through NorlaToApiException.Builder; a null response or an empty
     * list returns normally.
     */
    public final void validateFitbitUser(String distinctId, String email, String password) throws FitbitValidationException, NetworkException {
        ApiPreconditions.checkNotNull("Argument 'email' cannot be null", email);
        ApiPreconditions.checkNotNull("Argument 'password' cannot be null", password);
        RequestParams request = new RequestParams();
        request.path = "/users/fitbit/validate";
        request.method = Request.Method.POST;
        request.distinctId = distinctId;
        ApiError error = null;
        try {
            error = client.post(request, ApiError.class, new LoginRequest(email, password));
        } catch (NorlaToApiException e) {
            throw new FitbitValidationException(e);
        }
        if (error != null && error.getErrors() != null && !error.getErrors().isEmpty()) {
            throw new FitbitValidationException(new NorlaToApiException.Builder().withErrorInfo(error).build());
        }
    }

    /**
     * The code travels twice, as the Bearer token in Authorization and as the code field of the
     * body, next to client_id and client_secret from ApiConfig; e.g. code abc gives Authorization
     * 'Bearer abc'. With didLogin true, X-NorlaTo-Beta carries CoreApplication's version label.
     * Every other method here that returns a LoginResponse gets it through this call.
     */
    public final LoginResponse fetchOAuthToken(String distinctId, String code, boolean didLogin) throws NorlaToApiException {
        ApiPreconditions.checkNotEmpty("Argument 'code' cannot be empty", code);
        RequestParams request = new RequestParams();
        request.path = "/oauth/token";
        request.method = Request.Method.POST;
        request.authenticated = true;
        request.distinctId = distinctId;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", String.format("Bearer %s", code));
        if (didLogin) {
            headers.put("X-NorlaTo-Beta", CoreApplication.getVersionLabel());
        }
        request.headers = headers;
        Map<String, String> params = new HashMap<>();
        params.put("client_id", ApiConfig.getInstance().getClientId());
        params.put("client_secret", ApiConfig.getInstance().getLegacyKey());
        params.put("code", code);
        request.body = RequestBody.create(params);
        try {
            return client.get(request, LoginResponse.class);
        } catch (NorlaToApiException e) {
            // Only a 403 is singled out and wrapped as BadTokenException; any other
            // NorlaToApiException is rethrown as is.
            if (e.getStatusCode() == 403) {
                throw new BadTokenException(e);
            }
            throw e;
        }
    }

    /**
     * The Fitbit user id goes in a one-entry map under User.Property.EMAIL's key; the ApiError
     * that post returns is discarded, so failure shows only as a thrown exception.
     */
    public final void requestFitbitPasswordReset(String distinctId, String fitbitUserId) throws NorlaToApiException, NetworkException {
        ApiPreconditions.checkNotNull("Argument 'email' cannot be null", fitbitUserId);
        RequestParams request = new RequestParams();
        request.method = Request.Method.POST;
        request.path = "/users/password/reset_fitbit";
        request.distinctId = distinctId;
        client.post(request, ApiError.class, Collections.singletonMap(User.Property.EMAIL.getKey(), fitbitUserId));
    }

    /**
     * The path uses the session's own user id, e.g. 42 gives /users/42.
     */
    public final User getUser(LoginResponse authSession, String distinctId) {
        ApiPreconditions.checkSession(authSession);
        RequestParams request = new RequestParams();
        request.path = String.format("/users/%s", authSession.getUserId());
        request.credentials = authSession;
        request.distinctId = distinctId;
        return client.get(request, User.class);
    }

    /**
     * The path holds the literal '-' where other paths put a user id, and the session is attached
     * without checkSession.
     */
    public final GdprData getGdprData(LoginResponse authSession, String distinctId) {
        RequestParams request = new RequestParams();
        request.path = "/users/-/consent/status";
        request.distinctId = distinctId;
        request.credentials = authSession;
        return client.get(request, GdprData.class);
    }

    /**
     * Sends neither credentials nor distinctId; the fixed path is the only input.
     */
    public final AgeRestriction getAgeRestriction() {
        RequestParams request = new RequestParams();
        request.path = "/users/fitbit/age_restriction";
        return client.get(request, AgeRestriction.class);
    }

    /**
     * Builds a per-language URL from a caller-given prefix and fetches it with a new
     * DefaultApiClient on each call, not the shared client, so the prefix must be a full URL base
     * that ends in its own separator. E.g. prefix 'p/' and app language 'de' give
     * 'p/consents_de.json'.
     */
    public final UserConsents getConsents(String prefix) {
        RequestParams request = new RequestParams();
        request.path = String.format("%sconsents_%s.json", prefix, AppLocale.getAppLocale().getLanguage());
        return new DefaultApiClient().get(request, UserConsents.class);
    }

    /**
     * Posts a GdprConsentRequest built from the category; the result, typed as Void, is discarded.
     */
    public final void updateConsent(LoginResponse authSession, String distinctId, GdprCategory category) throws NorlaToApiException, NetworkException {
        ApiPreconditions.checkSession(authSession);
        RequestParams request = new RequestParams();
        request.path = "/users/-/consent";
        request.credentials = authSession;
        request.method = Request.Method.POST;
        request.distinctId = distinctId;
        GdprConsentRequest consentRequest = new GdprConsentRequest(category);
        client.post(request, Void.class, consentRequest);
    }

    /**
     * Unlike signIn, every exception from put, NetworkUnreachableException included, becomes
     * SignInException; the session check above the try stays unwrapped.
     */
    public final void linkFitbit(LoginResponse userSession, String distinctId, String fitbitUserId, String accessToken) throws SignInException {
        ApiPreconditions.checkSession(userSession);
        RequestParams request = new RequestParams();
        request.path = String.format("/users/%s/link_fitbit", userSession.getUserId());
        request.method = Request.Method.POST;
        request.credentials = userSession;
        request.distinctId = distinctId;
        try {
            client.put(request, new FitbitCredentials(fitbitUserId, accessToken));
        } catch (Exception e) {
            throw new SignInException(e);
        }
    }

    public final User getUserById(LoginResponse authSession, String distinctId, String userId) {
        ApiPreconditions.checkSession(authSession);
        RequestParams params = new RequestParams();
        // The id comes from the argument and is not checked; the session only supplies
        // credentials.
        params.path = String.format("/users/%s", userId);
        params.credentials = authSession;
        params.distinctId = distinctId;
        return client.get(params, User.class);
    }

    /**
     * Sends one property as an application/json PUT. The key's format shapes the value before
     * it is written. The NetworkResponse from execute is discarded.
     */
    public final <T> void updateUserProperty(LoginResponse authSession, String distinctId, User.Property key, T value)
            throws NorlaToApiException, NetworkUnreachableException {
        ApiPreconditions.checkSession(authSession);
        ApiPreconditions.checkNotNull("Argument 'property' cannot be null", key);
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        // Only one member is written, named by the key and holding key.format(value), so each
        // property needs its own PUT.
        json.addProperty(key.getKey(), key.format(value));
        RequestParams request = new RequestParams();
        request.path = String.format("/users/%s", authSession.getUserId());
        request.method = Request.Method.PUT;
        request.body = RequestBody.create("application/json", json.toString());
        request.credentials = authSession;
        request.distinctId = distinctId;
        client.execute(request);
    }

    /**
     * Sent through put to /users/<id>/assessments with method POST; nothing comes back to the
     * caller.
     */
    public final void submitAssessment(LoginResponse authSession, String distinctId, FitnessPreferences assessment) throws NorlaToApiException, NetworkException {
        ApiPreconditions.checkSession(authSession);
        ApiPreconditions.checkNotNull("Argument 'assessment' cannot be null", assessment);
        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/assessments", authSession.getUserId());
        params.method = Request.Method.POST;
        params.credentials = authSession;
        params.distinctId = distinctId;
        client.put(params, assessment);
    }

    /**
     * The password and confirmation are sent as given; the code does not compare them.
     */
    public final void changePassword(LoginResponse authSession, String distinctId, String password, String confirmation) throws NorlaToApiException, NetworkException {
        ApiPreconditions.checkSession(authSession);
        ApiPreconditions.checkNotNull("Argument 'password' cannot be null", password);
        ApiPreconditions.checkNotNull("Argument 'passwordConfirmation' cannot be null", confirmation);
        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s", authSession.getUserId());
        params.method = Request.Method.PUT;
        params.credentials = authSession;
        params.distinctId = distinctId;
        client.put(params, new PasswordParams(password, confirmation));
    }

    /**
     * Unlike most calls here, it requires a non-empty distinctId. It returns an UploadInfo, the
     * type AssetApi.uploadAsset takes, and that method's checkUploadToken needs a non-empty access
     * token and upload URL.
     */
    public final UploadInfo getUploadToken(LoginResponse authSession, String distinctId) {
        ApiPreconditions.checkSession(authSession);
        ApiPreconditions.checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);
        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/upload_token", authSession.getUserId());
        params.method = Request.Method.POST;
        params.credentials = authSession;
        params.distinctId = distinctId;
        return client.get(params, UploadInfo.class);
    }

    /**
     * Needs no session: the email goes in a one-entry map under User.Property.EMAIL's key and is
     * sent through put with method POST, so only exceptions report failure.
     */
    public final void requestPasswordReset(String distinctId, String email) throws NorlaToApiException, NetworkException {
        ApiPreconditions.checkNotNull("Argument 'email' cannot be null", email);
        RequestParams params = new RequestParams();
        params.path = "/users/password";
        params.method = Request.Method.POST;
        params.distinctId = distinctId;
        client.put(params, Collections.singletonMap(User.Property.EMAIL.getKey(), email));
    }

    /**
     * Only the feedback is checked; authSession is attached without checkSession.
     */
    public final void submitFeedback(LoginResponse authSession, String distinctId, Feedback feedback) throws NorlaToApiException, NetworkException {
        ApiPreconditions.checkNotNull("Argument 'feedback' cannot be null", feedback);
        RequestParams params = new RequestParams();
        params.path = "/feedback";
        params.method = Request.Method.POST;
        params.credentials = authSession;
        params.distinctId = distinctId;
        client.put(params, feedback);
    }

    /**
     * Sets authenticated but attaches no credentials or distinctId; the response is parsed into
     * SsoCredentials.
     */
    public final SsoCredentials getFitbitSsoInfo() {
        RequestParams params = new RequestParams();
        params.path = "/oauth/sso/fitbit";
        params.method = Request.Method.GET;
        params.authenticated = true;
        return client.get(params, SsoCredentials.class);
    }

    /**
     * Two exchanges. The callback POST, bearing norlaToToken and sending authCode as "state",
     * returns a code, and fetchOAuthToken trades that code for the session. A 403 becomes
     * BadTokenException.
     */
    public final LoginResponse completeFitbitCallback(String norlaToToken, String distinctId, String authCode, String fitbitTokenCode, boolean didLogin) throws NorlaToApiException {
        // authCode becomes the 'state' form field and fitbitTokenCode the 'code' field; both must
        // be non-empty, while norlaToToken goes into the Bearer header unchecked.
        ApiPreconditions.checkNotEmpty("Argument 'state' cannot be empty", authCode);
        ApiPreconditions.checkNotEmpty("Argument 'code' cannot be empty", fitbitTokenCode);
        RequestParams request = new RequestParams();
        request.path = "/users/auth/fitbit/callback";
        request.method = Request.Method.POST;
        request.authenticated = true;
        request.distinctId = distinctId;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", String.format("Bearer %s", norlaToToken));
        if (didLogin) {
            headers.put("X-NorlaTo-Beta", CoreApplication.getVersionLabel());
        }
        request.headers = headers;
        Map<String, String> params = new HashMap<>();
        params.put("client_id", ApiConfig.getInstance().getClientId());
        params.put("client_secret", ApiConfig.getInstance().getLegacyKey());
        params.put("code", fitbitTokenCode);
        params.put("state", authCode);
        request.body = RequestBody.create(params);
        try {
            // The callback's CodeResponse code is handed straight to fetchOAuthToken with the same
            // distinctId and didLogin, so this one try covers both exchanges.
            return fetchOAuthToken(distinctId, client.get(request, CodeResponse.class).getCode(), didLogin);
        } catch (NorlaToApiException e) {
            if (e.getStatusCode() == 403) {
                throw new BadTokenException(e);
            }
            throw e;
        }
    }

    public String getFitbitCallbackUrl() {
        return String.format("%s://%s%s", ApiConfig.getInstance().getScheme(), ApiConfig.getInstance().getHost(), "/users/auth/fitbit/callback");
    }

    /**
     * The JVM initializes this holder, and so the default instance, only on the first getInstance
     * call.
     */
    private static class InstanceHolder {
        public static UserApi2 instance = new UserApi2();
    }

    // Treats the request path as a complete URL.
    protected static class DefaultApiClient extends HttpApiTransport {
        @Override
        protected String buildUrl(RequestParams request) {
            return request != null && request.path != null ? request.path : "";
        }
    }
}
