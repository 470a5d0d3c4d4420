/*
 * Stand-in for Google Play services' Marker (the real one needs the Play services app on a
 * device). It keeps what it was made from and, once shown, the view of its info window.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on the stand-in map. GoogleMap.addMarker returns the same object the map keeps.
 */
public final class Marker
{
    private final GoogleMap map;
    private final MarkerOptions options;
    private View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions options)
    {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition()
    {
        return options.position;
    }

    public String getTitle()
    {
        return options.title;
    }

    public String getSnippet()
    {
        return options.snippet;
    }

    /** Stand-in only: the icon given (its resource id tells which). */
    public BitmapDescriptor getIcon()
    {
        return options.icon;
    }

    /**
     * Asks the map's InfoWindowAdapter for the whole window, else for its contents.
     */
    public void showInfoWindow()
    {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter == null)
        {
            return;
        }
        View window = adapter.getInfoWindow(this);
        infoWindowView = window != null ? window : adapter.getInfoContents(this);
    }

    /** Stand-in only: the view showInfoWindow got from the adapter, or null. */
    public View getInfoWindowView()
    {
        return infoWindowView;
    }
}
