/*
 * Fixes getKey to "facebook" and getName to "Facebook", whatever the deserialized fields hold.
 */
package com.norlato.api.domain.auth;

/**
 * Represents FB partner
 */
public final class FacebookService extends AuthService {

    public static final String KEY = "facebook";

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public String getKey() {
        return KEY;
    }
}
