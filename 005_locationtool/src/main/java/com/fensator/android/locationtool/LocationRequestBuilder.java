/*
 * Collects the settings of a fused location request and turns them into a LocationRequest in
 * build. The defaults are a 10000 ms interval, a 5000 ms fastest interval, no minimum displacement
 * and high-accuracy priority. Each setter returns the builder for chaining.
 */
package com.fensator.android.locationtool;

import android.support.annotation.FloatRange;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;

import com.google.android.gms.location.LocationRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocationRequestBuilder {
    private long mUpdateInterval = 10000;
    private long mFastestInterval = 5000;
    private float mSmallestDisplacement = 0;
    private int mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;

    public LocationRequestBuilder setUpdateInterval(@IntRange(from = 0) long updateInterval) {
        mUpdateInterval = updateInterval;
        return this;
    }

    public LocationRequestBuilder setFastestInterval(@IntRange(from = 0) long fastestInterval) {
        mFastestInterval = fastestInterval;
        return this;
    }

    public LocationRequestBuilder setPriority(@LocationPriority int priority) {
        mPriority = priority;
        return this;
    }

    /**
     * The boxed Float is unboxed on assignment, so passing null throws NullPointerException.
     */
    public LocationRequestBuilder setSmallestDisplacement(@FloatRange(from = 0.0) Float smallestDisplacement) {
        mSmallestDisplacement = smallestDisplacement;
        return this;
    }

    /**
     * Each call makes a new LocationRequest from the current values, so one builder can produce
     * several requests.
     */
    public LocationRequest build() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(mUpdateInterval);
        locationRequest.setFastestInterval(mFastestInterval);
        locationRequest.setSmallestDisplacement(mSmallestDisplacement);
        locationRequest.setPriority(mPriority);
        return locationRequest;
    }

    /**
     * Limits priority arguments to the four LocationRequest constants for lint only; SOURCE
     * retention means nothing is checked at run time.
     */
    @IntDef({LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, LocationRequest.PRIORITY_HIGH_ACCURACY, LocationRequest.PRIORITY_LOW_POWER, LocationRequest.PRIORITY_NO_POWER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationPriority {
    }
}
