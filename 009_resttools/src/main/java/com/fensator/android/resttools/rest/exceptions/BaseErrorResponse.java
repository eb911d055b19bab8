/*
 * Jackson fills the fields from an error body and skips keys it does not know. parse instead turns
 * a local exception into one of RequestException's status codes.
 */
package com.fensator.android.resttools.rest.exceptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * <p>Default error response: read from an error body (name, message, code, status_code and
 * errors, field to messages), or made from a local failure by parse.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseErrorResponse implements ErrorResponse {

    private String name;
    private String message;
    private int code;
    private int statusCode;
    private Map<String, String[]> errors = new HashMap<>();

    @Override
    public void parse(Exception exception) {
        if (exception instanceof InterruptedException) {
            statusCode = RequestException.INTERRUPTED;
        } else if (exception instanceof TimeoutException || exception instanceof SocketTimeoutException) {
            statusCode = RequestException.TIMEOUT;
        } else {
            statusCode = RequestException.UNKNOWN;
        }
        // For local failures code mirrors statusCode, so both getters report, for example,
        // TIMEOUT.
        code = statusCode;
        // The exception message may be null, and then getMessage returns null.
        message = exception.getMessage();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public Map<String, String[]> getErrors() {
        // A body with "errors": null leaves the field null; an empty map is restored so callers
        // can read errors without a null check.
        if (errors == null) {
            errors = new HashMap<>();
        }
        return errors;
    }
}
