/*
 * Tests the app's start in Robolectric. Each test has AppRun start the local server and launch the
 * launcher activity, then follows each activity opened in turn with AppRun.next and checks what it
 * shows or stores. The tests read and write the "preferences" SharedPreferences, where the consent
 * answer, the installation id and the location-permission answer live. Numbers the main looper
 * must play out, such as the splash animation, are advanced with animate; other waits poll through
 * AppRun.idleUntil.
 */
package com.priralia.breitbandmessung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.priralia.breitbandmessung.activities.DSGVOActivity;
import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.breitbandmessung.activities.StartupActivity;
import com.priralia.libdata.LibData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Jobs J1-J5: the splash, the consent page, the home screen with its drawer, the installation id and the
 * location permission.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /** Lets the main looper's clock run on in animation frame steps. */
    private static void animate(int ms)
    {
        // Twenty-millisecond steps, rounded up: 1000 ms gives 50 steps, 1100 gives 55, and 1010
        // gives 51, which is 1020 ms.
        for (int t = 0; t < ms; t += 20)
        {
            // Moves the looper clock on so the animation frames due by then run, as they would
            // over real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Follows one splash from its progress bar to home, checking the library setup on the way.
     */
    @Test
    public void splashShowsProgressInitialisesTheLibrariesAndOpensHome() throws Exception
    {
        // Only requests logged after this count is taken are credited to this splash.
        int counted = AppRun.server().received("service.php").size();
        StartupActivity splash = (StartupActivity) AppRun.launch();
        // progressView is not there at once after launch, so the test waits for it.
        AppRun.idleUntil(() -> splash.progressView != null, 10000);
        // The fill is layer 1 of the progress image; its level, 0 to 10000, is what the animation
        // moves.
        Drawable bar = ((LayerDrawable) splash.progressView.getDrawable()).getDrawable(1);
        // 1000 ms is half the 2 s animation, so a level between 2000 and 8000 shows a gradual
        // fill.
        animate(1000);
        // half-way through the 2 s animation the bar is partly filled, not full at once
        assertTrue("level " + bar.getLevel(), bar.getLevel() > 2000 && bar.getLevel() < 8000);

        // Initialisation then runs to the home screen, which may take long on the server round
        // trips.
        Activity next = AppRun.next(splash, 60000);
        assertTrue(next instanceof HomeActivity);
        // With the 1000 ms above this takes the clock past the 2 s animation, so the level is its
        // final one.
        animate(1100);
        // The finished bar stops at 9900, not at the drawable maximum of 10000.
        assertEquals(9900, bar.getLevel());
        // Initialisation points the measurement library at the local server.
        assertEquals("localhost", LibData.sMeasurementHostname);
        assertEquals(8081, LibData.sMeasurementPort);
        // the pre-tests reached the measurement and database server
        assertTrue(AppRun.server().received("service.php").size() > counted);
    }

    /**
     * Pausing and resuming the splash while it initialises must not start home a second time.
     */
    @Test
    public void aSplashPausedAndResumedDuringItsInitialisationOpensHomeOnce() throws Exception
    {
        AppRun.server();
        Application app = RuntimeEnvironment.getApplication();
        // Consent stored in advance so the splash leads straight to home and not to the consent
        // page.
        app.getSharedPreferences("preferences", 0).edit().putString("app_dsvgo_0_2.2.4", "accepted").commit();
        // The launcher intent gives the splash the same intent as a start from the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Marks when initialisation began, so its length can be measured below.
        long start = System.currentTimeMillis();
        // setup runs create, start and resume; the pause and resume that follow hit the splash
        // mid-initialisation.
        ActivityController<StartupActivity> splash = Robolectric.buildActivity(StartupActivity.class, launcher).setup();
        splash.pause().resume();
        assertTrue(AppRun.next(splash.get(), 60000) instanceof HomeActivity);
        // a second initialisation would have opened home again within the time the first took
        Thread.sleep(System.currentTimeMillis() - start);
        // A condition that holds at once: the main looper only runs what has piled up.
        AppRun.idleUntil(() -> true, 0);
        // Null: no further start of home is left queued after the one followed above.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /**
     * With no consent stored, home hands over to the consent page; once accepted, later starts
     * skip it.
     */
    @Test
    public void firstStartAsksForConsentOnceThenGoesHome() throws Exception
    {
        AppRun.server();
        // Home starts and at once finishes itself to open the consent page.
        Activity home = AppRun.next(AppRun.launch(), 60000);
        assertTrue(home.isFinishing());
        Activity consent = AppRun.next(home, 10000);
        assertTrue(consent instanceof DSGVOActivity);
        WebView page = consent.findViewById(R.id.webview);
        // The consent page shows the German privacy page bundled in the app's assets.
        assertEquals("file:///android_asset/html/de/dataProtection.html", shadowOf(page).getLastLoadedUrl());

        // button2 accepts; the answer is stored under a key that carries the app version.
        consent.findViewById(R.id.button2).performClick();
        SharedPreferences prefs = consent.getSharedPreferences("preferences", 0);
        assertEquals("accepted", prefs.getString("app_dsvgo_0_2.2.4", "-"));
        HomeActivity accepted = (HomeActivity) AppRun.next(consent, 10000);
        // Home after consent opens on its start page, the fragment tagged "firstTab".
        assertEquals("Start", accepted.getSupportActionBar().getTitle().toString());
        assertTrue(accepted.getSupportFragmentManager().findFragmentByTag("firstTab").isVisible());

        // A new launch in the same test keeps the stored consent, so home stays open.
        Activity again = AppRun.next(AppRun.launch(), 60000);
        assertTrue(again instanceof HomeActivity);
        assertFalse(again.isFinishing());
    }

    /**
     * Walks the drawer through each page and checks the two-step leave on the back button.
     */
    @Test
    public void drawerOpensEachPageAndBackTwiceOnStartLeaves() throws Exception
    {
        // AppRun.home brings the app up to home, consent given.
        HomeActivity home = AppRun.home();
        // the start page once, from onCreate; the first resume adds it no second time
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // No animation, so the drawer is open without waiting for it.
        drawer.openDrawer(Gravity.START, false);
        // The drawer header's version line appears only after opening, so the test waits for it.
        AppRun.idleUntil(() -> home.findViewById(R.id.version_string) != null, 5000);
        assertEquals("Version: 2.2.4 (385)", ((TextView) home.findViewById(R.id.version_string)).getText().toString());

        NavigationView nav = home.findViewById(R.id.left_drawer);
        // Titles and menu items pair by index; the walk ends on Start so the back presses below
        // begin there.
        String[] titles = {"Verlauf", "Kartenansicht", "Info", "Start"};
        int[] items = {R.id.navigation_item_2, R.id.navigation_item_3, R.id.navigation_item_4, R.id.navigation_item_1};
        for (int i = 0; i < items.length; i++)
        {
            // Acts as a tap on that menu item.
            nav.getMenu().performIdentifierAction(items[i], 0);
            AppRun.idleUntil(() -> true, 0);
            assertEquals(titles[i], home.getSupportActionBar().getTitle().toString());
        }

        // The first back press only shows the quit hint and keeps the app in front.
        home.onBackPressed();
        assertEquals(home.getString(R.string.quit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        // A second press right after sends the task to the back.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    /**
     * The installation id is written on the first start and survives a further start.
     */
    @Test
    public void installationIdIsCreatedOnceAndKept() throws Exception
    {
        HomeActivity home = AppRun.home();
        SharedPreferences prefs = home.getSharedPreferences("preferences", 0);
        String id = prefs.getString("client_installation_id", "-");
        // "-" is the default here, so a different value means an id was stored.
        assertNotEquals("-", id);
        // A full restart through the launcher must reuse the stored id, not make a new one.
        AppRun.next(AppRun.launch(), 60000);
        assertEquals(id, prefs.getString("client_installation_id", "-"));
    }

    /**
     * The location permission is first explained in a dialog, then requested: fine location, then
     * background.
     */
    @Test
    public void locationPermissionIsExplainedThenRequested() throws Exception
    {
        HomeActivity home = AppRun.home();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explanation.isShowing());
        assertEquals(home.getString(R.string.app_permissions_message), shadowOf(explanation).getMessage().toString());
        // Accepting the explanation stores the answer and asks for fine location with request code
        // 1.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> true, 0);
        assertEquals("accepted", home.getSharedPreferences("preferences", 0).getString("app_permission_location_0_2.2.4", "-"));
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(fine, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);

        // A grant on request code 1 shows the success toast and leads to the background request.
        home.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Berechtigungen hinzugefügt", ShadowToast.getTextOfLatestToast());
        // then background location, in a request of its own
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Background location is asked with request code 2.
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
        // A denial on the same request code shows the failure toast instead.
        home.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Berechtigungen nicht erteilt", ShadowToast.getTextOfLatestToast());
    }
}
