package com.fensator.android.formvalidator.rules;

import java.util.regex.Pattern;

/**
 * The text must match the pattern; a blank text passes only when the rule allows it.
 */
public class RegexRule extends TextRule<RegexRule> {

    private final Pattern pattern;
    private final boolean canBeBlank;

    public RegexRule(String pattern, boolean canBeBlank) {
        this.pattern = Pattern.compile(pattern);
        this.canBeBlank = canBeBlank;
    }

    public RegexRule(String pattern) {
        this(pattern, false);
    }

    @Override
    protected boolean isValid(String text) {
        return (this.canBeBlank && text.trim().isEmpty()) || this.pattern.matcher(text).matches();
    }
}
