/*
 * Checks how SerializedAnnotationHelper turns Serialized annotations into a name per target for
 * fields and enum constants, and how it finds an enum constant from a stored name.
 */
package com.fensator.android.database.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fensator.android.core.adapters.Serialized;

import org.junit.Test;

import java.lang.reflect.Field;

public class SerializedAnnotationHelperTest {

    /**
     * RED has its own database and rest names; BLUE has no annotation.
     */
    enum Color { @Serialized(database = "db_red", rest = "r") RED, BLUE }

    static class Model {
        @Serialized("all") String everywhere;
        @Serialized(database = "col", rest = "json") String split;
        @Serialized(rest = "json_only") String restOnly;
        @Serialized String plain;
        String none;
        Color color = Color.RED;
    }

    private final SerializedAnnotationHelper helper = new SerializedAnnotationHelper();

    private static Field field(String name) throws NoSuchFieldException {
        return Model.class.getDeclaredField(name);
    }

    @Test
    public void resolvesNamesPerTarget() throws Exception {
        assertEquals("all", helper.getDatabaseName(field("everywhere")));
        assertEquals("all", helper.getRestName(field("everywhere")));
        assertEquals("all", helper.getViewName(field("everywhere")));
        assertEquals("col", helper.getDatabaseName(field("split")));
        assertEquals("json", helper.getRestName(field("split")));
        // Once any target is named, a target left unset, here view, gives null instead of the
        // field name.
        assertNull(helper.getViewName(field("split")));
        assertNull(helper.getDatabaseName(field("restOnly")));
        // With every attribute left at __null, the field's own name is used.
        assertEquals("plain", helper.getDatabaseName(field("plain")));
        assertEquals("plain", helper.getViewName(field("plain")));
        // A field without Serialized has no database name.
        assertNull(helper.getDatabaseName(field("none")));
    }

    @Test
    public void findsEnumConstantsByMappedOrPlainNameInAnyCase() throws Exception {
        Field color = field("color");
        Model model = new Model();
        // The two-argument forms read the field's current value from the model, RED from its
        // initializer, and name that constant.
        assertEquals("db_red", helper.getEnumDatabaseName(color, model));
        assertEquals("r", helper.getEnumRestName(color, model));
        assertEquals("db_red", helper.getEnumDatabaseName(Color.RED));
        // A constant without the annotation falls back to its constant name.
        assertEquals("BLUE", helper.getEnumDatabaseName(Color.BLUE));

        // Lookup ignores case and accepts either the mapped name or the constant's own name; no
        // match gives null.
        assertEquals(Color.RED, helper.getEnumFromDatabaseName(color, "DB_RED"));
        assertEquals(Color.RED, helper.getEnumFromDatabaseName(color, "red"));
        assertEquals(Color.BLUE, helper.getEnumFromDatabaseName(color, "Blue"));
        assertEquals(Color.RED, helper.getEnumFromRestName(color, "R"));
        assertNull(helper.getEnumFromRestName(color, "green"));
    }
}
