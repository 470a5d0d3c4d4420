/*
 * Stand-in for Google Play services' BitmapDescriptorFactory (the real one needs the Play
 * services app on a device). It keeps fromResource.
 */
package com.google.android.gms.maps.model;

/**
 * Makes marker icons.
 */
public final class BitmapDescriptorFactory
{
    private BitmapDescriptorFactory()
    {
    }

    public static BitmapDescriptor fromResource(int resourceId)
    {
        return new BitmapDescriptor(resourceId);
    }
}
