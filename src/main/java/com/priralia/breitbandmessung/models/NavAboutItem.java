package com.priralia.breitbandmessung.models;

/**
 * One entry of the info menu.
 */
public class NavAboutItem
{
    private String title;

    public NavAboutItem(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
