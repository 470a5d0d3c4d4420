/*
 * Stand-in for Google Play services' MapView (the real one needs the Play services app on a
 * device). It keeps the lifecycle calls as no-ops, draws no tiles, and hands out one GoogleMap
 * that keeps the markers, camera and listeners the app gives it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain FrameLayout holding the map state.
 */
public class MapView extends FrameLayout
{
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context)
    {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    public void onLowMemory()
    {
    }

    /**
     * Delivers the map later on the main thread, as the real view does.
     */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * Stand-in only: the map of this view, so a run can read its markers and camera.
     */
    public GoogleMap getMap()
    {
        return map;
    }
}
