package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotEmpty;
import static com.norlato.api.ApiPreconditions.checkNotNull;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.AnalyticsEvent;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.a.DateSerializer;
import com.norlato.core.logging.Logger;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements communication with the NorlaTo API for time-series stats data.
 */
public class StatsApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class StatsApiHolder {
        public static StatsApi instance = new StatsApi();
    }

    private final ApiRequester client;

    public static StatsApi getInstance() {
        return StatsApiHolder.instance;
    }

    protected StatsApi() {
        this(new HttpApiTransport());
    }

    protected StatsApi(ApiRequester client) {
        // A null client falls back to a new HttpApiTransport, so client is never null.
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * Store time-series stats data with the NorlaTo backend.
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param events a list of {@link com.norlato.api.domain.AnalyticsEvent}s, sent as one JSON object per line
     */
    public final void sendStats(LoginResponse session, String distinctId, List<AnalyticsEvent> events)
            throws NorlaToApiException, NetworkUnreachableException {
        // The session is not checked and may be null.
        checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);
        checkNotNull("Argument 'events' cannot be null", events);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateSerializer("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        Gson gson = builder.create();

        byte[] jsonBytes;
        // Serializes a snapshot, so changes to the caller's list after this point do not affect
        // this batch.
        List<AnalyticsEvent> eventsCopy = new ArrayList<>(events);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            for (AnalyticsEvent event : eventsCopy) {
                try {
                    final String eventJson = gson.toJson(event);
                    Logger.log("StatsApi", "eventJson = %s", eventJson);
                    // Add a newline after every JSON object
                    final byte[] jsonBytes1 = eventJson.getBytes();
                    // getBytes() uses the platform default charset. For example, two events give
                    // "{...}\n{...}\n".
                    stream.write(jsonBytes1, 0, jsonBytes1.length);
                    stream.write('\n');
                } catch (Exception e) {
                    // Log and continue so the other stats are still sent
                    Logger.log("StatsApi", "Could not serialize stat: %s", e, event);
                }
            }
            // Zero bytes here means no event was written, either because events was empty or
            // because every event failed to serialize. In that case no request is sent.
            jsonBytes = stream.toByteArray();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the IOException branch is not
                // expected to run.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Empty bodies are not sent.
        if (jsonBytes.length > 0) {
            RequestParams params = new RequestParams();
            params.path = "/stats";
            params.method = Request.Method.POST;
            // The content type is application/json, but the body is newline-separated JSON objects
            // rather than a single document.
            params.body = RequestBody.create("application/json", jsonBytes);
            params.credentials = session;
            params.distinctId = distinctId;

            client.execute(params);
        }
    }
}
