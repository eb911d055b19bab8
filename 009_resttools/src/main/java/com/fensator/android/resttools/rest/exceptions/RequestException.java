/*
 * Wraps a failed request as an ExecutionException backed by an ErrorResponse, which supplies the
 * message, codes and field errors. That object is built either from a thrown exception through
 * parse, or by reading server error JSON with Jackson using snake_case names. In both cases its
 * class comes from the shared RestConfiguration, with BaseErrorResponse when none is set.
 * Accessors and toString delegate to it; a status above zero marks a server reply, and zero or
 * below marks a connection failure.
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
    /** Запрос выполнен успешно */
    public static final int CODE_OK = 200;
    /** Запрос принят */
    public static final int CODE_ACCEPTED = 202;
    /** Некоретный запрос */
    public static final int CODE_BAD_REQUEST = 400;
    /** Запрос не авторизован (ошибка 401) */
    public static final int CODE_UNAUTHORIZED = 401;
    /** Нет доступа (ошибка 403) */
    public static final int CODE_FORBIDDEN = 403;
    /** Объект не найден */
    public static final int CODE_NOT_FOUND = 404;
    /** Метод не доступен */
    public static final int CODE_METHOD_NOT_ALLOWED = 405;
    /** Запрос выполнялся слишкой долго */
    public static final int CODE_TIMEOUT = 408;
    /** Превышено число запросов */
    public static final int CODE_TOO_MANY_REQUESTS = 429;
    /** Ошибка на сервере */
    public static final int CODE_INTERNAL_SERVER_ERROR = 500;
    /** Сервис не доступен (ошибка 503) */
    public static final int CODE_SERVICE_UNAVAILABLE = 503;

    /** Неизвестная ошибка */
    public static final int UNKNOWN = -1;
    /** Процесс был прерван */
    public static final int INTERRUPTED = -2;
    /** Превышено время ожидания отклика */
    public static final int TIMEOUT = -3;

    /**
     * Only the two public constructors assign this. A subclass using a protected constructor must
     * set it before any accessor runs, since every accessor dereferences it.
     */
    @NonNull
    protected ErrorResponse mErrorResponse;

    protected RequestException() {
        super();
    }

    protected RequestException(String msg) {
        super(msg);
    }

    /**
     * ExecutionException keeps the cause, and the same exception goes to the response object so
     * that it derives its own message and status.
     */
    public RequestException(@NonNull Exception e) {
        super(e);
        mErrorResponse = createResponseObject();
        mErrorResponse.parse(e);
    }

    /**
     * Creates an empty response of the configured class through its no-argument constructor, or a
     * BaseErrorResponse. It is called from the constructor above, and subclasses may override it.
     */
    protected ErrorResponse createResponseObject() {
        Class<? extends ErrorResponse> responseClass = ExceptionRequest.getConfiguration().getErrorResponseClass();
        ErrorResponse response;
        if (responseClass == null) {
            response = new BaseErrorResponse();
        } else {
            try {
                response = responseClass.newInstance();
            } catch (Exception ex) {
                // Any reflection failure, such as an abstract class or a constructor that is
                // missing or not public, surfaces as this unchecked error naming the class.
                throw new RuntimeException(responseClass.getSimpleName() + " must have public default constructor");
            }
        }
        return response;
    }

    /**
     * Parses a server error body. Malformed JSON or unmappable fields make Jackson throw
     * IOException. The status comes from the caller and overwrites any value read from the JSON.
     */
    public RequestException(@NonNull String errorJson, int requestCode) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Maps JSON keys like status_code onto camelCase properties such as statusCode.
        objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);

        Class<? extends ErrorResponse> responseClass = ExceptionRequest.getConfiguration().getErrorResponseClass();
        ObjectReader errorReader;
        if (responseClass == null) {
            errorReader = objectMapper.readerFor(BaseErrorResponse.class);
        } else {
            errorReader = objectMapper.readerFor(responseClass);
        }
        mErrorResponse = errorReader.readValue(errorJson);
        mErrorResponse.setStatusCode(requestCode);
    }

    /**
     * Проверить является ли ошибка ошибкой соединения c сервером
     *
     * @return true, если соединение с сервером не удалось
     */
    public boolean isConnectionError() {
        // For example, a status of 0 or -1 counts as a connection error, while 404 does not.
        return mErrorResponse.getStatusCode() <= 0;
    }

    /**
     * Проверить является ли ошибка возвращенной сервером при одобреном запросе
     *
     * @return true, если запрос был отклонен сервером
     */
    public boolean isResponseError() {
        // Exact complement of isConnectionError, so every status falls into exactly one of the
        // two.
        return mErrorResponse.getStatusCode() > 0;
    }

    /**
     * Takes the text from the response object; the JSON constructor passes no message to the
     * superclass at all.
     */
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

    /**
     * A message "Invalid" with errors {email: [required]} yields "Invalid\nemail: [required]". An
     * empty message is skipped, so the text then starts with a newline.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String message = getMessage();
        if (!TextUtils.isEmpty(message)) {
            builder.append(message);
        }
        for (Map.Entry<String, String[]> entry : getErrors().entrySet()) {
            builder.append("\n");
            builder.append(entry.getKey()).append(": ").append(Arrays.toString(entry.getValue()));
        }
        return builder.toString();
    }
}
