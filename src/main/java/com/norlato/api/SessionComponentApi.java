package com.norlato.api;

import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionComponentResult;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.a.JsonHelper;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * Entry point for reading session, template and shell components and for submitting a component
 * result. Every call goes through the ApiRequester given to the constructor, or through an
 * HttpApiTransport when none is given.
 */
public class SessionComponentApi
{

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class. JVM class
     * initialization makes that creation happen once, even across threads.
     */
    private static class InstanceHolder
    {
        public static SessionComponentApi INSTANCE = new SessionComponentApi();
    }

    public static SessionComponentApi getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private final ApiRequester transport;

    protected SessionComponentApi()
    {
        this(new HttpApiTransport());
    }

    protected SessionComponentApi( ApiRequester transport )
    {
        // A null transport falls back to the HTTP one, so the field is never null.
        this.transport = transport == null ? new HttpApiTransport() : transport;
    }

    /**
     * Provides the list of components for the session.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @param sessionId   Id of the session to get components for.
     * @return Components for the session
     * @throws NorlaToApiException        in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<SessionComponent> getSessionComponents( LoginResponse credentials, String distinctId, String sessionId ) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotEmpty( "Argument 'sessionId' cannot be empty", sessionId );

        // For example, user id "7" and sessionId "s1" give "/users/7/sessions/s1/components".
        String path = String.format( "/users/%s/sessions/%s/components", credentials.getUserId(), sessionId );
        return fetchComponents( credentials, distinctId, path );
    }

    /**
     * Provides the list of components for the template.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @param templateId   Id of the template to get components for.
     * @return Components for the template
     * @throws NorlaToApiException        in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<SessionComponent> getTemplateComponents( LoginResponse credentials, String distinctId, String templateId ) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotEmpty( "Argument 'templateId' cannot be empty", templateId );

        // Template paths carry no user id. The credentials still go out, in the Authorization
        // header.
        String path = String.format( "/templates/%s/components", templateId );
        return fetchComponents( credentials, distinctId, path );
    }

    /**
     * Provides the list of components for the session.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @param sessionId   Id of the session to get components for.
     * @param token       Token passed as a query parameter
     * @return Components for the session
     * @throws NorlaToApiException        in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<SessionComponent> getSessionComponentsByToken( LoginResponse credentials, String distinctId, String sessionId, String token) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession(credentials);
        ApiPreconditions.checkNotEmpty("Argument 'sessionId' cannot be empty", sessionId);
        ApiPreconditions.checkNotEmpty("Argument 'token' cannot be empty", token);

        // The token goes into the query string as given. For example, sessionId "s1" and token "t"
        // give "/sessions/s1/components?token=t", and buildUrl then puts "/2/<client id>" in
        // front.
        String path = String.format("/sessions/%s/components?token=%s", sessionId, token);
        return fetchComponents(credentials, distinctId, path);
    }

    /**
     * Provides the list of components for the shell.
     *
     * @param credentials Valid credentials for the user profile
     * @param  distinctId Distinct id sent with the request
     * @param  shellId Id of the shell to get components for.
     * @return Components for the shell
     * @throws NorlaToApiException        in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<SessionComponent> getShellComponents( LoginResponse credentials, String distinctId, String shellId ) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotEmpty( "Argument 'shellId' cannot be empty", shellId );

        String path = String.format( "/users/%s/session_shells/%s/components", credentials.getUserId(), shellId );
        return fetchComponents( credentials, distinctId, path );
    }

    /**
     * Shared by all component reads. Unlike the public methods, it also rejects an empty
     * distinctId, so every component request carries the X-FitCloud-Distinct-Id header.
     */
    private List<SessionComponent> fetchComponents( LoginResponse credentials, String distinctId, String path ) throws NorlaToApiException, NetworkUnreachableException
    {
        // Repeated from the callers so that this helper enforces its own preconditions.
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotEmpty( "Argument 'distinctId' cannot be empty", distinctId );
        ApiPreconditions.checkNotEmpty( "Argument 'path' cannot be empty", path );

        RequestParams params = new RequestParams();
        params.path = path;
        params.credentials = credentials;
        params.distinctId = distinctId;

        return transport.getList( params, SessionComponent.class );
    }

    /**
     * Submits component result
     *
     * @param credentials Valid credentials for the user profile
     * @param  distinctId Distinct id sent with the request
     * @param  submissionEntry Submission entry represents single component result. It should be instance of {@link SessionComponentResult}.
     * @throws NorlaToApiException  in case of API error (non-2xx HTTP response).
     * @throws NetworkException if network is down
     */
    public final void submitResult( LoginResponse credentials, String distinctId, ApiEntity submissionEntry ) throws NorlaToApiException, NetworkException
    {
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotNull( "Argument 'submissionEntry' cannot be null", submissionEntry );
        // The parameter is typed ApiEntity, so the concrete class is checked here. Anything else
        // fails with IllegalArgumentException before a request is built.
        if ( !( submissionEntry instanceof SessionComponentResult ) )
            throw new IllegalArgumentException( String.format( "Illegal class of submissionEntry: %s. Should be SessionComponentResult", submissionEntry.getClass().getName() ) );

        SessionComponentResult sessionComponentResult = (SessionComponentResult) submissionEntry;
        // Both ids go into the URL path, so an empty one would produce a wrong path.
        ApiPreconditions.checkNotEmpty( "sessionId in SubmissionEntry cannot be empty", sessionComponentResult.getSessionId() );
        ApiPreconditions.checkNotEmpty( "componentId in SubmissionEntry cannot be empty", sessionComponentResult.getComponentId() );

        RequestParams params = new RequestParams();
        params.path = String.format( "/users/%s/sessions/%s/components/%s", credentials.getUserId(), sessionComponentResult.getSessionId(), sessionComponentResult.getComponentId() );
        params.method = Request.Method.PUT;
        params.credentials = credentials;
        params.distinctId = distinctId;
        // The body is serialized here with its own GsonBuilder rather than through transport.put.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        params.body = RequestBody.create( "application/json", JsonHelper.toJson( sessionComponentResult, gsonBuilder ) );

        // Only the status matters here. execute throws on a non-2xx status, and the unread body is
        // closed to release the response.
        transport.execute( params ).getBody().close();
    }
}
