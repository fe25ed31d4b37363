/*
 * Adds a private Color value to Service for the partner subclasses.
 */
package com.norlato.api.domain.auth;

import com.norlato.api.domain.Color;

/**
 * Represents a partner
 */
public class AuthService extends Service {

    private Color color;
}
