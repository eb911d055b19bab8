/*
 * Runs RequestPool against a local MockWebServer. Each test queues canned JSON responses and
 * builds a pool of ItemRequest tasks keyed by integer ids, then runs it with the shared listener.
 * The listener stores either the map of finished futures or the single failed future, then
 * releases a one-count latch. The tests wait on that latch before checking the results and the
 * requests the server received.
 */
package com.fensator.android.resttools.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensator.android.resttools.rest.exceptions.RequestException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RequestPoolTest {

    public static class Item {
        public String name;
    }

    /** An app's request: GET items/{name}. */
    static class ItemRequest extends Request<Item> {
        /**
         * Last URL segment: prepareRequest puts it after items, so the name a is sent as /items/a.
         */
        final String name;

        ItemRequest(String name) {
            this.name = name;
        }

        @Override
        protected void prepareRequest() {
            setUrlSegments("items", name);
        }

        @Override
        protected Response request() throws IOException {
            // Executes synchronously on the calling thread with the inherited client, using the
            // URL built from the segments set in prepareRequest.
            return mHttpClient.newCall(new okhttp3.Request.Builder().url(getUrl()).build()).execute();
        }
    }

    private MockWebServer server;
    /**
     * With a count of one, whichever of done or fail comes first releases the waiting test.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private Map<Integer, RequestFuture> done;
    private RequestFuture failed;
    private final RequestPoolListener listener = new RequestPoolListener() {
        @Override
        public void done(Map<Integer, RequestFuture> doneTasks) {
            done = doneTasks;
            finished.countDown();
        }

        @Override
        public void fail(RequestFuture task) {
            failed = task;
            finished.countDown();
        }
    };

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        // The configuration is static, so every request made afterwards goes to this test's server
        // and port.
        Request.setRestConfiguration(new RestConfiguration().setApiHost(server.getHostName()).setApiPort(server.getPort()).setTimeout(5000));
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void runsRequestsInOrderAndHandsOverEveryFuture() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"first\"}"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"second\"}"));
        final List<String> seen = new ArrayList<>();

        new RequestPool()
                .addTask(new ItemRequest("a"), 10, new RequestPool.PostTask() {
                    @Override
                    public void onPost(RequestFuture task) {
                        // The count read here is 1, which shows the post task for id 10 runs after
                        // the first call returns and before the second is sent.
                        seen.add(server.getRequestCount() + ":" + ((Item) get(task)).name);
                    }
                })
                .addTask(new ItemRequest("b"), 20)
                .execute(listener);

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals("1:first", seen.get(0));
        assertEquals("/items/a", server.takeRequest().getPath());
        assertEquals("/items/b", server.takeRequest().getPath());
        assertEquals("first", ((Item) done.get(10).get()).name);
        assertEquals("second", ((Item) done.get(20).get()).name);
    }

    /**
     * Wraps the checked RequestException so it can be thrown from onPost, which declares none.
     */
    private static Object get(RequestFuture task) {
        try {
            return task.get();
        } catch (RequestException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failingRequestStopsThePool() throws Exception {
        // Only one response is queued, for the first task, which fails with status 500.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"message\":\"down\"}"));

        new RequestPool().setThrowIfAnyFails(true)
                .addTask(new ItemRequest("a"), 1)
                .addTask(new ItemRequest("b"), 2)
                .execute(listener);

        assertTrue(finished.await(5, TimeUnit.SECONDS));
        // With setThrowIfAnyFails set, the listener gets fail instead of done, so the map stays
        // null.
        assertNull(done);
        try {
            failed.get();
            fail();
        } catch (RequestException e) {
            assertEquals(500, e.getStatusCode());
        }
        // The pause gives any further task time to reach the server; a count of 1 shows task 2 was
        // never sent.
        Thread.sleep(100);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void addingAfterExecuteOrTwiceIsRefused() {
        RequestPool pool = new RequestPool().addTask(new ItemRequest("a"), 1);
        try {
            // Id 1 is already taken, so the duplicate is refused with IllegalArgumentException.
            pool.addTask(new ItemRequest("b"), 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        server.enqueue(new MockResponse().setBody("{}"));
        // A null listener is accepted here; once execute has run, the pool refuses new tasks with
        // IllegalStateException.
        pool.execute(null);
        try {
            pool.addTask(new ItemRequest("c"), 2);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
