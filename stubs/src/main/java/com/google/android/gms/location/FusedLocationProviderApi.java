package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Part of the stand-in for the Play services location client (served only as an AAR, and only a
 * front for the Play services app, which no machine here has). It hands on to the platform
 * LocationManager of the client's Context. Fixes reach the listener on the main looper.
 */
public class FusedLocationProviderApi {

    static LocationManager getManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        client.getRegistrations().put(listener, platformListener);
        getManager(client).requestLocationUpdates(request.getProvider(), request.toPlatformRequest(),
                client.getContext().getMainExecutor(), platformListener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = client.getRegistrations().remove(listener);
        if (platformListener != null) {
            getManager(client).removeUpdates(platformListener);
        }
    }

    /**
     * The newest last known fix of all providers, or null. The client must be connected.
     */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Location newest = null;
        LocationManager manager = getManager(client);
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
