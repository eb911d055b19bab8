/*
 * Tests LocationService, which has to be configured through init before getInstance works. init
 * here sets a 2000 ms interval, a 500 ms fastest interval, high accuracy and a 5 m displacement,
 * and the gps request recorded by the shadow LocationManager is checked against those values.
 * Simulated gps locations go through the shadow and are collected by one shared listener into
 * fixes. After each test both static fields, the instance and the configuration, are cleared, so
 * every test starts uninitialised.
 */
package com.fensator.android.locationtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Application app;
    private ShadowLocationManager locationManager;
    /**
     * Holds every delivered location; its size also sets the latitude of the next simulated one,
     * so deliveries can be told apart.
     */
    private final List<Location> fixes = new ArrayList<>();
    private final LocationService.LocationChangeListener listener = new LocationService.LocationChangeListener() {
        @Override
        public void onLocationChange(Location location) {
            fixes.add(location);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void resetSingleton() throws Exception {
        // Both statics are nulled, so the next test starts uninitialised, as the getInstance check
        // at the top of the delivery test expects.
        for (String name : new String[]{"sInstance", "sConfiguration"}) {
            Field field = LocationService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private LocationService init() {
        LocationServiceConfiguration configuration = new LocationServiceConfiguration();
        configuration.setContext(app);
        // Both intervals are in milliseconds and reappear as getIntervalMillis and
        // getMinUpdateIntervalMillis on the platform request.
        configuration.setUpdateInterval(2000);
        configuration.setFastestInterval(500);
        configuration.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        configuration.setSmallestDisplacement(5f);
        LocationService.init(configuration);
        return LocationService.getInstance();
    }

    /** Runs what is pending on the main looper, then sends one gps fix past the request's interval. */
    private void deliverFix() {
        // Advances fake time so pending connection work runs and the new location is later than
        // any earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Latitude equals the number of locations received so far: 0 for the first, 1 for the
        // next.
        fix.setLatitude(fixes.size());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startedServiceDeliversFixesWithTheConfiguredRequest() {
        // getInstance before init must throw a RuntimeException; fail() marks the test broken if
        // it returns.
        try {
            LocationService.getInstance();
            fail();
        } catch (RuntimeException expected) {
        }
        LocationService service = init();
        assertSame(service, LocationService.getInstance());
        service.start();
        // A listener added after start still receives the next location.
        service.addLocationChangeListener(listener);

        deliverFix();
        assertEquals(1, fixes.size());
        // The first gps request the shadow recorded; its fields mirror the configuration, with
        // PRIORITY_HIGH_ACCURACY appearing as QUALITY_HIGH_ACCURACY.
        android.location.LocationRequest request = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(2000, request.getIntervalMillis());
        assertEquals(500, request.getMinUpdateIntervalMillis());
        assertEquals(5f, request.getMinUpdateDistanceMeters(), 0);
        assertEquals(android.location.LocationRequest.QUALITY_HIGH_ACCURACY, request.getQuality());

        // After removal the count stays at 1 even though another location is sent.
        service.removeLocationChangeListener(listener);
        deliverFix();
        assertEquals(1, fixes.size());

        // The listener is added again and the service stopped, so stop alone is what keeps the
        // count at 1.
        service.addLocationChangeListener(listener);
        service.stop();
        deliverFix();
        assertEquals(1, fixes.size());

        // Stopped while still connecting.
        service.start();
        // start and stop before the looper runs stop the service while it is still connecting, and
        // no delivery follows.
        service.stop();
        deliverFix();
        assertEquals(1, fixes.size());
    }

    @Test
    public void currentLocationIsDeliveredOnce() {
        LocationService service = init();
        Location known = new Location(LocationManager.GPS_PROVIDER);
        // A last known location is present, but the service has not been started yet.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        // Not connected yet: the listener waits for the next fix.
        service.getCurrentLocation(listener);
        assertEquals(0, fixes.size());
        deliverFix();
        deliverFix();
        // Two locations are sent, yet only one entry arrives: the waiting request is answered once
        // and then dropped.
        assertEquals(1, fixes.size());

        service.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The simulated locations replaced the shadow's last known gps location, so known is put
        // back before asking again.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        service.getCurrentLocation(listener);
        // Once connected the answer comes straight away, without idling, and it is the very object
        // that was set as last known.
        assertEquals(2, fixes.size());
        assertSame(known, fixes.get(1));
    }

    @Test
    public void locationStateReportsEnabledOrDisabled() {
        final List<Status> states = new ArrayList<>();
        LocationService.LocationStateListener stateListener = new LocationService.LocationStateListener() {
            @Override
            public void onLocationEnabled() {
                // null marks an enabled report in states, so enabled and disabled answers can
                // share one list.
                states.add(null);
            }

            @Override
            public void onLocationDisabled(Status status) {
                states.add(status);
            }
        };
        LocationService service = init();
        service.checkLocationState(stateListener);
        // The state answer is posted to the main looper, so it must run before location is
        // switched off.
        shadowOf(Looper.getMainLooper()).idle();
        locationManager.setLocationEnabled(false);
        service.checkLocationState(stateListener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, states.size());
        assertEquals(null, states.get(0));
        // The first check reports enabled; the second, with location off, reports disabled with a
        // RESOLUTION_REQUIRED status.
        assertEquals(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, states.get(1).getStatusCode());
    }

    @Test
    public void gpsAndLocationEnabledFollowTheLocationMode() {
        LocationService service = init();
        // Sensors-only counts as gps on; battery saving keeps location but not gps; off reports
        // location off.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        assertTrue(service.isGpsEnabled());
        assertTrue(service.isLocationEnabled());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        assertFalse(service.isGpsEnabled());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(service.isGpsEnabled());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(service.isLocationEnabled());
    }
}
