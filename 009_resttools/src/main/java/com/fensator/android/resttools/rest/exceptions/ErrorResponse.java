/*
 * Serializable contract for error details: it can fill itself from an exception, and it exposes
 * name, message, codes and per-field error lists.
 */
package com.fensator.android.resttools.rest.exceptions;

import java.io.Serializable;
import java.util.Map;

public interface ErrorResponse extends Serializable {
    void parse(Exception exception);

    String getName();

    String getMessage();

    int getCode();

    int getStatusCode();

    void setStatusCode(int statusCode);

    Map<String, String[]> getErrors();
}
