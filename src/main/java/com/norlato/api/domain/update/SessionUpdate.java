/*
 * Update whose object deserializes as a Session, chosen for Session.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.session.Session;

public final class SessionUpdate extends Update<Session> {
}
