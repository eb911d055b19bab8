package com.fensator.android.core.layers;

/**
 * Generic object for managing view which presents data in some way.
 */
public interface LayerView {
}
