package com.fensator.android.resttools.rest;

import android.support.annotation.NonNull;

import com.fensator.android.resttools.rest.exceptions.RequestException;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * <p>Definition of Future for executed <code>Request</code> Allows to retrieve response and errors.
 * Extend base concurrent <code>Future</code> with managed and thrown Exceptions for
 * <code>Request</code> execution.
 *
 */
public interface RequestFuture<V> extends Future<V> {

    /**
     * @return response object
     * @throws RequestException when error occurs during execution.
     */
    @Override
    V get() throws RequestException;

    /**
     * @param timeout expected timeout
     * @param unit    for timeout
     * @return retrieved result in waiting timeout period
     * @throws RequestException when error occurs during execution.
     */
    @Override
    V get(long timeout, @NonNull TimeUnit unit) throws RequestException;
}
