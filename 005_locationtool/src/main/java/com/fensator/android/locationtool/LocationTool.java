/*
 * Exposes one shared CoreLocationTool through a public singleton, along with static helpers for
 * location settings and permissions. The instance is built lazily on the first getInstance call
 * and gets the application Context through reflection on ActivityThread, so callers pass no
 * Context. Every instance method forwards to the core. The static helpers read the location mode
 * or provider state, and check or request location permissions. They treat API levels below 23 as
 * already granted, since runtime permissions exist only from that level on.
 */
package com.fensator.android.locationtool;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.rafalzajfert.androidlogger.Logger;

public class LocationTool {

    private static LocationTool sLocationTool;
    private CoreLocationTool mCoreLocationTool;

    private LocationTool() {
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // currentApplication is a static method, hence the null receiver. Any failure,
            // including a missing class or method, is caught and logged.
            final Context application = (Application) activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);
            mCoreLocationTool = new CoreLocationTool(application);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static LocationTool getInstance() {
        if (sLocationTool == null) {
            sLocationTool = new LocationTool();
        }
        return sLocationTool;
    }

    @RequiresPermission(anyOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void start() {
        mCoreLocationTool.start();
    }

    public void stop() {
        // The core's boolean, which tells whether a connected client was closed, is discarded
        // here.
        mCoreLocationTool.stop();
    }

    @RequiresPermission(anyOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void requestLocationUpdates(LocationRequest locationRequest, LocationListener locationListener) {
        mCoreLocationTool.requestLocationUpdates(locationRequest, locationListener);
    }

    public boolean cancelLocationUpdates(LocationListener locationListener) {
        return mCoreLocationTool.cancelLocationUpdates(locationListener);
    }

    public void cancelAllLocationUpdates() {
        mCoreLocationTool.cancelAllLocationUpdates();
    }

    @RequiresPermission(anyOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public Location getLastLocation() {
        return mCoreLocationTool.getLastLocation();
    }

    public static boolean isGpsEnabled(@NonNull Context context) {
        // Stays false when the mode setting cannot be read.
        boolean provider = false;
        try {
            // On API 19 and above the high-accuracy and device-only modes, which use GPS, count as
            // GPS enabled. Below 19 the GPS provider is queried directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Battery-saving mode uses only network location, so here it counts as GPS
                // disabled.
                provider = mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            } else {
                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.error(e);
        }
        return provider;
    }

    public static boolean isLocationEnabled(@NonNull Context context) {
        boolean location = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Any mode except off, including battery saving, counts as enabled.
                location = mode != Settings.Secure.LOCATION_MODE_OFF;
            } else {
                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Below API 19, location counts as enabled when either the GPS or the network
                // provider is on.
                location = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.error(e);
        }
        return location;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestGpsPermission(Activity activity, int requestCode) {
        // Below API 23 nothing is requested, because permissions are granted at install; no
        // permission result callback follows in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestGpsPermission(Fragment fragment, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    public static void requestGpsPermission(android.support.v4.app.Fragment fragment, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Results come back to this support fragment's onRequestPermissionsResult, as with the
            // other overloads.
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkGpsPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only fine location counts here; coarse permission alone gives false.
            return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23 permissions are granted at install, so true is returned without checking.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either fine or coarse permission is enough, matching the anyOf requirement on start
            // and the update methods.
            return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

}
