/*
 * Callback for a batch of requests: done gets the futures keyed by integer id and may throw, and
 * fail gets a failure with its id.
 */
package com.fensator.android.resttools.rest.listeners;

import android.support.annotation.NonNull;

import com.fensator.android.resttools.rest.RequestFuture;
import com.fensator.android.resttools.rest.exceptions.RequestException;

import java.util.Map;

public interface PoolRequestListener {

	void done(@NonNull Map<Integer, RequestFuture> futureMap) throws RequestException;

	boolean fail(RequestException e, int id);

}
