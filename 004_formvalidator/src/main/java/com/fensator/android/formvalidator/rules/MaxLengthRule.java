/*
 * Length rule with only an upper bound; the lower is null.
 */
package com.fensator.android.formvalidator.rules;

public class MaxLengthRule extends LengthRule {

    public MaxLengthRule(int maxLength) {
        super(null, maxLength);
    }

}
