package com.fensator.android.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this to annotate the model classes that will be saved in your database, as it
 * will tell the library which table in the database where it represents.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
  /**
   * Runtime retention lets the library read this table name through reflection.
   */
  String value();
}
