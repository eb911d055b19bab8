package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the Play services location client (served only as an AAR, and only a
 * front for the Play services app, which no machine here has). It hands on to the platform
 * LocationManager of the client's Context.
 */
public class LocationSettingsRequest {

    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
