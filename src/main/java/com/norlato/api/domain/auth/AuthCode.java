package com.norlato.api.domain.auth;

/**
 * The auth code model
 */
public class AuthCode {

    /**
     * No setter, so only deserialization by field name "code" fills it.
     */
    private String code;

    public String getCode() {
        return code;
    }
}
