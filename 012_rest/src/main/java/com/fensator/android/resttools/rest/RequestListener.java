package com.fensator.android.resttools.rest;

import android.support.annotation.NonNull;

public interface RequestListener<T> {
    /**
     * @param task Task instance. Use this to obtain result by calling get(). RequestException can be expected during execution
     */
    void done(@NonNull RequestFuture<T> task);
}
