/*
 * Information screen built as a swipeable pager of nine child fragments: an InfoPageMenu at
 * position 0 and InfoPageWebView pages at positions 1 to 8, each given a title and page argument
 * by getFragmentByIndex. Pages 1 to 7 point to bundled HTML assets, and page 8 carries inline HTML
 * showing the stored client installation id. GenericPageAdapter hosts the pages in the child
 * fragment manager. The page-change listener tells each selected FocusedFragment page that it is
 * shown, and InfoPageMenu moves the pager through getPager.
 */
package com.priralia.breitbandmessung.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.adapter.GenericPageAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class InfoPage extends Fragment implements FocusedFragment
{

    private View mView;
    private ViewPager mPager;
    private GenericPageAdapter viewpageradapter;

    /**
     * Used by InfoPageMenu to switch pages; null until onCreateView has run.
     */
    public ViewPager getPager()
    {
        return mPager;
    }

    /**
     * Added to the pager in onCreateView; only page selection is handled, and the scroll callbacks
     * are left empty.
     */
    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            // Only pages that implement FocusedFragment are told they were selected. The adapter's
            // instantiateItem gives the page the pager shows: once the view is made anew, that is
            // the one the child fragment manager already holds, not the new list entry.
            Fragment currentFragment = (Fragment) viewpageradapter.instantiateItem(mPager, position);
            if (currentFragment instanceof FocusedFragment)
            {
                ((FocusedFragment) currentFragment).onDisplayView();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Must come before the list is built, because getFragmentByIndex(8) reads preferences
        // through mView's context.
        mView = inflater.inflate(R.layout.layout_infopage, container, false);

        // Define fragments
        ArrayList<Fragment> fragments = new ArrayList<>();
        // List order is the page order; InfoPageMenu relies on its menu entry n opening page n +
        // 1.
        fragments.add(new InfoPageMenu());
        fragments.add(getFragmentByIndex(1));
        fragments.add(getFragmentByIndex(2));
        fragments.add(getFragmentByIndex(3));
        fragments.add(getFragmentByIndex(4));
        fragments.add(getFragmentByIndex(5));
        fragments.add(getFragmentByIndex(6));
        fragments.add(getFragmentByIndex(7));
        fragments.add(getFragmentByIndex(8));

        // Create viewPager adapter
        FragmentManager fm = getChildFragmentManager();
        // The child fragment manager keeps the pages nested in this fragment, so their lifecycle
        // follows it.
        viewpageradapter = new GenericPageAdapter(fm, fragments);

        mPager = mView.findViewById(R.id.viewpager);
        mPager.setAdapter(viewpageradapter);
        mPager.addOnPageChangeListener(listener);
        onDisplayView();
        return mView;
    }

    /**
     * Builds a new InfoPageWebView whose "title" and "page" arguments depend on the index; an
     * index outside 1 to 8 matches no case and leaves the arguments empty.
     */
    private Fragment getFragmentByIndex(int index)
    {

        Fragment fragment = new InfoPageWebView();
        Bundle args = new Bundle();
        String page;
        String title;

        String language = Locale.getDefault().toString().substring(0, 2);
        language = "de";

        switch (index)
        {
            case 1:
                title = getResources().getString(R.string.contact);
                args.putString("title", title);
                page = "file:///android_asset/html/" + language + "/about.html";
                args.putString("page", page);
                break;

            case 2:
                title = getResources().getString(R.string.dataprivacy);
                args.putString("title", title);
                page = "file:///android_asset/html/" + language + "/dataProtection.html";
                args.putString("page", page);
                break;

            case 3:
                title = getResources().getString(R.string.usage);
                args.putString("title", title);
                page = "file:///android_asset/html/" + language + "/termsOfUse.html";
                args.putString("page", page);
                break;

            case 4:
                title = getResources().getString(R.string.faq_bbm);
                args.putString("title", title);
                page = "file:///android_asset/html/" + language + "/faq_bbm.html";
                args.putString("page", page);
                break;

            case 5:
                title = getResources().getString(R.string.faq_netzv);
                args.putString("title", title);
                page = "file:///android_asset/html/" + language + "/faq_netzv.html";
                args.putString("page", page);
                break;

            case 6:
                title = getResources().getString(R.string.imprint);
                args.putString("title", title);
                page = "file:///android_asset/html/" + language + "/legalNotice.html";
                args.putString("page", page);
                break;

            case 7:
                title = getResources().getString(R.string.license);
                args.putString("title", title);
                page = "file:///android_asset/html/" + language + "/licenses.html";
                args.putString("page", page);
                break;

            case 8:

                SharedPreferences mPrefs = mView.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

                // Falls back to "-" when no installation id has been stored.
                String sInstallationId = mPrefs.getString("client_installation_id", "-");

                // Here "page" holds HTML markup instead of a file URL; the word-wrap style breaks
                // a long id across lines so it does not overflow the width.
                String idString1 = "<!Doctype Html>  \n" +
                        "<Html>     \n" +
                        "<Head>      \n" +
                        "<Title>     \n" +
                        "</Title>  \n" +
                        "<style>  \n" +
                        "div {  \n" +
                        "  word-wrap: break-word;  \n" +
                        "}  \n" +
                        "</style>  \n" +
                        "</Head>  \n" +
                        "<Body>   \n" +
                        " <div>" + sInstallationId + " </div>" +
                        "  \n</Body>   \n</Html>  ";

                title = getResources().getString(R.string.install_id);
                args.putString("title", title);
                args.putString("page", idString1);
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDisplayView()
    {
    }
}
