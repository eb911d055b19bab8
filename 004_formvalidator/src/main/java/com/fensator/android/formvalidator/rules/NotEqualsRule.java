/*
 * Reuses EqualsRule with its equality test inverted, comparing against another view's value or a
 * fixed value.
 */
package com.fensator.android.formvalidator.rules;

import android.view.View;

public class NotEqualsRule extends EqualsRule {

    public NotEqualsRule(View compareView) {
        super(compareView);
    }

    public NotEqualsRule(Object compareValue) {
        super(compareValue);
    }

    @Override
    protected boolean isEqual(Object a, Object b) {
        return !super.isEqual(a, b);
    }
}
