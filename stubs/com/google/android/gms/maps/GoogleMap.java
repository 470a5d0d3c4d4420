/*
 * Stand-in for Google Play services' GoogleMap (the real one needs the Play services app on a
 * device). It draws nothing; it keeps the markers, the camera (target and zoom), the zoom
 * preferences and the listeners the app gives it, so a run can read what the app put on the map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map behind a MapView. All calls come on the main thread.
 */
public final class GoogleMap
{
    /** Width of the world at zoom 0, in dp (one map tile). */
    private static final double WORLD_DP = 256;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private float minZoom = 2;
    private float maxZoom = 21;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;

    GoogleMap(MapView view)
    {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled()
    {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear()
    {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update)
    {
        startMove(update);
    }

    /**
     * Moves at once; the callback, when given, hears onFinish afterwards on the main thread.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback)
    {
        startMove(update);
        if (callback != null)
        {
            view.post(callback::onFinish);
        }
    }

    public void setMinZoomPreference(float minZoomPreference)
    {
        minZoom = minZoomPreference;
    }

    public void setMaxZoomPreference(float maxZoomPreference)
    {
        maxZoom = maxZoomPreference;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener)
    {
        onCameraMoveStartedListener = listener;
    }

    /**
     * The callback fires once, after the map view has been laid out; also when it is set after
     * that.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
    {
        onMapLoadedCallback = callback;
        if (callback != null)
        {
            view.post(this::deliverMapLoaded);
        }
    }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers()
    {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: where the camera looks. */
    public LatLng getCameraTarget()
    {
        return cameraTarget;
    }

    /** Stand-in only: the camera zoom. */
    public float getCameraZoom()
    {
        return cameraZoom;
    }

    /** Stand-in only: the adapter Marker.showInfoWindow asks for the window. */
    public InfoWindowAdapter getInfoWindowAdapter()
    {
        return infoWindowAdapter;
    }

    private void deliverMapLoaded()
    {
        if (!view.isLaidOut())
        {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
                {
                    v.removeOnLayoutChangeListener(this);
                    v.post(GoogleMap.this::deliverMapLoaded);
                }
            });
            return;
        }
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null)
        {
            callback.onMapLoaded();
        }
    }

    /**
     * Tells the move listener first (its zoom preferences then bound this move), then moves.
     */
    private void startMove(CameraUpdate update)
    {
        if (onCameraMoveStartedListener != null)
        {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        double zoom;
        if (update.bounds != null)
        {
            LatLngBounds bounds = update.bounds;
            int width = view.getWidth();
            int height = view.getHeight();
            if (width == 0 || height == 0)
            {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            float density = view.getResources().getDisplayMetrics().density;
            double widthDp = Math.max(width - 2 * update.padding, 1) / density;
            double heightDp = Math.max(height - 2 * update.padding, 1) / density;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0)
            {
                lngSpan += 360;
            }
            double latSpan = mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude);
            // A single point gives an infinite zoom, which the zoom preferences bound below.
            double zoomX = log2(widthDp * 360 / (WORLD_DP * lngSpan));
            double zoomY = log2(heightDp * 2 * Math.PI / (WORLD_DP * latSpan));
            zoom = Math.min(zoomX, zoomY);
            cameraTarget = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    bounds.southwest.longitude + lngSpan / 2);
        }
        else
        {
            zoom = update.zoom;
            cameraTarget = update.target;
        }
        cameraZoom = (float) Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    private static double mercator(double latitude)
    {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value)
    {
        return Math.log(value) / Math.log(2);
    }

    /**
     * Supplies the view of a marker's info window.
     */
    public interface InfoWindowAdapter
    {
        /** The whole window, or null to use the default frame with getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null. */
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    public interface OnCameraMoveStartedListener
    {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }
}
