package com.fensator.android.database.dao;

import android.content.ContentValues;

import com.fensator.android.core.adapters.Deserializer;
import com.fensator.android.core.adapters.Serializer;
import com.fensator.android.database.SqlCursor;

/**
 * Contract for transformers between objects and database meta data
 */
public interface DatabaseTransformer<Model>
        extends Serializer<Model, ContentValues>, Deserializer<SqlCursor.Row, Model>
{
}
