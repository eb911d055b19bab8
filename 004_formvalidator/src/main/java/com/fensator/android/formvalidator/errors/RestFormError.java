/*
 * Holds an error that came back with a status string, alongside the code, field tag and message
 * passed on to FormError.
 */
package com.fensator.android.formvalidator.errors;

import android.support.annotation.NonNull;

public class RestFormError extends FormError {

    @NonNull
    private String status;

    /**
     * Short form: code 0 and no field tag.
     */
    public RestFormError(@NonNull String status, @NonNull String message) {
        this(status, 0, null, message);
    }

    public RestFormError(@NonNull String status, int code, String fieldTag, @NonNull String message) {
        super(code, fieldTag, message);
        this.status = status;
    }

    @NonNull
    public String getStatus() {
        return this.status;
    }

}
