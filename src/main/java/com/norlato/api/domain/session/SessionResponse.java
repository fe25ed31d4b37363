package com.norlato.api.domain.session;

import com.norlato.api.exception.NorlaToApiException;

/**
 * The {@link com.norlato.api.domain.session.SessionResponse} object that holds either the user's session or an API exception.
 */
public final class SessionResponse {

    /**
     * The list of available response states.
     */
    public enum State {
        /**
         * These states are not stored here; neither field records which state applies.
         */
        PROGRAM_SESSION,
        FIT_TEST,
        NEED_ASSESSMENT,
        WITHOUT_SESSION,
    }

    /**
     * The current session for user.
     */
    public Session session;

    /**
     * Fit Star API exception.
     */
    public NorlaToApiException exception;

}
