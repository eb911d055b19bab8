/*
 * Base for REST calls run on an executor: a subclass sets URL segments and parameters in
 * prepareRequest, then sends them in request() with getUrl and getRequestBody, and readResponse
 * turns the reply into T with Jackson. The static configuration, and the user service for token
 * requests, must be set before any instance is built, since the constructor reads them to build
 * the instance's own HTTP client and executor. execute submits the task from createRequestTask,
 * which runs the connection restriction, refreshes the token for token requests, prepares, sends
 * and parses. Body parameters become a multipart body when any value holds files, else a
 * url-encoded form.
 */
package com.fensator.android.resttools.rest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fensator.android.resttools.adapters.HttpParameters;
import com.fensator.android.resttools.adapters.JacksonMapper;
import com.fensator.android.resttools.adapters.ReflectHttpUrlEncodedSerializer;
import com.fensator.android.resttools.rest.exceptions.ConnectionRestrictionFailedException;
import com.fensator.android.resttools.rest.exceptions.RefreshTokenException;
import com.fensator.android.resttools.rest.exceptions.RequestException;
import com.fensator.android.resttools.service.IUserService;
import com.rafalzajfert.androidlogger.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public abstract class Request<T> {
    protected static final String CONTENT_TYPE = "Content-Type";
    protected static final MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    protected static final MediaType MULTIPART_MEDIA_TYPE = MultipartBody.FORM;
    protected static final String ACCESS_TOKEN = "access_token";
    protected static final String AUTHORIZATION = "Authorization";
    /**
     * Shared by all requests; it is required only when a token request checks its token, and it
     * supplies the access_token query value.
     */
    @Nullable
    protected static IUserService sUserService;
    protected static RestConfiguration sConfiguration;
    protected OkHttpClient mHttpClient;
    /**
     * Body parameters; getMultipartBody removes file entries from this map as it consumes them.
     */
    private HttpParameters mBodyParameters = new HttpParameters();
    private HttpParameters mUrlParameters = new HttpParameters();
    private RequestExecutor mExecutor;
    private String[] mUrlSegments;
    /**
     * Set just before the token check, so the logged duration covers token refresh, preparation,
     * sending and reading the body, but not the restriction check.
     */
    private long mExecutionStartTime;
    /**
     * Written by getRequestBody so a subclass can learn which body type was built; it is false
     * until that call.
     */
    protected boolean isMultipartRequest;

    protected Request() {
        // Every instance copies its settings at construction, so setRestConfiguration must be
        // called first; a later change of configuration affects only requests built after it.
        if (sConfiguration == null) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "No %1$s  passed. Use method setRestConfiguration(%2$s) to deliver %1$s.", RestConfiguration.class.getSimpleName(), RestConfiguration.class.getSimpleName()));
        }
        createHttpClient();
        mExecutor = new RequestExecutor(sConfiguration.mMaxConnections, sConfiguration.mTimeout);
    }

    private void createHttpClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(sConfiguration.mMaxConnections, sConfiguration.mTimeout, TimeUnit.MILLISECONDS))
                .connectTimeout(sConfiguration.mTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(sConfiguration.mTimeout, TimeUnit.MILLISECONDS);

        if (!TextUtils.isEmpty(sConfiguration.mAuthorization)) {
            // OkHttp calls this when the server answers with an authentication challenge; it
            // retries the same request with the Basic credentials header built in
            // RestConfiguration.setAuthorization.
            clientBuilder.authenticator(new Authenticator() {
                @Override
                public okhttp3.Request authenticate(Route route, Response response) throws IOException {
                    okhttp3.Request.Builder requestBuilder = response.request().newBuilder()
                            .header(AUTHORIZATION, sConfiguration.mAuthorization);
                    return requestBuilder.build();
                }
            });
        }
        mHttpClient = clientBuilder.build();
    }

    /**
     * @param userService user service provider for app
     */
    public static void setUserService(@Nullable IUserService userService) {
        sUserService = userService;
    }

    public static void setRestConfiguration(RestConfiguration configuration) {
        sConfiguration = configuration;
    }

    public RequestFuture<T> execute() {
        return execute(null);
    }

    public RequestFuture<T> execute(RequestListener<T> listener) {
        return mExecutor.submit(createRequestTask(), listener);
    }

    @NonNull
    protected Callable<T> createRequestTask() {
        // The task runs on the executor's worker, not the caller's thread, so prepareRequest and
        // request() must not touch UI state.
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Any failure of the restriction check, including runtime exceptions, is wrapped
                // in RequestException, so callers see one exception type.
                try {
                    checkConnectionRestrictions(Request.this);
                } catch (Exception e) {
                    throw new RequestException(e);
                }
                mExecutionStartTime = System.nanoTime();
                if (isTokenRequest()) checkTokenValidity();
                prepareRequest();
                Response response = request();
                // A subclass may return null from request() to skip parsing; the task result is
                // then null.
                return response == null ? null : readResponse(response);
            }
        };
    }

    protected T readResponse(Response response) throws Exception {
        int status = response.code();
        // The body is read whole into a string before the status is judged, so error bodies are
        // available as the exception message.
        String content = response.body().string();
        // Nanoseconds divided by one million give milliseconds; for example 2,500,000 ns is logged
        // as 2.500ms.
        Logger.verboseF("Request execution took: %.3fms", ((float) (System.nanoTime() - mExecutionStartTime)) / 1000000f);
        Logger.verbose(content);
        // Any 2xx status is a success; 204 has no content and gives null.
        if (response.isSuccessful()) {
            return status == HttpURLConnection.HTTP_NO_CONTENT ? null : parseToObject(content);
        }
        // Any non-2xx status, such as 404, ends the task with RequestException carrying the body
        // and the status code.
        throw new RequestException(content, status);
    }

    protected T parseToObject(String content) throws Exception {
        return getObjectReader().readValue(content);
    }

    protected void checkConnectionRestrictions(Request<T> request) throws ConnectionRestrictionFailedException {
        if (sConfiguration.mConnectionRestriction != null) {
            sConfiguration.mConnectionRestriction.onCheckRestriction(request);
        }
    }

    /**
     * Creates ObjectReader based on T generic class
     *
     * @return ObjectReader instance
     */
    private ObjectReader getObjectReader() {
        // A TypeReference from getParameterType wins; without one, the reader is built from the
        // raw class of T.
        TypeReference<?> typeReference = getParameterType();
        if (typeReference != null) {
            return JacksonMapper.getInstance().getReaderFor(typeReference);
        } else return JacksonMapper.getInstance().getReaderFor(getParameterClass());
    }

    /**
     * If T generic parameter is complex with generics, override this method and return type reference of class.
     *
     * @return null by default, TypeReference<?> in other case
     */
    protected TypeReference<?> getParameterType() {
        return null;
    }

    /**
     * Gets T generic parameter class
     *
     * @return Class object of T generic parameter, or null when T is not a class
     */
    protected Class<T> getParameterClass() {
        // The cast needs the concrete class to extend Request directly with a type argument; for
        // class UsersRequest extends Request<List<User>> this yields List, losing the element
        // type, which is why getParameterType can be overridden.
        ParameterizedType genericSuperclass = (ParameterizedType) this.getClass().getGenericSuperclass();
        Type type = genericSuperclass.getActualTypeArguments()[0];
        if (type instanceof Class) return (Class<T>) type;
        else if (type instanceof ParameterizedType)
            return (Class<T>) ((ParameterizedType) type).getRawType();
        else return null;
    }

    protected boolean isTokenRequest() {
        return this instanceof TokenRequest;
    }

    @WorkerThread
    protected void checkTokenValidity() throws RefreshTokenException {
        // Token requests cannot run without a user service; this is thrown from the worker, so it
        // ends the task rather than the caller's thread.
        if (sUserService == null) {
            throw new IllegalArgumentException("Request is not properly configured to use UserService. Use method setUserService(IUserService) to deliver service instance");
        }
        // When nobody is logged in, the request goes on without a token check or refresh.
        if (!sUserService.isLogged()) {
            return;
        }
        ThreadLock lock = ThreadLock.getInstance();
        try {
            // Waits while another thread holds the shared lock, so a request started during a
            // refresh checks the token only after that refresh ends.
            lock.waitIfLocked();
        } catch (InterruptedException e) {
            throw new RefreshTokenException("Locked thread interrupted!", e);
        }
        if (!sUserService.isTokenValid()) {
            try {
                lock.lock();
            } catch (InterruptedException e) {
                throw new RefreshTokenException("Locked thread interrupted!", e);
            }
            try {
                // Checked again under the lock, since another request may have refreshed the token
                // meanwhile.
                if (!sUserService.isTokenValid()) {
                    sUserService.refreshToken();
                }
            } catch (Exception e) {
                // A failed refresh logs the user out and ends this request with
                // RefreshTokenException; the lock is still released by the finally block.
                sUserService.logout();
                throw new RefreshTokenException("Problem during obtaining refresh token", e);
            } finally {
                lock.unlock();
            }
        }
    }

    abstract protected void prepareRequest();

    @WorkerThread
    abstract protected Response request() throws IOException;

    protected HttpUrl getUrl() {
        // prepareRequest must call setUrlSegments before getUrl is used.
        if (mUrlSegments == null) {
            throw new IllegalStateException("Set url segments in " + this.getClass().getSimpleName() + " in prepareRequest method");
        }
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(sConfiguration.mApiScheme)
                .port(sConfiguration.mApiPort)
                .host(sConfiguration.mApiHost);
        // With Basic authorization set, the user and password are also put into the URL's user
        // info.
        if (!TextUtils.isEmpty(sConfiguration.mAuthorization)) {
            builder.username(sConfiguration.mAuthorizationUser).password(sConfiguration.mAuthorizationPassword);
        }
        for (String segment : mUrlSegments) {
            builder.addPathSegment(segment);
        }
        // Each value is turned into text with String.valueOf, so a null value becomes the text
        // null here, unlike body parameters, where empty values are dropped.
        for (Map.Entry<String, Object> param : mUrlParameters) {
            builder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        // Only token requests carry the access_token query parameter, read from the user service's
        // current token.
        if (sUserService != null && isTokenRequest()) {
            builder.addQueryParameter(ACCESS_TOKEN, sUserService.getToken().getToken());
        }
        return builder.build();
    }

    /**
     * Set url path segments.
     *
     * @param urlSegments url segments. Values separated with '/' will be replaced to '%2F' sequence
     */
    protected void setUrlSegments(String... urlSegments) {
        mUrlSegments = urlSegments;
    }

    protected void putUrlParameter(@NonNull String parameter, @Nullable Object value) {
        // The serializer returns the map that replaces the current one, so nested values of the
        // object are flattened into it under the given name.
        mUrlParameters = new ReflectHttpUrlEncodedSerializer<>(parameter).serializeModel(value, mUrlParameters);
    }

    protected void putUrlParameter(@Nullable Object value) {
        mUrlParameters = new ReflectHttpUrlEncodedSerializer<>("").serializeModel(value, mUrlParameters);
    }

    protected void putParameter(@NonNull String parameter, @Nullable Object value) {
        mBodyParameters = new ReflectHttpUrlEncodedSerializer<>(parameter).serializeModel(value, mBodyParameters);
    }

    protected void putParameter(@Nullable Object value) {
        mBodyParameters = new ReflectHttpUrlEncodedSerializer<>("").serializeModel(value, mBodyParameters);
    }

    /**
     * @param value object to check
     * @return if given object is or contains File objects, return true otherwise false
     */
    private boolean isFileValue(Object value) {
        if (value == null) return false;
        // For lists and arrays only the first element is tested; an empty list or array counts as
        // not holding files.
        if (value instanceof File) return true;
        else if (value instanceof List)
            return ((List) value).iterator().hasNext() && ((List) value).iterator().next() instanceof File;
        else
            return value instanceof Object[] && ((Object[]) value).length > 0 && ((Object[]) value)[0] instanceof File;
    }

    /**
     * Use this method to deliver parameters which will be send as url segments
     *
     * @param parameters url segments
     * @return the given parameters as an array
     */
    protected String[] toObject(String... parameters) {
        // Returns the varargs array unchanged, which lets segments be passed as a single value.
        return parameters;
    }

    @Nullable
    protected RequestBody getRequestBody() throws JsonProcessingException {
        RequestBody body;
        // Must run after all putParameter calls, since the body type is chosen from the parameters
        // present now.
        isMultipartRequest = isMultipartRequest();
        if (isMultipartRequest) body = getMultipartBody();
        else body = getFormBody();
        return body;
    }

    private boolean isMultipartRequest() {
        for (Map.Entry<String, Object> entry : mBodyParameters) {
            if (isFileValue(entry.getValue())) return true;
        }
        return false;
    }

    @NonNull
    private RequestBody getMultipartBody() {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MULTIPART_MEDIA_TYPE);
        Iterator<Map.Entry<String, Object>> parametersIterator = mBodyParameters.iterator();
        while (parametersIterator.hasNext()) {
            Map.Entry<String, Object> param = parametersIterator.next();
            Object value = param.getValue();
            if (isFileValue(value)) {
                if (value instanceof File) {
                    addFile(bodyBuilder, param.getKey(), (File) value);
                } else if (value.getClass().isArray()) {
                    // Arrays reach here only when their first element is a File, and the cast to
                    // File[] requires the array itself to be of that type.
                    addFilesList(bodyBuilder, param.getKey(), Arrays.asList((File[]) value));
                } else if (value instanceof List) {
                    addFilesList(bodyBuilder, param.getKey(), (List<File>) value);
                }
                parametersIterator.remove();   //remove parameter from map, to not check their later
            }
        }
        for (Map.Entry<String, Object> object : mBodyParameters) {
            // Null and empty values are not added, so such parameters are absent from the body
            // rather than sent blank.
            String stringValue = obtainStringValue(object.getValue());
            Logger.debug(object.getKey() + ":", stringValue);
            if (!TextUtils.isEmpty(stringValue)) {
                bodyBuilder.addFormDataPart(object.getKey(), stringValue);
            }
        }
        return bodyBuilder.build();
    }

    /**
     * Convenient method for converting value to string. Useful for Dates, which are sending in UNIX Timestamp format.
     *
     * @param value value to convert
     * @return usual String conversion if none condition matches
     */
    protected String obtainStringValue(Object value) {
        if (value == null) return null;
        if (value instanceof Date) {
            // Dates and Calendars are sent in whole seconds; for example 1,500 ms since the epoch
            // becomes 1.
            return String.valueOf(((Date) value).getTime() / 1000);
        } else if (value instanceof Calendar) {
            return String.valueOf(((Calendar) value).getTimeInMillis() / 1000);
        } else if (value instanceof Boolean && sConfiguration.mCastBooleanToInt) {
            return ((boolean) value) ? "1" : "0";
        } else return String.valueOf(value);
    }

    private void addFilesList(MultipartBody.Builder builder, String name, List<File> value) {
        for (File file : value) {
            addFile(builder, name, file);
        }
    }

    private void addFile(MultipartBody.Builder builder, String name, File file) {
        // Null entries in a file list are skipped without adding a part.
        if (file != null) {
            Logger.debug(name + ":", file.getName());
            // The part's media type is image/ followed by the name's extension, whatever the file
            // holds; report.pdf is sent as image/pdf.
            builder.addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse("image/" + getFileExtension(file)), file));
        }
    }

    private String getFileExtension(File file) {
        String fileName = file.getName();
        // With no dot in the name, lastIndexOf gives -1, so the whole name is returned; photo
        // gives image/photo.
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    @NonNull
    private RequestBody getFormBody() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // Same conversion and empty-value skipping as the text parts of the multipart body, so
        // both body types send the same fields.
        for (Map.Entry<String, Object> object : mBodyParameters) {
            String stringValue = obtainStringValue(object.getValue());
            Logger.debug(object.getKey() + ":", stringValue);
            if (!TextUtils.isEmpty(stringValue)) {
                bodyBuilder.add(object.getKey(), stringValue);
            }
        }
        return bodyBuilder.build();
    }

    /**
     * Set through RestConfiguration and run on the worker before each request; throwing
     * ConnectionRestrictionFailedException stops the request before any token check or network
     * call.
     */
    public interface ConnectionRestriction {

        /**
         * Is called before the request is executed
         *
         * @param request request to be executed
         */
        void onCheckRestriction(Request<?> request) throws ConnectionRestrictionFailedException;
    }
}
