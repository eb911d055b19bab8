/*
 * Contract for objects carrying a database id, with -1 meaning none assigned.
 */
package com.fensator.android.database.model;

public interface LocalIdentifiable {
  
  final public static long INVALID_ID = -1L;
  
  long getDatabaseId();
  void setDatabaseId(long id);

}
