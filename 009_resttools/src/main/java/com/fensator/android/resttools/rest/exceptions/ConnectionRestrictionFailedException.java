/*
 * Checked exception carrying no state of its own: each of its four constructors passes the
 * message, the cause or both straight to Exception.
 */
package com.fensator.android.resttools.rest.exceptions;

public class ConnectionRestrictionFailedException extends Exception {
    public ConnectionRestrictionFailedException() {
    }

    public ConnectionRestrictionFailedException(String detailMessage) {
        super(detailMessage);
    }

    public ConnectionRestrictionFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ConnectionRestrictionFailedException(Throwable throwable) {
        super(throwable);
    }
}
