package com.fensator.android.core.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a field (or an enum constant) for each target. "__null" marks a name that is not set;
 * value() names the field for every target.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Serialized {

    String value() default "__null";

    String rest() default "__null";

    String database() default "__null";

    String view() default "__null";
}
