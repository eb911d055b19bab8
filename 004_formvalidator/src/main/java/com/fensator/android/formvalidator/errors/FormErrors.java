package com.fensator.android.formvalidator.errors;

import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * The errors of one validation run, in the order they were found.
 */
public class FormErrors extends ArrayList<FormError> {

    public boolean hasErrors() {
        return !isEmpty();
    }

    public boolean hasErrors(@Nullable String fieldTag) {
        for (FormError error : this) {
            if (fieldTag != null && fieldTag.equals(error.getFieldTag())) {
                return true;
            }
        }
        return false;
    }
}
