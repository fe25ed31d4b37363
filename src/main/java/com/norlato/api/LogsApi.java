package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotEmpty;
import static com.norlato.api.ApiPreconditions.checkNotNull;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.log.LogMessage;
import com.norlato.api.domain.log.LogMessageBatch;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.a.DateSerializer;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

/**
 * Sends remote log batches to the /logs endpoint. Only the private constructor exists, so the
 * transport is always a new HttpApiTransport and cannot be replaced.
 */
public class LogsApi {

    /**
     * Holder class for the instance field. Used to implement the lazy Singleton pattern.
     */
    private static class LogsApiHolder {
        /**
         * The JVM initializes this field once and thread-safely, when LogsApiHolder is first
         * touched, so the first getInstance() call builds the instance.
         */
        public static final LogsApi instance = new LogsApi();
    }

    private final ApiRequester client;

    public static LogsApi getInstance() {
        return LogsApiHolder.instance;
    }

    private LogsApi() {
        client = new HttpApiTransport();
    }

    /**
     * Sends a batch of logs to the service to remotely log.
     *
     * @param session the user's session, or null
     * @param distinctId identifier of current app installation
     * @param remoteLogMessages a list of {@link com.norlato.api.domain.log.LogMessage}s to log
     */
    public final void sendRemoteLogs(LoginResponse session, String distinctId, List<LogMessage> remoteLogMessages)
            throws NorlaToApiException, NetworkUnreachableException {
        // The session is not checked and may be null; it is passed on as credentials unchanged.
        checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);
        checkNotNull("Argument 'remoteLogMessages' cannot be null", remoteLogMessages);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A new Gson is built on every call so that Date fields in the batch use this pattern.
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        Gson gson = gsonBuilder.create();

        LogMessageBatch batch = new LogMessageBatch(remoteLogMessages);

        RequestParams params = new RequestParams();
        params.path = "/logs";
        params.method = Request.Method.POST;
        params.credentials = session;
        params.distinctId = distinctId;
        params.body = RequestBody.create("application/json", gson.toJson(batch));

        client.execute(params);
    }
}
