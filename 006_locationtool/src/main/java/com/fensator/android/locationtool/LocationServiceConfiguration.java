/*
 * Holds the context and the optional request settings that LocationService reads; any unset
 * setting falls back to its default when read.
 */
package com.fensator.android.locationtool;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class LocationServiceConfiguration {

    /**
     * Milliseconds, as LocationRequest expects; the defaults give an update every 5 s and none
     * faster than 1 s.
     */
    private static final long DEFAULT_UPDATE_INTERVAL = 5000;
    private static final long DEFAULT_FASTEST_INTERVAL = 1000;
    private static final int DEFAULT_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;

    /**
     * Empty source-only annotation that marks setPriority's parameter and restricts nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationPriority {

    }

    /**
     * Has no default; getInstance passes it to the core, so it must be set before the first
     * getInstance.
     */
    Context mContext;

    /**
     * Null means unset, so getUpdateInterval returns 5000 until a value is stored.
     */
    private Long mUpdateInterval = null;

    private Long mFastestInterval = null;

    private Integer mPriority = null;

    public Context getContext() {
        return mContext;
    }

    public void setContext(@NonNull Context context) {
        this.mContext = context;
    }

    public long getUpdateInterval() {
        if (mUpdateInterval == null) {
            return DEFAULT_UPDATE_INTERVAL;
        }
        return mUpdateInterval;
    }

    public void setUpdateInterval(@IntRange(from = 0) long updateInterval) {
        this.mUpdateInterval = updateInterval;
    }

    public long getFastestInterval() {
        if (mFastestInterval == null) {
            return DEFAULT_FASTEST_INTERVAL;
        }
        return mFastestInterval;
    }

    public void setFastestInterval(@IntRange(from = 0) long fastestInterval) {
        this.mFastestInterval = fastestInterval;
    }

    public int getPriority() {
        if (mPriority == null) {
            return DEFAULT_PRIORITY;
        }
        return mPriority;
    }

    public void setPriority(@LocationPriority int priority) {
        this.mPriority = priority;
    }
}
