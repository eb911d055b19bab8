/*
 * Joins both directions, Model to Transformed and back, in one type.
 */
package com.fensator.android.core.adapters;

public interface Transformer<Model, Transformed> extends Serializer<Model, Transformed>, Deserializer<Transformed, Model> {
}
