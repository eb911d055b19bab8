package com.fensator.android.resttools.rest.exceptions;

/** Ошибка парсинга ответа */
public class ParseException extends RuntimeException {
}
