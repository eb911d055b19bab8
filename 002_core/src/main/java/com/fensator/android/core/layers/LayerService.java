package com.fensator.android.core.layers;

/**
 * Generic object for managing application layer of data.
 */
public interface LayerService {
}
