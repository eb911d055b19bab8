package com.fensator.android.database.tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Type checks for reflective mapping. Each check takes only the types that the transformer can
 * both write and read back through its Field accessors.
 */
public class ReflectTypeUtils
{
    /**
     * Fields of the class and of all its superclasses, the topmost superclass first.
     */
    public static List<Field> getAllFields(Class<?> cls)
    {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = cls; current != null && current != Object.class; current = current.getSuperclass())
            fields.addAll(0, Arrays.asList(current.getDeclaredFields()));
        return fields;
    }

    public static boolean isLong(Class<?> type)
    {
        return type == long.class;
    }

    public static boolean isString(Class<?> type)
    {
        return type == String.class;
    }

    /**
     * int and long
     */
    public static boolean isFixedPrecision(Class<?> type)
    {
        return type == int.class || type == long.class;
    }

    public static boolean isBoolean(Class<?> type)
    {
        return type == boolean.class;
    }

    /**
     * float and double
     */
    public static boolean isFloatingPoint(Class<?> type)
    {
        return type == float.class || type == double.class;
    }

    /**
     * Date and Calendar
     */
    public static boolean isDate(Class<?> type)
    {
        return type == Date.class || type == Calendar.class;
    }

    public static boolean isEnum(Class<?> type)
    {
        return type.isEnum();
    }

    public static boolean isByteArray(Class<?> type)
    {
        return type == byte[].class;
    }
}
