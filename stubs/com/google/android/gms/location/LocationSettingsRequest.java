/*
 * Stand-in for Google Play services' LocationSettingsRequest (the real one needs the Play
 * services app on a device). It keeps the location requests whose settings are to be checked.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests SettingsClient.checkLocationSettings checks.
 */
public final class LocationSettingsRequest
{
    final List<LocationRequest> locationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests)
    {
        this.locationRequests = locationRequests;
    }

    public static final class Builder
    {
        private final List<LocationRequest> locationRequests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request)
        {
            locationRequests.add(request);
            return this;
        }

        public LocationSettingsRequest build()
        {
            return new LocationSettingsRequest(new ArrayList<>(locationRequests));
        }
    }
}
