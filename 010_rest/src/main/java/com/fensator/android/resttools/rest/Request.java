/*
 * Builds, sends and parses one HTTP call on a background task, with the result typed as T. execute
 * submits the Callable from createRequestTask to a RequestExecutor. That task checks the
 * connection restriction, verifies or refreshes the user's token for TokenRequest subclasses, and
 * then runs the subclass hooks prepareRequest and request. readResponse then turns the reply into
 * T with Jackson. Subclasses fill the URL segments and parameters in prepareRequest, and getUrl
 * and getRequestBody turn them into an OkHttp URL and a form or multipart body. The static
 * configuration must be set before any instance is built, and the static lock is shared by every
 * instance so token refreshes run one at a time.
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
import com.fensator.android.resttools.rest.exceptions.UnauthorizedException;
import com.fensator.android.resttools.rest.listeners.RequestListener;
import com.fensator.android.resttools.service.IUserService;
import com.rafalzajfert.androidlogger.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * getParameterClass reads T from the direct superclass's type argument, so a subclass that does
 * not override getParameterType or getParameterClass must extend Request with a concrete type
 * argument itself.
 */
public abstract class Request<T> {

	protected static final MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
	protected static final MediaType MULTIPART_MEDIA_TYPE = MultipartBody.FORM;
	protected static final String ACCESS_TOKEN = "access_token";
	protected static final String AUTHORIZATION = "Authorization";
	protected static final String CONTENT_TYPE = "Content-Type";
	/**
	 * Shared by all requests; the constructor reads it once, but getUrl, the body builders and
	 * readResponse read it again at call time.
	 */
	protected static RestConfiguration sConfiguration;

	protected OkHttpClient mHttpClient;
	/**
	 * Insertion order is kept; the configured headers are copied in first, so addHeader with the
	 * same name replaces a configured value.
	 */
	Map<String, String> mHeaders = new LinkedHashMap<>();
	private RequestExecutor mExecutor;
	private HttpParameters mUrlParameters;
	private HttpParameters mBodyParameters;
	private String[] mUrlSegments;
	private IUserService mUserService;
	protected boolean isMultipartRequest;

	private long mExecutionStartTime;
	/**
	 * Static, so one refresh at a time is enforced across every request instance and thread.
	 */
	private static ThreadLock sThreadLock = new ThreadLock();

	{
		mBodyParameters = new HttpParameters();
		mUrlParameters = new HttpParameters();
	}

	/**
	 * Throws IllegalArgumentException when setRestConfiguration was never called. Every
	 * construction also resets the unix-time setting on the shared JacksonMapper instance from the
	 * current configuration.
	 */
	protected Request() {
		if (sConfiguration == null) {
			throw new IllegalArgumentException(String.format(Locale.getDefault(),
					"No %1$s  passed. Use method setRestConfiguration(RestConfiguration) to deliver %1$s.",
					RestConfiguration.class.getSimpleName()));
		}
		JacksonMapper.getInstance().setUnixTimeDeserializer(sConfiguration.isUnixTime());
		createHttpClient();
		mExecutor = new RequestExecutor(1, sConfiguration.mTimeout);
		mHeaders.putAll(sConfiguration.mHeaders);
	}

	/**
	 * Each request gets its own client, with a pool of one idle connection kept for the timeout,
	 * and connect and read timeouts equal to the configured milliseconds.
	 */
	private void createHttpClient() {
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
				.connectionPool(new ConnectionPool(1, sConfiguration.mTimeout, TimeUnit.MILLISECONDS))
				.connectTimeout(sConfiguration.mTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(sConfiguration.mTimeout, TimeUnit.MILLISECONDS);
		if (!TextUtils.isEmpty(sConfiguration.mAuthorization)) {
			// answers authentication challenges with the configured Authorization header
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
	 * Replacing the configuration does not rebuild clients, executors or headers of requests
	 * already constructed, but their later URL, body and status checks use the new values.
	 */
	public static void setRestConfiguration(RestConfiguration configuration) {
		sConfiguration = configuration;
	}

	public RequestFuture<T> execute() {
		return execute(null);
	}

	/**
	 * The executor is shut down right after this submit, so any further execute call on the same
	 * instance goes to an already shut-down executor.
	 */
	public RequestFuture<T> execute(RequestListener<T> listener) {
		Logger.verbose("execute:", getClass().getSimpleName());
		RequestFuture<T> future = mExecutor.submit(createRequestTask(), sConfiguration.mErrorCallback, listener);
		mExecutor.shutdown();
		return future;
	}

	@NonNull
	protected Callable<T> createRequestTask() {
		return new Callable<T>() {
			@Override
			public T call() throws Exception {
				try {
					checkConnectionRestrictions(Request.this);
				} catch (Exception e) {
					throw new RequestException(e);
				}
				mExecutionStartTime = System.nanoTime();
				if (isTokenRequest()) {
					checkTokenValidity();
				}
				prepareRequest();
				Response response = request();
				if (response == null) {
					return null;
				}
				return readResponse(response);
			}
		};
	}

	/**
	 * The body is read fully and the response closed before the status check, so the error path
	 * still carries the text. Time is nanoseconds over one million, e.g. 2,500,000 ns logs
	 * 2.500ms. Any status outside the configured success set throws RequestException with the raw
	 * content and status.
	 */
	protected T readResponse(Response response) throws Exception {
		int status = response.code();
		String content = response.body().string();
		response.close();
		Logger.verboseF("Request execution took: %.3fms",
				(System.nanoTime() - mExecutionStartTime) / 1000000f);
		Logger.verbose(content);
		if (sConfiguration.mSuccessStatusCodes.contains(status)) {
			return parseToObject(content);
		} else {
			throw new RequestException(content, status);
		}
	}

	protected T parseToObject(String content) throws Exception{
		return getObjectReader().readValue(content);
	}

	protected void checkConnectionRestrictions(Request<T> self) throws ConnectionRestrictionFailedException {
		if (sConfiguration.mConnectionRestriction != null) {
			sConfiguration.mConnectionRestriction.onCheckRestriction(self);
		}
	}

	/**
	 * A TypeReference from getParameterType wins, which keeps generic arguments such as
	 * List<User>; otherwise only the raw class from getParameterClass is used.
	 */
	private ObjectReader getObjectReader() {
		TypeReference<?> type = getParameterType();
		if (type != null) {
			return JacksonMapper.getInstance().getReaderFor(type);
		}
		return JacksonMapper.getInstance().getReaderFor(getParameterClass());
	}

	protected TypeReference<?> getParameterType() {
		return null;
	}

	/**
	 * For Request<User> it returns User.class; for Request<List<User>> only List.class; for a type
	 * variable or wildcard, null.
	 */
	@SuppressWarnings("unchecked")
	protected Class<T> getParameterClass() {
		ParameterizedType parameterizedType = ((ParameterizedType) getClass().getGenericSuperclass());
		Type type = parameterizedType.getActualTypeArguments()[0];
		if (type instanceof Class) {
			return (Class<T>) type;
		} else if (type instanceof ParameterizedType) {
			return (Class<T>) ((ParameterizedType) type).getRawType();
		}
		return null;
	}

	protected boolean isTokenRequest() {
		return this instanceof TokenRequest;
	}

	@WorkerThread
	protected void checkTokenValidity() throws RefreshTokenException {
		IUserService service = getUserService();
		if (service == null) {
			throw new UnauthorizedException("Request is not properly configured to use UserService. " +
					"Use method RestConfiguration.setUserServiceClass(Class<? extends IUserService>)" +
					" to deliver service implementation class");
		}
		if (!service.isLogged()) {
			throw new UnauthorizedException("You are not allowed to perform this action.",
					new RuntimeException(getClass().getSimpleName() + " executed without logged user"));
		}
		try {
			sThreadLock.waitIfLocked();
		} catch (InterruptedException e) {
			throw new RefreshTokenException("Locked thread interrupted!", e);
		}
		if (service.isTokenValid()) {
			return;
		}
		try {
			sThreadLock.lock();
		} catch (InterruptedException e) {
			throw new RefreshTokenException("Locked thread interrupted!", e);
		}
		try {
			// Checked again under the lock, since another request may have refreshed the token
			// meanwhile.
			if (!service.isTokenValid()) {
				service.refreshToken();
			}
		} catch (Exception e) {
			service.logout();
			throw new RefreshTokenException("Problem during obtaining refresh token", e);
		} finally {
			sThreadLock.unlock();
		}
	}

	/**
	 * Resolved once per instance and cached. getInstance is found by reflection, may be non-public
	 * because of setAccessible, and must be static since it is invoked with a null receiver. Any
	 * lookup or call failure becomes IllegalArgumentException, and the result is null only if
	 * getInstance returns null.
	 */
	protected IUserService getUserService() {
		if (needNewUserService()) {
			Class<? extends IUserService> userServiceClass = sConfiguration.mUserServiceClass;
			try {
				Method method = userServiceClass.getDeclaredMethod("getInstance");
				method.setAccessible(true);
				mUserService = (IUserService) method.invoke(null);
			} catch (Exception ex) {
				throw new IllegalArgumentException(userServiceClass.getSimpleName()
						+ " must contains public static method getInstance()");
			}
		}
		return mUserService;
	}

	private boolean needNewUserService() {
		return mUserService == null;
	}

	/**
	 * Runs on the worker thread after the token check; it must call setUrlSegments, or getUrl
	 * throws IllegalStateException.
	 */
	protected abstract void prepareRequest();

	@WorkerThread
	protected abstract Response request() throws IOException;

	/**
	 * Order: scheme, port and host, optional credentials when authorization is configured, path
	 * segments, URL parameters in iteration order, then access_token for token requests. E.g.
	 * segments ("users","5") with page=2 give /users/5?page=2&access_token=…. A null parameter
	 * value becomes the text "null".
	 */
	protected HttpUrl getUrl() {
		if (mUrlSegments == null) {
			throw new IllegalStateException("Set url segments in " + getClass().getSimpleName()
					+ " in prepareRequest method");
		}
		HttpUrl.Builder builder = new HttpUrl.Builder()
				.scheme(sConfiguration.mApiScheme)
				.port(sConfiguration.mApiPort)
				.host(sConfiguration.mApiHost);
		if (!TextUtils.isEmpty(sConfiguration.mAuthorization)) {
			builder.username(sConfiguration.mAuthorizationUser)
					.password(sConfiguration.mAuthorizationPassword);
		}
		for (String s : mUrlSegments) {
			builder.addPathSegment(s);
		}
		for (Map.Entry<String, Object> object : mUrlParameters) {
			builder.addQueryParameter(object.getKey(), String.valueOf(object.getValue()));
		}
		if (isTokenRequest() && getUserService() != null) {
			builder.addQueryParameter(ACCESS_TOKEN, getUserService().getToken().getToken());
		}
		return builder.build();
	}

	protected void setUrlSegments(String... urlSegments) {
		mUrlSegments = urlSegments;
	}

	protected void addHeader(@NonNull String name, @NonNull String value) {
		mHeaders.put(name, value);
	}

	/**
	 * The serializer merges the value under the given name into the existing parameters and
	 * returns the map that replaces the field; the unnamed overloads below pass an empty name.
	 */
	protected void putUrlParameter(@NonNull String parameter, @Nullable Object value) {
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

	protected void removeParameter(String key) {
		mBodyParameters.remove(key);
	}

	protected void removeUrlParameter(String key) {
		mUrlParameters.remove(key);
	}

	// a value counts as a file when it is a File or a list/array whose first element is a File;
	// empty and primitive arrays hold no file
	private boolean isFileValue(Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof File) {
			return true;
		} else if (value instanceof List<?>) {
			return !((List) value).isEmpty() && ((List) value).iterator().next() instanceof File;
		} else if (value instanceof Object[]) {
			return ((Object[]) value).length > 0 && ((Object[]) value)[0] instanceof File;
		}
		return false;
	}

	/**
	 * Returns the varargs array itself, a shorthand for writing a String[] inline.
	 */
	protected String[] toObject(String... objects) {
		return objects;
	}


	@Nullable
	protected RequestBody getRequestBody() throws JsonProcessingException {
		RequestBody body;
		isMultipartRequest = isMultipartRequest();
		if (isMultipartRequest) {
			body = getMultipartBody();
		} else {
			body = getFormBody();
		}
		return body;
	}

	private boolean isMultipartRequest() {
		for (Map.Entry<String, Object> object : mBodyParameters) {
			if (isFileValue(object.getValue())) {
				return true;
			}
		}
		return false;
	}

	@NonNull
	private RequestBody getMultipartBody() {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
		bodyBuilder.setType(MULTIPART_MEDIA_TYPE);
		Iterator<Map.Entry<String, Object>> parametersIterator = mBodyParameters.iterator();
		while (parametersIterator.hasNext()) {
			Map.Entry<String, Object> object = parametersIterator.next();
			Object value = object.getValue();
			if (isFileValue(value)) {
				if (value instanceof File) {
					addFile(bodyBuilder, object.getKey(), (File) value);
				} else if (value.getClass().isArray()) {
					addFilesList(bodyBuilder, object.getKey(), Arrays.asList((File[]) value));
				} else if (value instanceof List) {
					addFilesList(bodyBuilder, object.getKey(), (List<File>) value);
				}
				parametersIterator.remove();
			}
		}
		for (Map.Entry<String, Object> object : mBodyParameters) {
			String stringValue = obtainStringValue(object.getValue());
			Logger.debug(object.getKey() + ":", stringValue);
			if (!TextUtils.isEmpty(stringValue)) {
				bodyBuilder.addFormDataPart(object.getKey(), stringValue);
			}
		}
		return bodyBuilder.build();
	}

	/**
	 * Date and Calendar become unix seconds by integer division, e.g. 1,500 ms gives "1". Booleans
	 * become "1" or "0" only when the configuration asks; otherwise they become "true" or "false".
	 * Null returns null, which both body builders skip.
	 */
	protected String obtainStringValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime() / 1000);
		} else if (value instanceof Calendar) {
			return String.valueOf(((Calendar) value).getTimeInMillis() / 1000);
		} else if (value instanceof Boolean && sConfiguration.mCastBooleanToInt) {
			return ((Boolean) value) ? "1" : "0";
		} else {
			return String.valueOf(value);
		}
	}

	private void addFilesList(MultipartBody.Builder builder, String name, List<File> value) {
		for (File file : value) {
			addFile(builder, name, file);
		}
	}

	/**
	 * Null files are skipped. The media type is "image/" plus the extension whatever the content,
	 * e.g. photo.png gives image/png.
	 */
	private void addFile(MultipartBody.Builder builder, String key, File file) {
		if (file != null) {
			Logger.debug(key + ":", file.getName());
			builder.addFormDataPart(key, file.getName(),
					RequestBody.create(MediaType.parse("image/" + getFileExtension(file)), file));
		}
	}

	/**
	 * Takes the text after the last dot, e.g. "a.tar.gz" gives "gz"; with no dot lastIndexOf is
	 * -1, so the whole name is returned.
	 */
	private String getFileExtension(File file) {
		String fileName =file.getName();
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	@NonNull
	private RequestBody getFormBody() {
		FormBody.Builder bodyBuilder = new FormBody.Builder();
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
	 * Called at the start of every task; throwing aborts the request, and the exception reaches
	 * the caller wrapped in RequestException.
	 */
	public interface ConnectionRestriction {
		void onCheckRestriction(Request<?> request) throws ConnectionRestrictionFailedException;
	}
}
