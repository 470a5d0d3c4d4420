/*
 * Stand-in for Google Play services' CommonStatusCodes (the real one needs the Play services app
 * on a device). It keeps the one status code the app tests.
 */
package com.google.android.gms.common.api;

/**
 * Status codes of ApiException.
 */
public class CommonStatusCodes
{
    /** The user must act (e.g. turn location on) before the call can succeed. */
    public static final int RESOLUTION_REQUIRED = 6;
}
