/*
 * Supplies six fixed pages to a pager, one fragment of each SecondTab type in page order. All six
 * fragments are created in the constructor and kept in a list indexed by page number. getCount is
 * therefore the list size, and getItem returns the same instance for a page on every call.
 */
package com.priralia.breitbandmessung.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.priralia.breitbandmessung.SecondTabEmpty;
import com.priralia.breitbandmessung.SecondTabProvider;
import com.priralia.breitbandmessung.SecondTabSatisfaction;
import com.priralia.breitbandmessung.SecondTabSpeedStepDown;
import com.priralia.breitbandmessung.SecondTabTarifAll;
import com.priralia.breitbandmessung.SecondTabUser;

import java.util.ArrayList;

public class SecondTabViewPageAdapter extends FragmentPagerAdapter {

    /**
     * Page indices double as list positions, so the constructor adds them in ascending order.
     */
    public static final int PAGE_0 = 0;
    public static final int PAGE_1 = 1;
    public static final int PAGE_2 = 2;
    public static final int PAGE_3 = 3;
    public static final int PAGE_4 = 4;
    public static final int PAGE_5 = 5;

    private ArrayList<Fragment> frags;
    private FragmentManager mFragmentManager;

    public SecondTabViewPageAdapter(FragmentManager fm) {
        super(fm);

        mFragmentManager = fm;
        frags = new ArrayList<>();

        frags.add(PAGE_0,getFragmentByIndex(PAGE_0));
        frags.add(PAGE_1,getFragmentByIndex(PAGE_1));
        frags.add(PAGE_2,getFragmentByIndex(PAGE_2));
        frags.add(PAGE_3,getFragmentByIndex(PAGE_3));
        frags.add(PAGE_4,getFragmentByIndex(PAGE_4));
        frags.add(PAGE_5,getFragmentByIndex(PAGE_5));
    }

    private Fragment getFragmentByIndex(int val) {
        Fragment frag;
        switch(val) {
            case PAGE_0: frag = new SecondTabEmpty(); break;
            case PAGE_1: frag = new SecondTabProvider(); break;
            case PAGE_2: frag = new SecondTabTarifAll(); break;
            case PAGE_3: frag = new SecondTabSpeedStepDown(); break;
            case PAGE_4: frag = new SecondTabUser(); break;
            case PAGE_5: frag = new SecondTabSatisfaction(); break;
            // Indices outside 0 to 5 give null.
            default: frag = null; break;
        }

        return frag;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list makes get throw, and the catch then returns null.
        try {
            Fragment frag = frags.get(position);
            if(frag == null) {
                frags.add(position,getFragmentByIndex(position));
                return frags.get(position);
            } else {
                return frag;
            }
        } catch(Exception e) {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // FragmentPagerAdapter detaches the fragment here rather than removing it, so the instance
        // can be shown again.
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return frags.size();
    }

}
