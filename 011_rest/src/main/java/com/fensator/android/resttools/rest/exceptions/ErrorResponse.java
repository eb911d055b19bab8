/*
 * Declares a serializable error result with a parse hook for an exception, a status code, a code,
 * a message and per-field error lists.
 */
package com.fensator.android.resttools.rest.exceptions;

import java.io.Serializable;
import java.util.Map;

public interface ErrorResponse extends Serializable {

	void parse(Exception e);

	String getName();

	String getMessage();

	int getCode();

	int getStatusCode();

	void setStatusCode(int statusCode);

	Map<String, String[]> getErrors();

}
