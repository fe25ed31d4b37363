/*
 * Fixes getKey to return "norlato" regardless of the deserialized key field.
 */
package com.norlato.api.domain.auth;

/**
 * Represents NorlaTo faux partner
 */
public final class NorlaToService extends AuthService {

    public static final String KEY = "norlato";

    @Override
    public String getKey() {
        return KEY;
    }
}
