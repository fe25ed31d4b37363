/*
 * Fixes getKey to return "googlefit" whatever key value the instance holds.
 */
package com.norlato.api.domain.auth;

/**
 * Represents Google Fit partner
 */
public final class GoogleFitService extends AuthService {

    public static final String KEY = "googlefit";

    @Override
    public String getKey() {
        return KEY;
    }
}
