/*
 * Runs request Callables on a fixed-size pool and returns futures that report failures as
 * RequestException. submit wraps each task in a RequestFutureTask. When the task succeeds, fails
 * or is cancelled, FutureTask calls done, which hands that same future to the optional listener.
 * Both get methods translate whatever FutureTask throws, so callers catch a single exception type.
 */
package com.fensator.android.resttools.rest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fensator.android.resttools.rest.exceptions.RequestException;
import com.fensator.android.resttools.rest.listeners.RequestListener;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>Runs request tasks on a pool of threads. Idle threads end after the timeout (0: they are
 * kept).</p>
 */
public class RequestExecutor extends ThreadPoolExecutor {

    public RequestExecutor(int threads, int timeout) {
        // Core and maximum size are equal and the queue has no bound, so the pool never grows past
        // threads; extra tasks wait in the queue.
        super(threads, threads, timeout, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Guarded by timeout > 0 because ThreadPoolExecutor refuses core timeouts with a zero
        // keep-alive; with a positive timeout even core threads end when idle.
        allowCoreThreadTimeOut(timeout > 0);
    }

    /**
     * @param listener called with the future once the task has finished; may be null
     */
    public <T> RequestFuture<T> submit(@NonNull Callable<T> task, @Nullable RequestListener<T> listener) {
        RequestFutureTask<T> future = new RequestFutureTask<>(task, listener);
        execute(future);
        return future;
    }

    private static class RequestFutureTask<T> extends FutureTask<T> implements RequestFuture<T> {

        private final RequestListener<T> mListener;

        RequestFutureTask(Callable<T> task, RequestListener<T> listener) {
            super(task);
            mListener = listener;
        }

        @Override
        protected void done() {
            // done runs on the thread that completes or cancels the task, not on the main thread,
            // so the listener must switch threads itself if it needs to.
            if (mListener != null) {
                mListener.done(this);
            }
        }

        @Override
        public T get() throws RequestException {
            try {
                return super.get();
            } catch (Exception e) {
                throw toRequestException(e);
            }
        }

        @Override
        public T get(long timeout, @NonNull TimeUnit unit) throws RequestException {
            try {
                return super.get(timeout, unit);
            } catch (Exception e) {
                throw toRequestException(e);
            }
        }

        /**
         * The task's own RequestException as it is; any other failure wrapped.
         */
        private static RequestException toRequestException(Exception e) {
            // A RequestException thrown by the task arrives wrapped in ExecutionException and is
            // returned as it is; a TimeoutException or InterruptedException from get is itself the
            // cause and gets wrapped; a cause that is an Error falls back to wrapping e.
            Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            if (cause instanceof RequestException) {
                return (RequestException) cause;
            }
            return new RequestException(cause instanceof Exception ? (Exception) cause : e);
        }
    }
}
