/*
 * Callback that receives the RequestException raised when a request fails.
 */
package com.fensator.android.resttools.rest;

import com.fensator.android.resttools.rest.exceptions.RequestException;

public interface ErrorCallback {
	void onError(RequestException e);
}
