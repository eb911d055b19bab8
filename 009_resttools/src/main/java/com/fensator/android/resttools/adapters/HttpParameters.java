package com.fensator.android.resttools.adapters;

import android.support.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Parameters of a request: name and value pairs in the order they were put. Putting a name
 * again replaces its value.</p>
 */
public class HttpParameters implements Iterable<Map.Entry<String, Object>> {

    private final Map<String, Object> mParameters = new LinkedHashMap<>();

    public void put(@NonNull String name, Object value) {
        mParameters.put(name, value);
    }

    public void remove(String name) {
        mParameters.remove(name);
    }

    @NonNull
    @Override
    public Iterator<Map.Entry<String, Object>> iterator() {
        return mParameters.entrySet().iterator();
    }
}
