package com.fensator.android.resttools.rest;

/**
 * <p>Marker interface for requests which should handle user authorization tokens.</p>
 *
 * @see Request#checkTokenValidity()
 */
public interface TokenRequest {
}
