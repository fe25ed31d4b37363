/*
 * Holds a session and an exception in public mutable fields, beside a State enum with four values.
 */
package com.norlato.api.domain.session;

import com.norlato.api.exception.NorlaToApiException;

public final class ProgramSessionResponse {
    public enum State {
        PROGRAM_SESSION, FIT_TEST, NEED_ASSESSMENT, WITHOUT_SESSION
    }

    public NorlaToApiException exception;

    public Session session;
}
