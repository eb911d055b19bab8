/*
 * Regex rule accepting an optional leading plus and then 9 to 12 digits, so "+123456789" passes.
 */
package com.fensator.android.formvalidator.rules;

public class PhoneRule extends RegexRule {

    public final static String PHONE_PATTERN = "^[+]?[0-9]{9,12}$";

    public PhoneRule(boolean canBeBlank) {
        super(PHONE_PATTERN, canBeBlank);
    }

    public PhoneRule() {
        super(PHONE_PATTERN);
    }
}
