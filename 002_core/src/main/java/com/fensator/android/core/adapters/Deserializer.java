/*
 * Converts a source into a model; an existing model may be passed, or null.
 */
package com.fensator.android.core.adapters;

import android.support.annotation.Nullable;

public interface Deserializer<Source, Model> {

    Model deserializeModel(final Source source, @Nullable final Model model) throws Exception;

}
