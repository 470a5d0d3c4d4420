/*
 * Stand-in for Google Play services' ResolvableApiException (the real one needs the Play services
 * app on a device). It keeps the PendingIntent that lets the user fix the cause.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * An ApiException with RESOLUTION_REQUIRED and the screen that resolves it.
 */
public class ResolvableApiException extends ApiException
{
    private final PendingIntent resolution;

    public ResolvableApiException(String message, PendingIntent resolution)
    {
        super(CommonStatusCodes.RESOLUTION_REQUIRED, message);
        this.resolution = resolution;
    }

    public PendingIntent getResolution()
    {
        return resolution;
    }
}
