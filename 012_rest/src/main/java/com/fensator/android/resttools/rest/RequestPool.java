package com.fensator.android.resttools.rest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fensator.android.resttools.rest.exceptions.RequestException;
import com.fensator.android.resttools.rest.listeners.RequestListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestPool {
    private Map<Integer, Request> mRequestPool = new LinkedHashMap<>();
    private Map<Integer, PostTask> mPostTaskMap = new LinkedHashMap<>();
    private boolean mExecuted;
    private boolean mThrowIfAnyFails = true;
    private RequestExecutor mExecutor;
    private Iterator<Map.Entry<Integer, Request>> mExecuteIterator;
    private RequestPoolListener mListener;
    private Map<Integer, RequestFuture> mDoneTasks = new LinkedHashMap<>();
    private Map.Entry<Integer, Request> mCurrentExecutedTask;

    public RequestPool() {
        mExecutor = new RequestExecutor(1, 0);
    }

    /**
     * @param request Request instance. Use separate instance for each request.
     * @return this (for method chaining)
     */
    public RequestPool addTask(@NonNull Request request, int requestCode) {
        return addTask(request, requestCode, null);
    }

    /**
     * @param request  Request instance. Use separate instance for each request.
     * @param postTask PostTask instance to use execution result before start next task.
     * @return this (for method chaining)
     */
    public RequestPool addTask(@NonNull Request request, int requestCode, @Nullable PostTask postTask) {
        if (mExecuted) {
            throw new IllegalStateException("New task cannot be added to the pool after executing.");
        }
        if (mRequestPool.containsKey(requestCode)) {
            throw new IllegalArgumentException("Task with this requestCode (" + requestCode + ")is already added.");
        }
        mRequestPool.put(requestCode, request);
        if (postTask != null) mPostTaskMap.put(requestCode, postTask);
        return this;
    }

    /**
     * @param throwIfAnyFails fails fast when any of request throws exception
     * @return this (for method chaining)
     */
    public RequestPool setThrowIfAnyFails(boolean throwIfAnyFails) {
        this.mThrowIfAnyFails = throwIfAnyFails;
        return this;
    }

    public void execute(RequestPoolListener listener) {
        if (mExecuted) throw new IllegalStateException("Already executed.");
        mExecuted = true;
        mExecuteIterator = mRequestPool.entrySet().iterator();
        this.mListener = listener;
        executeNext();
    }

    private void executeNext() {
        if (mExecuteIterator.hasNext()) {
            mCurrentExecutedTask = mExecuteIterator.next();
            mExecutor.submit(mCurrentExecutedTask.getValue().createRequestTask(), mRequestListener);
        } else {
            if (mListener != null) mListener.done(mDoneTasks);
        }
    }

    private RequestListener mRequestListener = new RequestListener() {
        @Override
        public void done(@NonNull RequestFuture task) {
            if (mThrowIfAnyFails)
                try {
                    task.get();
                } catch (RequestException e) {
                    if (mListener != null) mListener.fail(task);
                    return;
                }
            mDoneTasks.put(mCurrentExecutedTask.getKey(), task);
            if (mPostTaskMap.containsKey(mCurrentExecutedTask.getKey()))
                mPostTaskMap.get(mCurrentExecutedTask.getKey()).onPost(task);
            executeNext();
        }
    };

    public interface PostTask {
        /**
         * Use this event to process result or post this data to activity
         *
         * @param task Task instance. Use this to obtain result by calling get(). RequestException can be expected during execution
         */
        void onPost(RequestFuture task);
    }
}
