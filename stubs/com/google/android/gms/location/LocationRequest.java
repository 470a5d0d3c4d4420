/*
 * Stand-in for Google Play services' LocationRequest (the real one needs the Play services app
 * on a device). It keeps the priority, which SettingsClient checks.
 */
package com.google.android.gms.location;

/**
 * The kind of location updates wanted.
 */
public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** The real default priority. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public int getPriority()
    {
        return priority;
    }
}
