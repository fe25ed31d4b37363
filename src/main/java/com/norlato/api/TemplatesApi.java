package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotEmpty;
import static com.norlato.api.ApiPreconditions.checkSession;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.network.Request;

/**
 * Implements all of the NorlaTo API communication for SessionDescriptors.
 */
public class TemplatesApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class TemplatesApiHolder {
        public static TemplatesApi instance = new TemplatesApi();
    }

    private final ApiRequester client;

    public static TemplatesApi getInstance() {
        return TemplatesApiHolder.instance;
    }

    protected TemplatesApi() {
        this(new HttpApiTransport());
    }

    protected TemplatesApi(ApiRequester requester) {
        // A null requester falls back to a new HttpApiTransport, so client is never null.
        client = requester != null ? requester : new HttpApiTransport();
    }

    /**
     * Retrieve a session template.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param templateId the unique identifier of the template to retrieve
     * @return the template
     */
    public final SessionDescriptor getTemplate(
            final LoginResponse session,
            final String distinctId,
            final String templateId) {
        checkSession(session);
        checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);
        checkNotEmpty("Argument 'templateId' cannot be empty", templateId);

        RequestParams params = new RequestParams();
        // The templateId goes into the path unchanged; for example, "t1" gives /templates/t1.
        params.path = String.format("/templates/%s", templateId);
        params.credentials = session;
        params.distinctId = distinctId;

        // A plain GET, since the method keeps its default.
        return client.get(params, SessionDescriptor.class);
    }

    /**
     * Generate a new session to be trained using a session template.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param templateId the ID of the template to train with
     * @return the resulting session
     */
    public final Session startTemplateSession(
            final LoginResponse session,
            final String distinctId,
            final String templateId) {
        // This must run before the path is built below, because the path calls
        // session.getUserId().
        checkSession(session);
        checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);
        checkNotEmpty("Argument 'templateId' cannot be empty", templateId);

        RequestParams params = new RequestParams();

        // For example, user 42 and template t1 give /users/42/templates/t1/sessions.
        params.path = String.format("/users/%s/templates/%s/sessions",
                session.getUserId(),
                templateId);
        // POST with no body; the response is parsed as the new Session.
        params.method = Request.Method.POST;
        params.credentials = session;
        params.distinctId = distinctId;

        return client.get(params, Session.class);
    }
}
