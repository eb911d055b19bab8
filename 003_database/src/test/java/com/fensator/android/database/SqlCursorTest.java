/*
 * Runs SqlCursor over a table in an in-memory database: it walks two rows through the Row
 * iterator, reads each column type by name and by index, and checks that closing leaves the cursor
 * empty.
 */
package com.fensator.android.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqlCursorTest {

    @Test
    public void walksRowsAndReadsValuesThenCloses() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (n INTEGER, s TEXT, d REAL, b BLOB)");
        // 5000000000 is beyond the int range, so it has to be read back with getLong; the DESC
        // order puts this row first.
        db.execSQL("INSERT INTO t VALUES (5000000000, 'one', 1.5, x'0102')");
        db.execSQL("INSERT INTO t VALUES (2, NULL, 2.5, NULL)");

        SqlCursor cursor = new SqlCursor(db.rawQuery("SELECT * FROM t ORDER BY n DESC", null));
        assertEquals(2, cursor.getSize());
        assertTrue(cursor.hasRows());
        List<String> texts = new ArrayList<>();
        List<Integer> ints = new ArrayList<>();
        for (SqlCursor.Row row : cursor) {
            texts.add(row.getString("s"));
            ints.add(row.getInteger("n"));
            assertEquals(4, row.getSize());
            // Only the first row has a non-null s, so hasValueFor decides which row's assertions
            // apply.
            if (row.hasValueFor("s")) {
                assertEquals(5000000000L, row.getLong("n"));
                assertEquals(1.5, row.getDouble("d"), 0);
                assertArrayEquals(new byte[]{1, 2}, row.getBlob("b"));
            } else {
                assertFalse(row.hasValueFor("b"));
                // Index 2 is column d in the table's declared order.
                assertEquals(2.5, row.getDouble(2), 0);
            }
        }
        assertEquals(2, texts.size());
        assertEquals("one", texts.get(0));
        assertNull(texts.get(1));
        assertEquals(Integer.valueOf(2), ints.get(1));
        assertFalse(cursor.hasNext());

        // After close the cursor reports no rows, and getRow gives null rather than failing.
        cursor.close();
        assertEquals(0, cursor.getSize());
        assertFalse(cursor.hasRows());
        assertFalse(cursor.hasNext());
        assertNull(cursor.getRow());
        db.close();
    }
}
