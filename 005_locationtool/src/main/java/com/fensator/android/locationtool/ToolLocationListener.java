/*
 * Adds a callback for when location settings must change before the listener's updates can begin.
 */
package com.fensator.android.locationtool;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;

public interface ToolLocationListener extends LocationListener {
    void onResolutionRequired(@NonNull Status status);
}
