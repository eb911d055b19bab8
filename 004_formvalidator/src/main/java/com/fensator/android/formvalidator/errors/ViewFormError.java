/*
 * Error for one view: its id goes to FormError as the code, with an optional type tag.
 */
package com.fensator.android.formvalidator.errors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ViewFormError extends FormError {

    public ViewFormError(int viewId, @Nullable String typeTag, @NonNull String message) {
        super(viewId, typeTag, message);
    }

}
