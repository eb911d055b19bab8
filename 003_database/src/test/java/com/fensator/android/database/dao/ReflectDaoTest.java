/*
 * Exercises ReflectDao end to end on Robolectric databases: models annotated with Table and
 * Serialized are mapped to columns, stored, read back, updated, deleted, batched and rolled back.
 * setUp registers NoteDao alone with an in-memory database and tearDown closes it. Tests that need
 * owners and pets register their own configuration. PetDao shows how a subclass adds a foreign key
 * to the declaration reflected from its model.
 */
package com.fensator.android.database.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import com.fensator.android.core.adapters.Serialized;
import com.fensator.android.database.DatabaseConfiguration;
import com.fensator.android.database.SqlTableFactory;
import com.fensator.android.database.model.DbEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReflectDaoTest {

    /**
     * IMPORTANT is stored under the database name imp, which the enum test queries directly.
     */
    public enum Kind { PLAIN, @Serialized(database = "imp") IMPORTANT }

    /**
     * Holds one Serialized field of each type ReflectTypeUtils accepts, plus notStored, which has
     * no annotation and reads back as null.
     */
    @Table("notes")
    public static class Note extends DbEntity {
        @Serialized long big;
        @Serialized int count;
        @Serialized String title = "untitled";
        @Serialized boolean done;
        @Serialized double weight;
        @Serialized float rate;
        @Serialized Date created;
        @Serialized Calendar due;
        @Serialized Kind kind;
        @Serialized byte[] data;
        String notStored;

        public Note() {
        }

        Note(String title, int count) {
            this.title = title;
            this.count = count;
        }
    }

    public static class NoteDao extends ReflectDao<Note> {
    }

    public static class Untyped extends DbEntity {
    }

    /**
     * An Object field matches none of the ReflectTypeUtils checks, so its table declaration is
     * refused.
     */
    @Table("things")
    public static class Thing extends DbEntity {
        @Serialized Object payload;
    }

    @Table("owners")
    public static class Owner extends DbEntity {
        @Serialized String name;
    }

    @Table("pets")
    public static class Pet extends DbEntity {
        /**
         * The column is named owner_id, not owner, and that is the name PetDao looks up.
         */
        @Serialized(database = "owner_id") long owner;
    }

    public static class OwnerDao extends ReflectDao<Owner> {
    }

    /**
     * Takes the declaration reflected from Pet and points owner_id at the owners table's ID
     * column, so every pet must refer to an existing owner.
     */
    public static class PetDao extends ReflectDao<Pet> {
        @Override
        protected SqlTableFactory getTableDeclaration() {
            SqlTableFactory table = super.getTableDeclaration();
            table.getColumn("owner_id").foreignTable = "owners";
            table.getColumn("owner_id").foreignColumn = ID;
            return table;
        }
    }

    private NoteDao dao;

    @Before
    public void setUp() {
        dao = new NoteDao();
        AbstractDao.setDatabaseConfiguration(RuntimeEnvironment.getApplication(), new DatabaseConfiguration(null, 1, dao));
    }

    @After
    public void tearDown() {
        AbstractDao.closeDatabase();
    }

    /**
     * Opening pets.db again at version 2 runs onUpgrade, which drops owners while pets still
     * refers to it. The deferred foreign key check lets that drop pass, and both tables come back
     * empty.
     */
    @Test
    public void upgradeCreatesAgainTablesThatReferToEachOther() {
        OwnerDao owners = new OwnerDao();
        PetDao pets = new PetDao();
        AbstractDao.setDatabaseConfiguration(RuntimeEnvironment.getApplication(), new DatabaseConfiguration("pets.db", 1, owners, pets));
        Owner owner = new Owner();
        owner.name = "Ann";
        owners.add(owner);
        Pet pet = new Pet();
        pet.owner = owner.getId();
        pets.add(pet);
        AbstractDao.closeDatabase();

        AbstractDao.setDatabaseConfiguration(RuntimeEnvironment.getApplication(), new DatabaseConfiguration("pets.db", 2, owners, pets));
        assertEquals(0, owners.count(null));
        assertEquals(0, pets.count(null));
    }

    @Test
    public void addGivesIdAndGetByIdReadsEveryValueBack() {
        Note note = new Note("shopping", 3);
        note.big = 5000000000L;
        note.done = true;
        note.weight = 2.5;
        note.rate = 1.5f;
        note.created = new Date(1234567890000L);
        note.due = Calendar.getInstance();
        note.due.setTimeInMillis(987654321000L);
        note.kind = Kind.PLAIN;
        note.data = new byte[]{1, 2, 3};
        note.notStored = "x";

        // add writes the row and stores the new id in the entity.
        dao.add(note);

        assertTrue(note.existInDatabase());
        Note read = dao.getById(note.getId());
        assertEquals(note.getId(), read.getId());
        assertEquals(5000000000L, read.big);
        assertEquals(3, read.count);
        assertEquals("shopping", read.title);
        assertTrue(read.done);
        assertEquals(2.5, read.weight, 0);
        assertEquals(1.5f, read.rate, 0);
        assertEquals(note.created, read.created);
        assertEquals(987654321000L, read.due.getTimeInMillis());
        assertEquals(Kind.PLAIN, read.kind);
        assertArrayEquals(new byte[]{1, 2, 3}, read.data);
        assertNull(read.notStored);
    }

    @Test
    public void nullColumnLeavesFieldAsConstructedAndMappedEnumReadsBack() {
        Note note = new Note(null, 1);
        note.kind = Kind.IMPORTANT;
        // A null title is stored as NULL; when the row is read, the null column is skipped, so the
        // field keeps its initializer value untitled.
        dao.add(note);

        Note read = dao.getById(note.getId());
        assertEquals("untitled", read.title);
        assertNull(read.created);
        assertEquals(Kind.IMPORTANT, read.kind);
        // The query matches the stored text imp, which shows the enum is written by its mapped
        // name and not as IMPORTANT.
        assertEquals(1, dao.count("kind = ?", "imp"));
        // An id with no row gives null, not an exception.
        assertNull(dao.getById(note.getId() + 100));
    }

    @Test
    public void getAllUpdateDeleteAndDeleteAll() {
        Note first = new Note("a", 1);
        Note second = new Note("b", 2);
        dao.add(first);
        dao.add(second);

        first.title = "changed";
        dao.update(first);
        assertEquals("changed", dao.getById(first.getId()).title);
        assertEquals(2, dao.getAll().size());

        long id = second.getId();
        dao.delete(second);
        // delete resets the entity's id to -1 after removing its row.
        assertEquals(-1, second.getId());
        assertNull(dao.getById(id));
        assertEquals(1, dao.getAll().size());

        dao.deleteAll();
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void addOrReplaceOverwritesExistingIdAndBatchesAddAll() {
        Note note = new Note("old", 1);
        dao.add(note);
        Note replacement = new Note("new", 9);
        // Giving the replacement the stored id makes addOrReplace overwrite that row instead of
        // adding a second one.
        replacement.setId(note.getId());
        dao.addOrReplace(replacement);

        assertEquals(1, dao.count(null));
        assertEquals("new", dao.getById(note.getId()).title);

        dao.add(new Note[]{new Note("c", 1), new Note("d", 1)});
        List<Note> more = Arrays.asList(new Note("e", 1), new Note("f", 1));
        dao.add(more);
        assertTrue(more.get(1).existInDatabase());
        // Five rows: the replaced note plus c, d, e and f. Four of them have count 1; the
        // replacement has 9.
        assertEquals(5, dao.count(null));
        assertEquals(4, dao.count("count = ?", "1"));
    }

    @Test
    public void batchThatFailsIsRolledBackAndEndsItsTransaction() {
        Note stored = new Note("stored", 1);
        dao.add(stored);
        Note duplicate = new Note("duplicate", 1);
        duplicate.setId(stored.getId());
        try {
            // The first note inserts fine, then the duplicate primary key fails; the whole list
            // must be rolled back, which leaves only stored.
            dao.add(Arrays.asList(new Note("first", 1), duplicate));
            fail();
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(1, dao.count(null));

        OwnerDao owners = new OwnerDao();
        PetDao pets = new PetDao();
        AbstractDao.setDatabaseConfiguration(RuntimeEnvironment.getApplication(), new DatabaseConfiguration(null, 1, owners, pets));
        Owner owner = new Owner();
        owner.name = "Ann";
        owners.add(owner);
        Pet pet = new Pet();
        pet.owner = owner.getId();
        Pet stray = new Pet();
        stray.owner = owner.getId() + 1;
        try {
            // pet is valid, but stray refers to the owner id plus one, which has no row. The
            // foreign key fails, and pet must not remain either.
            pets.addOrReplace(Arrays.asList(pet, stray));
            fail();
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(0, pets.count(null));
    }

    @Test
    public void endTransactionKeepsRowsAndCancelTransactionDropsThem() {
        // endTransaction commits what was added since startTransaction; cancelTransaction discards
        // it.
        dao.startTransaction();
        dao.add(new Note("kept", 1));
        dao.endTransaction();

        dao.startTransaction();
        dao.add(new Note("dropped", 1));
        dao.cancelTransaction();

        List<Note> all = dao.getAll();
        assertEquals(1, all.size());
        assertEquals("kept", all.get(0).title);
    }

    @Test
    public void modelWithoutTableOrWithUnsupportedFieldIsRefused() {
        try {
            // Untyped has no Table annotation, and the constructor fails with a
            // NullPointerException.
            new ReflectDao<>(Untyped.class);
            fail();
        } catch (NullPointerException expected) {
        }
        ReflectDao<Thing> things = new ReflectDao<>(Thing.class);
        try {
            // The constructor accepts Thing; the unsupported Object field is refused only when the
            // table declaration is built.
            things.getTableDeclaration();
            fail();
        } catch (IllegalStateException expected) {
        }
        // A new entity that was never added does not exist in the database.
        assertFalse(new Thing().existInDatabase());
    }
}
