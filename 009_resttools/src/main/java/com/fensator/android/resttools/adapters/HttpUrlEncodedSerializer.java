/*
 * Fixes the generic Serializer's second type argument to HttpParameters, adding no members.
 */
package com.fensator.android.resttools.adapters;

import com.fensator.android.core.adapters.Serializer;

public interface HttpUrlEncodedSerializer<Model> extends Serializer<Model, HttpParameters> {

}
