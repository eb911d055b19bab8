package com.fensator.android.resttools.rest;

import com.fensator.android.resttools.rest.exceptions.ErrorResponse;
import com.fensator.android.resttools.service.IUserService;

import okhttp3.Credentials;

public class RestConfiguration {
    int mTimeout = 60 * 1000;
    int mMaxConnections = 20;
    //api settings
    String mApiScheme = "http";
    String mApiHost;
    int mApiPort = 80;
    String mAuthorization, mAuthorizationUser, mAuthorizationPassword;
    boolean mCastBooleanToInt;
    Request.ConnectionRestriction mConnectionRestriction;
    Class<? extends IUserService> mUserServiceClass;
    Class<? extends ErrorResponse> mErrorResponseClass;

    /**
     * @param timeout Timeout for read and connection operations.
     * @return this (for method chaining)
     */
    public RestConfiguration setTimeout(int timeout) {
        this.mTimeout = timeout;
        return this;
    }

    /**
     * @param maxConnections Max number of connections to keep alive.
     * @return this (for method chaining)
     */
    public RestConfiguration setMaxConnections(int maxConnections) {
        this.mMaxConnections = maxConnections;
        return this;
    }

    /**
     * @param apiScheme HTTP Scheme (http, https).
     * @return this (for method chaining)
     */
    public RestConfiguration setApiScheme(String apiScheme) {
        this.mApiScheme = apiScheme;
        return this;
    }

    /**
     * @param apiHost API Url Host name without scheme and port.
     * @return this (for method chaining)
     */
    public RestConfiguration setApiHost(String apiHost) {
        this.mApiHost = apiHost;
        return this;
    }

    /**
     * @param apiPort HTTP Port (default 80).
     * @return this (for method chaining)
     */
    public RestConfiguration setApiPort(int apiPort) {
        this.mApiPort = apiPort;
        return this;
    }

    /**
     * @param user     user name to use authorization in each request
     * @param password user password to use authorization in each request
     * @return this (for method chaining)
     */
    public RestConfiguration setAuthorization(String user, String password) {
        this.mAuthorization = Credentials.basic(user, password);
        mAuthorizationUser = user;
        mAuthorizationPassword = password;
        return this;
    }

    public RestConfiguration setCastBooleanToInt() {
        this.mCastBooleanToInt = true;
        return this;
    }

    /**
     * @param userServiceClass Class of the user service for token requests, with a static getInstance().
     * @return this (for method chaining)
     */
    public RestConfiguration setUserServiceClass(Class<? extends IUserService> userServiceClass) {
        this.mUserServiceClass = userServiceClass;
        return this;
    }

    /**
     * @param errorResponseClass Class read from error bodies instead of BaseErrorResponse.
     * @return this (for method chaining)
     */
    public RestConfiguration setErrorResponseClass(Class<? extends ErrorResponse> errorResponseClass) {
        this.mErrorResponseClass = errorResponseClass;
        return this;
    }

    public Class<? extends ErrorResponse> getErrorResponseClass() {
        return mErrorResponseClass;
    }

    /**
     * @param connectionRestriction {@link com.fensator.android.resttools.rest.Request.ConnectionRestriction}.
     * @return this (for method chaining)
     */
    public RestConfiguration setConnectionRestriction(Request.ConnectionRestriction connectionRestriction) {
        this.mConnectionRestriction = connectionRestriction;
        return this;
    }
}
