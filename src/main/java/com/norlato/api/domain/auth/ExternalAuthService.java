/*
 * A Service subclass whose only addition is a private Color field, never assigned here.
 */
package com.norlato.api.domain.auth;

import com.norlato.api.domain.Color;

public class ExternalAuthService extends Service {

    private Color color;
}
