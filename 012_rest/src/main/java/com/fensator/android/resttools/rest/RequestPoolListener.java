package com.fensator.android.resttools.rest;

import android.support.annotation.NonNull;

import java.util.Map;

public interface RequestPoolListener {
    /**
     * @param doneTasks Map of task instances. Use this to obtain results by calling get(). RequestException can be expected during execution
     */
    void done(@NonNull Map<Integer, RequestFuture> doneTasks);

    /**
     * Called when setThrowIfAnyFails in RequestPool was set to true and any of requests throws exception during execution
     *
     * @param task failed task
     */
    void fail(RequestFuture task);
}
