/*
 * Stand-in for the third-party drawer view com.guness.widget.NavigationView, which no registry
 * here serves. It is Material's NavigationView with the usual constructors; the app uses only
 * what Material's class has.
 */
package com.guness.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The navigation drawer view of the home screen.
 */
public class NavigationView extends com.google.android.material.navigation.NavigationView
{
    public NavigationView(Context context)
    {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
