/*
 * Holds StateListItem rows, shows each item's selection state as a checkmark and reports each
 * item's own id. The add overloads wrap a label plus a payload (string, operator, speed or plan)
 * into a StateListItem. Each one records the position the item will take and maps the label's
 * first letter to its id before appending it. hasStableIds returning true tells the list that
 * these ids identify items across data changes.
 */
package com.priralia.breitbandmessung.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.breitbandmessung.models.SelectSpeed;
import com.priralia.breitbandmessung.models.StateListItem;
import com.priralia.moduleCommon.Log;

import java.util.HashMap;
import java.util.Locale;

public class StableArrayAdapter extends ArrayAdapter<StateListItem> {

    private static final String TAG = "StableArrayAdapter";
    /**
     * Maps each id to the position the item had when it was added. remove drops the entry but does
     * not renumber later positions.
     */
    private HashMap mIdToPosition = new HashMap<>();
    /**
     * Maps the upper-cased first letter of a label to the id of the last item added with it. For
     * "Alpha" then "Arc", "A" ends up with Arc's id. The id is cast to int, so ids above
     * Integer.MAX_VALUE wrap.
     */
    HashMap<String, Integer> mapIndex = new HashMap<>();

    public StableArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView (int position,View convertView,ViewGroup parent) {
        // super.getView fills the text from the item's toString. The checked state is then set
        // only when the row has a CheckedTextView with id text1.
        View view = super.getView(position, convertView, parent);

        CheckedTextView item = view.findViewById(R.id.text1);
        StateListItem stateListItem = getItem(position);
        if(item != null) item.setChecked(stateListItem.isItemSelected);

        return view;
    }

    public void add(long id,String sObject,String oObject) {
        // A null label is dropped silently. An empty label would make substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        if(sObject == null) return;

        StateListItem nListItem = new StateListItem(id,sObject,oObject);
        // getCount before super.add is the index the new item gets, e.g. 3 when three items exist.
        mIdToPosition.put(id, getCount());
        String index = sObject.substring(0, 1).toUpperCase(Locale.US);
        mapIndex.put(index, (int) id);
        super.add(nListItem);
    }

    public void add(long id, String sObject, SelectOperator oObject) {
        // A null label is logged with its id and operator before being skipped. oObject must be
        // non-null here, or toString throws.
        if(sObject == null) {
            HashMap<String, String> hashParams = new HashMap<>();
            hashParams.put("id",Long.toString(id));
            hashParams.put("operator",oObject.toString());
            Log.warning(TAG,"add: null string",hashParams);
            return;
        }
        StateListItem nListItem = new StateListItem(id,sObject,oObject);
        mIdToPosition.put(id, getCount());
        String index = sObject.substring(0, 1).toUpperCase(Locale.US);
        mapIndex.put(index, (int) id);
        super.add(nListItem);
    }

    public void add(long id, String sObject, SelectSpeed oObject) {
        // There is no null check in this overload, so a null label throws NullPointerException at
        // substring.
        StateListItem nListItem = new StateListItem(id,sObject,oObject);
        mIdToPosition.put(id, getCount());
        String index = sObject.substring(0, 1).toUpperCase(Locale.US);
        mapIndex.put(index, (int) id);
        super.add(nListItem);
    }

    public void add(long id, String sObject, SelectPlan oObject) {
        StateListItem nListItem = new StateListItem(id,sObject,oObject);
        mIdToPosition.put(id, getCount());
        String index = sObject.substring(0, 1).toUpperCase(Locale.US);
        mapIndex.put(index, (int) id);
        super.add(nListItem);
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's own id rather than its position, which is what hasStableIds promises.
        StateListItem item = super.getItem(position);
        return item.id;
    }

    @Override
    public void remove(StateListItem object) {
        super.remove(object);
        mIdToPosition.remove(object.id);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
