/*
 * Builds a result record for one session component from a Session and a SessionComponent, copying
 * their ids and the component's outcome values once, at construction. Only the fields marked
 * @Expose (reps, difficulty, the two dates and duration) take part when Gson is set to honor
 * @Expose, so the two ids stay out of that JSON and are read through getters instead. The JSON
 * keys completed_at and abandoned_at map to the perform and abandon dates.
 */
package com.norlato.api.domain.session;

import com.norlato.api.domain.ApiEntity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A SessionComponentResult is a client-recorded outcome of a user's completion of one SessionComponent of a workout.
 */
public final class SessionComponentResult extends ApiEntity {

    public static final String ENTRY_TYPE = "SessionComponentResult";

    private final String sessionId;
    private final String componentId;
    @Expose
    private Integer reps;
    @Expose
    private Integer difficulty;
    @Expose
    @SerializedName("completed_at")
    private Date performDate;
    @Expose
    @SerializedName("abandoned_at")
    private Date abandonDate;
    @Expose
    private Integer duration;

    public SessionComponentResult(Session session, SessionComponent sessionComponent) {
        super();

        if (session == null) {
            throw new IllegalArgumentException("Argument 'session' cannot be null");
        }
        if (sessionComponent == null) {
            throw new IllegalArgumentException("Argument 'sessionComponent' cannot be null");
        }

        this.sessionId = session.getId();
        this.componentId = sessionComponent.getId();
        // Exactly one of reps or duration is filled and the other stays null: a component with
        // reverse feedback or REPS feedback stores reps, and any other stores duration. When the
        // recorded value is null the feedback default is used, so a REPS component with no
        // recorded reps and a default of 10 yields reps 10 and duration null.
        if (sessionComponent.isReverseFeedback() || sessionComponent.getFeedbackType() == SessionComponent.FeedbackType.REPS) {
            this.reps = (sessionComponent.getResultReps() == null) ? sessionComponent.getFeedbackDefault() :
                sessionComponent.getResultReps();
        } else {
            this.duration = (sessionComponent.getResultDuration() == null) ? sessionComponent.getFeedbackDefault() :
                sessionComponent.getResultDuration();
        }
        this.difficulty = sessionComponent.getDifficulty();
        this.performDate = sessionComponent.getPerformDate();
        this.abandonDate = sessionComponent.getAbandonDate();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getComponentId() {
        return componentId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SessionComponentResult[");
        builder.append("sessionId=").append(sessionId).append(",");
        builder.append("componentId=").append(componentId).append(",");
        builder.append("reps=").append(reps).append(",");
        builder.append("duration=").append(duration).append(",");
        builder.append("difficulty=").append(difficulty).append(",");
        builder.append("performDate=").append(performDate).append(",");
        builder.append("abandonDate=").append(abandonDate);
        builder.append("]");
        return builder.toString();
    }
}
