/*
 * Carries the settings that LocationService reads once, when its instance is built. The context
 * must be set before getInstance. Each other value stays null until set, and its getter then
 * returns a fixed default.
 */
package com.fensator.android.locationtool;

import android.content.Context;
import android.support.annotation.FloatRange;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class LocationServiceConfiguration {

    /**
     * SOURCE retention means only lint checks setPriority against these four values. Nothing is
     * checked at runtime.
     */
    @IntDef({LocationRequest.PRIORITY_HIGH_ACCURACY, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, LocationRequest.PRIORITY_LOW_POWER, LocationRequest.PRIORITY_NO_POWER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationPriority {
    }

    private static final long DEFAULT_UPDATE_INTERVAL = 5000; // 5 sec
    /**
     * 5000 / 5 gives a 1000 ms fastest interval.
     */
    private static final long DEFAULT_FASTEST_INTERVAL = DEFAULT_UPDATE_INTERVAL / 5;
    /**
     * Zero means updates are not filtered by distance moved.
     */
    private static final float DEFAULT_SMALLEST_DISPLACEMENT = 0;
    private static final int DEFAULT_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Read by getInstance to build the client, and null until setContext is called.
     */
    Context mContext;
    /**
     * A null wrapper marks a value that was never set, so the getter falls back to its default.
     */
    private Long mUpdateInterval = null;
    private Long mFastestInterval = null;
    private Integer mPriority = null;
    private Float mSmallestDisplacement = null;

    public Context getContext() {
        return mContext;
    }

    public void setContext(@NonNull Context context) {
        mContext = context;
    }

    public long getUpdateInterval() {
        if (mUpdateInterval == null) {
            return DEFAULT_UPDATE_INTERVAL;
        }
        return mUpdateInterval;
    }

    /**
     * IntRange is a lint hint only, so a negative value is still stored.
     */
    public void setUpdateInterval(@IntRange(from = 0) long updateInterval) {
        mUpdateInterval = updateInterval;
    }

    public long getFastestInterval() {
        if (mFastestInterval == null) {
            return DEFAULT_FASTEST_INTERVAL;
        }
        return mFastestInterval;
    }

    public void setFastestInterval(@IntRange(from = 0) long fastestInterval) {
        mFastestInterval = fastestInterval;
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

    /**
     * Passing null to setSmallestDisplacement restores the default of 0, because this getter
     * treats null as unset.
     */
    public Float getSmallestDisplacement() {
        if (mSmallestDisplacement == null) {
            return DEFAULT_SMALLEST_DISPLACEMENT;
        }
        return mSmallestDisplacement;
    }

    public void setSmallestDisplacement(@FloatRange(from = 0) Float smallestDisplacement) {
        mSmallestDisplacement = smallestDisplacement;
    }
}
