/*
 * Reads and changes trainer choices through an ApiRequester. getTrainers asks for the whole list
 * at a fixed path and getUserTrainers for the signed-in user's list. updateTrainer posts a small
 * JSON object holding only the chosen trainer's id. The last two need a valid session because
 * their path carries its user id.
 */
package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotNull;
import static com.norlato.api.ApiPreconditions.checkSession;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.domain.user.TrainerHolder;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Lists the trainers, reads the user's trainer and changes it.
 */
public class TrainerApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class TrainerApiHolder {
        public static TrainerApi instance = new TrainerApi();
    }

    private final ApiRequester client;

    public static TrainerApi getInstance() {
        return TrainerApiHolder.instance;
    }

    protected TrainerApi() {
        this(new HttpApiTransport());
    }

    protected TrainerApi(ApiRequester requester) {
        client = requester != null ? requester : new HttpApiTransport();
    }

    /**
     * All trainers. Trainers are picked before sign-up too, so no session is needed.
     */
    public final List<Trainer> getTrainers(
            final LoginResponse session,
            final String distinctId)
            throws NorlaToApiException, NetworkUnreachableException {
        // No checkSession here, so session may be null; it is still passed on as the credentials.
        RequestParams params = new RequestParams();
        params.path = "/trainers";
        params.credentials = session;
        params.distinctId = distinctId;

        return client.getList(params, Trainer.class);
    }

    /**
     * The user's trainers; the first one is the current trainer.
     */
    public final List<TrainerHolder> getUserTrainers(
            final LoginResponse session,
            final String distinctId)
            throws NorlaToApiException, NetworkUnreachableException {
        // Needed before getUserId builds the path below.
        checkSession(session);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/trainers", session.getUserId());
        params.credentials = session;
        params.distinctId = distinctId;

        // Elements are read as TrainerHolder, not Trainer as in getTrainers.
        return client.getList(params, TrainerHolder.class);
    }

    /**
     * Makes the given trainer the user's current trainer.
     */
    public final void updateTrainer(
            final LoginResponse session,
            final String distinctId,
            final Trainer trainer)
            throws NorlaToApiException, NetworkUnreachableException {
        checkSession(session);
        checkNotNull("Argument 'trainer' cannot be null", trainer);

        JsonObject body = new JsonObject();
        // The body is just {"trainer_id": <id>}; only the id of the given Trainer is sent, so its
        // other fields need not be filled.
        body.addProperty("trainer_id", trainer.getId());

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/trainers", session.getUserId());
        // Same path as getUserTrainers, with POST instead of GET.
        params.method = Request.Method.POST;
        params.credentials = session;
        params.distinctId = distinctId;

        params.body = RequestBody.create("application/json", body.toString());

        // Whatever execute returns is not read here.
        client.execute(params);
    }
}
