/*
 * Stand-in for Google Play services' LocationServices (the real one needs the Play services app
 * on a device). It keeps getSettingsClient.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point to the location APIs.
 */
public class LocationServices
{
    private LocationServices()
    {
    }

    public static SettingsClient getSettingsClient(Context context)
    {
        return new SettingsClient(context);
    }
}
