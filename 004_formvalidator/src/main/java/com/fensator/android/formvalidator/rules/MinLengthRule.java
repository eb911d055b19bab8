/*
 * Length rule with only a lower bound; the upper is null.
 */
package com.fensator.android.formvalidator.rules;

public class MinLengthRule extends LengthRule {

    public MinLengthRule(int minLength) {
        super(minLength, null);
    }
}
