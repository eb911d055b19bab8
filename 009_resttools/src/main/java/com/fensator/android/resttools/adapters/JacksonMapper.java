/*
 * Keeps one ObjectMapper for the process and hands out ObjectReaders bound to a class or a generic
 * TypeReference. Jackson readers are immutable, so request threads can share them.
 */
package com.fensator.android.resttools.adapters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

/**
 * <p>One Jackson mapper shared by all requests.</p>
 */
public class JacksonMapper {

    private static final JacksonMapper sInstance = new JacksonMapper();

    private final ObjectMapper mMapper = new ObjectMapper();

    private JacksonMapper() {
    }

    public static JacksonMapper getInstance() {
        return sInstance;
    }

    public ObjectReader getReaderFor(Class<?> type) {
        return mMapper.readerFor(type);
    }

    public ObjectReader getReaderFor(TypeReference<?> type) {
        return mMapper.readerFor(type);
    }
}
