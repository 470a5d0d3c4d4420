/*
 * Stand-in for Google Play services' UiSettings (the real one needs the Play services app on a
 * device). It keeps the map toolbar flag only.
 */
package com.google.android.gms.maps;

/**
 * User interface settings of the stand-in map.
 */
public final class UiSettings
{
    private boolean mapToolbarEnabled = true;

    UiSettings()
    {
    }

    public void setMapToolbarEnabled(boolean enabled)
    {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled()
    {
        return mapToolbarEnabled;
    }
}
