/*
 * Compares the view's text, case-sensitively, with another TextView's current text or with a fixed
 * value turned into text by String.valueOf, so 42 matches the text 42.
 */
package com.fensator.android.formvalidator.rules;

import android.view.View;
import android.widget.TextView;

/**
 * The text must equal the other view's text, or the given value as text.
 */
public class EqualsRule extends TextRule<EqualsRule> {

    private View compareView;
    private Object compareValue;

    public EqualsRule(View compareView) {
        this.compareView = compareView;
    }

    public EqualsRule(Object compareValue) {
        this.compareValue = compareValue;
    }

    @Override
    protected boolean isValid(String text) {
        Object other = this.compareView != null ? ((TextView) this.compareView).getText().toString() : String.valueOf(this.compareValue);
        return isEqual(text, other);
    }

    /**
     * Equality that allows null; it is protected so a subclass can change the comparison.
     */
    protected boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
