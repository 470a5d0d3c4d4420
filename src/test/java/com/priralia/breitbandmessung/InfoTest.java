/*
 * Drives the home activity under Robolectric to check the info section: the drawer's info entry
 * opens a fragment tagged "fourthTab" whose list selects pages of a view pager, each a web view
 * loading a local HTML asset, and back returns the pager to item 0. A start-page link and the
 * drawer's map entry are checked the same way, through the action bar title and the URL the
 * shadowed web view last loaded. Each test starts the app through AppRun.home() and waits with
 * AppRun.idleUntil for fragments to exist before reading them.
 */
package com.priralia.breitbandmessung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.breitbandmessung.fragments.InfoPage;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs J24-J25: the info pages from the menu and the web map page.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest
{
    /**
     * Reads the action bar title, which the tests use to tell which page is showing, e.g. "Info"
     * for the menu itself.
     */
    private static String title(HomeActivity home)
    {
        return home.getSupportActionBar().getTitle().toString();
    }

    /**
     * Idles the main looper for up to 5000 ms until a fragment tagged "fourthTab" exists; the cast
     * assumes that tag holds an InfoPage.
     */
    private static InfoPage infoPage(HomeActivity home)
    {
        AppRun.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("fourthTab") != null, 5000);
        return (InfoPage) home.getSupportFragmentManager().findFragmentByTag("fourthTab");
    }

    @Test
    public void infoMenuOpensEachPageAndBackReturnsToTheMenu() throws Exception
    {
        HomeActivity home = AppRun.home();
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.navigation_item_4, 0);
        InfoPage info = infoPage(home);
        ListView menu = info.getView().findViewById(R.id.listView);
        // Asset names in list-row order: row p opens pager item p + 1, loads html/de/<name>.html,
        // and must set the title to entry p of nav_about_items.
        String[] pages = {"about", "dataProtection", "termsOfUse", "faq_bbm", "faq_netzv", "legalNotice", "licenses"};
        String[] entries = home.getResources().getStringArray(R.array.nav_about_items);
        for (int p = 0; p < pages.length; p++)
        {
            // The click only queues the page change, so the zero-timeout idle after it drains the
            // looper before the pager is read.
            menu.performItemClick(menu.getChildAt(p), p, p);
            AppRun.idleUntil(() -> true, 0);
            assertEquals(p + 1, info.getPager().getCurrentItem());
            // For a position the pager already holds, instantiateItem hands back that page, so its
            // view is the web view the click loaded.
            Fragment page = (Fragment) info.getPager().getAdapter().instantiateItem(info.getPager(), p + 1);
            WebView web = (WebView) page.getView();
            assertEquals("file:///android_asset/html/de/" + pages[p] + ".html", shadowOf(web).getLastLoadedUrl());
            assertEquals(entries[p], title(home));
            if (pages[p].equals("dataProtection"))
            {
                // The privacy page's mail link, handed to its page's client, starts a mail app.
                String html = new Scanner(home.getAssets().open("html/de/dataProtection.html"), "UTF-8").useDelimiter("\\A").next();
                // The whole asset is one token under the \A delimiter; the first mailto href in it
                // is the link tested, and shouldOverrideUrlLoading returning true means the client
                // handled it itself by starting a SENDTO activity with exactly that URI.
                Matcher mail = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(html);
                assertTrue(mail.find());
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mail.group(1)));
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(Intent.ACTION_SENDTO, started.getAction());
                assertEquals(mail.group(1), started.getDataString());
            }

            // Back from a page must leave the info fragment on item 0; the fragment and its list
            // view are looked up again rather than reused for the next row.
            home.onBackPressed();
            info = infoPage(home);
            assertEquals(0, info.getPager().getCurrentItem());
            assertEquals("Info", title(home));
            menu = info.getView().findViewById(R.id.listView);
        }

        // The installation id from the "preferences" file, "-" when absent; row 7, past the seven
        // asset rows, opens pager item 8, which gets generated HTML through loadDataWithBaseURL
        // instead of a URL, and that HTML must contain the id.
        String id = home.getSharedPreferences("preferences", 0).getString("client_installation_id", "-");
        menu.performItemClick(menu.getChildAt(7), 7, 7);
        AppRun.idleUntil(() -> true, 0);
        Fragment idPage = (Fragment) info.getPager().getAdapter().instantiateItem(info.getPager(), 8);
        assertTrue(shadowOf((WebView) idPage.getView()).getLastLoadDataWithBaseURL().data.contains(id));
        assertEquals("Installations-ID", title(home));
    }

    @Test
    public void startPageInfoLinkOpensTheInfoPage() throws Exception
    {
        HomeActivity home = AppRun.home();
        TextView legal = home.findViewById(R.id.textViewLegalStart);
        // The start page's legal text carries clickable spans; calling onClick on the first
        // directly opens the info page as a tap on it would.
        ClickableSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.getText().length(), ClickableSpan.class);
        links[0].onClick(legal);
        infoPage(home);
        assertEquals("Info", title(home));
    }

    @Test
    public void drawerWebMapLoadsItsAddress() throws Exception
    {
        HomeActivity home = AppRun.home();
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.navigation_item_3, 0);
        // The map is a separate fragment tagged "InfoPageWebView"; only the address handed to its
        // web view and the map_title title are checked.
        AppRun.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("InfoPageWebView") != null, 5000);
        WebView map = (WebView) home.getSupportFragmentManager().findFragmentByTag("InfoPageWebView").getView();
        assertEquals("https://speedcheck.example/kartenansicht-app", shadowOf(map).getLastLoadedUrl());
        assertEquals(home.getString(R.string.map_title), title(home));
    }
}
