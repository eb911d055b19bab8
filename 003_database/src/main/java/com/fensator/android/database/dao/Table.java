package com.fensator.android.database.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is needed for {@link com.fensator.android.database.dao.ReflectDao}
 * when creating a DAO object.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Table
{
    /**
     * Name of the table in database. Must be valid for SQL. It is your responsability that
     * you do not named the table as resereved name.
     *
     * @return name of the table
     */
    String value();
}
