/*
 * Regex rule for two digits, a hyphen and three digits, so "12-345" passes.
 */
package com.fensator.android.formvalidator.rules;

public class PostcodeRule extends RegexRule {

    public final static String POSTCODE_PATTERN = "^[0-9]{2}-[0-9]{3}$";

    public PostcodeRule(boolean canBeBlank) {
        super(POSTCODE_PATTERN, canBeBlank);
    }

    public PostcodeRule() {
        super(POSTCODE_PATTERN);
    }
}
