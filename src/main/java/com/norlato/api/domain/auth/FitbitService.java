/*
 * Fixes getKey to "fitbit"; the private constructor blocks construction from outside this class.
 */
package com.norlato.api.domain.auth;

/**
 * Represents Fitbit partner
 */
public final class FitbitService extends AuthService {

    public static final String KEY = "fitbit";

    private FitbitService() { }

    @Override
    public String getKey() {
        return KEY;
    }
}
