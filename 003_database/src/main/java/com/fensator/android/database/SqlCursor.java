package com.fensator.android.database;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;

/**
 * Iterable and iterator at once. iterator() returns this, so a second for-each loop goes on from
 * the current cursor position instead of starting over.
 */
public class SqlCursor implements Iterable<SqlCursor.Row>, Iterator<SqlCursor.Row>
{
    @Nullable
    protected Cursor mCursor;

    public SqlCursor(@Nullable Cursor cursor)
    {
        mCursor = cursor;
    }

    public SqlCursor()
    {
        this(null);
    }

    public void setNativeCursor(@Nullable Cursor cursor)
    {
        mCursor = cursor;
    }

    /**
     * Compares position plus one with count and does not move the cursor, so calling hasNext has
     * no side effect. For example, position -1 with 3 rows gives 0 < 3.
     */
    @Override public boolean hasNext()
    {
        return hasNextRow();
    }

    @Override public Iterator<Row> iterator()
    {
        return this;
    }

    /**
     * Moves first and then reads. getRow returns null once the cursor is past the last row.
     */
    @Override public Row next()
    {
        moveToNextRow();
        return getRow();
    }

    @Override public void remove()
    {
        throw new UnsupportedOperationException("If you want to delete, call dao's method!");
    }

    private boolean hasNextRow()
    {
        return mCursor != null
               && mCursor.getPosition() + 1 < mCursor.getCount();
    }

    private boolean moveToNextRow()
    {
        return mCursor != null && mCursor.moveToNext();

    }

    /**
     * The reference is dropped after closing, so later calls return 0, false or null instead of
     * using the closed cursor.
     */
    public void close()
    {
        if (mCursor != null)
            mCursor.close();
        mCursor = null;
    }

    /**
     * False both for an empty result and when no cursor is set.
     */
    public boolean hasRows()
    {
        return mCursor != null && mCursor.getCount() > 0;
    }

    /**
     * Gets number of rows in result set
     *
     * @return number of rows in result set
     */
    public int getSize()
    {
        // Check reference of cursor
        if (mCursor == null)
            return 0;

        // Return value of counting
        return mCursor.getCount();
    }

    /**
     * Gets row from result set
     *
     * @return new row
     */
    @Nullable
    public Row getRow()
    {
        // Check existing of reference of cursor
        if (mCursor != null)
        {

            // Move cursor to first position (if you need)
            if (mCursor.isBeforeFirst())
                mCursor.moveToFirst();

                // If we are after last element, return null
            else if (mCursor.isAfterLast())
                return null;

            // New row
            return new Row(mCursor);
        }

        // In any other variation return null
        return null;
    }

    /**
     * A Row reads from the shared cursor, not from a copy. Its getters return the row the cursor
     * is on at call time, so a Row is valid only until the next move.
     */
    public class Row
    {

        @NonNull protected Cursor cursor;

        public boolean hasValueFor(String name)
        {
            // getColumnIndex gives -1 for a name that is not in the result, and that index is
            // passed on as is.
            return hasValueFor(cursor.getColumnIndex(name));
        }

        public boolean hasValueFor(int columnIndex)
        {
            // True only for a non-NULL value, so a NULL column counts as having no value.
            return !cursor.isNull(columnIndex);
        }

        public Row(@NonNull Cursor cursor)
        {
            this.cursor = cursor;
        }

        public long getLong(int column)
        {
            return cursor.getLong(column);
        }

        /**
         * Counts columns. The outer getSize counts rows.
         */
        public int getSize()
        {
            return cursor.getColumnCount();
        }

        /**
         * Gets string value from column
         *
         * @param columnName name of column
         *
         * @return string value from column.
         */
        public String getString(String columnName)
        {
            return cursor.getString(cursor.getColumnIndex(columnName));
        }

        /**
         * Gets long value from column
         *
         * @param columnName name of column
         *
         * @return long value from column.
         */
        public long getLong(String columnName)
        {
            return getLong(cursor.getColumnIndex(columnName));
        }

        /**
         * Gets integer value from column
         *
         * @param columnName name of column
         *
         * @return integer value from column.
         */
        public int getInteger(String columnName)
        {
            return getInteger(cursor.getColumnIndex(columnName));
        }

        private int getInteger(int columnIndex)
        {
            return cursor.getInt(columnIndex);
        }

        public double getDouble(String columnName)
        {
            return getDouble(cursor.getColumnIndex(columnName));
        }

        public double getDouble(int columnIndex)
        {
            return cursor.getDouble(columnIndex);
        }

        public byte[] getBlob(String columnName)
        {
            return cursor.getBlob(cursor.getColumnIndex(columnName));
        }
    }
}
