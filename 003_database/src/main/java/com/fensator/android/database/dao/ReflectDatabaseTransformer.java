package com.fensator.android.database.dao;

import android.content.ContentValues;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fensator.android.database.SqlCursor;
import com.fensator.android.database.tools.ReflectTypeUtils;
import com.fensator.android.database.tools.SerializedAnnotationHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * Maps model fields to columns by reflection. setEntityClass must be called before either
 * direction is used, because both read entityClass.
 */
public class ReflectDatabaseTransformer<Model> implements DatabaseTransformer<Model>
{
    private SerializedAnnotationHelper helper = new SerializedAnnotationHelper();

    private Class<Model> entityClass;

    /**
     * Sets class of transformed entities
     */
    public void setEntityClass(Class<Model> entityClass)
    {
        this.entityClass = entityClass;
    }

    @Override public Model deserializeModel(SqlCursor.Row row, Model entity) throws Exception
    {
        // Without a target object, a new one is made, which needs an accessible no-argument
        // constructor.
        if (entity == null)
            entity = entityClass.newInstance();

        // Bind values
        for (Field field : ReflectTypeUtils.getAllFields(entityClass))
        {
            String databaseName = helper.getDatabaseName(field);

            // Skip names, that do not have database name
            if (TextUtils.isEmpty(databaseName))
            {
                continue;
            }

            // Try to bind values
            bindValues(databaseName, field, entity, row);
        }

        return entity;
    }


    /**
     * Tries to bind values from database cursor to generic object
     *
     * @param databaseName name of column in database cursor
     * @param field        field for object
     * @param entity       entity object
     * @param row          row to pull information
     */
    private void bindValues(String databaseName, Field field, Model entity, SqlCursor.Row row) throws IllegalAccessException, NoSuchFieldException
    {
        // NULL columns are skipped, so the field keeps the value it got at construction.
        if (!row.hasValueFor(databaseName))
            return;

        Class<?> type = field.getType();
        field.setAccessible(true);

        // Serialize by type
        if (ReflectTypeUtils.isLong(type))
        {
            // Long is checked before fixed precision, so long fields are read whole instead of
            // through getInt.
            field.setLong(entity, row.getLong(databaseName));
        }
        else if (ReflectTypeUtils.isString(type))
        {
            field.set(entity, row.getString(databaseName));
        }
        else if (ReflectTypeUtils.isFixedPrecision(type))
        {
            field.setInt(entity, row.getInteger(databaseName));
        }
        else if (ReflectTypeUtils.isBoolean(type))
        {
            // Only a stored 1 reads as true. Any other number gives false.
            field.setBoolean(entity, row.getInteger(databaseName) == 1);
        }

        // Floating point type
        else if (ReflectTypeUtils.isFloatingPoint(type))
        {
            // A float field takes no double, so the stored value is narrowed for it.
            if (type == float.class)
                field.setFloat(entity, (float)row.getDouble(databaseName));
            else
                field.setDouble(entity, row.getDouble(databaseName));
        }

        // Calendar
        else if (Calendar.class.equals(type))
        {
            Calendar calendar = Calendar.getInstance();
            // The new Calendar uses the default zone and locale, set to the stored milliseconds.
            calendar.setTimeInMillis(row.getLong(databaseName));
            field.set(entity, calendar);
        }

        // Date
        else if (ReflectTypeUtils.isDate(type))
        {
            // For example, a stored 0 reads back as the epoch start.
            field.set(entity, new Date(row.getLong(databaseName)));
        }

        // Enum
        else if (ReflectTypeUtils.isEnum(type))
        {
            // Looked up from the text that getEnumDatabaseName wrote on save.
            field.set(entity, helper.getEnumFromDatabaseName(field, row.getString(databaseName)));
        }

        // Byte array
        else if (ReflectTypeUtils.isByteArray(type))
        {
            field.set(entity, row.getBlob(databaseName));
        }

        // Unsupported field type
        else
        {
            // Reached for field types with no branch above, and it aborts the whole
            // deserialization.
            throw new IllegalStateException("Cannot bind to field for " + field.getName() + " with name: " + databaseName);
        }

        // Always turn off accessor
        field.setAccessible(false);
    }

    /**
     * Adds to the given form, or to a new one. Fields with no database name or a null value leave
     * no key at all.
     */
    @Override public ContentValues serializeModel(Model entity, @Nullable ContentValues form) throws Exception
    {
        if (form == null)
            form = new ContentValues();

        for (Field field : ReflectTypeUtils.getAllFields(entityClass))
        {
            String key = helper.getDatabaseName(field);

            // Skip names, that do not have database name
            if (TextUtils.isEmpty(key))
            {
                continue;
            }

            // Try to store values 
            putValue(entity, field, key, form);
        }

        return form;
    }

    /**
     * Put value to database content values object
     *
     * @param entity        entity of object
     * @param field         field in object
     * @param databaseName  database name
     * @param contentValues values for insert statement
     */
    private void putValue(Model entity, Field field, String databaseName, ContentValues contentValues) throws IllegalAccessException, NoSuchFieldException
    {
        Class<?> type = field.getType();

        // Allow access to private fields
        field.setAccessible(true);

        // Do not continue, if value is null
        if (field.get(entity) == null)
        {
            // A missing key makes insert store the column default and makes update leave that
            // column unchanged.
            field.setAccessible(false);
            return;
        }

        // Serialize by type
        if (ReflectTypeUtils.isLong(type))
        {
            // Checked before fixed precision to keep the full 64-bit value. For example,
            // 5000000000 does not fit an int.
            contentValues.put(databaseName, field.getLong(entity));
        }
        else if (ReflectTypeUtils.isFixedPrecision(type))
        {
            contentValues.put(databaseName, field.getInt(entity));
        }
        else if (ReflectTypeUtils.isBoolean(type))
        {
            // Written as 1 or 0 and read back by comparing with 1.
            if (field.getBoolean(entity))
                contentValues.put(databaseName, 1);
            else
                contentValues.put(databaseName, 0);
        }
        else if (ReflectTypeUtils.isFloatingPoint(type))
        {
            contentValues.put(databaseName, field.getDouble(entity));
        }
        else if (ReflectTypeUtils.isEnum(type))
        {
            // Enums are written under their database name, which bindValues maps back.
            contentValues.put(databaseName, helper.getEnumDatabaseName((Enum<?>)field.get(entity)));
        }
        else if (Calendar.class.equals(type))
        {
            // When date is null, we will store 0
            if (field.get(entity) == null)
                contentValues.put(databaseName, 0L);
            else
                contentValues.put(databaseName, ((Calendar)field.get(entity)).getTimeInMillis());
        }
        else if (ReflectTypeUtils.isDate(type))
        {
            // When date is null, we will store 0
            if (field.get(entity) == null)
                contentValues.put(databaseName, 0L);
            else
                contentValues.put(databaseName, ((Date)field.get(entity)).getTime());
        }
        else if (ReflectTypeUtils.isString(type))
        {
            contentValues.put(databaseName, field.get(entity).toString());
        }
        else if (ReflectTypeUtils.isByteArray(type))
        {
            contentValues.put(databaseName, (byte[])field.get(entity));
        }
        else
        {
            // Unknown types abort serialization. prepareValues catches this, so the entity is
            // skipped.
            throw new IllegalAccessException("Cannot extract simple type from field: " + field.getName() + " and database name: " + databaseName + " type is: " + type);
        }

        // Turn off reflection access
        field.setAccessible(false);
    }
}
