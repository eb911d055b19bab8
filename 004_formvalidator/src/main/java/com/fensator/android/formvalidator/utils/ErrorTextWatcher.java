/*
 * Clears the error shown on a TextView as soon as its text is edited, including the error of an
 * enclosing TextInputLayout, whose error display is also switched off.
 */
package com.fensator.android.formvalidator.utils;

import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewParent;
import android.widget.TextView;

public class ErrorTextWatcher implements TextWatcher {

    @NonNull
    protected TextView textView;

    public ErrorTextWatcher(@NonNull TextView view) {
        this.textView = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        this.textView.setError(null);
        ViewParent viewParent = this.textView.getParent();
        if (viewParent instanceof TextInputLayout) {
            ((TextInputLayout) viewParent).setError(null);
            ((TextInputLayout) viewParent).setErrorEnabled(false);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ErrorTextWatcher) {
            return this.textView.equals(((ErrorTextWatcher) o).textView);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return this.textView.hashCode();
    }
}
