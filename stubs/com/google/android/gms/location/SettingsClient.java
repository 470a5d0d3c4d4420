/*
 * Stand-in for Google Play services' SettingsClient (the real one needs the Play services app on
 * a device). It checks the device's location providers through LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Checks whether the location settings serve the requests.
 */
public class SettingsClient
{
    private final Context context;

    SettingsClient(Context context)
    {
        this.context = context;
    }

    /**
     * Finishes later on the main thread: successfully when every request is served (high
     * accuracy needs GPS, any other priority GPS or the network provider), else with a
     * ResolvableApiException that opens the location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(final LocationSettingsRequest request)
    {
        final Task<LocationSettingsResponse> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() ->
        {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean served = true;
            for (LocationRequest locationRequest : request.locationRequests)
            {
                served &= locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || network;
            }
            if (served)
            {
                task.setResult(new LocationSettingsResponse());
            }
            else
            {
                PendingIntent resolution = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                task.setException(new ResolvableApiException("location settings not satisfied", resolution));
            }
        });
        return task;
    }
}
