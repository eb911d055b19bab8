package com.fensator.android.resttools.rest.listeners;

import android.support.annotation.NonNull;

import com.fensator.android.resttools.rest.RequestFuture;
import com.fensator.android.resttools.rest.exceptions.RequestException;

import java.util.Map;

/** Слушатель для группы запросов */
public interface RequestPoolListener {
    /**
     * Все запросы завершены успешно
     *
     * @param requestList Список запросов. Можно получить данные ответов
     */
    void done(@NonNull Map<Integer, RequestFuture> requestList) throws RequestException;

    /**
     * Запросы завершились с ошибкой
     *
     * @param e Произошедшая ошибка
     * @param appCode Код ошибки. Определяется разработчиком.
     */
    boolean fail(RequestException e, int appCode);
}
