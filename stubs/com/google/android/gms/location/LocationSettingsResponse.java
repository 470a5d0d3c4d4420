/*
 * Stand-in for Google Play services' LocationSettingsResponse (the real one needs the Play
 * services app on a device). The app only holds it, so it carries nothing.
 */
package com.google.android.gms.location;

/**
 * The result of a successful location-settings check.
 */
public class LocationSettingsResponse
{
    LocationSettingsResponse()
    {
    }
}
