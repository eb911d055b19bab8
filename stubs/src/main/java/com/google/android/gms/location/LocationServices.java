package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Part of the stand-in for the Play services location client (served only as an AAR, and only a
 * front for the Play services app, which no machine here has). It hands on to the platform
 * LocationManager of the client's Context.
 */
public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
