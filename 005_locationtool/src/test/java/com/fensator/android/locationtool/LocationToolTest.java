/*
 * Tests the LocationTool singleton under Robolectric, where a shadowed LocationManager with
 * location and both providers switched on stands in for the device. Simulated gps locations are
 * pushed through that shadow, and recording listeners capture what reaches them. Tests run the
 * main looper before they assert, because connection steps and deliveries are posted there. After
 * every test the singleton field is cleared by reflection, so one test's requests, listeners or
 * started state cannot leak into the next. Other tests cover the newest last known location, the
 * location-mode helpers, permission checks, and permission requests from an activity and from
 * fragments.
 */
package com.fensator.android.locationtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationToolTest {

    private Application app;
    private ShadowLocationManager locationManager;

    /**
     * Keeps every callback in arrival order, so tests can count deliveries per listener and read
     * the Status handed over when a resolution is needed.
     */
    static class RecordingListener implements ToolLocationListener {
        final List<Location> fixes = new ArrayList<>();
        final List<Status> resolutions = new ArrayList<>();

        @Override
        public void onLocationChanged(Location location) {
            fixes.add(location);
        }

        @Override
        public void onResolutionRequired(Status status) {
            resolutions.add(status);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadow of the application's own LocationManager, so the setters below and
        // simulateLocation decide what LocationTool sees.
        locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void resetSingleton() throws Exception {
        // Clears the private static sLocationTool through reflection, so later tests do not share
        // this test's instance and its registrations.
        Field field = LocationTool.class.getDeclaredField("sLocationTool");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is pending on the main looper, then sends one gps fix past the request's interval. */
    private void deliverFix() {
        // Advancing the fake clock first lets pending connection work run and moves elapsed time
        // forward, so each simulated location is later than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2);
        // Stamped with the current elapsed time, just advanced, so the location counts as new
        // rather than stale.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
        // simulateLocation only posts the callbacks; this idle runs them so the listeners have the
        // location before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestedUpdatesReachListenerUntilCancelled() {
        LocationTool tool = LocationTool.getInstance();
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();
        // Two listeners on one tool: each gets its own delivery of every location, as the size
        // checks on first and second show.
        tool.requestLocationUpdates(new LocationRequestBuilder().build(), first);
        tool.requestLocationUpdates(new LocationRequestBuilder().build(), second);

        deliverFix();
        assertEquals(1, first.fixes.size());
        assertEquals(52.2, first.fixes.get(0).getLatitude(), 0);
        assertEquals(1, second.fixes.size());

        // The first cancel returns true because the listener was registered; the second returns
        // false because it is already gone.
        assertTrue(tool.cancelLocationUpdates(first));
        assertFalse(tool.cancelLocationUpdates(first));
        deliverFix();
        assertEquals(1, first.fixes.size());
        assertEquals(2, second.fixes.size());

        // After cancelAllLocationUpdates even the remaining listener stops growing, staying at 2.
        tool.cancelAllLocationUpdates();
        deliverFix();
        assertEquals(2, second.fixes.size());

        // The same instance accepts new requests after cancelAll, and delivery resumes (first goes
        // from 1 to 2).
        tool.requestLocationUpdates(new LocationRequestBuilder().build(), first);
        deliverFix();
        assertEquals(2, first.fixes.size());
        // stop ends delivery to listeners that were registered before it was called.
        tool.stop();
        deliverFix();
        assertEquals(2, first.fixes.size());

        // Stopped while still connecting.
        tool.start();
        // start and stop run back to back before the looper idles, so the tool is stopped while
        // still connecting; the check shows no delivery comes from that half-made connection.
        tool.stop();
        deliverFix();
        assertEquals(2, first.fixes.size());
    }

    @Test
    public void locationOffAsksForResolution() {
        // Location is switched off system-wide before the request is made.
        locationManager.setLocationEnabled(false);
        RecordingListener listener = new RecordingListener();

        LocationTool.getInstance().requestLocationUpdates(new LocationRequestBuilder().build(), listener);
        deliverFix();

        // Instead of any location the listener gets exactly one Status, and its code is
        // RESOLUTION_REQUIRED.
        assertEquals(1, listener.resolutions.size());
        assertEquals(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, listener.resolutions.get(0).getStatusCode());
        assertTrue(listener.fixes.isEmpty());
    }

    @Test
    public void lastLocationIsTheNewestKnownFix() {
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setTime(1000);
        Location newest = new Location(LocationManager.NETWORK_PROVIDER);
        newest.setTime(2000);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, old);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newest);

        LocationTool tool = LocationTool.getInstance();
        // Before start the tool reports null even though the platform already holds last known
        // locations.
        assertNull(tool.getLastLocation());
        tool.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The network location wins because its time, 2000, is greater than the gps location's
        // 1000; provider order plays no part.
        assertEquals(2000, tool.getLastLocation().getTime());
    }

    @Test
    public void gpsAndLocationEnabledFollowTheLocationMode() {
        // Off, sensors only, battery saving, high accuracy: written as the platform keeps them.
        boolean[] gps = {false, true, false, true};
        // Both arrays are indexed by the mode value itself, relying on LOCATION_MODE_OFF through
        // HIGH_ACCURACY being 0 to 3; for example mode 2, battery saving, expects gps off but
        // location on.
        boolean[] location = {false, true, true, true};
        for (int mode = Settings.Secure.LOCATION_MODE_OFF; mode <= Settings.Secure.LOCATION_MODE_HIGH_ACCURACY; mode++) {
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
            assertEquals(gps[mode], LocationTool.isGpsEnabled(app));
            assertEquals(location[mode], LocationTool.isLocationEnabled(app));
        }
    }

    @Test
    public void permissionsAreRequestedAndChecked() {
        // setup drives the activity through create, start and resume, so it can take permission
        // requests.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};

        // The shadow records the activity's request, letting the next lines compare the permission
        // array and request code 1.
        LocationTool.requestGpsPermission(activity, 1);
        assertArrayEquals(fine, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        android.app.Fragment fragment = new android.app.Fragment();
        android.support.v4.app.Fragment supportFragment = new android.support.v4.app.Fragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "a").add(supportFragment, "b").commitNow();
        LocationTool.requestGpsPermission(fragment, 2);
        // A fragment's request shows up as an activity started for result with the permissions
        // intent, which assertFragmentRequest checks.
        assertFragmentRequest(activity, fine, 2);
        LocationTool.requestGpsPermission(supportFragment, 3);
        assertFragmentRequest(activity, fine, 3);

        assertFalse(LocationTool.checkGpsPermission(activity));
        assertFalse(LocationTool.checkLocationPermission(activity));
        // Coarse permission alone satisfies checkLocationPermission but not checkGpsPermission;
        // the gps check needs fine permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(LocationTool.checkGpsPermission(activity));
        assertTrue(LocationTool.checkLocationPermission(activity));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LocationTool.checkGpsPermission(activity));
        // getInstance hands back the same object on repeated calls within a test.
        assertSame(LocationTool.getInstance(), LocationTool.getInstance());
    }

    /**
     * Takes the next activity started for result off the shadow's list, so each call uses up one
     * request; calling it right after each fragment request pairs them one to one.
     */
    private static void assertFragmentRequest(Activity activity, String[] permissions, int requestCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertArrayEquals(permissions, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertEquals(requestCode, request.requestCode);
    }
}
