/*
 * Stand-in for Google Play services' Task (the real one needs the Play services app on a
 * device). It keeps a result or an exception and tells its listeners; the stand-ins that make a
 * Task finish it with setResult or setException (the real API does this through
 * TaskCompletionSource).
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation that finishes later. Used on the main thread.
 */
public class Task<TResult>
{
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /**
     * The listener hears on the main thread once the task has finished, also when it has
     * finished already.
     */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener)
    {
        if (complete)
        {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }
        else
        {
            listeners.add(listener);
        }
        return this;
    }

    /**
     * @return the result of a successful task
     * @throws X the task's exception when it is of that type
     * @throws IllegalStateException when the task has not finished
     * @throws RuntimeException wrapping any other exception of the task
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X
    {
        if (!complete)
        {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null)
        {
            if (exceptionType.isInstance(exception))
            {
                throw exceptionType.cast(exception);
            }
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** Stand-in only: finishes the task successfully. */
    public void setResult(TResult value)
    {
        result = value;
        finish();
    }

    /** Stand-in only: finishes the task with a failure. */
    public void setException(Exception e)
    {
        exception = e;
        finish();
    }

    private void finish()
    {
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners)
        {
            listener.onComplete(this);
        }
        listeners.clear();
    }
}
