/*
 * Wraps a Google Play services client and the fused location provider behind one lazily created
 * instance, which init must configure before getInstance is called. Callers either start
 * continuous updates or ask for a single location through getCurrentLocation. After each
 * connection, updates are requested only if a location settings check returns SUCCESS. Each fused
 * update fans out from onLocationChanged to a shared listener set. One-time listeners are dropped
 * after delivery, and stopIfUnused disconnects once nothing is started and no listener remains.
 */
package com.fensator.android.locationtool;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LocationService {


    // region Inner Interfaces

    public interface LocationChangeListener {
        /**
         * Called for each non-null fused update, or directly from getCurrentLocation when a cached
         * fix is already available.
         */
        void onLocationChange(@NonNull Location location);
    }

    /**
     * Receives the single answer of the settings check that checkLocationState starts.
     */
    public interface LocationStateListener {
        void onLocationEnabled();

        /**
         * The status code is RESOLUTION_REQUIRED or SETTINGS_CHANGE_UNAVAILABLE, so callers can
         * tell a fixable setting from an unavailable one.
         */
        void onLocationDisabled(Status status);
    }

    // endregion


    //region Inner classes

    private class LocationCoreService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

        /**
         * Used only to read the location mode setting or the system LocationManager.
         */
        private final Context mContext;
        /**
         * Built once and reused across every connect and disconnect, with this object receiving
         * its connection callbacks.
         */
        private final GoogleApiClient mGoogleApiClient;
        /**
         * Holds plain listeners and SingleTimeListener wrappers together. A HashSet keeps one
         * entry per instance, so adding the same plain listener twice still gives one call per
         * update.
         */
        private final Set<LocationChangeListener> mListeners = new HashSet<>();
        /**
         * Built once in the constructor from the static configuration, so a later init call does
         * not change the request of an existing instance.
         */
        private LocationRequest mLocationRequest;
        /**
         * True only between start() and stop(). It records that the caller asked for continuous
         * updates, not whether the client is connected; stopIfUnused() keeps the client
         * alive while it is set.
         */
        private boolean mIsStarted;

        private LocationCoreService(@NonNull Context context) {
            mContext = context;
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // With default settings this gives high accuracy priority, a 5000 ms interval, a 1000
            // ms fastest interval and no minimum displacement.
            mLocationRequest = LocationRequest.create()
                    .setPriority(sConfiguration.getPriority())
                    .setInterval(sConfiguration.getUpdateInterval())
                    .setFastestInterval(sConfiguration.getFastestInterval())
                    .setSmallestDisplacement(sConfiguration.getSmallestDisplacement());
        }

        /**
         * On KitKat and later, LOCATION_MODE_HIGH_ACCURACY and LOCATION_MODE_SENSORS_ONLY, the
         * modes that use GPS, count as enabled. If the setting cannot be read, the method returns
         * false.
         */
        public boolean isGpsEnabled() {
            boolean enabled = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final int locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    enabled = locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                } else {
                    // Below KitKat there is no location mode setting, so the GPS provider state is
                    // read directly and no SettingNotFoundException can occur.
                    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is logged and leaves enabled at false.
                Logger.error(e);
            }
            return enabled;
        }

        /**
         * Any mode except OFF counts as enabled, so a network-only mode returns true here but
         * false from isGpsEnabled. Below KitKat, either the GPS or the network provider counts.
         */
        public boolean isLocationEnabled() {
            boolean enabled = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final int locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
                } else {
                    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
            } catch (Settings.SettingNotFoundException e) {
                Logger.error(e);
            }
            return enabled;
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Runs after every successful connection, whether it came from start,
            // checkLocationState or getCurrentLocation, so updates are requested in every case.
            startLocationUpdates();
        }

        /**
         * Updates are requested only when the settings check answers SUCCESS. For any other code
         * the result is only logged, and no updates arrive until the next connection.
         */
        private void startLocationUpdates() {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest)
                    .setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Logger.debug("onResult(SUCCESS)");
                            // The client may have disconnected between the check and this
                            // callback, for example when stop ran in between.
                            if (mGoogleApiClient.isConnected()) {
                                try {
                                    // Any exception from the request is logged instead of
                                    // propagated, for example a SecurityException when location
                                    // permission is missing.
                                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, LocationCoreService.this);
                                } catch (Exception e) {
                                    Logger.warning(e);
                                }
                            } else {
                                Logger.warning("google api client is not connected");
                            }
                            break;
                        // No resolution is started here, so this connection delivers no updates.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Logger.debug("onResult(RESOLUTION_REQUIRED)");
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Logger.debug("onResult(SETTINGS_CHANGE_UNAVAILABLE)");
                            break;
                    }
                }
            });

        }

        /**
         * The listener is called once, for SUCCESS, RESOLUTION_REQUIRED or
         * SETTINGS_CHANGE_UNAVAILABLE. For any other code it is never called.
         */
        private void checkLocationSettings(@NonNull final LocationStateListener listener) {
            if (mLocationRequest != null) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest)
                        .setAlwaysShow(true);

                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult result) {
                        final Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                Logger.debug("onResult(SUCCESS)");
                                listener.onLocationEnabled();
                                // After reporting, the client disconnects unless start is active
                                // or listeners are waiting, so a check on its own does not keep
                                // the client connected.
                                stopIfUnused();
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Logger.debug("onResult(RESOLUTION_REQUIRED)");
                                listener.onLocationDisabled(status);
                                stopIfUnused();
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Logger.error("onResult(SETTINGS_CHANGE_UNAVAILABLE)");
                                listener.onLocationDisabled(status);
                                stopIfUnused();
                                break;
                        }
                    }
                });

            } else {
                Logger.warning("No location request yet");
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only logged. Any SingleTimeListener already registered stays waiting.
            Logger.warning("onConnectionSuspended", cause);
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // No retry is made, so a waiting one-time listener is released only by stop.
            Logger.warning("onConnectionFailed", connectionResult.getErrorMessage());
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                notifyListeners(location);
            }
        }

        @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
        @Nullable
        public Location getCurrentLocation() {
            // Until the connection completes there is no last location to read, so null is
            // returned.
            if (!mGoogleApiClient.isConnected()) {
                return null;
            }
            // getLastLocation can itself return null when no fix is cached.
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        /**
         * Each wrapper is removed before it is called, so its stopIfUnused no longer counts it.
         * Callbacks must not add or remove listeners, because changing the set during this loop
         * makes the iterator throw ConcurrentModificationException.
         */
        private synchronized void notifyListeners(@NonNull Location location) {
            Iterator<LocationChangeListener> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                LocationChangeListener listener = iterator.next();
                if (listener instanceof SingleTimeListener) {
                    iterator.remove();
                }
                listener.onLocationChange(location);
            }
        }

        /**
         * The flag is set even if the connection later fails, so stopIfUnused keeps the client
         * until stop is called.
         */
        public void start() {
            connect();
            mIsStarted = true;
        }

        /**
         * Does nothing when already connected. The connection itself completes asynchronously, in
         * onConnected.
         */
        private void connect() {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        /**
         * Returns whether the client was connected. One-time listeners are dropped, so their
         * callers never hear back, while plain listeners stay registered for the next connection.
         */
        public boolean stop() {
            mIsStarted = false;
            final boolean wasConnected = disconnect();
            removeSingleListeners();
            return wasConnected;
        }

        /**
         * For example, a settings check made after start leaves the client connected, because
         * mIsStarted is still true.
         */
        public void stopIfUnused() {
            if (!mIsStarted && mListeners.size() == 0) {
                disconnect();
            }
        }

        /**
         * Updates are removed before disconnecting, because removeLocationUpdates needs a
         * connected client. Returns true only in that connected case.
         */
        private boolean disconnect() {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
                return true;
            }
            // A connection still in progress is ended too, so onConnected does not request updates.
            if (mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
            }
            return false;
        }

        private synchronized void removeSingleListeners() {
            Iterator<LocationChangeListener> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                LocationChangeListener listener = iterator.next();
                if (listener instanceof SingleTimeListener) {
                    iterator.remove();
                }
            }
        }

        public synchronized void addLocationChangeListener(@NonNull LocationChangeListener listener) {
            mListeners.add(listener);
        }

        public synchronized void removeLocationChangeListener(@NonNull LocationChangeListener listener) {
            mListeners.remove(listener);
        }
    }

    /**
     * Marks a caller's listener by type so that notifyListeners and removeSingleListeners can drop
     * it after one delivery or on stop.
     */
    private class SingleTimeListener implements LocationChangeListener{

        private LocationChangeListener mListener;

        public SingleTimeListener(LocationChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void onLocationChange(@NonNull Location location) {
            mListener.onLocationChange(location);
            // notifyListeners has already removed this wrapper, so the listener count seen here
            // excludes it.
            mCoreService.stopIfUnused();
        }
    }

    // endregion
    // region Singleton code

    private static LocationService sInstance;
    /**
     * Null until init runs. getInstance throws while it is null.
     */
    private static LocationServiceConfiguration sConfiguration = null;

    /**
     * Only the configuration is stored. Once the instance exists, later calls change neither its
     * context nor its request.
     */
    public static void init(@NonNull LocationServiceConfiguration configuration) {
        sConfiguration = configuration;
    }

    @NonNull
    public static LocationService getInstance() {
        if (sConfiguration == null) {
            throw new RuntimeException("LocationService was not initialized!");
        }
        if (sInstance == null) {
            // Created on the first call from the configuration's context. Every later call returns
            // this same object.
            sInstance = new LocationService(sConfiguration.getContext());
        }
        return sInstance;
    }

    // endregion
    // region Class body

    private LocationCoreService mCoreService;

    private LocationService(Context context) {
        mCoreService = new LocationCoreService(context);
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void start() {
        mCoreService.start();
    }

    public void stop() {
        // The flag telling whether the client was connected is discarded here.
        mCoreService.stop();
    }

    /**
     * A listener added without start still gets updates whenever any connection is active, because
     * onConnected always requests them.
     */
    public void addLocationChangeListener(@NonNull LocationChangeListener listener) {
        mCoreService.addLocationChangeListener(listener);
    }

    public void removeLocationChangeListener(@NonNull LocationChangeListener listener) {
        mCoreService.removeLocationChangeListener(listener);
    }

    public boolean isGpsEnabled() {
        return mCoreService.isGpsEnabled();
    }

    public boolean isLocationEnabled() {
        return mCoreService.isLocationEnabled();
    }

    /**
     * Checks if location is enabled in phone settings.
     * @param locationStateListener callback, executed when location state is fetched
     */
    public void checkLocationState(@NonNull final LocationStateListener locationStateListener) {
        // The settings check is issued right after connect, and its result arrives later through
        // the listener.
        mCoreService.connect();
        mCoreService.checkLocationSettings(locationStateListener);
    }

    /**
     * One time listener until {@link LocationService#getCurrentLocation(LocationChangeListener)} receive new location
     * @param oneTimeListener listener which will be executed only once
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void getCurrentLocation(LocationChangeListener oneTimeListener) {
        // With a cached last fix on a connected client, the listener is called synchronously and
        // never registered. Otherwise it waits, wrapped, for the next fused update.
        mCoreService.connect();
        // Because connect is asynchronous, the first call usually finds the client unconnected and
        // gets null. The listener then waits for the update that onConnected requests.
        Location location = mCoreService.getCurrentLocation();
        if (location != null) {
            oneTimeListener.onLocationChange(location);
            // Disconnects if no start or waiting listener still needs the client.
            mCoreService.stopIfUnused();
        } else {
            // A new wrapper is made on each call, so passing the same listener twice makes it fire
            // twice.
            mCoreService.addLocationChangeListener(new SingleTimeListener(oneTimeListener));
        }
    }

    // endregion
}
