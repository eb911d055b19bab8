/*
 * Resolves the database, REST and view names of fields marked with @Serialized, and maps enum
 * constants to and from those names. Each name getter returns the shared value when set, else its
 * own attribute, else the field name only if the field is an enum constant or neither other
 * attribute is set. The enum helpers find the constant's own public field so that its annotation
 * can be read.
 */
package com.fensator.android.database.tools;

import android.support.annotation.Nullable;

import com.fensator.android.core.adapters.Serialized;

import java.lang.reflect.Field;

/**
 * Helper class for the serialized annotation
 */
public class SerializedAnnotationHelper {

	/**
	 * The string "__null" marks an annotation attribute as unset.
	 */
	private boolean isSet(String value) {
		return !"__null".equals(value);
	}

	private boolean isNotSet(String value) {
		return "__null".equals(value);
	}

	@Nullable
	public String getRestName(Field field) {
		Serialized serialized = field.getAnnotation(Serialized.class);
		if (serialized == null) {
			return null;
		}

		if (isSet(serialized.value())) {
			return serialized.value();
		}

		if (isSet(serialized.rest())) {
			return serialized.rest();
		}

		// For example, a non-enum field with only database set gets null here, so it has no REST
		// name.
		if (field.isEnumConstant() || (isNotSet(serialized.database()) && isNotSet(serialized.view()))) {
			return field.getName();
		}

		return null;
	}

	@Nullable
	public String getViewName(Field field) {
		Serialized serialized = field.getAnnotation(Serialized.class);
		if (serialized == null) {
			return null;
		}

		if (isSet(serialized.value())) {
			return serialized.value();
		}

		if (isSet(serialized.view())) {
			return serialized.view();
		}

		if (field.isEnumConstant() || (isNotSet(serialized.rest()) && isNotSet(serialized.database()))) {
			return field.getName();
		}

		return null;
	}

	@Nullable
	public String getDatabaseName(Field field) {
		Serialized serialized = field.getAnnotation(Serialized.class);
		if (serialized == null) {
			return null;
		}

		if (isSet(serialized.value())) {
			return serialized.value();
		}

		if (isSet(serialized.database())) {
			return serialized.database();
		}

		if (field.isEnumConstant() || (isNotSet(serialized.rest()) && isNotSet(serialized.view()))) {
			return field.getName();
		}

		return null;
	}

	/**
	 * Reads the enum value that enumField holds on enumObject, then returns the public constant
	 * field with that name in the enum type.
	 */
	private Field getEnumField(Field enumField, Object enumObject) throws NoSuchFieldException, IllegalAccessException {
		String enumConstant = ((Enum) enumField.get(enumObject)).name();
		return enumField.getType().getField(enumConstant);
	}

	@Nullable
	public String getEnumDatabaseName(Field enumField, Object enumObject) throws IllegalAccessException, NoSuchFieldException {
		return getDatabaseName(getEnumField(enumField, enumObject));
	}

	@Nullable
	public String getEnumRestName(Field enumField, Object enumObject) throws IllegalAccessException, NoSuchFieldException {
		return getRestName(getEnumField(enumField, enumObject));
	}

	public Enum<?> getEnumFromRestName(Field enumField, String restName) throws IllegalAccessException {
		for (Field field : enumField.getType().getFields()) {
			// Compares case-insensitively with both the REST name and the plain constant name, and
			// returns null when nothing matches; enumField is passed as target, which static
			// fields ignore.
			if (restName.equalsIgnoreCase(getRestName(field)) || restName.equalsIgnoreCase(field.getName())) {
				return (Enum<?>) field.get(enumField);
			}
		}

		return null;
	}

	public Enum<?> getEnumFromDatabaseName(Field enumField, String databaseName) throws IllegalAccessException {
		for (Field field : enumField.getType().getFields()) {
			if (databaseName.equalsIgnoreCase(getDatabaseName(field)) || databaseName.equalsIgnoreCase(field.getName())) {
				return (Enum<?>) field.get(enumField);
			}
		}

		return null;
	}

	public String getEnumDatabaseName(Enum<?> enumObject) {
		String name = enumObject.name();

		Field field;
		try {
			// Looks up the constant's field so its database name can be read from its annotation.
			field = enumObject.getClass().getField(name);
			String databaseName = getDatabaseName(field);
			if (databaseName != null) {
				return databaseName;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// Fall back to the constant name
		return name;
	}
}
