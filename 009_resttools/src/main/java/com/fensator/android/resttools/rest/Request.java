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
import com.fensator.android.resttools.rest.listeners.RequestListener;
import com.fensator.android.resttools.service.IUserService;
import com.rafalzajfert.androidlogger.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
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

/**
 * <p>Class implements simple Rest communication call to API server. Based on <a href="https://square.github.io/okhttp/">OkHttp</a>
 * Handles token based authorization through {@link IUserService}.
 * Requests are executed by a {@link RequestExecutor}.
 * Responses are parsed from JSON by Jackson parser.</p>
 * <p><b>NOTICE:</b> Class parse requests parameters fields by reflection to build request in
 * <code>prepareRequest</code> method.</p>
 */
public abstract class Request<T> {

    /**
     * Header the authenticator sets when OkHttp retries after an authentication challenge.
     */
    protected static final String AUTHORIZATION = "Authorization";
    protected static final String    CONTENT_TYPE           = "Content-Type";
    protected static final MediaType MEDIA_TYPE             = MediaType.parse
            ("application/x-www-form-urlencoded; charset=utf-8");
    protected static final MediaType MULTIPART_MEDIA_TYPE   = MultipartBody.FORM;
    /**
     * Query parameter name under which the user service token is appended for TokenRequest
     * subclasses.
     */
    protected static final String    ACCESS_TOKEN           = "access_token";

    /**
     * Shared by all requests. It must be set through setRestConfiguration before any Request is
     * constructed, or the constructor throws.
     */
    protected static RestConfiguration sConfiguration;


    protected OkHttpClient mHttpClient;
    /**
     * Recomputed on every getRequestBody call. It is true when any body parameter holds a File, or
     * a List or array whose first element is a File.
     */
    protected boolean isMultipartRequest;
    private   RequestExecutor  mExecutor;
    private   IUserService     mUserService;
    private HttpParameters mUrlParameters   = new HttpParameters();
    private HttpParameters mBodyParameters  = new HttpParameters();
    private String[]       mUrlSegments;
    /**
     * System.nanoTime value taken after the restriction check. readResponse logs the duration from
     * it.
     */
    private long           mExecutionStartTime;

    /**
     * Each instance builds its own OkHttp client and executor, so client timeouts are fixed when
     * the request is constructed.
     */
    protected Request(){
        if (sConfiguration == null) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "No %1$s " +
                    " passed. Use method setRestConfiguration(RestConfiguration) to deliver %1$s.", RestConfiguration.class.getSimpleName()));
        }
        createHttpClient();
        mExecutor = new RequestExecutor(1, sConfiguration.mTimeout);
    }

    private void createHttpClient() {

        // The pool keeps at most one idle connection, held for the same timeout used for connect
        // and read, all in milliseconds.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(1, sConfiguration.mTimeout, TimeUnit.MILLISECONDS))
                .connectTimeout(sConfiguration.mTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(sConfiguration.mTimeout, TimeUnit.MILLISECONDS);

        // Used only with a configured authorization value. OkHttp calls the authenticator after a
        // 401 and retries with the request it returns.
        if (!TextUtils.isEmpty(sConfiguration.mAuthorization)) {
            clientBuilder.authenticator(new Authenticator() {
                @Override
                public okhttp3.Request authenticate(Route route, Response response) throws
                        IOException {
                    okhttp3.Request.Builder requestBuilder = response.request()
                            .newBuilder()
                            .header(AUTHORIZATION, sConfiguration.mAuthorization);
                    return requestBuilder.build();
                }
            });
        }

        mHttpClient = clientBuilder.build();

    }

    /**
     * Must be called before constructing any Request. The value is also read during execution, so
     * replacing it affects requests already created.
     */
    public static void setRestConfiguration(RestConfiguration configuration) {
        Request.sConfiguration = configuration;
    }

    /**
     * <p>Executes this request without listener.</p>
     *
     * @return Future with method to get execution Result.
     */
    public RequestFuture<T> execute() {
        return execute(null);
    }

    /**
     * <p>Executes this request asynchronously using assigned listener.</p>
     *
     * @return {@link RequestFuture} with returned Future object.
     */
    public RequestFuture<T> execute(RequestListener<T> listener) {
        Logger.verbose("execute:", getClass().getSimpleName());
        // The task runs on this request's executor. The listener may be null.
        RequestFuture<T> future = mExecutor.submit(createRequestTask(), listener);
        mExecutor.shutdown();
        return future;
    }

    /**
     * <p>Creating new Callable task based on this request</p>
     */
    @NonNull
    protected Callable<T> createRequestTask() {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                try{
                    // The order of steps is restrictions, start time, token refresh,
                    // prepareRequest, then the call. Refresh comes first so the URL built
                    // afterwards carries the new token.
                    checkConnectionRestrictions(Request.this);
                } catch (Exception e){
                    // Restriction failures surface as RequestException, the same type used for
                    // HTTP errors.
                    throw new RequestException(e);
                }
                // The timer covers token refresh, preparation and the network call, but not the
                // restriction check.
                mExecutionStartTime = System.nanoTime();
                if (isTokenRequest()) {
                    checkTokenValidity();
                }
                prepareRequest();
                Response response = request();
                // A null from request() gives a null result without parsing.
                if (response == null) {
                    return null;
                }
                return readResponse(response);
            }
        };
    }

    /**
     * <p>Read response got from server. Parse it to Object if success or create
     * {@link RequestException}</p>
     *
     * @param response from server
     * @return parsed object if success response
     * @throws Exception create in failed response
     */
    protected T readResponse(Response response) throws Exception {
        // Any 2xx code counts as success; 204 has no content and gives null. Any other code throws
        // RequestException carrying the body and code.
        int code = response.code();
        // Reads the whole body into memory once. Both the log and the parser use this string.
        String responseBody = response.body().string();
        // The delta is in nanoseconds. Dividing by 1,000,000 gives milliseconds, so 2,500,000 ns
        // logs "2.500ms".
        float delta = (System.nanoTime() - mExecutionStartTime);
        Logger.verboseF("Request execution took: %.3fms", delta / 1000000);
        Logger.verbose(responseBody);
        if (response.isSuccessful()) {
            return code == HttpURLConnection.HTTP_NO_CONTENT ? null : parseToObject(responseBody);
        } else {
            throw new RequestException(responseBody, code);
        }
    }

    /**
     * <p>Parse response body to Object of type T</p>
     *
     * @param response response to parse
     * @return mapped Object
     * @throws Exception thrown when cannot parse object
     */
    protected T parseToObject(String response) throws Exception {
        return getObjectReader().readValue(response);
    }

    /**
     * <p>Checks that all connection restrictions are fulfilled.</p>
     * @throws ConnectionRestrictionFailedException if connection restriction not fulfilled.
     * @see ConnectionRestriction
     */
    protected void checkConnectionRestrictions(Request<T> request) throws ConnectionRestrictionFailedException {
        if(sConfiguration.mConnectionRestriction != null){
            sConfiguration.mConnectionRestriction.onCheckRestriction(request);
        }
    }

    private ObjectReader getObjectReader() {
        TypeReference<?> typeReference = getParameterType();
        // A non-null getParameterType override takes precedence over the class derived from the
        // generic superclass.
        return typeReference != null ? JacksonMapper.getInstance().getReaderFor(typeReference) :
                JacksonMapper.getInstance().getReaderFor(getParameterClass());
    }

    /**
     * <p>Return object type to parse in response body. Used while type of parameterized in
     * master class is parameterized also</p>
     *
     * @return TypeReference parsed from master class but without parameterized type
     */
    protected TypeReference<?> getParameterType() {
        // Override this for generic result types such as lists, where the raw class from
        // getParameterClass would lose the element type.
        return null;
    }

    /**
     * <p>Return class(type) to parse by Jackson. Parser uses parameterized type from master
     * class.</p>
     *
     * @return class type used in master class.
     */
    protected Class<T> getParameterClass() {
        // T is taken from the immediate superclass's first type argument. If the superclass is not
        // parameterized, this cast throws ClassCastException. For Request<List<Foo>> only List is
        // returned.
        ParameterizedType parameterizedSuperClass = (ParameterizedType) getClass()
                .getGenericSuperclass();
        Type type = parameterizedSuperClass.getActualTypeArguments()[0];
        if (type instanceof Class<?>) {
            return (Class<T>) type;
        } else if (type instanceof ParameterizedType) {
            return (Class<T>) ((ParameterizedType) type).getRawType();
        }
        // A type variable, as in a subclass that is still generic, yields null.
        return null;
    }

    protected boolean isTokenRequest() {
        // Token handling is enabled by implementing the TokenRequest marker.
        return this instanceof TokenRequest;
    }

    @WorkerThread
    protected void checkTokenValidity() throws RefreshTokenException {
        // A missing user service is a setup error. A user who is not logged in skips the refresh,
        // and the request proceeds.
        IUserService reflectiveTokenService = getUserService();
        if (reflectiveTokenService == null) {
            throw new IllegalArgumentException("Request is not properly configured to use UserService." +
                    " Use method RestConfiguration.setUserServiceClass(Class<? extends IUserService>) to deliver service implementation class");
        } else if(!reflectiveTokenService.isLogged()){
            return;
        }

        ThreadLock lock = ThreadLock.getInstance();

        try {
            // Blocks while another thread holds the lock, so the validity check below runs after
            // any refresh in progress.
            lock.waitIfLocked();
        } catch (InterruptedException e) {
            throw new RefreshTokenException("Locked thread interrupted!", e);
        }

        if (!reflectiveTokenService.isTokenValid()) {
            try {
                // The refresh runs with the lock held, so other token requests wait in
                // waitIfLocked.
                lock.lock();
            } catch (InterruptedException e) {
                throw new RefreshTokenException("Locked thread interrupted!", e);
            }
            try {
                // Checked again under the lock, since another request may have refreshed the
                // token meanwhile.
                if (!reflectiveTokenService.isTokenValid()) {
                    reflectiveTokenService.refreshToken();
                }
            } catch (Exception e) {
                // A failed refresh logs the user out, then aborts this request with
                // RefreshTokenException.
                reflectiveTokenService.logout();
                throw new RefreshTokenException("Problem during obtaining refresh token", e);
            } finally {
                // Released in finally so waiting requests resume after both success and failure.
                lock.unlock();
            }
        }
    }

    protected IUserService getUserService() {
        if (needNewUserService() && sConfiguration.mUserServiceClass != null) {
            Class<? extends IUserService> clazz = sConfiguration.mUserServiceClass;
            try {
                // getDeclaredMethod sees only methods declared on the configured class itself, not
                // inherited ones. setAccessible also allows a non-public getInstance. The result
                // is cached per request instance.
                Method method = clazz.getDeclaredMethod("getInstance");
                method.setAccessible(true);
                mUserService = (IUserService) method.invoke(null);
            } catch (Exception e) {
                throw new IllegalArgumentException(clazz.getSimpleName() + " must contains " +
                        "public static method getInstance()");
            }
        }
        return mUserService;
    }

    private boolean needNewUserService() {
        return mUserService == null;
    }

    /**
     * Runs on the worker thread after the token check. Subclasses set URL segments and parameters
     * here.
     */
    protected abstract void prepareRequest();

    @WorkerThread
    protected abstract Response request() throws IOException;

    protected HttpUrl getUrl() {
        // Throws until prepareRequest has set the segments.
        if (mUrlSegments == null) {
            throw new IllegalStateException("Set url segments in " + getClass().getSimpleName() +
                    " in prepareRequest method");
        }
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(sConfiguration.mApiScheme).port(sConfiguration
                .mApiPort).host(sConfiguration.mApiHost);
        // URL credentials are added only when an authorization header value is also configured.
        if (!TextUtils.isEmpty(sConfiguration.mAuthorization)) {
            builder.username(sConfiguration.mAuthorizationUser)
                    .password(sConfiguration.mAuthorizationPassword);
        }
        for (String segment : mUrlSegments) {
            // addPathSegment percent-encodes its input, so a segment containing "/" stays a single
            // segment.
            builder.addPathSegment(segment);
        }
        for (Map.Entry<String, Object> param : mUrlParameters) {
            // String.valueOf turns a null value into the text "null".
            builder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        if (isTokenRequest() && getUserService() != null) {
            // The token is read at build time, after any refresh done in checkTokenValidity.
            builder.addQueryParameter(ACCESS_TOKEN, getUserService().getToken().getToken());
        }
        return builder.build();
    }

    protected void setUrlSegments(String... urlSegments) {
        this.mUrlSegments = urlSegments;
    }

    protected void putUrlParameter(@NonNull String name, @Nullable Object value) {
        // The serializer returns the merged parameters, which replace the field.
        mUrlParameters = new ReflectHttpUrlEncodedSerializer<>(name).serializeModel(value, mUrlParameters);
    }

    /**
     * <p>Add object parameter to url parameters.
     * Fields names are treated as names for parameters</p>
     *
     * @param object wrapping parameters
     */
    protected void putUrlParameter(@Nullable Object object) {
        // With an empty name, the object's field names become parameter names directly.
        mUrlParameters = new ReflectHttpUrlEncodedSerializer<>("").serializeModel(object, mUrlParameters);
    }

    protected void putParameter(@NonNull String name, @Nullable Object value) {
        mBodyParameters = new ReflectHttpUrlEncodedSerializer<>(name).serializeModel(value, mBodyParameters);
    }

    /**
     * <p>Add object parameter to parameters.
     * Fields names are treated as names for parameters</p>
     * @param object wrapping parameters
     */
    protected void putParameter(@Nullable Object object) {
        mBodyParameters = new ReflectHttpUrlEncodedSerializer<>("").serializeModel(object, mBodyParameters);
    }

    /**
     * <p>Removes body parameter</p>
     *
     * @param key key of parameter to remove
     */
    protected void removeParameter(String key) {
        mBodyParameters.remove(key);
    }

    protected void removeUrlParameter(String key) {
        mUrlParameters.remove(key);
    }

    private boolean isFileValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof File) {
            return true;
        }
        // Lists and arrays are classified by their first element only. Empty and primitive arrays
        // hold no file.
        if (value instanceof List && ((List) value).iterator().hasNext() &&
                ((List) value).iterator().next() instanceof File) {
            return true;
        }
        if (value instanceof Object[] && ((Object[]) value).length > 0 && ((Object[]) value)[0] instanceof File) {
            return true;
        }
        return false;
    }

    /**
     * <p>Permit to quick wrapping of String as Objects for some utils. </p>
     * @param names names of field to add as objects
     * @return objects as a strings
     */
    protected String[] toObject(String... names) {
        // Returns the varargs array itself.
        return names;
    }

    @Nullable
    protected RequestBody getRequestBody() throws JsonProcessingException {
        RequestBody body;
        // Any file value switches the whole body to multipart.
        isMultipartRequest = isMultipartRequest();
        if (isMultipartRequest) {
            body = getMultipartBody();
        } else {
            body = getFormBody();
        }
        return body;
    }

    private boolean isMultipartRequest() {
        for (Map.Entry<String, Object> param : mBodyParameters) {
            if (isFileValue(param.getValue())) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private RequestBody getMultipartBody() {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MULTIPART_MEDIA_TYPE);
        // File entries are removed from mBodyParameters as they are added. A later getRequestBody
        // call on the same request therefore builds a form body without them.
        Iterator<Map.Entry<String, Object>> parametersIterator = mBodyParameters.iterator();
        while (parametersIterator.hasNext()) {
            Map.Entry<String, Object> param = parametersIterator.next();
            Object value = param.getValue();
            if (isFileValue(value)) {
                if (value instanceof File) {
                    addFile(multipartBuilder, param.getKey(), (File) value);
                } else if (value.getClass().isArray()) {
                    addFilesList(multipartBuilder, param.getKey(), Arrays.asList((File[]) value));
                } else if (value instanceof List) {
                    addFilesList(multipartBuilder, param.getKey(), (List<File>) value);
                }
                parametersIterator.remove();
            }
        }

        for (Map.Entry<String, Object> object : mBodyParameters) {
            String stringValue = obtainStringValue(object.getValue());
            Logger.debug(object.getKey() + ":", stringValue);
            // Null and empty values are omitted rather than sent as empty fields.
            if (!TextUtils.isEmpty(stringValue)) {
                multipartBuilder.addFormDataPart(object.getKey(), stringValue);
            }
        }

        return multipartBuilder.build();
    }

    /**
     * <p>Try to obtain string representation of value. Ready to handle custom Date format.
     * Cast date value to times in seconds. Use configuration to cast Boolean value</p>
     * @param value to string convert
     * @return String or null
     */
    protected String obtainStringValue(Object value) {
        if(value == null){
            return null;
        }
        if(value instanceof Date){
            return String.valueOf(((Date) value).getTime() / 1000);
        }
        if(value instanceof Calendar){
            return String.valueOf(((Calendar) value).getTimeInMillis() / 1000);
        }
        if(value instanceof Boolean && sConfiguration.mCastBooleanToInt){
            return ((Boolean) value) ? "1": "0";
        }
        return String.valueOf(value);
    }

    private void addFilesList(MultipartBody.Builder multipartBuilder, String key, List<File> list) {
        for (File file : list) {
            addFile(multipartBuilder, key, file);
        }
    }

    private void addFile(MultipartBody.Builder multipartBuilder, String key, File value) {
        // Null entries in a file list are skipped.
        if (value != null) {
            Logger.debug(key + ":", value.getName());
            // The part's media type is always image/ plus the name's extension, whatever the file
            // contains.
            multipartBuilder.addFormDataPart(key, value.getName(), RequestBody.create(MediaType
                    .parse("image/" + getFileExtension(value)), value));
        }
    }

    private String getFileExtension(File value) {
        String name = value.getName();
        // Without a dot, lastIndexOf returns -1 and the whole name is used. "photo.jpg" gives
        // "jpg".
        return name.substring(name.lastIndexOf(".") + 1);

    }

    @NonNull
    private RequestBody getFormBody() {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        for (Map.Entry<String, Object> object : mBodyParameters) {
            String stringValue = obtainStringValue(object.getValue());
            Logger.debug(object.getKey() + ":", stringValue);
            // Null and empty values are left out of the form.
            if (!TextUtils.isEmpty(stringValue)) {
                formBodyBuilder.add(object.getKey(), stringValue);
            }
        }

        return formBodyBuilder.build();
    }

    /**
     * <p>Use this interface to add some additional restriction for performing requests.
     * Restriction is taken from {@link RestConfiguration}.</p>
     */
    public interface ConnectionRestriction {

        /**
         * <p>Method called before <code>prepareRequest</code></p>
         * @param request Source request are performing
         * @throws ConnectionRestrictionFailedException when restriction failed.
         */
        void onCheckRestriction(Request<?> request) throws ConnectionRestrictionFailedException;
    }
}
