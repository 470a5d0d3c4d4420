/*
 * Stand-in for Google Play services' BitmapDescriptor (the real one needs the Play services app
 * on a device). It keeps the drawable resource id it was made from.
 */
package com.google.android.gms.maps.model;

/**
 * A marker icon.
 */
public final class BitmapDescriptor
{
    private final int resourceId;

    BitmapDescriptor(int resourceId)
    {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable resource id. */
    public int getResourceId()
    {
        return resourceId;
    }
}
