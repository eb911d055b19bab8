package com.fensator.android.resttools.rest.listeners;

import android.support.annotation.NonNull;

import com.fensator.android.resttools.rest.RequestFuture;

/**
 * Общий слушатель запроса
 *
 * @param <T> тип возвращаемых данных
 */
public interface RequestListener<T> {
    /**
     * Запрос выполнен
     *
     * @param requester Экземпляр RequestFuture. Через него обычно получают результат выполнения запроса.
     */
    void done(@NonNull RequestFuture<T> requester);
}
