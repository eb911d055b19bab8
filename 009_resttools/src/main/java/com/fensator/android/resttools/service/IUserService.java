package com.fensator.android.resttools.service;

import com.fensator.android.resttools.model.Token;
import com.fensator.android.resttools.rest.exceptions.RefreshTokenException;

/**
 * Token refresh failure is signalled by a checked RefreshTokenException rather than by a return
 * value.
 */
public interface IUserService {
    /** Выполнен ли вход в пользовательскую учетную запись */
    boolean isLogged();

    /** Действителен ли токен авторизации */
    boolean isTokenValid();

    /**
     * Обновить токен авторизации.
     *
     * @throws RefreshTokenException
     *         возникает если не удалось обновить токен авторизации
     */
    void refreshToken() throws RefreshTokenException;

    Token getToken();

    /** Выйти из пользовательского аккаунта. */
    void logout();
}
