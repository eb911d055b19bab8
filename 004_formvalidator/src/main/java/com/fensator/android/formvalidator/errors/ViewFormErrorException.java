package com.fensator.android.formvalidator.errors;

import android.support.annotation.NonNull;

/**
 * Thrown by a rule whose view fails it; carries the error to report.
 */
public class ViewFormErrorException extends Exception {

    @NonNull
    private final ViewFormError formError;

    public ViewFormErrorException(@NonNull ViewFormError formError) {
        super(formError.getMessage());
        this.formError = formError;
    }

    @NonNull
    public ViewFormError getFormError() {
        return this.formError;
    }
}
