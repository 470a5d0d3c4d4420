/*
 * Menu page shown first in InfoPage's pager. onDisplayView fills the list with eight entries from
 * the nav_about_items array, and a tap on entry p moves the parent's pager to page p + 1, because
 * page 0 is this menu; tapping the first entry therefore opens page 1. It runs from onCreateView
 * and again whenever InfoPage's listener selects this page, building a new adapter each time.
 */
package com.priralia.breitbandmessung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.adapter.NavAboutListAdapter;
import com.priralia.breitbandmessung.models.NavAboutItem;

import java.util.ArrayList;

public class InfoPageMenu extends Fragment implements FocusedFragment
{
    private View mView;

    // Methods
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.layout_infopage_menu, container, false);
        onDisplayView();
        return mView;
    }

    @Override
    public void onDisplayView()
    {
        // The array needs at least eight items, since indexes 0 to 7 are read; any further items
        // are not shown.
        String[] navMenuNames = getResources().getStringArray(R.array.nav_about_items);

        ArrayList<NavAboutItem> navDrawerItems = new ArrayList<>();
        // Adding items
        navDrawerItems.add(new NavAboutItem(navMenuNames[0]));
        navDrawerItems.add(new NavAboutItem(navMenuNames[1]));
        navDrawerItems.add(new NavAboutItem(navMenuNames[2]));
        navDrawerItems.add(new NavAboutItem(navMenuNames[3]));
        navDrawerItems.add(new NavAboutItem(navMenuNames[4]));
        navDrawerItems.add(new NavAboutItem(navMenuNames[5]));
        navDrawerItems.add(new NavAboutItem(navMenuNames[6]));
        navDrawerItems.add(new NavAboutItem(navMenuNames[7]));

        NavAboutListAdapter adapter = new NavAboutListAdapter(mView.getContext(), navDrawerItems);
        ListView listView = mView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new MenuClickListener());
    }

    /**
     * Assumes the parent fragment is an InfoPage; any other parent fails the cast when an entry is
     * tapped.
     */
    private class MenuClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        // This code sets the pager view to the right infopage
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ((InfoPage) getParentFragment()).getPager().setCurrentItem(position + 1);
        }
    }
}
