package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;

/**
 * Part of the stand-in for the Play services location client (served only as an AAR, and only a
 * front for the Play services app, which no machine here has). It hands on to the platform
 * LocationManager of the client's Context.
 */
public class SettingsApi {

    /**
     * SUCCESS when every request's provider is on, RESOLUTION_REQUIRED when one is off,
     * SETTINGS_CHANGE_UNAVAILABLE when the device has no such provider.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client, final LocationSettingsRequest request) {
        return new PendingResult<>(new Callable<LocationSettingsResult>() {
            @Override
            public LocationSettingsResult call() {
                LocationManager manager = FusedLocationProviderApi.getManager(client);
                int code = LocationSettingsStatusCodes.SUCCESS;
                for (LocationRequest locationRequest : request.requests) {
                    if (!manager.hasProvider(locationRequest.getProvider())) {
                        return new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE));
                    }
                    if (!manager.isProviderEnabled(locationRequest.getProvider())) {
                        code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
                    }
                }
                return new LocationSettingsResult(new Status(code));
            }
        });
    }
}
