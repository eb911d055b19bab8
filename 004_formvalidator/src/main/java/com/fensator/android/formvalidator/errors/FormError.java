package com.fensator.android.formvalidator.errors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An error of one form field: a code, the field's tag and the message to show.
 */
public class FormError {

    private int code;
    @Nullable
    private String fieldTag;
    @NonNull
    private String message;

    public FormError(int code, @Nullable String fieldTag, @NonNull String message) {
        this.code = code;
        this.fieldTag = fieldTag;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    @Nullable
    public String getFieldTag() {
        return this.fieldTag;
    }

    @NonNull
    public String getMessage() {
        return this.message;
    }
}
