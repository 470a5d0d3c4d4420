/*
 * Robolectric tests that drive coverage recording from the start button to the saved, mapped and
 * uploaded track, using simulated GPS fixes and telephony state. setUp builds one Coverage service
 * and registers its binder, so the page's bind reaches that same instance; startCoverage then
 * hands the service the start intent the page produced. Each fix advances a shared elapsed-time
 * clock and runs the main looper once so the service and page react before the next assertion.
 * Helpers read the result back as strings (pins, counters, list rows, shown text), and the
 * database helpers query the app's local tables directly.
 */
package com.priralia.breitbandmessung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.breitbandmessung.fragments.CoverageMapPage;
import com.priralia.breitbandmessung.fragments.FirstTab;
import com.priralia.moduleCommon.Database;
import com.priralia.moduleCoverage.Coverage;
import com.priralia.moduleCoverage.CoverageAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Jobs J20-J23: live coverage recording from FirstTab's coverage button, stopping and saving a
 * track, a saved track on the map with its category filters, and the upload of coverage rows.
 * Android's part is played here: Robolectric creates the Coverage service and binds the page to
 * the service's own LocalBinder, the started service gets the page's intent, and location fixes
 * come from the shadow LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverageTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The LocationManager and TelephonyManager are fetched once per test instance; the tests set
     * their shadows to produce the fixes and the network type that decide each pin's category.
     */
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Built in setUp and kept for the whole test, so service.get() is the very instance the page
     * binds to and the one the start intent reaches.
     */
    private ServiceController<Coverage> service;
    private HomeActivity home;
    /**
     * Elapsed-realtime base in nanoseconds, 1000 s; fix adds 2e9 before each use, so the first fix
     * is stamped 1_002_000_000_000 ns and 1_002_000 ms, the second 1_004_000_000_000 ns.
     */
    private long fixNanos = 1_000_000_000_000L;

    @Before
    public void setUp()
    {
        // static fields of the app survive between tests
        CoverageMapPage.mCoverage = null;
        // Granted up front so the start button goes straight to the map; one test later denies the
        // two location permissions to make the page bind nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // consent and the permission explanation accepted, the app info asked for just now
        app.getSharedPreferences("preferences", 0).edit().putString("app_dsvgo_0_2.2.4", "accepted")
                .putString("app_permission_location_0_2.2.4", "accepted")
                .putLong("timestampLastInfoRequest", System.currentTimeMillis()).commit();
        // Mobile is the active network by default; tests that need Wi-Fi switch it and switch
        // back.
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        // A ready SIM with an operator passes the SIM check that the coverage button runs before
        // the GPS check.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("26201");
        // LTE is the default data type, which is why a fix with no other change becomes a 4G pin.
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Location and the GPS provider both on, so the GPS check passes; the rule tests turn GPS
        // off to reach its dialog or the settings resolution.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only created, not started: isRunning stays false until startCoverage or
        // recordWithoutPage delivers a start command with the recording extras.
        service = Robolectric.buildService(Coverage.class).create();
        // Any bindService for the Coverage component now receives this service's own binder, which
        // is how assertSame in j20 can find this instance in CoverageMapPage.mCoverage.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Coverage.class), service.get().onBind(null));
    }

    @After
    public void tearDown()
    {
        // a page left bound would make Home open the map in later tests
        CoverageMapPage.mCoverage = null;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j20CoverageButtonOpensTheMapWhereEachFixBecomesAPinAndCounts() throws Exception
    {
        CoverageMapPage page = startCoverage();
        assertEquals("Netzverfügbarkeit", home.getSupportActionBar().getTitle().toString());
        // The page's static field holds the same object Robolectric created, proving the bind went
        // through the registered binder.
        assertSame(service.get(), CoverageMapPage.mCoverage);
        assertTrue(service.get().isRunning());
        // the note shows until the first fix; the line waits for an accurate fix
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(note.isShowing());
        // The 50 matches the accuracy limit: eachNetworkType... shows a fix with accuracy 50
        // stored and one with 51 dropped.
        assertEquals(app.getString(R.string.error_message_wifi, 50), shadowOf(note).getMessage().toString());
        assertEquals(app.getString(R.string.deadzone_geo_accuracy, 50), shown(page, R.id.geoaccuracy));

        // First fix under LTE, then the data type changes to UMTS before the second, so one 4G and
        // one 3G pin are expected.
        fix(52.52, 13.40, 10);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        fix(52.53, 13.41, 20);

        assertFalse(note.isShowing());
        assertEquals(Arrays.asList("4G|Telekom|52.52,13.4", "3G|Telekom|52.53,13.41"), pins(page));
        // Counter order is unknown|2G|3G|4G|5G, so one 3G and one 4G point give 0|0|1|1|0.
        assertEquals("0|0|1|1|0", counters(page));
        // With accurate fixes on mobile data the warning line is hidden, which shown reports as
        // "".
        assertEquals("", shown(page, R.id.geoaccuracy));
        // The camera follows the latest fix, 52.53, at zoom 16.
        assertEquals(52.53, map(page).getCameraTarget().latitude, 1e-9);
        assertEquals(16, map(page).getCameraZoom(), 0);

        // The info button shows the Wi-Fi note again, identified by its title rather than by being
        // the earlier dialog object.
        page.getView().findViewById(R.id.infoButton).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(app.getString(R.string.error_title_wifi), shadowOf(info).getTitle().toString());
    }

    @Test
    public void j21StopWithoutPointsReturnsToStartWithTheFinishedDialog() throws Exception
    {
        CoverageMapPage page = startCoverage();
        // The stop button with no recorded point skips the name dialog and returns to FirstTab.
        page.getView().findViewById(R.id.imageButtonDeadzone).performClick();
        AppRun.idleUntil(() -> shownPage() instanceof FirstTab, 5000);

        assertEquals("Start", home.getSupportActionBar().getTitle().toString());
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(finished.isShowing());
        assertEquals(app.getString(R.string.dialog_deadzone_finished), shadowOf(finished).getMessage().toString());
        assertNull(CoverageMapPage.mCoverage);
        assertFalse(service.get().isRunning());
        // Besides isRunning being false, a stopService for the Coverage component must have been
        // issued.
        assertEquals(Coverage.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void j21SaveNamesTheTrackAndTheCoverageTabListsIt() throws Exception
    {
        CoverageMapPage page = startCoverage();
        fix(52.52, 13.40, 10);
        // The second fix has no known network type, so the saved row counts two points, one of
        // them without network.
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        fix(52.53, 13.41, 10);
        Fragment results = stopAndSave(page, "Testfahrt");

        // Results open on page index 2 of the pager, the same index coverageList reads the
        // coverage tab from.
        assertEquals(2, ((ViewPager) results.getView().findViewById(R.id.viewpager)).getCurrentItem());
        List<String> rows = rows(coverageList(results));
        assertEquals(1, rows.size());
        // title, start, status, end, all points, points without network
        assertTrue(rows.get(0), rows.get(0).startsWith("Testfahrt|"));
        assertTrue(rows.get(0), rows.get(0).endsWith("|2|1"));
        assertNull(CoverageMapPage.mCoverage);
        assertFalse(service.get().isRunning());
    }

    @Test
    public void aFixOnWifiIsNotCountedAsAPointWithoutNetwork() throws Exception
    {
        CoverageMapPage page = startCoverage();
        // Both fixes have an unknown data type; only the active network differs, Wi-Fi for the
        // first and mobile for the second.
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        AppRun.network(ConnectivityManager.TYPE_WIFI);
        fix(52.52, 13.40, 10);
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        fix(52.53, 13.41, 10);
        List<String> rows = rows(coverageList(stopAndSave(page, "WLAN")));
        // Two points with one without network: the Wi-Fi fix is counted as a point but not as a
        // point without network.
        assertTrue(rows.get(0), rows.get(0).endsWith("|2|1"));
    }

    @Test
    public void j22ACoverageRowShowsTheTracksPinsAndEachCategoryButtonFiltersThem() throws Exception
    {
        CoverageMapPage page = startCoverage();
        // Two LTE fixes, one HSPA and one unknown give counters unknown 1, 3G 1, 4G 2, as asserted
        // below.
        fix(52.50, 13.30, 10);
        fix(52.51, 13.31, 10);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        fix(52.52, 13.32, 10);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        fix(52.53, 13.33, 10);
        Fragment track = openTrack(stopAndSave(page, "Runde"));

        assertEquals(Arrays.asList("4G|Telekom|52.5,13.3", "4G|Telekom|52.51,13.31", "3G|Telekom|52.52,13.32",
                "unknown|Telekom|52.53,13.33"), pins(track));
        assertEquals("1|0|1|2|0", counters(track));
        // The categories with no points, 2G and 5G, are not clickable.
        assertFalse(track.getView().findViewById(R.id.button2G).isClickable());
        assertFalse(track.getView().findViewById(R.id.button5G).isClickable());

        // Each category button narrows the pins to that category, and the counters still show the
        // whole track.
        track.getView().findViewById(R.id.button4G).performClick();
        assertEquals(Arrays.asList("4G|Telekom|52.5,13.3", "4G|Telekom|52.51,13.31"), pins(track));
        track.getView().findViewById(R.id.buttonNC).performClick();
        assertEquals(Arrays.asList("unknown|Telekom|52.53,13.33"), pins(track));
        track.getView().findViewById(R.id.button3G).performClick();
        assertEquals(Arrays.asList("3G|Telekom|52.52,13.32"), pins(track));
        assertEquals("1|0|1|2|0", counters(track));
        // The All button brings back all four pins.
        track.getView().findViewById(R.id.buttonAll).performClick();
        assertEquals(4, pins(track).size());
    }

    @Test
    public void aTrackWithoutALocatedPointOpensAnEmptyMap() throws Exception
    {
        // a fix at 0,0 counts while recording, but the track's map takes it for no location
        CoverageMapPage page = startCoverage();
        // Accurate enough to be recorded; the track map then shows no pin and all counters at
        // zero.
        fix(0, 0, 10);
        Fragment track = openTrack(stopAndSave(page, "Ohne Ort"));
        assertTrue(pins(track).isEmpty());
        assertEquals("0|0|0|0|0", counters(track));
    }

    @Test
    public void j23HomeSendsTheUnsentCoverageRowsAndMarksThemSent() throws Exception
    {
        // Started before Home opens so the upload that Home starts has a receiver.
        StandInServer server = AppRun.server();
        String track = recordWithoutPage(2);
        home = (HomeActivity) AppRun.open(new Intent(app, HomeActivity.class));
        // The meta row's sent flag turning "true" marks the end of the upload, so the test waits
        // on that rather than on the request count.
        AppRun.idleUntil(() -> "true".equals(meta(track).get("sent")), 10000);

        List<String> sent = new ArrayList<>();
        for (Map<String, String> row : received(server, track))
        {
            // Each received row is reduced to latitude, category, SIM MNC, app version and the
            // service field; the list is sorted at 404 because arrival order is not asserted.
            sent.add(row.get("app_latitude") + " " + row.get("app_access_category") + " " + row.get("app_operator_sim_mnc") + " "
                    + row.get("app_version") + " " + row.get("service"));
        }
        sent.sort(null);
        assertEquals(Arrays.asList("52.5 4G 01 2.2.4 703", "52.51 4G 01 2.2.4 703"), sent);
        // Afterwards every local row of the track is marked sent.
        for (LinkedHashMap<String, String> row : coverage().select("track_id='" + track + "'", "id", 0))
        {
            assertEquals("true", row.get("sent"));
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void coverageButtonChecksTheSimFirstThenGpsEachWithItsDialog() throws Exception
    {
        // SIM absent and GPS off together: the first dialog must be the SIM one, showing the SIM
        // check runs before GPS.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home = (HomeActivity) AppRun.open(new Intent(app, HomeActivity.class));
        // With a condition that is already true the wait loop is skipped and idleUntil just runs
        // the main looper once; the time-out of 0 is never checked.
        AppRun.idleUntil(() -> true, 0);
        home.findViewById(R.id.btnNCStart).performClick();
        AlertDialog sim = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_title_sim), shadowOf(sim).getTitle().toString());
        // The SIM dialog's neutral button opens this app's details page in the system settings.
        sim.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idleUntil(() -> true, 0);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.priralia.breitbandmessung", settings.getDataString());

        // With the SIM fixed but GPS still off, the same button shows the GPS dialog instead, and
        // the page stays on FirstTab.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        home.findViewById(R.id.btnNCStart).performClick();
        assertEquals(app.getString(R.string.error_title_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AppRun.idleUntil(() -> true, 0);
        assertTrue(shownPage() instanceof FirstTab);
    }

    @Test
    public void declinedLocationSettingsEndTheRecordingOnStart() throws Exception
    {
        home = (HomeActivity) AppRun.open(new Intent(app, HomeActivity.class));
        AppRun.idleUntil(() -> true, 0);
        home.findViewById(R.id.btnNCStart).performClick();
        // GPS goes off while the map opens: the settings check asks to resolve it
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Waits for the settings resolution to be started through an intent sender; its request
        // code is needed to answer it.
        AppRun.idleUntil(() -> shadowOf(home).getLastIntentSenderRequest() != null, 5000);
        int request = shadowOf(home).getLastIntentSenderRequest().requestCode;
        // onActivityResult is called through reflection with RESULT_CANCELED and the same request
        // code, as Android would after the user declines.
        ReflectionHelpers.callInstanceMethod(home, "onActivityResult", ClassParameter.from(int.class, request),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        // Declining sends the app back to FirstTab and leaves the page unbound.
        AppRun.idleUntil(() -> shownPage() instanceof FirstTab, 5000);
        assertNull(CoverageMapPage.mCoverage);
    }

    @Test
    public void eachNetworkTypeCountsInItsCategoryAndOnlyAccurateFixesAreStored() throws Exception
    {
        CoverageMapPage page = startCoverage();
        // One fix per network type, each 0.01 degrees further north (52.50 to 52.54), all at
        // accuracy 50, the largest value still accepted.
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_NR, TelephonyManager.NETWORK_TYPE_UNKNOWN};
        for (int i = 0; i < types.length; i++)
        {
            shadowOf(tm).setDataNetworkType(types[i]);
            fix(52.50 + i / 100.0, 13.30, 50);
        }
        // Accuracy 51 is over the limit: it adds no counter, no pin and no stored row, and brings
        // the accuracy warning back (474).
        fix(52.60, 13.30, 51);

        assertEquals("1|1|1|1|1", counters(page));
        List<Integer> icons = new ArrayList<>();
        for (Marker marker : map(page).getMarkers())
        {
            icons.add(marker.getIcon().getResourceId());
        }
        // Marker order follows the fixes, so each icon lines up with its network type.
        assertEquals(Arrays.asList(R.drawable.pin_deadzone_2g, R.drawable.pin_deadzone_3g, R.drawable.pin_deadzone_4g,
                R.drawable.pin_deadzone_5g, R.drawable.pin_deadzone_unknown), icons);
        assertEquals(app.getString(R.string.deadzone_geo_accuracy, 50), shown(page, R.id.geoaccuracy));

        List<String> stored = new ArrayList<>();
        for (LinkedHashMap<String, String> row : coverage().select("track_id='" + service.get().getTrackID() + "'", "id", 0))
        {
            stored.add(row.get("app_access_id") + " " + row.get("app_access") + " " + row.get("app_access_category") + " "
                    + row.get("app_operator_sim_mnc") + " " + row.get("app_mode") + " " + row.get("sent"));
        }
        // The access ids are the TelephonyManager network-type constants (EDGE 2, HSPAP 15, LTE
        // 13, NR 20, UNKNOWN 0), stored with their name and category and sent='false'.
        assertEquals(Arrays.asList("2 EDGE 2G 01 WWAN false", "15 HSPAP 3G 01 WWAN false", "13 LTE 4G 01 WWAN false",
                "20 NR 5G 01 WWAN false", "0 UNKNOWN unknown 01 WWAN false"), stored);
    }

    @Test
    public void warningsShowWifiAndAirplaneMode() throws Exception
    {
        CoverageMapPage page = startCoverage();
        AppRun.network(ConnectivityManager.TYPE_WIFI);
        fix(52.50, 13.30, 10);
        // On Wi-Fi the warning line shows the Wi-Fi text in place of the accuracy one.
        assertEquals(app.getString(R.string.deadzone_wifi_connected), shown(page, R.id.geoaccuracy));
        // Airplane mode is turned on while Wi-Fi is still active, and its text replaces the Wi-Fi
        // warning.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        fix(52.51, 13.30, 10);
        assertEquals(app.getString(R.string.deadzone_airplane_active), shown(page, R.id.geoaccuracy));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Both conditions are cleared before the last fix so the warning line is hidden again.
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        fix(52.52, 13.30, 10);
        assertEquals("", shown(page, R.id.geoaccuracy));
    }

    @Test
    public void aPageOpenedAgainDuringARecordingRedrawsItsPointsWithoutTheTurnedOffNote() throws Exception
    {
        startCoverage();
        // The note's positive button turns it off, so the page opened again must not show it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fix(52.50, 13.30, 10);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        fix(52.51, 13.31, 10);
        String track = service.get().getTrackID();

        // the app is opened again while the service records: Home shows the map of the same track
        ShadowAlertDialog.reset();
        home = (HomeActivity) AppRun.open(new Intent(app, HomeActivity.class));
        // Home opens straight to the map because the static binding survives, then redraws the two
        // stored points as pins.
        AppRun.idleUntil(() -> shownPage() instanceof CoverageMapPage && map(shownPage()).getMarkers().size() == 2, 5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("4G|Telekom|52.5,13.3", "3G|Telekom|52.51,13.31"), pins(shownPage()));
        assertEquals("0|0|1|1|0", counters(shownPage()));
        assertEquals(track, service.get().getTrackID());
        fix(52.52, 13.32, 10);
        // The new LTE fix is added to the redrawn counts: 4G goes from 1 to 2 on the same track.
        assertEquals("0|0|2|1|0", counters(shownPage()));
    }

    @Test
    public void aPageLeftWhileRecordingLetsGoOfItsBindingAndAPageThatBoundNothingUnbindsNothing() throws Exception
    {
        startCoverage();
        // back leaves the map; the service records on without the page's binding
        home.onBackPressed();
        AppRun.idleUntil(() -> shownPage() instanceof FirstTab, 5000);
        assertTrue(service.get().isRunning());
        // After back, no service connection is left bound, although the service keeps running.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // The map opened again binds anew; then the app's process ends with it shown. The next
        // start's map has no location permission and binds nothing: on a device, unbinding a
        // connection that is not bound throws.
        home.findViewById(R.id.btnNCStart).performClick();
        AppRun.idleUntil(() -> shownPage() instanceof CoverageMapPage && !shadowOf(app).getBoundServiceConnections().isEmpty(), 5000);
        // Clearing the static binding plays the end of the process, as a new process would start
        // without it.
        CoverageMapPage.mCoverage = null;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // From here any unbind of a connection that is not bound throws, so reaching Start at 548
        // shows the stop path unbinds nothing.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        home = (HomeActivity) AppRun.open(new Intent(app, HomeActivity.class));
        AppRun.idleUntil(() -> true, 0);
        home.findViewById(R.id.btnNCStart).performClick();
        AppRun.idleUntil(() -> shownPage() instanceof CoverageMapPage, 5000);
        shownPage().getView().findViewById(R.id.imageButtonDeadzone).performClick();
        AppRun.idleUntil(() -> shownPage() instanceof FirstTab, 5000);
        assertEquals("Start", home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void uploadGoesInBlocksOf100WithoutIdsAndEmptyFieldsAndStopsAtAServerError() throws Exception
    {
        StandInServer server = AppRun.server();
        String track = recordWithoutPage(1);
        Database rows = coverage();
        // 149 extra rows plus the one recorded fix make 150 unsent rows for the track.
        for (int i = 0; i < 149; i++)
        {
            LinkedHashMap<String, String> row = new LinkedHashMap<>();
            row.put("track_id", track);
            row.put("app_access_category", "unknown");
            // A null version stands for an empty field, which the upload leaves out of the sent
            // object.
            row.put("app_version", null);
            row.put("sent", "false");
            rows.insert(row);
        }

        // a server error leaves every row unsent
        int before = server.requests().size();
        // This base address makes the server answer with an error.
        new CoverageAPI(app).sendCoverage("https://coverage-api.example/missing-");
        // Only waits until the server has seen a request; the rows' state is checked right after.
        AppRun.idleUntil(() -> server.requests().size() > before, 10000);
        assertEquals(0, received(server, track).size());
        assertEquals(150, rows.select("track_id='" + track + "' AND sent='false'", "id", 0).size());
        // that upload ends by writing the track's sent flag: let it finish first
        long end = System.currentTimeMillis() + 500;
        AppRun.idleUntil(() -> System.currentTimeMillis() > end, 2000);

        // Request count before the second upload, so only its own requests are sliced out at 580.
        int start = server.requests().size();
        new CoverageAPI(app).sendCoverage("https://coverage-api.example/");
        AppRun.idleUntil(() -> "true".equals(meta(track).get("sent")), 10000);
        List<String> posts = new ArrayList<>(server.requests().subList(start, server.requests().size()));
        // 150 rows go in blocks of 100: one post of 100 objects, then one of 50.
        assertEquals(Arrays.asList("https POST coverage-api.example/coverage.php 100 JSON object(s)",
                "https POST coverage-api.example/coverage.php 50 JSON object(s)"), posts);
        List<Map<String, String>> sent = received(server, track);
        assertEquals(150, sent.size());
        // only the recorded row has an app version; the others' empty field is left out
        int withVersion = 0;
        for (Map<String, String> row : sent)
        {
            // The local id and sent columns stay out of the sent objects, and each object carries
            // the token value asserted next.
            assertFalse(row.containsKey("id") || row.containsKey("sent"));
            assertEquals("YOUR_API_TOKEN", row.get("token"));
            withVersion += row.containsKey("app_version") ? 1 : 0;
        }
        assertEquals(1, withVersion);
        // No row in the whole coverage table is left unsent.
        assertEquals(0, rows.select("sent!='true'", "id", 0).size());
    }

    // ---------------------------------------------------------------- app and screens

    /** Home with consent given, then FirstTab's coverage button; Android starts the service the page asks for. */
    private CoverageMapPage startCoverage() throws Exception
    {
        home = (HomeActivity) AppRun.open(new Intent(app, HomeActivity.class));
        // One looper pass lets Home finish showing FirstTab before the button is clicked.
        AppRun.idleUntil(() -> true, 0);
        home.findViewById(R.id.btnNCStart).performClick();
        Intent[] started = new Intent[1];
        // Robolectric lists the bound intent first, then the started one with the page's extras
        AppRun.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null && started[0].getExtras() != null, 5000);
        // Delivering the page's intent as a start command (flags 0, start id 1) is what makes the
        // service record with the page's settings.
        service.withIntent(started[0]).startCommand(0, 1);
        AppRun.idleUntil(() -> true, 0);
        // The page shown after the start command is the coverage map.
        return (CoverageMapPage) shownPage();
    }

    /** The recorder alone, started as the page starts it; n accurate 4G fixes. Returns the track id. */
    private String recordWithoutPage(int n)
    {
        // The current time in milliseconds, as a string, serves as the track id.
        String track = "" + System.currentTimeMillis();
        // Extras with the names and values the start intent carries; the page's own intent is
        // never involved here.
        service.withIntent(new Intent(app, Coverage.class).putExtra("app_track_id", track).putExtra("app_version", "2.2.4")
                .putExtra("min_time", 1000).putExtra("min_accuracy", 50).putExtra("min_distance", 1)
                .putExtra("app_intent_class", HomeActivity.class.getName())).startCommand(0, 1);
        for (int i = 0; i < n; i++)
        {
            fix(52.50 + i / 100.0, 13.30, 10);
        }
        // Ends the recording before the caller uploads or reads the track.
        service.get().onStopCommand();
        return track;
    }

    private Database coverage()
    {
        // A fresh Database object per call over the coverage table of the measurements store.
        return new Database(app, "measurements", "coverage");
    }

    private LinkedHashMap<String, String> meta(String track)
    {
        // The track's meta row; an empty select makes get(0) throw, so the row must exist when
        // called.
        return new Database(app, "measurements", "meta").select("fkey='" + track + "'", "id", 0).get(0);
    }

    /** The rows of a track the server stand-in stored. */
    private static List<Map<String, String>> received(StandInServer server, String track)
    {
        List<Map<String, String>> rows = new ArrayList<>();
        // Iterates under the list's own monitor and copies matching rows out, so callers work on a
        // snapshot.
        synchronized (server.coverageRows())
        {
            for (Map<String, String> row : server.coverageRows())
            {
                if (track.equals(row.get("track_id")))
                {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private Fragment shownPage()
    {
        // The page shown in Home's frame container, or null while none is attached.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** One GPS fix, two seconds after the one before. */
    private void fix(double lat, double lon, float accuracy)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Advancing by two seconds before stamping keeps each fix strictly later than the one
        // before.
        fixNanos += 2_000_000_000L;
        location.setElapsedRealtimeNanos(fixNanos);
        // Wall time is the same clock in milliseconds, 1_002_000 for the first fix.
        location.setTime(fixNanos / 1_000_000L);
        shadowOf(lm).simulateLocation(location);
        // One looper pass delivers the fix to the service and the page before the caller asserts.
        AppRun.idleUntil(() -> true, 0);
    }

    /** The stop button, then the name dialog's save; returns the result page it opens. */
    private Fragment stopAndSave(CoverageMapPage page, String name)
    {
        page.getView().findViewById(R.id.imageButtonDeadzone).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.coverage_detail_save), shadowOf(dialog).getTitle().toString());
        EditText input = (EditText) shadowOf(dialog).getView();
        // The name field starts with the track title and number 1, the first track saved in this
        // test.
        assertEquals(app.getString(R.string.deadzone_title) + " 1", input.getText().toString());
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving opens the results page, found by its "thirdTab" tag.
        AppRun.idleUntil(() -> shownPage() != null && shownPage().getTag().equals("thirdTab"), 5000);
        return shownPage();
    }

    /** Taps the first coverage row; returns the track's map once it is laid out and loaded. */
    private Fragment openTrack(Fragment results)
    {
        ListView list = coverageList(results);
        // The row view comes from the adapter itself, since the list may not have laid out its
        // children.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // Waits until the map view is laid out, after which the track's pins and counters are
        // read.
        AppRun.idleUntil(() -> shownPage() != null && shownPage().getClass().getSimpleName().equals("ResultMapPage")
                && shownPage().getView().findViewById(R.id.mapView).isLaidOut(), 5000);
        return shownPage();
    }

    private static ListView coverageList(Fragment results)
    {
        ViewPager pager = results.getView().findViewById(R.id.viewpager);
        // The pager adapter's third item is the coverage list tab.
        Fragment tab = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2);
        return tab.getView().findViewById(R.id.listViewResults);
    }

    /** Each row's visible texts, joined by '|'. */
    private static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // screen prefixes each text with two spaces and ends it with '\n': "  A\n  B\n" trims
            // to "A\n  B", splits to A and B, and joins to "A|B".
            rows.add(String.join("|", AppRun.screen(list.getAdapter().getView(i, null, list)).trim().split("\n  ")));
        }
        return rows;
    }

    private static GoogleMap map(Fragment page)
    {
        // The GoogleMap held by the page's MapView, on which markers and camera are read.
        return ((MapView) page.getView().findViewById(R.id.mapView)).getMap();
    }

    /** Each pin as category|provider|lat,lon. */
    private static List<String> pins(Fragment page)
    {
        List<String> pins = new ArrayList<>();
        for (Marker marker : map(page).getMarkers())
        {
            // A latitude of 52.50 prints as the double 52.5, so pin strings use the shortest form.
            pins.add(marker.getTitle() + "|" + marker.getSnippet() + "|" + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        return pins;
    }

    /** The counters unknown|2G|3G|4G|5G. */
    private static String counters(Fragment page)
    {
        View view = page.getView();
        // Joined in the fixed order unknown, 2G, 3G, 4G, 5G that all counter assertions use.
        return String.join("|", text(view, R.id.txtNoCoverage), text(view, R.id.txt2G), text(view, R.id.txt3G),
                text(view, R.id.txt4G), text(view, R.id.txt5G));
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of a view, or "" while it is not visible. */
    private static String shown(Fragment page, int id)
    {
        TextView view = page.getView().findViewById(id);
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
