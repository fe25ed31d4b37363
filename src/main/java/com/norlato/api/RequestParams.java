/*
 * Mutable set of request settings that each API method fills in and hands to its requester; any
 * field left unset keeps its default.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;

import java.util.HashMap;
import java.util.Map;

/**
 * A container for key parameters used during a request.
 */
public final class RequestParams {

    public String path;

    /**
     * Requests stay GET unless the caller sets another method.
     */
    public Request.Method method = Request.Method.GET;

    public boolean authenticated;

    public LoginResponse credentials;

    public String distinctId;

    public Map<String, String> queryParams = new HashMap<>();

    public Map<String, String> headers;

    public RequestBody body;
}
