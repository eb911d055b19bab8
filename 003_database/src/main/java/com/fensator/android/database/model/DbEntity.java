package com.fensator.android.database.model;

import com.fensator.android.core.adapters.Serialized;
import com.fensator.android.core.model.Identifiable;

import java.io.Serializable;

/**
 * A model with identifier as table ID
 */
public abstract class DbEntity implements Identifiable, Serializable {

	@Serialized(database = "_id")
	protected long _id;

	/**
	 * The no-argument constructor starts with id NO_ID, which existInDatabase treats as not yet
	 * stored.
	 */
	public DbEntity() {
		this(NO_ID);
	}

	public DbEntity(long databaseId) {
		setId(databaseId);
	}

	public boolean existInDatabase() {
		return _id >= 0;
	}

	@Override
	public long getId() {
		return _id;
	}

	@Override
	public void setId(long id) {
		_id = id;
	}
}
