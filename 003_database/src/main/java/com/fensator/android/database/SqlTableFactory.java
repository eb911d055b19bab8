/*
 * Builds the text of a SQLite CREATE TABLE statement from an ordered list of column declarations
 * and can run it on a given database. Columns are added through chainable addColumn calls, and can
 * be found or removed by name before the query is built. createQuery first writes every column
 * with its type and one modifier, then a FOREIGN KEY clause for each column that names a foreign
 * table, and then trims the last separator.
 */
package com.fensator.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedList;

public class SqlTableFactory
{
    private final String           tableName;
    /**
     * The list order is the column order in the statement; nothing here checks for duplicate
     * names.
     */
    private final LinkedList<SqlColumn> columns;

    public SqlTableFactory(String tableName)
    {
        this.tableName = tableName;
        this.columns = new LinkedList<>();
    }

    /**
     * Deletes specified column from declaration
     *
     * @param name column to delete (must not be empty)
     */
    public void deleteColumn(@NonNull String name)
    {
        Iterator<SqlColumn> columnIterator = columns.iterator();
        while (columnIterator.hasNext())
        {
            SqlColumn column = columnIterator.next();
            if (name.equals(column.name))
            {
                // Removing through the iterator avoids a ConcurrentModificationException, and the
                // return means only the first column with that name is dropped.
                columnIterator.remove();
                return;
            }
        }
    }

    /**
     * Returns column by name
     *
     * @param name name of column (must not be empty)
     *
     * @return column or null if not found
     */
    @Nullable
    public SqlColumn getColumn(@NonNull String name)
    {
        for (SqlColumn column : columns)
        {
            if (name.equals(column.name))
                return column;
        }
        return null;
    }

    public static SqlTableFactory create(String tableName)
    {
        return new SqlTableFactory(tableName);
    }

    public SqlTableFactory addColumn(SqlColumn column)
    {
        columns.add(column);
        return this;
    }

    public SqlTableFactory addColumn(String columnName, SqlColumnType type)
    {
        columns.add(new SqlColumn(columnName, type));
        return this;
    }

    public String createQuery()
    {
        StringBuilder createQuery = new StringBuilder().append("CREATE TABLE ").append(tableName).append(" (");
        boolean references = false;
        for (SqlColumn column : columns)
        {
            // The type is written as its enum constant name, so SqlColumnType.TEXT becomes "TEXT".
            createQuery.append(column.name).append(' ').append(column.type.name());
            obtainModifiers(column, createQuery);
            createQuery.append(", ");
        }
        for (SqlColumn column : columns)
        {
            if (column.foreignTable != null)
            {
                createQuery
                        .append("FOREIGN KEY(")
                        .append(column.name)
                        .append(")")
                        .append(" REFERENCES ")
                        .append(column.foreignTable)
                        .append("(")
                        .append(column.foreignColumn)
                        .append(")");
                createQuery.append(" ON UPDATE ").append(column.onUpdate.getSqlName());
                createQuery.append(" ON DELETE ").append(column.onDelete.getSqlName());
                createQuery.append(", ");
            }
        }
        // Every column and foreign key clause ends with ", ", so the last two characters are cut:
        // "CREATE TABLE t (_id INTEGER PRIMARY KEY, " becomes "... PRIMARY KEY" before ")" is
        // added.
        createQuery.setLength(createQuery.length() - 2);
        createQuery.append(')');
        return createQuery.toString();
    }

    /**
     * At most one modifier is written, chosen in this order: PRIMARY KEY (with AUTOINCREMENT only
     * here), then UNIQUE, then NOT NULL.
     */
    private void obtainModifiers(SqlColumn column, StringBuilder createQuery)
    {
        if (column.primaryKey)
        {
            createQuery.append(" PRIMARY KEY");
            if (column.autoincrement)
                createQuery.append(" AUTOINCREMENT");
        }
        else if (column.unique)
            createQuery.append(" UNIQUE");
        else if (column.notNull)
            createQuery.append(" NOT NULL");
    }

    public void createTable(SQLiteDatabase db)
    {
        db.execSQL(createQuery());
    }

}
