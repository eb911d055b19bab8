package com.fensator.android.database.dao;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.fensator.android.core.model.Identifiable;
import com.fensator.android.database.DatabaseConfiguration;
import com.fensator.android.database.DatabaseHelper;
import com.fensator.android.database.SqlCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Data Access Object pattern helps separate access to data from accessing data.
 * This generic implementation of pattern is for Android's SQLite.
 *
 * @param <DbObject> Entity object
 */
public abstract class AbstractDao<DbObject extends Identifiable>
{

    /**
     * Unique identifier for every model
     */
    public static final String ID = "_id";

    // Instance of database helper shared across application
    protected static DatabaseHelper sDatabaseHelper;

    /**
     * Sets global access to database
     *
     * @param context Application object
     * @param configuration Configuration for database
     */
    public static void setDatabaseConfiguration(Application context, DatabaseConfiguration configuration)
    {
        // Every DAO instance uses this one static helper. It must be set before any DAO method
        // runs, or those methods dereference null.
        AbstractDao.sDatabaseHelper = new DatabaseHelper(context, configuration);
    }

    /**
     * Closes connection to database
     */
    public static void closeDatabase()
    {
        if (sDatabaseHelper != null)
            sDatabaseHelper.close();
        // Cleared after closing, so DAO calls fail until setDatabaseConfiguration is called again.
        sDatabaseHelper = null;
    }

    // Transformer of data between objects
    protected DatabaseTransformer<DbObject> mTransformer;

    protected AbstractDao(DatabaseTransformer<DbObject> transformer)
    {
        mTransformer = transformer;
    }

    /**
     * Gets table name for this DAO
     *
     * @return name of this table
     */
    public abstract String getTableName();

    /**
     * Created table on creation of database
     *
     * @param db database editor
     */
    public abstract void onTableCreate(SQLiteDatabase db);

    /**
     * Executed after the table is created (indexes, constraints ...)
     *
     * @param db database editor
     */
    public void onPostCreate(SQLiteDatabase db)
    {
    }

    /**
     * Find object by his id
     *
     * @param entityId id of entity
     *
     * @return object is exists, null otherwise
     */
    public DbObject getById(long entityId)
    {
        // Returns null both when no row matches and when reading fails, because getOneResult
        // catches exceptions.
        return getOneResult(ID + " = ?", Long.toString(entityId));
    }

    /**
     * Adds (inserts) new object
     *
     * @param entity entity to add
     */
    public void add(DbObject entity)
    {
        SQLiteDatabase database = sDatabaseHelper.getWritableDatabase();
        insert(entity, database, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * Adds (inserts) array of objects
     *
     * @param entities entity to add
     */
    public void add(DbObject[] entities)
    {
        add(Arrays.asList(entities));
    }

    /**
     * Adds (inserts) collection of objects
     *
     * @param entities entity to add
     */
    public void add(Collection<DbObject> entities)
    {
        insertAll(entities, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * Adds (inserts or replace) new object
     *
     * @param entity entity to add
     */
    public void addOrReplace(DbObject entity)
    {
        SQLiteDatabase database = sDatabaseHelper.getWritableDatabase();
        insert(entity, database, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Adds (inserts or replace) array of objects
     *
     * @param entities entity to add
     */
    public void addOrReplace(DbObject[] entities)
    {
        addOrReplace(Arrays.asList(entities));
    }

    /**
     * Adds (inserts or replace) collection of objects
     *
     * @param entities entity to add
     */
    public void addOrReplace(Collection<DbObject> entities)
    {
        insertAll(entities, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Shared by the batch add and addOrReplace, as insert is by the single ones.
     */
    private void insertAll(Collection<DbObject> entities, int conflictAlgorithm)
    {
        SQLiteDatabase database = sDatabaseHelper.getWritableDatabase();
        // All inserts share one transaction. An entity that prepareValues rejects is skipped and
        // does not abort the batch.
        database.beginTransaction();
        try
        {
            for (DbObject entity : entities)
            {
                insert(entity, database, conflictAlgorithm);
            }
            // Marks success before ending, so the batch commits. Without it, endTransaction would roll
            // back every insert.
            database.setTransactionSuccessful();
        }
        finally
        {
            // Also ends the transaction when an insert throws, and rolls the batch back.
            database.endTransaction();
        }
    }

    /**
     * Creates ContentValues object for insert statement
     *
     * @param entity object to store
     *
     * @return values for inserting entity
     */
    protected ContentValues prepareValues(DbObject entity)
    {
        // Content values in future
        ContentValues values = null;
        try
        {
            // Serializer failures are printed and turned into null, which insert and update treat
            // as "skip this entity".
            values = mTransformer.serializeModel(entity, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Return values for inserting
        return values;
    }

    /**
     * Shared by add and addOrReplace. CONFLICT_NONE fails on an existing key, and CONFLICT_REPLACE
     * overwrites that row.
     */
    private void insert(DbObject entity, SQLiteDatabase database, int conflictAlgorithm)
    {
        // Get values from entity
        ContentValues values = prepareValues(entity);

        // If object is invalid, do not continue
        if (values == null)
            return;

        // An id of NO_ID marks an entity that is not stored yet, let the database assign one
        Object id = values.get(ID);
        // Boxed comparison: only a Long NO_ID matches. An Integer -1 does not, because equals also
        // checks the type.
        if (id != null && id.equals(Identifiable.NO_ID))
        {
            // Without the key, SQLite assigns the id to the primary key column itself.
            values.remove(ID);
            id = null;
        }

        // Entity already has its id
        if (id != null)
        {

            // Replaces currents data or ignore
            database.insertWithOnConflict(getTableName(), null, values, conflictAlgorithm);
        }

        // Insert values into table and store the generated id
        else
        {
            // Returns the new row id, or -1 on error, so a failed insert leaves the entity marked
            // as unsaved.
            long newId = database.insertWithOnConflict(getTableName(), null, values, conflictAlgorithm);
            entity.setId(newId);
        }
    }

    /**
     * Update (update) values in table
     *
     * @param entity object to store
     */
    public void update(DbObject entity)
    {
        // Matches on the entity's current id. An id of -1, or one not in the table, updates no
        // row.
        SQLiteDatabase database = sDatabaseHelper.getWritableDatabase();

        // Content values in future
        ContentValues values = prepareValues(entity);

        // If object is invalid, do not continue
        if (values != null)
            database.update(getTableName(), values, ID + " = ?", new String[]{Long.toString(entity.getId())});
    }

    /**
     * Deletes object from database
     *
     * @param entity object to delete
     */
    public void delete(DbObject entity)
    {
        deleteById(entity.getId());
        // NO_ID is the same marker insert treats as unsaved, so the object can be added again as a
        // new row.
        entity.setId(Identifiable.NO_ID);
    }

    /**
     * Deletes object from database by his id
     *
     * @param id id of object to delete
     */
    protected void deleteById(long id)
    {
        SQLiteDatabase database = sDatabaseHelper.getWritableDatabase();
        database.delete(getTableName(), ID + " = ?", new String[]{Long.toString(id)});
    }

    /**
     * Returns all objects from source
     *
     * @return all objects from source
     */
    public List<DbObject> getAll()
    {
        // A null selection adds no WHERE clause, so every row is returned.
        return getList(null);
    }

    /**
     * Deletes all rows from table
     */
    public void deleteAll()
    {
        sDatabaseHelper.getWritableDatabase().delete(getTableName(), null, null);
    }

    /**
     * Count rows from source
     *
     * @param whereClause where clause (without 'where') to limit rows counting
     * @param parameters  parameters for where clause, if there are
     *
     * @return number of rows meeting the selection statement
     */
    public long count(@Nullable String whereClause, @Nullable String... parameters)
    {
        // Get database object
        SQLiteDatabase database = sDatabaseHelper.getReadableDatabase();

        // Where clause may not be null!
        if(whereClause == null)
        {
            // Treated like an empty clause below, which counts every row.
            whereClause = "";
        }

        // Make query for counting, WHERE only with a non-empty clause
        String query = "SELECT COUNT(*) FROM " + getTableName();
        // WHERE is added only for non-empty text. For example, "a = ?" on table t gives "SELECT
        // COUNT(*) FROM t WHERE a = ?".
        if (!whereClause.isEmpty())
            query += " WHERE " + whereClause;
        // COUNT(*) always yields exactly one row, so the getRow call below returns that row.
        SqlCursor cursor = new SqlCursor(database.rawQuery(query, parameters));

        // Count value
        long count = cursor.getRow().getLong(0);

        // Close cursor 
        cursor.close();

        // Return count
        return count;
    }

    /**
     * Starts db's transaction. Remember that transaction is for 1 thread!
     */
    public void startTransaction()
    {
        // The transaction belongs to the calling thread. Pair it with endTransaction or
        // cancelTransaction on the same thread.
        sDatabaseHelper.getWritableDatabase().beginTransaction();
    }

    /**
     * Cancels db's transaction
     */
    public void cancelTransaction()
    {
        SQLiteDatabase db = sDatabaseHelper.getWritableDatabase();
        // Ending without setTransactionSuccessful rolls back everything since startTransaction.
        db.endTransaction();
    }

    /**
     * Ends db's transaction
     */
    public void endTransaction()
    {
        SQLiteDatabase db = sDatabaseHelper.getWritableDatabase();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Gets one result object sql query
     *
     * @return database object or null if not exists
     */
    protected DbObject getOneResult(String selection, String... selectionArguments)
    {
        // Get database object
        SQLiteDatabase database = sDatabaseHelper.getReadableDatabase();

        // Created empty before the try, so finally can always close it, even when the query
        // throws.
        SqlCursor dbResult = new SqlCursor();
        DbObject result = null;
        // Execute query in one try-catch block
        try
        {
            // The limit "1" makes SQLite return at most the first matching row.
            dbResult.setNativeCursor(database.query(getTableName(), null, selection, selectionArguments, null, null, null, "1"));
            if (dbResult.hasRows())
            {
                // getRow moves the cursor to the first row before the transformer reads it.
                result = mTransformer.deserializeModel(dbResult.getRow(), null);
            }
        }
        catch (Exception e)
        {
            // Query and mapping errors are printed and reported as null, the same as no match.
            e.printStackTrace();
        }
        finally
        {
            // Close resultset
            dbResult.close();
        }

        return result;
    }

    /**
     * Gets result object list from sql query.
     *
     * @return list of database objects, empty if there are none
     */
    protected List<DbObject> getList(String selection, String... selectionArguments)
    {
        // Get database object
        SQLiteDatabase database = sDatabaseHelper.getReadableDatabase();

        SqlCursor dbResult = new SqlCursor();
        // Execute query in one try-catch block
        try
        {
            dbResult.setNativeCursor(database.query(getTableName(), null, selection, selectionArguments, null, null, null));
            if (dbResult.hasRows())
            {
                // Conversion finishes before finally closes the cursor, so every row is read while
                // the cursor is open.
                return convertCursor(dbResult);
            }
            else
                return new LinkedList<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Close resultset
            dbResult.close();
        }

        // After an error this is an immutable empty list, unlike the LinkedList returned for no
        // rows, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * Converts cursor to objects
     *
     * @param dbResult database result
     *
     * @return collection of objects
     */
    protected List<DbObject> convertCursor(SqlCursor dbResult)
    {
        List<DbObject> result = new ArrayList<>();

        try
        {
            // Each iteration moves the shared cursor and deserializes the row it lands on.
            for (SqlCursor.Row row : dbResult)
            {
                result.add(mTransformer.deserializeModel(row, null));
            }
        }
        catch (Exception e)
        {
            // A failure stops the loop but keeps the objects converted so far, so the list may be
            // partial.
            e.printStackTrace();
        }
        return result;
    }
}
