/*
 * Converts a model into a result; an existing result may be passed, or null.
 */
package com.fensator.android.core.adapters;

import android.support.annotation.Nullable;

public interface Serializer<Model, Result> {

    Result serializeModel(final Model model, @Nullable final Result result) throws Exception;

}
