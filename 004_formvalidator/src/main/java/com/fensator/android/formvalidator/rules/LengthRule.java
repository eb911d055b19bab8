package com.fensator.android.formvalidator.rules;

import android.support.annotation.Nullable;

/**
 * The text's length must lie within the bounds; a null bound leaves that side open.
 */
public class LengthRule extends TextRule<LengthRule> {

    @Nullable
    private final Integer minLength;
    @Nullable
    private final Integer maxLength;

    public LengthRule(@Nullable Integer minLength, @Nullable Integer maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    protected boolean isValid(String text) {
        return (this.minLength == null || text.length() >= this.minLength)
                && (this.maxLength == null || text.length() <= this.maxLength);
    }
}
