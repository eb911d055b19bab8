package com.fensator.android.database.dao;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fensator.android.core.model.Identifiable;
import com.fensator.android.database.SqlColumn;
import com.fensator.android.database.SqlColumnType;
import com.fensator.android.database.SqlTableFactory;
import com.fensator.android.database.tools.ReflectTypeUtils;
import com.fensator.android.database.tools.SerializedAnnotationHelper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * {@inheritDoc}
 * Implementation of DAO object, that supports reflection transformer. Insert, update etc. uses declaration
 * of serializable model with {@link com.fensator.android.core.adapters.Serialized}.
 * Access to table is done by using {@link com.fensator.android.database.dao.Table} annotation for model class.
 *
 * @param <DbObject> {@inheritDoc}
 */
public class ReflectDao<DbObject extends Identifiable> extends AbstractDao<DbObject>
{

    private final String mTableName;
    private       Class<DbObject> mClass;

    /**
     * {@inheritDoc}
     */
    protected ReflectDao()
    {
        // Null makes the constructor read the model class from the generic superclass. This works
        // only in a subclass that fixes the type, e.g. class UserDao extends ReflectDao<User>.
        this(null);
    }


    /**
     * {@inheritDoc}
     *
     * @param cls Class of dbObject's model
     */
    public ReflectDao(Class<DbObject> cls)
    {
        // The transformer is created without a class and receives one once mClass is known.
        super(new ReflectDatabaseTransformer<DbObject>());

        mClass = cls;
        // The model class must be resolvable and carry @Table. Otherwise getAnnotation or value()
        // below throws, and the DAO is never built.
        if (mClass == null)
            mClass = getParameterClass();
        ((ReflectDatabaseTransformer)mTransformer).setEntityClass(mClass);

        // Obtain table name
        mTableName = mClass.getAnnotation(Table.class).value();
    }

    /**
     * Gets class from generic parameter. This allows to simplifies creation of
     * DAO objects by passing that information by default.
     *
     * @return class of parametrized object
     */
    @SuppressWarnings("unchecked")
    protected Class<DbObject> getParameterClass()
    {
        // We store factory object type with databsse type as initialization
        ParameterizedType genericSuperclass = (ParameterizedType)getClass().getGenericSuperclass();

        // Get actual argument
        Type type = genericSuperclass.getActualTypeArguments()[0];

        // Classic (pure) java class
        if (type instanceof Class)
        {
            // A plain type argument, e.g. ReflectDao<User>, is the class itself.
            return (Class<DbObject>)type;
        }

        // Parametrized type
        else if (type instanceof ParameterizedType)
        {
            // For a generic model, e.g. ReflectDao<Box<User>>, the raw class Box is used.
            return (Class<DbObject>)((ParameterizedType)type).getRawType();
        }

        // Case, that is for now completely not supported
        return null;
    }

    @Override public String getTableName()
    {
        return mTableName;
    }

    /**
     * Gets table declaration for this DAO. It uses serialization annotations for obtaining names and
     * Class fields.
     *
     * @return factory for creating table
     */
    protected SqlTableFactory getTableDeclaration()
    {
        SqlTableFactory tableFactory = SqlTableFactory.create(getTableName());
        SerializedAnnotationHelper helper = new SerializedAnnotationHelper();
        // The same field scan and naming as the transformer, so table columns and stored values
        // line up. Fields without a database name get no column.
        for (Field field : ReflectTypeUtils.getAllFields(mClass))
        {
            String name = helper.getDatabaseName(field);
            if (TextUtils.isEmpty(name))
                continue;

            Class<?> type = field.getType();
            if (name.equals(ReflectDao.ID))
            {
                // The _id field always becomes the primary key column as INTEGER, whatever its
                // Java type.
                tableFactory.addColumn(new SqlColumn(ReflectDao.ID, SqlColumnType.INTEGER).asId());
            }
            else if (ReflectTypeUtils.isFixedPrecision(type))
            {
                tableFactory.addColumn(name, SqlColumnType.INTEGER);
            }
            else if (ReflectTypeUtils.isFloatingPoint(type))
            {
                tableFactory.addColumn(name, SqlColumnType.REAL);
            }
            else if (ReflectTypeUtils.isDate(type))
            {
                // Dates are stored as epoch milliseconds, matching what the transformer writes and
                // reads.
                tableFactory.addColumn(name, SqlColumnType.INTEGER);
            }
            else if (ReflectTypeUtils.isBoolean(type))
            {
                // Booleans are stored as 0 or 1.
                tableFactory.addColumn(name, SqlColumnType.INTEGER);
            }
            else if (ReflectTypeUtils.isString(type) || ReflectTypeUtils.isEnum(type))
            {
                // Enums are stored as text under their database name.
                tableFactory.addColumn(name, SqlColumnType.TEXT);
            }
            else if (ReflectTypeUtils.isByteArray(type))
            {
                // Any other field type stops the table declaration with an IllegalStateException.
                tableFactory.addColumn(name, SqlColumnType.BLOB);
            }
            else
                throw new IllegalStateException("Cannot find suitable type for column " + name + " and type " + type);
        }

        return tableFactory;
    }

    @Override public void onTableCreate(SQLiteDatabase db)
    {
        getTableDeclaration().createTable(db);
    }
}
