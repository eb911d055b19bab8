/*
 * Gives text rules a common check. checkInstance refuses any view that is not a TextView, which
 * keeps the cast in checkView valid, and checkView reports a failed isValid as an error built from
 * the view's id, its tag and the rule's message.
 */
package com.fensator.android.formvalidator.rules;

import android.view.View;
import android.widget.TextView;

import com.fensator.android.formvalidator.errors.ViewFormError;
import com.fensator.android.formvalidator.errors.ViewFormErrorException;

/**
 * Base of the rules that check the text of a TextView.
 */
abstract class TextRule<T extends TextRule<T>> extends Rule<T> {

    @Override
    protected void checkInstance(View view) throws IllegalArgumentException {
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " works only on a TextView");
        }
    }

    @Override
    protected void checkView(View view) throws ViewFormErrorException {
        if (!isValid(((TextView) view).getText().toString())) {
            // The tag must be a String, or this cast fails.
            throw new ViewFormErrorException(new ViewFormError(view.getId(), (String) view.getTag(), this.message));
        }
    }

    protected abstract boolean isValid(String text);
}
