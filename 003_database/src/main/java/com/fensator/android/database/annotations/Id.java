package com.fensator.android.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for identifier column in database
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {

    /**
     * Should field for this id be auto incremented
     *
     * @return true if field should be auto incremented
     */
    boolean isAutoIncrement() default true;
}
