/*
 * Error that carries the request parameters, network response, parsed ApiError and error message
 * of a failed API call. Instances with details come from Builder.build through the private message
 * constructor. The public Throwable constructor instead copies those details from a wrapped
 * NorlaToApiException, so subclasses that wrap one keep them. getStatusCode derives the status
 * from the stored response.
 */
package com.norlato.api.exception;

import com.norlato.api.RequestParams;
import com.norlato.api.domain.ApiError;
import com.norlato.core.exception.Exception;
import com.norlato.network.NetworkResponse;

/**
 * API exception that wraps details of an error response.
 */
public class NorlaToApiException extends Exception {
    private RequestParams requestParameters;
    private NetworkResponse response;
    private ApiError errorInfo;
    private String errorMessage;

    /**
     * Private, so only Builder, nested in this class, creates instances from a message; build
     * assigns the details afterwards.
     */
    private NorlaToApiException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param t
     *            Cause of the exception.
     */
    public NorlaToApiException(Throwable t) {
        super(t);
        // When t is null or of another type, all four detail fields stay null. For example,
        // wrapping an exception built with a 404 response makes getStatusCode here return 404 as
        // well.
        if (t instanceof NorlaToApiException) {
            NorlaToApiException ex = (NorlaToApiException) t;
            requestParameters = ex.requestParameters;
            response = ex.response;
            errorInfo = ex.errorInfo;
            errorMessage = ex.errorMessage;
        }
    }

    public int getStatusCode() {
        // Returns -1 when no response was attached, for example when build ran without
        // withResponse or when the wrapped cause was not an API exception.
        return response != null ? response.getStatusCode() : -1;
    }

    public ApiError getErrorInfo() {
        return errorInfo;
    }

    /**
     * Collects details in any order; build copies the current values, so changing the builder
     * later doesn't affect an exception already built.
     */
    public static class Builder {
        private String message;
        private RequestParams requestParameters;
        private NetworkResponse response;
        private ApiError errorInfo;
        private String errorMessage;

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withRequestParameters(RequestParams requestParameters) {
            this.requestParameters = requestParameters;
            return this;
        }

        public Builder withResponse(NetworkResponse response) {
            this.response = response;
            return this;
        }

        public Builder withErrorInfo(ApiError errorInfo) {
            this.errorInfo = errorInfo;
            return this;
        }

        /**
         * Returns void, unlike the with-methods, so it must be called as its own statement and
         * can't be chained.
         */
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public NorlaToApiException build() {
            NorlaToApiException exception = new NorlaToApiException(message);
            exception.requestParameters = requestParameters;
            exception.response = response;
            exception.errorInfo = errorInfo;
            exception.errorMessage = errorMessage;
            return exception;
        }
    }
}
