/*
 * Keeps one Play services API client and a table pairing each listener with its location request,
 * and registers every stored pair with the fused location provider whenever the client is
 * connected. Callers add pairs through requestLocationUpdates. It first checks the device location
 * settings, and on success it either registers right away or starts the connection, after which
 * onConnected registers all stored pairs. stop unregisters the listeners and disconnects but keeps
 * the table, so a later start registers the same pairs again. Permission checks are left to
 * callers, as the RequiresPermission annotations show.
 */
package com.fensator.android.locationtool;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.rafalzajfert.androidlogger.Logger;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * Receives its own connection callbacks, so changes in connection state, not callers, trigger
 * registration.
 */
class CoreLocationTool implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final GoogleApiClient mGoogleClient;
    /**
     * A listener added twice keeps only its latest request. Hashtable rejects null keys and
     * values, so requestLocationUpdates with a null listener or request throws
     * NullPointerException.
     */
    private final Map<LocationListener, LocationRequest> mLocationRequestMap;

    CoreLocationTool(@NonNull Context context) {
        mGoogleClient = new GoogleApiClient.Builder(context)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mLocationRequestMap = Collections.synchronizedMap(new Hashtable<LocationListener, LocationRequest>());
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Each connection registers all stored pairs; this is how requests added before the client
        // connected take effect.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; the table is left intact, so a later onConnected registers the pairs again.
        Logger.warning("onConnectionSuspended", cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.warning("onConnectionFailed", connectionResult.getErrorMessage());
    }

    @RequiresPermission(anyOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    void start() {
        connect();
    }

    /**
     * Listener registrations are removed before disconnecting, because removal needs a connected
     * client. Returns true only when the client was connected; a client that is connecting or idle
     * gives false.
     */
    boolean stop() {
        stopLocationUpdates();
        return disconnect();
    }

    private void connect() {
        mGoogleClient.connect();
    }

    private boolean disconnect() {
        if (mGoogleClient.isConnected()) {
            mGoogleClient.disconnect();
            return true;
        }
        // A connection still in progress is ended too, so onConnected does not register updates.
        if (mGoogleClient.isConnecting()) {
            mGoogleClient.disconnect();
        }
        return false;
    }

    @RequiresPermission(anyOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    private void startLocationUpdates() {
        // Without a connection nothing is registered, and the pairs wait in the table for
        // onConnected.
        if (mGoogleClient.isConnected()) {
            for (LocationListener listener : mLocationRequestMap.keySet()) {
                // Requesting again for a listener that is already registered replaces its request
                // in the fused provider, so repeated calls do not duplicate listeners.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient, mLocationRequestMap.get(listener), listener);
            }
        }
    }

    private void stopLocationUpdates() {
        // Only the provider registrations are removed; the table is kept for a later start.
        if (mGoogleClient.isConnected()) {
            for (LocationListener listener : mLocationRequestMap.keySet()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleClient, listener);
            }
        }
    }

    @RequiresPermission(anyOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    Location getLastLocation() {
        // Until the client has connected there is no last location to read.
        if (!mGoogleClient.isConnected()) {
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
    }

    @RequiresPermission(anyOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    void requestLocationUpdates(LocationRequest locationRequest, final LocationListener locationListener) {
        // The pair is stored before the settings check, so it is kept even when the check ends in
        // RESOLUTION_REQUIRED or SETTINGS_CHANGE_UNAVAILABLE, and it is registered on the next
        // connection.
        mLocationRequestMap.put(locationListener, locationRequest);
        // setAlwaysShow(true) asks for the settings dialog to be shown without a Never option when
        // resolution is needed.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {

                final Status status = result.getStatus();
                // Any status code other than these three is ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // Connected: every stored pair is registered, not just this one. Not
                        // connected: start() connects, and onConnected does the registering.
                        if (mGoogleClient.isConnected()) {
                            startLocationUpdates();
                        } else start();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Only a ToolLocationListener is told that the user must change settings;
                        // a plain LocationListener gets no signal, and its pair waits in the
                        // table.
                        if (locationListener instanceof ToolLocationListener) {
                            ((ToolLocationListener) locationListener).onResolutionRequired(status);
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Logger.error("SETTINGS_CHANGE_UNAVAILABLE");
                        break;
                }

            }
        });
    }

    boolean cancelLocationUpdates(LocationListener locationListener) {
        if (mGoogleClient.isConnected()) {
            // When not connected, removing the entry from the table is enough, because
            // registration is always made from the table.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleClient, locationListener);
        }
        // True only if the listener had a stored request.
        return mLocationRequestMap.remove(locationListener) != null;
    }

    void cancelAllLocationUpdates() {
        // Unregisters before clearing, because stopLocationUpdates walks the table to find the
        // listeners.
        stopLocationUpdates();
        mLocationRequestMap.clear();
    }
}
