package com.fensator.android.core.model;

/**
 * Contact interface for objects which has addressable identification.
 */
public interface Identifiable {

    /** Used when identifier is unknown because object does not yet exist in application context. */
    long NO_ID = -1;

    /** Used when identifier is unknown because of its invalid value. */
    long INVALID_ID = -1;

    /**
     * @return Current identifier value as long.
     */
    long getId();

    /**
     * Set identifier value.
     * If new value is equal to {@link #NO_ID} or {@link #INVALID_ID} respectively,
     * unknown identification will be set back to instance state.
     *
     * @param id New value of identifier as long.
     */
    void setId(long id);

}
