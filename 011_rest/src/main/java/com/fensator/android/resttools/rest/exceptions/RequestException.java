/*
 * Turns a failed request into a checked ExecutionException backed by an ErrorResponse. That
 * response is either built from a caught exception, which it then parses, or read from a JSON
 * error body with snake_case property names and given the request's status code. Its type comes
 * from the error-response class configured on ExceptionRequest, or BaseErrorResponse when none is
 * set. The message, code, status and field errors are all read from that one response object.
 */
package com.fensator.android.resttools.rest.exceptions;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class RequestException extends ExecutionException {

	/**
	 * Produced by server
	 */
	public static final int CODE_OK           = 200;
	public static final int CODE_ACCEPTED     = 202;
	public static final int CODE_BAD_REQUEST   = 400;
	public static final int CODE_UNAUTHORIZED  = 401;
	public static final int CODE_FORBIDDEN     = 403;
	public static final int CODE_NOT_FOUND     = 404;
	public static final int CODE_METHOD_NOT_ALLOWED = 405;
	public static final int CODE_TIMEOUT       = 408;
	public static final int CODE_TOO_MANY_REQUESTS = 429;
	public static final int CODE_INTERNAL_SERVER_ERROR = 500;
	public static final int CODE_SERVICE_UNAVAILABLE   = 503;

	/**
	 * Produced locally
	 */
	public static final int UNKNOWN     = -1;
	public static final int INTERRUPTED = -2;
	public static final int TIMEOUT     = -3;


	/**
	 * Set only by the two public constructors; the protected ones leave it null, and every
	 * accessor here dereferences it.
	 */
	@NonNull
	protected ErrorResponse mErrorResponse;


	protected RequestException() {
		super();
	}


	protected RequestException(String msg) {
		super(msg);
	}


	public RequestException(@NonNull Exception e) {
		super(e);
		mErrorResponse = createResponseObject();
		mErrorResponse.parse(e);
	}


	protected ErrorResponse createResponseObject() {
		Class<? extends ErrorResponse> responseClass = ExceptionRequest.getConfiguration().getErrorResponseClass();
		ErrorResponse response;
		if (responseClass == null) {
			response = new BaseErrorResponse();
		}
		else {
			// Reflective creation needs a public no-argument constructor; any failure becomes an
			// unchecked exception naming the class.
			try {
				response = responseClass.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(responseClass.getSimpleName() + " must have public default constructor");
			}
		}
		return response;
	}


	public RequestException(@NonNull String errorJson, int requestCode)
			throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		// Maps JSON keys such as status_code onto camel-case properties such as statusCode.
		objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);

		Class<? extends ErrorResponse> responseClass = ExceptionRequest.getConfiguration().getErrorResponseClass();
		ObjectReader errorReader;
		if (responseClass == null) {
			errorReader = objectMapper.readerFor(BaseErrorResponse.class);
		}
		else {
			errorReader = objectMapper.readerFor(responseClass);
		}

		mErrorResponse = errorReader.readValue(errorJson);
		// Applied after parsing, so the given code replaces any status read from the body.
		mErrorResponse.setStatusCode(requestCode);
	}


	public boolean isConnectionError() {
		// Zero and the negative local codes, e.g. TIMEOUT (-3), count as connection errors, while
		// 404 counts as a response error.
		return mErrorResponse.getStatusCode() <= 0;
	}


	public boolean isResponseError() {
		return mErrorResponse.getStatusCode() > 0;
	}


	@Override
	public String getMessage() {
		return mErrorResponse.getMessage();
	}


	public int getCode() {
		return mErrorResponse.getCode();
	}


	public int getStatusCode() {
		return mErrorResponse.getStatusCode();
	}


	public Map<String, String[]> getErrors() {
		return mErrorResponse.getErrors();
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String message = getMessage();
		if (!TextUtils.isEmpty(message)) {
			builder.append(message);
		}
		// Example: message "Invalid" with errors {email: [taken]} gives "Invalid\nemail: [taken]";
		// getErrors must not return null here.
		for (Map.Entry<String, String[]> entry : getErrors().entrySet()) {
			builder.append("\n");
			builder.append(entry.getKey()).append(": ").append(Arrays.toString(entry.getValue()));
		}
		return builder.toString();
	}
}
