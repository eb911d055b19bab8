/*
 * Checked exception with the four usual Exception constructors, forwarding message and cause.
 * IUserService.refreshToken declares it for a failed token refresh.
 */
package com.fensator.android.resttools.rest.exceptions;

public class RefreshTokenException extends Exception {
    public RefreshTokenException() {
    }

    public RefreshTokenException(String detailMessage) {
        super(detailMessage);
    }

    public RefreshTokenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RefreshTokenException(Throwable throwable) {
        super(throwable);
    }
}
