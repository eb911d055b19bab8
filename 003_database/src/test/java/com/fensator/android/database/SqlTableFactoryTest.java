/*
 * Checks the CREATE TABLE text that SqlTableFactory builds from SqlColumn declarations, how it
 * finds and removes columns by name, and that a foreign key it writes takes effect in a real
 * database.
 */
package com.fensator.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import com.fensator.android.database.dao.AbstractDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlTableFactoryTest {

    /**
     * Builds an INTEGER column that refers to parent(_id) with ON DELETE CASCADE, used by both the
     * query test and the database test.
     */
    private static SqlColumn foreignKey(String name) {
        SqlColumn column = new SqlColumn(name, SqlColumnType.INTEGER);
        column.foreignTable = "parent";
        column.foreignColumn = "_id";
        column.onDelete = SqlColumn.Action.CASCADE;
        return column;
    }

    @Test
    public void createQueryWritesModifiersAndForeignKeys() {
        SqlColumn code = new SqlColumn("code", SqlColumnType.TEXT);
        code.unique = true;
        code.notNull = true;
        SqlColumn name = new SqlColumn("name", SqlColumnType.TEXT);
        name.notNull = true;
        SqlColumn parent = foreignKey("parent_id");
        parent.onUpdate = SqlColumn.Action.SET_NULL;

        String query = SqlTableFactory.create("child")
                .addColumn(new SqlColumn("_id", SqlColumnType.INTEGER).asId())
                .addColumn(code)
                .addColumn(name)
                .addColumn(parent)
                .addColumn("data", SqlColumnType.BLOB)
                .createQuery();

        // Column definitions keep the order of addColumn, and the FOREIGN KEY clause comes after
        // all of them, with ON UPDATE before ON DELETE.
        assertEquals("CREATE TABLE child (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT UNIQUE, "
                + "name TEXT NOT NULL, parent_id INTEGER, data BLOB, FOREIGN KEY(parent_id) REFERENCES "
                + "parent(_id) ON UPDATE SET NULL ON DELETE CASCADE)", query);
    }

    @Test
    public void getColumnAndDeleteColumnTakeTheFirstOfAName() {
        SqlColumn first = new SqlColumn("a", SqlColumnType.TEXT);
        SqlColumn second = new SqlColumn("a", SqlColumnType.REAL);
        // Two columns share the name a, so each lookup or deletion must take the first one still
        // present.
        SqlTableFactory factory = SqlTableFactory.create("t").addColumn(first).addColumn(second);

        assertSame(first, factory.getColumn("a"));
        factory.deleteColumn("a");
        assertSame(second, factory.getColumn("a"));
        factory.deleteColumn("a");
        assertNull(factory.getColumn("a"));
        // With both a columns gone, only the column added afterwards appears in the query.
        assertEquals("CREATE TABLE t (b TEXT)", factory.addColumn("b", SqlColumnType.TEXT).createQuery());
    }

    @Test
    public void createdTableCascadesDeletes() {
        // The helper's onConfigure turns foreign keys on; without that SQLite would ignore the
        // cascade and the child row would stay. No DAOs are given, so the tables are created by
        // hand.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), new DatabaseConfiguration(null, 1, new AbstractDao<?>[0]));
        SQLiteDatabase db = helper.getWritableDatabase();
        SqlTableFactory.create("parent").addColumn(new SqlColumn("_id", SqlColumnType.INTEGER).asId()).createTable(db);
        SqlTableFactory.create("child").addColumn(foreignKey("parent_id")).createTable(db);
        db.execSQL("INSERT INTO parent (_id) VALUES (1)");
        db.execSQL("INSERT INTO child (parent_id) VALUES (1)");

        // Deleting the parent row must also delete the child row through ON DELETE CASCADE, which
        // leaves child empty.
        db.execSQL("DELETE FROM parent");

        SqlCursor cursor = new SqlCursor(db.rawQuery("SELECT * FROM child", null));
        assertEquals(0, cursor.getSize());
        cursor.close();
        helper.close();
    }
}
