package com.fensator.android.database;

/**
 * Column types for table declarations. createQuery writes the constant's name itself as the SQL
 * type.
 */
public enum SqlColumnType
{
    // None
    NONE,

    // Basic type
    INTEGER,
    REAL,
    TEXT,
    BLOB
}
