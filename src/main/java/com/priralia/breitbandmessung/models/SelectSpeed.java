/*
 * Public-field record of an id and a speed class; isSelected starts false.
 */
package com.priralia.breitbandmessung.models;

public class SelectSpeed {

    public int id;

    public int app_speedclass;

    public boolean isSelected = false;

}
