/*
 * Wraps a Google Play services fused location client behind one shared instance, created lazily
 * from the configuration given to init. Public methods forward to an inner core object that owns
 * the GoogleApiClient, a location request built from the configuration, and a synchronized set of
 * listeners. When the client connects, it runs a settings check and, if that succeeds, requests
 * fused updates whose fixes go to every registered listener. Continuous use runs from start to
 * stop; checkLocationState and getCurrentLocation connect on demand and then call stopIfUnused,
 * which disconnects only when no session is running and no listeners remain. init must run before
 * getInstance.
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

/**
 * Singleton
 */
public class LocationService {

    /**
     * Set only by init; getInstance throws while it is null, and the core constructor reads the
     * priority and intervals from it.
     */
    private static LocationServiceConfiguration sConfiguration = null;

    /**
     * Built on the first getInstance call after init; a later init replaces the configuration but
     * not this instance or its already built request.
     */
    private static LocationService sInstance;

    /**
     * Holds all client and listener state that the public methods act on.
     */
    private LocationCoreService mCoreService;

    public static void init(@NonNull LocationServiceConfiguration configuration) {
        sConfiguration = configuration;
    }

    @NonNull
    public static LocationService getInstance() {
        if (sConfiguration == null) {
            throw new RuntimeException("LocationService was not initialized!");
        }
        if (sInstance == null) {
            sInstance = new LocationService(sConfiguration.getContext());
        }
        return sInstance;
    }

    /**
     * sConfiguration must already be set, because LocationCoreService reads it in its constructor.
     */
    public LocationService(Context context) {
        // The context given here builds the GoogleApiClient; getInstance passes the
        // configuration's context.
        mCoreService = new LocationCoreService(context);
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void start() {
        // connect only starts the connection, so no fix arrives during this call; updates begin
        // after onConnected and a successful settings check.
        mCoreService.start();
    }

    public void stop() {
        // Drops pending one-shot listeners, but listeners added through addLocationChangeListener
        // stay registered and receive fixes again after a later start.
        mCoreService.stop();
    }

    public void addLocationChangeListener(@NonNull LocationChangeListener listener) {
        // Listeners live in a HashSet, so adding the same listener twice registers it once;
        // registering does not connect the client.
        mCoreService.addLocationChangeListener(listener);
    }

    public void removeLocationChangeListener(@NonNull LocationChangeListener listener) {
        mCoreService.removeLocationChangeListener(listener);
    }

    public boolean isGpsEnabled() {
        // Both checks read the system location mode on KitKat and later and the provider flags
        // before it; a missing setting is logged and reported as false.
        return mCoreService.isGpsEnabled();
    }

    public boolean isLocationEnabled() {
        return mCoreService.isLocationEnabled();
    }

    public void checkLocationState(@NonNull LocationStateListener locationStateListener) {
        // The settings check is issued right after connect returns, without waiting for
        // onConnected.
        mCoreService.connect();
        mCoreService.checkLocationSettings(locationStateListener);
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void getCurrentLocation(LocationChangeListener oneTimeListener) {
        // A cached fix on a connected client is delivered at once. Otherwise the listener is
        // wrapped so it receives exactly one later update and is then dropped.
        mCoreService.connect();
        // Null when the client is not yet connected or the fused provider has no last fix.
        Location currLocation = mCoreService.getCurrentLocation();
        if (currLocation != null) {
            oneTimeListener.onLocationChange(currLocation);
            // The caller's listener was never registered, so this disconnects only if start is not
            // in effect and the listener set is empty.
            mCoreService.stopIfUnused();
        } else {
            // notifyListeners removes the wrapper before invoking it, so it fires once; stop also
            // removes it if no fix came first.
            mCoreService.addLocationChangeListener(new SingleTimeListener(oneTimeListener));
        }
    }

    /**
     * Marks a one-shot registration that notifyListeners and removeSingleListeners find by type;
     * wrappers compare by identity, so two wrappers of one listener are both kept.
     */
    private class SingleTimeListener implements LocationChangeListener {

        private LocationChangeListener mListener;

        public SingleTimeListener(LocationChangeListener changeListener) {
            mListener = changeListener;
        }

        @Override
        public void onLocationChange(@NonNull Location location) {
            mListener.onLocationChange(location);
            // notifyListeners has already removed this wrapper, so the set may now be empty and
            // the client can be released.
            mCoreService.stopIfUnused();
        }
    }

    /**
     * Receives the GoogleApiClient callbacks and fused updates and fans fixes out to the listener
     * set; this same object is passed to requestLocationUpdates and removeLocationUpdates, so
     * removal matches the registration.
     */
    private class LocationCoreService implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener {

        private final Context mContext;
        private final GoogleApiClient mGoogleApiClient;

        private LocationRequest mLocationRequest;

        /**
         * True between start() and stop(). This marks a requested continuous session, not the
         * client's real connection state, and keeps stopIfUnused from disconnecting.
         */
        private boolean mIsStarted;

        /**
         * Changed only inside synchronized methods of this object.
         */
        private final Set<LocationChangeListener> mListeners = new HashSet<>();

        private LocationCoreService(@NonNull Context c) {
            mContext = c;
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Built once from the configuration, so later configuration changes do not reach it;
            // with defaults it asks for high accuracy, an update every 5000 ms and none faster
            // than 1000 ms.
            mLocationRequest = LocationRequest.create()
                    .setPriority(sConfiguration.getPriority())
                    .setInterval(sConfiguration.getUpdateInterval())
                    .setFastestInterval(sConfiguration.getFastestInterval());
        }

        public boolean isGpsEnabled() {
            boolean isGpsEnabled = false;
            try {
                // From KitKat on, the high-accuracy and device-only modes, which use GPS, count as
                // GPS on. Battery-saving mode returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    isGpsEnabled = locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                } else {
                    LocationManager service = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                    // Before KitKat only the GPS provider flag is consulted.
                    isGpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
            } catch (Settings.SettingNotFoundException e) {
                Logger.error(e);
            }
            return isGpsEnabled;
        }

        public boolean isLocationEnabled() {
            boolean isLocationEnabled = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    // Any mode but off counts, so battery-saving mode yields true here but false
                    // from isGpsEnabled.
                    isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
                } else {
                    LocationManager service = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    // Before KitKat, location counts as enabled when either the GPS or the network
                    // provider is on.
                    isLocationEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER) || service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
            } catch (Settings.SettingNotFoundException e) {
                Logger.error(e);
            }
            return isLocationEnabled;
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Every connection, including one made only for a one-shot call, runs this check and
            // may start continuous updates.
            startLocationUpdates();
        }

        private void startLocationUpdates() {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest)
                    .setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Logger.debug("onResult(SUCCESS)");
                            // The client may have been disconnected between the check and its
                            // result, for example by stopIfUnused, so updates are requested only
                            // while it is still connected.
                            if (mGoogleApiClient.isConnected()) {
                                //noinspection MissingPermission
                                try {
                                    // From here onLocationChanged on this object is called at the
                                    // configured intervals until disconnect removes the request.
                                    LocationServices.FusedLocationApi.requestLocationUpdates(
                                            mGoogleApiClient,
                                            mLocationRequest,
                                            LocationCoreService.this);
                                } catch (Exception e) {
                                    Logger.warning(e);
                                }
                            } else {
                                Logger.warning("google api client is not connected");
                            }
                            break;
                        // In this case and the next no updates are requested, so listeners receive
                        // no fixes.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Logger.debug("onResult(RESOLUTION_REQUIRED)");
                            //TODO handle - show settings in UI
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Logger.debug("onResult(SETTINGS_CHANGE_UNAVAILABLE)");
                            //TODO Sorry location settings ... we can't do anything
                            break;
                    }
                }
            });
        }

        /**
         * In each of the three handled status codes the listener gets the outcome and stopIfUnused
         * runs afterwards, so a client connected only for this check is released.
         */
        private void checkLocationSettings(@NonNull final LocationStateListener listener) {
            if (mLocationRequest != null) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest)
                        .setAlwaysShow(true);

                PendingResult<LocationSettingsResult> result =
                        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult result) {
                        final Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                Logger.debug("onResult(SUCCESS)");
                                listener.onLocationEnabled();
                                stopIfUnused();
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Logger.debug("onResult(RESOLUTION_REQUIRED)");
                                // The Status is handed to the caller, so the resolution data from
                                // the settings check reaches it.
                                listener.onLocationDisabled(status);
                                stopIfUnused();
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Logger.error("onResult(SETTINGS_CHANGE_UNAVAILABLE)");
                                //TODO Sorry location settings ... we can't do anything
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
            Logger.warning("onConnectionSuspended", cause);
            /*automatically attempts to connect to google services*/
            //TODO inform about failure
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Logger.warning("onConnectionFailed", connectionResult.getErrorMessage());
            //TODO inform about problems
        }

        @Override
        public void onLocationChanged(Location location) {
            // Null fixes are dropped so listeners always receive a non-null location.
            if (location != null) {
                notifyListeners(location);
            }
        }

        @Nullable
        @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
        public Location getCurrentLocation() {
            // Until the connection completes there is no last location to read.
            if (!mGoogleApiClient.isConnected()) {
                return null;
            }
            //noinspection MissingPermission
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        private synchronized void notifyListeners(@NonNull Location location) {
            // One-shot wrappers are removed through the iterator before their callback runs, so
            // the wrapper's own stopIfUnused sees the set without it; a callback must not add or
            // remove listeners, since changing the set outside the iterator here throws
            // ConcurrentModificationException.
            for (Iterator<LocationChangeListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                LocationChangeListener locationChangeListener = iterator.next();
                if (locationChangeListener instanceof SingleTimeListener) {
                    iterator.remove();
                }
                locationChangeListener.onLocationChange(location);
            }
        }

        public void start() {
            connect();
            // The flag is set after connect starts the connection, and it keeps stopIfUnused from
            // disconnecting while a session is requested.
            mIsStarted = true;
        }

        private void connect() {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        public boolean stop() {
            mIsStarted = false;
            // True only if the client was connected; LocationService.stop discards this value.
            boolean wasConnected = disconnect();
            removeSingleListeners();
            return wasConnected;
        }

        public void stopIfUnused() {
            // A running session or any registered listener, permanent or one-shot, keeps the
            // client connected.
            if (!mIsStarted && mListeners.size() == 0) {
                disconnect();
            }
        }

        private boolean disconnect() {
            if (mGoogleApiClient.isConnected()) {
                // Updates are removed while the client is still connected, before the disconnect.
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

        /**
         * Permanent listeners stay in place so they receive fixes again after the next start.
         */
        private synchronized void removeSingleListeners() {
            for (Iterator<LocationChangeListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                LocationChangeListener locationChangeListener = iterator.next();
                if (locationChangeListener instanceof SingleTimeListener) {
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

    public interface LocationChangeListener {
        void onLocationChange(@NonNull Location location);
    }

    public interface LocationStateListener {
        void onLocationEnabled();

        void onLocationDisabled(Status status);
    }
}
