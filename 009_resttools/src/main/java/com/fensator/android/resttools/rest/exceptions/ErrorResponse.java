package com.fensator.android.resttools.rest.exceptions;

import java.util.Map;

/**
 * Implementations need a public no-argument constructor, because RequestException creates them
 * reflectively.
 */
public interface ErrorResponse {
    void parse(Exception exception);

    String getName();

    String getMessage();

    int getCode();

    int getStatusCode();

    void setStatusCode(int statusCode);

    Map<String, String[]> getErrors();
}
