/*
 * Backs a list view with NavAboutItem entries and shows only each item's title in a nav_list_item
 * row. The constructor keeps the caller's list itself, so the count and the rows follow later
 * changes to that list once the adapter is told to refresh.
 */
package com.priralia.breitbandmessung.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.models.NavAboutItem;

import java.util.ArrayList;

public class NavAboutListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavAboutItem> navAboutItems;

    public NavAboutListAdapter(Context context, ArrayList<NavAboutItem> navAboutItems){
        this.context = context;
        this.navAboutItems = navAboutItems;
    }

    @Override
    public int getCount() {
        return navAboutItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navAboutItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A row is inflated only when no recycled row is passed in; a reused row keeps its minimum
        // height and only gets its title replaced.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.nav_list_item,null);
            // The value is in pixels, not density-independent units.
            convertView.setMinimumHeight(60);
        }

        TextView txtTitle = convertView.findViewById(R.id.title);
        txtTitle.setText(navAboutItems.get(position).getTitle());
        return convertView;
    }

}
