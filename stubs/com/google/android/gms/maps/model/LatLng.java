/*
 * Stand-in for Google Play services' LatLng (the real one needs the Play services app on a
 * device). It keeps the two coordinate fields.
 */
package com.google.android.gms.maps.model;

/**
 * A point in degrees.
 */
public final class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
