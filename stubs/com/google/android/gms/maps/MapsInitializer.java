/*
 * Stand-in for Google Play services' MapsInitializer (the real one needs the Play services app
 * on a device). The stand-in map needs no set-up, so initialize does nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Nothing to load for the stand-in map.
 */
public final class MapsInitializer
{
    private MapsInitializer()
    {
    }

    public static void initialize(Context context)
    {
    }
}
