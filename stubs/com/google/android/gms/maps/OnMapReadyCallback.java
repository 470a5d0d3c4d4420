/*
 * Stand-in for Google Play services' OnMapReadyCallback (the real one needs the Play services
 * app on a device). Same single method.
 */
package com.google.android.gms.maps;

/**
 * Called on the main thread once the map can be used.
 */
public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
