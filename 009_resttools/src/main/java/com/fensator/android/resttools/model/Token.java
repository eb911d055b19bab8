package com.fensator.android.resttools.model;

/**
 * <p>Bean definition for access token used by
 * {@link com.fensator.android.resttools.service.IUserService}.</p>
 */
public interface Token {

    /**
     * Raw token string, which Request appends to the URL as access_token for token requests.
     */
    String getToken();
}
