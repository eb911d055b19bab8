package com.fensator.android.resttools.adapters;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * <p>Puts a value into request parameters. Under a name the value goes in as it is; with an empty
 * name every instance field of the value goes in under its own field name.</p>
 */
public class ReflectHttpUrlEncodedSerializer<Model> implements HttpUrlEncodedSerializer<Model> {

    private final String mName;

    public ReflectHttpUrlEncodedSerializer(String name) {
        mName = name;
    }

    @Override
    public HttpParameters serializeModel(Model model, @Nullable HttpParameters parameters) {
        if (parameters == null) {
            parameters = new HttpParameters();
        }
        if (!TextUtils.isEmpty(mName)) {
            parameters.put(mName, model);
            return parameters;
        }
        for (Class<?> type = model == null ? Object.class : model.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    try {
                        parameters.put(field.getName(), field.get(model));
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException("Cannot read field " + field.getName(), e);
                    }
                }
            }
        }
        return parameters;
    }
}
