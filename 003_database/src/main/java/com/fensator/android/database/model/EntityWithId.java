/*
 * Base model that keeps its database id in the @Id field; the no-arg constructor starts it at
 * INVALID_ID until setDatabaseId assigns one.
 */
package com.fensator.android.database.model;

import com.fensator.android.database.annotations.Id;

import java.io.Serializable;

public abstract class EntityWithId implements LocalIdentifiable, Serializable {

  @Id
  protected long _id;

  public EntityWithId() {
    this(INVALID_ID);
  }

  public EntityWithId(long id) {
    setDatabaseId(id);
  }

  public boolean existInDatabase() {
    // Zero counts as existing, since any id above -1 passes.
    return getDatabaseId() > INVALID_ID;
  }
  
  @Override
  public void setDatabaseId(long id) {
    _id = id;
  }  
  
  @Override
  public long getDatabaseId() {
    return _id;
  }
}
