package com.priralia.breitbandmessung.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager over a given list of fragments, with optional page titles. getItem returns the list's own
 * instances, so callers may cast them back to their page classes.
 */
public class GenericPageAdapter extends FragmentPagerAdapter
{
    private ArrayList<Fragment> frags;
    private ArrayList<String> titles;

    public GenericPageAdapter(FragmentManager fm, ArrayList<Fragment> frags)
    {
        this(fm, frags, null);
    }

    public GenericPageAdapter(FragmentManager fm, ArrayList<Fragment> frags, ArrayList<String> titles)
    {
        super(fm);
        this.frags = frags;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position)
    {
        return frags.get(position);
    }

    @Override
    public int getCount()
    {
        return frags.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Without titles the page has none.
        return titles == null ? null : titles.get(position);
    }
}
