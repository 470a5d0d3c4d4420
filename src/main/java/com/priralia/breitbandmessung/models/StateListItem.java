/*
 * Pairs a display label with a payload for use in a list: the label is what toString returns. The
 * payload is kept as a plain Object and is a String, SelectOperator, SelectSpeed or SelectPlan,
 * depending on which constructor was used.
 */
package com.priralia.breitbandmessung.models;

public class StateListItem
{
    private String sItem = "";
    private Object oXItem = null;
    public long id = 0;
    public Boolean isItemSelected = false;

    public StateListItem(long id, String sItem, String oNItem)
    {
        this.id = id;
        this.isItemSelected = false;
        this.sItem = sItem;
        this.oXItem = oNItem;
    }

    public StateListItem(long id, String sItem, SelectOperator oOItem)
    {
        this.id = id;
        this.isItemSelected = false;
        this.sItem = sItem;
        this.oXItem = oOItem;
    }

    public StateListItem(long id, String sItem, SelectSpeed oOItem)
    {
        this.id = id;
        this.isItemSelected = false;
        this.sItem = sItem;
        this.oXItem = oOItem;
    }

    public StateListItem(long id, String sItem, SelectPlan oPItem)
    {
        this.id = id;
        this.isItemSelected = false;
        this.sItem = sItem;
        this.oXItem = oPItem;
    }

    /**
     * Returns the payload as Object, so the caller must cast it to the type that was given to the
     * constructor.
     */
    public Object getStateListItem(){
        return oXItem;
    }

    @Override
    public String toString() {
        return sItem;
    }
}
