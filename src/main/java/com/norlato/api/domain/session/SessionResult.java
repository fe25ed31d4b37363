package com.norlato.api.domain.session;

import com.norlato.api.domain.ApiEntity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A SessionResult is a record of a single instance of completing (or discarding) an entire workout, consisting
 * mainly of when it was completed, abandoned, and the user's rating of it afterwards.
 *
 * Contrast with a SessionComponentResult, which represents a user's completion of an individual SessionComponent.
 */
public final class SessionResult extends ApiEntity {

    public static final String ENTRY_TYPE = "SessionResult";

    /**
     * Not exposed, unlike the completion, abandonment and rating fields below. Gson's expose-only
     * mode writes just those three fields.
     */
    private final String sessionId;
    @Expose
    @SerializedName("completed_at")
    private final Date completeDate;
    @Expose
    @SerializedName("abandoned_at")
    private final Date abandonDate;
    @Expose
    private final Integer rating;

    /**
     * Copies the session's end state once. The fields are final, so a later setter on the session
     * is not reflected here.
     */
    public SessionResult(Session session) {
        super();

        if (session == null) {
            throw new IllegalArgumentException("Argument 'session' cannot be null");
        }

        this.sessionId = session.getId();
        this.abandonDate = session.getAbandonDate();
        this.completeDate = session.getCompleteDate();
        this.rating = session.getRating();
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SessionResult[");
        builder.append("sessionId=").append(sessionId).append(",");
        builder.append("completeDate=").append(completeDate).append(",");
        builder.append("abandonDate=").append(abandonDate).append(",");
        builder.append("rating=").append(rating);
        builder.append("]");
        return builder.toString();
    }
}
