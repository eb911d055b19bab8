/*
 * Drives app-style Request subclasses against a MockWebServer. Each test queues canned answers,
 * runs requests through execute, and checks the parsed results, the RequestExceptions raised and
 * the HTTP requests the server recorded. setUp points the shared RestConfiguration at the server
 * and resets the static UserService instance, because both outlive a single test. Covered cases
 * are response parsing, error bodies, local failures, URL and body parameters, user tokens,
 * connection restrictions, basic authorization and a missing configuration.
 */
package com.fensator.android.resttools.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fensator.android.resttools.model.Token;
import com.fensator.android.resttools.rest.exceptions.BaseErrorResponse;
import com.fensator.android.resttools.rest.exceptions.ConnectionRestrictionFailedException;
import com.fensator.android.resttools.rest.exceptions.RefreshTokenException;
import com.fensator.android.resttools.rest.exceptions.RequestException;
import com.fensator.android.resttools.rest.listeners.RequestListener;
import com.fensator.android.resttools.service.IUserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /**
     * Public with public fields so Jackson can fill it from bodies such as
     * {"name":"pen","count":3}.
     */
    public static class Item {
        public String name;
        public int count;
    }

    /** An app's request: GET items/{id}, or a POST of its body parameters when it has some. */
    static class ItemRequest extends Request<Item> {
        final Object[] urlParameters;
        final Object[] bodyParameters;

        /**
         * In urlParameters a String is a name followed by its value, and any other object is put
         * on its own; bodyParameters hold name/value pairs.
         */
        ItemRequest(Object[] urlParameters, Object... bodyParameters) {
            this.urlParameters = urlParameters;
            this.bodyParameters = bodyParameters;
        }

        ItemRequest() {
            this(new Object[0]);
        }

        @Override
        protected void prepareRequest() {
            setUrlSegments("items", "1");
            for (int i = 0; i < urlParameters.length; i++) {
                if (urlParameters[i] instanceof String) {
                    // ++i uses up the value after the name, so {"q","pen",filter} puts q=pen and
                    // then the whole Filter.
                    putUrlParameter((String) urlParameters[i], urlParameters[++i]);
                } else {
                    // A non-String goes in whole; the URL test shows a Filter spreading into page
                    // and sort while its static field is left out.
                    putUrlParameter(urlParameters[i]);
                }
            }
            for (int i = 0; i < bodyParameters.length; i += 2) {
                // Expects an even count, with each name at an even index and its value right after
                // it.
                putParameter((String) bodyParameters[i], bodyParameters[i + 1]);
            }
        }

        @Override
        protected Response request() throws IOException {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(getUrl());
            // Only requests with body parameters are sent as POST; all others stay GET.
            if (bodyParameters.length > 0) {
                builder.post(getRequestBody());
            }
            return mHttpClient.newCall(builder.build()).execute();
        }
    }

    static class ItemListRequest extends ItemRequest {
        @Override
        protected TypeReference<?> getParameterType() {
            return new TypeReference<List<Item>>() {
            };
        }
    }

    /**
     * Marked as a TokenRequest, so the tests expect it to carry the user's token as access_token
     * in the URL.
     */
    static class TokenItemRequest extends ItemRequest implements TokenRequest {
        @Override
        protected TypeReference<?> getParameterType() {
            return new TypeReference<Item>() {
            };
        }
    }

    public static class UserService implements IUserService {
        /**
         * One shared instance with mutable fields, so tests can steer login, token validity and
         * refresh outcome; setUp restores the defaults.
         */
        static final UserService INSTANCE = new UserService();
        boolean logged = true;
        boolean valid = true;
        boolean refreshFails;
        int refreshes;
        boolean loggedOut;
        String token = "old";

        static UserService getInstance() {
            return INSTANCE;
        }

        @Override
        public boolean isLogged() {
            return logged;
        }

        @Override
        public boolean isTokenValid() {
            return valid;
        }

        /**
         * Counts calls; on success it swaps the token to "new" and marks it valid, so the request
         * that follows shows the new token.
         */
        @Override
        public void refreshToken() throws RefreshTokenException {
            refreshes++;
            if (refreshFails) {
                throw new RefreshTokenException("expired");
            }
            token = "new";
            valid = true;
        }

        @Override
        public Token getToken() {
            return new Token() {
                @Override
                public String getToken() {
                    return token;
                }
            };
        }

        @Override
        public void logout() {
            loggedOut = true;
        }
    }

    /**
     * Custom error body shape: the message comes from the "detail" key instead of "message".
     */
    public static class ApiError extends BaseErrorResponse {
        public String detail;

        @Override
        public String getMessage() {
            return detail;
        }
    }

    public static class Filter {
        int page = 2;
        String sort = "name";
        /**
         * Static, so it is expected to stay out of the URL.
         */
        static int ignored = 1;
    }

    private MockWebServer server;
    private RestConfiguration configuration;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        // Every request goes to the mock server's host and port, with a 5000 ms timeout.
        configuration = new RestConfiguration().setApiHost(server.getHostName()).setApiPort(server.getPort()).setTimeout(5000);
        Request.setRestConfiguration(configuration);
        // The UserService singleton is static, so the token test's changes would otherwise carry
        // into other tests.
        UserService.INSTANCE.logged = true;
        UserService.INSTANCE.valid = true;
        UserService.INSTANCE.refreshFails = false;
        UserService.INSTANCE.refreshes = 0;
        UserService.INSTANCE.loggedOut = false;
        UserService.INSTANCE.token = "old";
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Returns the exception thrown by get, waiting at most 5 seconds, and fails the test if the
     * request succeeds.
     */
    private static RequestException failure(Request<?> request) {
        try {
            request.execute().get(5, TimeUnit.SECONDS);
        } catch (RequestException e) {
            return e;
        }
        throw new AssertionError("request did not fail");
    }

    @Test
    public void executeParsesTheBodyIntoTheRequestsType() throws Exception {
        // Five answers are served in order; each request below takes the next one.
        server.enqueue(new MockResponse().setBody("{\"name\":\"pen\",\"count\":3}"));
        server.enqueue(new MockResponse().setBody("[{\"name\":\"a\"},{\"name\":\"b\"}]"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"cup\"}"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"name\":\"made\"}"));
        server.enqueue(new MockResponse().setResponseCode(204));

        Item item = new ItemRequest().execute().get();
        assertEquals("pen", item.name);
        assertEquals(3, item.count);
        // The path comes from setUrlSegments("items","1") alone, since there are no URL
        // parameters.
        assertEquals("/items/1", server.takeRequest().getPath());

        Object list = new ItemListRequest().execute().get();
        // The list type is chosen at run time, so the result is typed Object and cast here.
        assertEquals("b", ((List<Item>) list).get(1).name);

        final CountDownLatch finished = new CountDownLatch(1);
        final AtomicReference<RequestFuture<Item>> done = new AtomicReference<>();
        // The listener runs on a pool thread; the latch lets the test wait up to 5 seconds for it.
        RequestFuture<Item> future = new ItemRequest().execute(new RequestListener<Item>() {
            @Override
            public void done(RequestFuture<Item> requester) {
                done.set(requester);
                finished.countDown();
            }
        });
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        // The listener receives the very future that execute returned, already done.
        assertSame(future, done.get());
        assertTrue(done.get().isDone());
        assertEquals("cup", done.get().get().name);

        // A 201 answer parses like 200, and the 204 without a body gives null.
        assertEquals("made", new ItemRequest().execute().get().name);
        assertNull(new ItemRequest().execute().get());
    }

    @Test
    public void errorAnswerCarriesTheBodysErrorAndStatus() {
        // The HTTP status wins over the body: getStatusCode is 422 although the body says
        // status_code 1, and the unknown "extra" key is ignored.
        server.enqueue(new MockResponse().setResponseCode(422).setBody(
                "{\"name\":\"invalid\",\"message\":\"Bad input\",\"code\":7,\"status_code\":1,\"errors\":{\"email\":[\"required\"]},\"extra\":true}"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"errors\":{\"id\":[\"unknown\"]}}"));

        RequestException e = failure(new ItemRequest());
        assertEquals("Bad input", e.getMessage());
        assertEquals(7, e.getCode());
        assertEquals(422, e.getStatusCode());
        assertArrayEquals(new String[]{"required"}, e.getErrors().get("email"));
        assertTrue(e.isResponseError());
        // toString is the message, a newline, then each error as name: [messages].
        assertEquals("Bad input\nemail: [required]", e.toString());

        RequestException withoutMessage = failure(new ItemRequest());
        // With no message in the body the string starts with the newline.
        assertEquals("\nid: [unknown]", withoutMessage.toString());

        // The new error class applies to later requests; ApiError takes its message from "detail".
        configuration.setErrorResponseClass(ApiError.class);
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"detail\":\"Server down\"}"));
        RequestException custom = failure(new ItemRequest());
        assertEquals("Server down", custom.getMessage());
        assertEquals(500, custom.getStatusCode());
    }

    @Test
    public void localFailuresAreConnectionErrors() throws IOException {
        // The body is delayed 2 s while get waits only 50 ms, so the timeout becomes status
        // TIMEOUT and counts as a connection error.
        server.enqueue(new MockResponse().setBody("{}").setBodyDelay(2, TimeUnit.SECONDS));
        try {
            new ItemRequest().execute().get(50, TimeUnit.MILLISECONDS);
            fail();
        } catch (RequestException e) {
            assertEquals(RequestException.TIMEOUT, e.getStatusCode());
            assertTrue(e.isConnectionError());
        }

        // The constructor maps an InterruptedException to INTERRUPTED directly.
        assertEquals(RequestException.INTERRUPTED, new RequestException(new InterruptedException("stop")).getStatusCode());

        // With the server shut down the connection fails, giving UNKNOWN with an empty errors map.
        server.shutdown();
        RequestException e = failure(new ItemRequest());
        assertTrue(e.isConnectionError());
        assertEquals(RequestException.UNKNOWN, e.getStatusCode());
        assertTrue(e.getErrors().isEmpty());
    }

    @Test
    public void parametersGoIntoTheUrlAndTheBody() throws Exception {
        // Booleans are sent as 1 or 0, as flag=1 below shows.
        configuration.setCastBooleanToInt();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(2000000);
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));

        // The Date of 1234000 ms goes out as 1234 and the Calendar of 2000000 ms as 2000, both in
        // seconds; the null value is dropped, and the Filter adds page=2&sort=name after q=pen.
        new ItemRequest(new Object[]{"q", "pen", new Filter()}, "name", "Al", "when", new Date(1234000),
                "due", calendar, "flag", true, "empty", null).execute().get();
        RecordedRequest form = server.takeRequest();
        assertEquals("/items/1?q=pen&page=2&sort=name", form.getPath());
        assertTrue(form.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=Al&when=1234&due=2000&flag=1", form.getBody().readUtf8());

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{7});
        // A File parameter switches the body to multipart; the part names the file and carries
        // image/jpg for this .jpg.
        new ItemRequest(new Object[0], "photo", photo, "title", "Me").execute().get();
        RecordedRequest multipart = server.takeRequest();
        assertTrue(multipart.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = multipart.getBody().readUtf8();
        assertTrue(body.contains("filename=\"" + photo.getName() + "\""));
        assertTrue(body.contains("Content-Type: image/jpg"));
        assertTrue(body.contains("name=\"title\""));
        photo.delete();

        server.enqueue(new MockResponse().setBody("{}"));
        // An int array and an empty File array keep form encoding, since no file part is added.
        new ItemRequest(new Object[0], "ids", new int[]{1, 2}, "photos", new File[0]).execute().get();
        assertTrue(server.takeRequest().getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void tokenRequestsCarryAndRefreshTheUsersToken() throws Exception {
        // Without a user service class the token request fails before any network call, with an
        // IllegalArgumentException as cause.
        RequestException unconfigured = failure(new TokenItemRequest());
        assertTrue(unconfigured.getCause() instanceof IllegalArgumentException);
        assertTrue(unconfigured.getCause().getMessage().startsWith("Request is not properly configured"));
        assertEquals(0, server.getRequestCount());

        configuration.setUserServiceClass(UserService.class);
        UserService user = UserService.INSTANCE;
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }

        new TokenItemRequest().execute().get();
        // The user's token goes into the query as access_token.
        assertEquals("/items/1?access_token=old", server.takeRequest().getPath());

        // An invalid token triggers one refresh, and the request then carries "new".
        user.valid = false;
        new TokenItemRequest().execute().get();
        assertEquals(1, user.refreshes);
        assertEquals("/items/1?access_token=new", server.takeRequest().getPath());

        // A logged-out user gets no refresh, yet the request is still sent, which brings the
        // server count to 3.
        user.logged = false;
        user.valid = false;
        new TokenItemRequest().execute().get();
        assertEquals(1, user.refreshes);

        // A failing refresh becomes the cause, logs the user out and sends nothing, so the count
        // stays at 3.
        user.logged = true;
        user.refreshFails = true;
        RequestException e = failure(new TokenItemRequest());
        assertTrue(e.getCause() instanceof RefreshTokenException);
        assertTrue(user.loggedOut);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void failedConnectionRestrictionStopsTheRequest() {
        // The restriction runs before any network call; its exception becomes the cause and the
        // server sees nothing.
        configuration.setConnectionRestriction(new Request.ConnectionRestriction() {
            @Override
            public void onCheckRestriction(Request<?> request) throws ConnectionRestrictionFailedException {
                throw new ConnectionRestrictionFailedException("offline");
            }
        });

        RequestException e = failure(new ItemRequest());
        assertTrue(e.getCause() instanceof ConnectionRestrictionFailedException);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void authorizationAnswersABasicChallenge() throws Exception {
        // Credentials are sent only after a 401 challenge: the first request has no Authorization
        // header, and the retry carries Basic credentials built from the configured pair.
        configuration.setAuthorization("user", "secret");
        server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"api\""));
        server.enqueue(new MockResponse().setBody("{\"name\":\"ok\"}"));

        assertEquals("ok", new ItemRequest().execute().get().name);
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertEquals("Basic dXNlcjpzZWNyZXQ=", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void requestWithoutConfigurationIsRefused() {
        // With no configuration set, even constructing a request throws IllegalArgumentException.
        Request.setRestConfiguration(null);
        try {
            new ItemRequest();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
