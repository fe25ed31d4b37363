/*
 * Pairs a loaded Session with the exception from loading it.
 */
package com.norlato.api.domain.session;

import com.norlato.api.exception.NorlaToApiException;

public final class SessionLoadResult {

    public Session session;
    public NorlaToApiException exception;

}
