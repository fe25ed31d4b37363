/*
 * Loads the app configuration from /config and, when a nested session is present, marks it as a
 * fit test before returning the config. getInstance returns a lazily created singleton over the
 * default HTTP transport; the protected constructor takes another requester, null meaning the
 * default.
 */
package com.norlato.api;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;

public class ConfigApi {
    private final ApiRequester client;

    public static ConfigApi getInstance() {
        return InstanceHolder.instance;
    }

    protected ConfigApi() {
        this(new HttpApiTransport());
    }

    protected ConfigApi(ApiRequester client) {
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * No session check is made here; authSession is attached to the request as given.
     */
    public final AppConfig getConfig(LoginResponse authSession, String distinctId) {
        RequestParams request = new RequestParams();
        request.path = "/config";
        request.credentials = authSession;
        request.distinctId = distinctId;
        AppConfig config = client.get(request, AppConfig.class);
        // Each level is null-checked, so a missing config, NorlaToConfig or Session skips the flag
        // and the config, even a null one, is returned unchanged.
        if (config != null) {
            AppConfig.NorlaToConfig norlaToConfig = config.getNorlaToConfig();
            if (norlaToConfig != null) {
                Session session = norlaToConfig.getSession();
                if (session != null) {
                    session.setFitTest(true);
                }
            }
        }
        return config;
    }

    private static class InstanceHolder {
        public static ConfigApi instance = new ConfigApi();
    }
}
