package com.norlato.api;

import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.network.NetworkResponse;

import java.util.List;

/**
 * Transport shared by the API classes. get declares no checked exceptions, yet callers catch
 * NorlaToApiException from it, so that type is unchecked.
 */
interface ApiRequester {
    NetworkResponse execute(RequestParams requestParams) throws NorlaToApiException, NetworkUnreachableException;

    <T> T get(RequestParams requestParams, Class<T> cls);

    <T> T post(RequestParams requestParams, Class<T> cls, Object obj) throws NorlaToApiException, NetworkException;

    <T> List<T> getList(RequestParams requestParams, Class<T> cls) throws NorlaToApiException, NetworkUnreachableException;

    void put(RequestParams requestParams, Object obj) throws NorlaToApiException, NetworkException;
}
