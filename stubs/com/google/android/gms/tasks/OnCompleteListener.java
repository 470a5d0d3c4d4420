/*
 * Stand-in for Google Play services' OnCompleteListener (the real one needs the Play services
 * app on a device). Same single method.
 */
package com.google.android.gms.tasks;

/**
 * Hears when a Task has finished, on the main thread.
 */
public interface OnCompleteListener<TResult>
{
    void onComplete(Task<TResult> task);
}
