/*
 * Runs the speed test end to end under Robolectric against a local server from AppRun.server(): a
 * Wi-Fi test started from home, its result posted, saved to the measurements database and listed,
 * a test screen left mid-run, and an unreachable measurement server. Further tests call
 * WrapperKlasse and LibData directly for message order, upload byte counting, saving and posting.
 * State is shared through statics: LibData.res holds the current result, WrapperKlasse the
 * averages and plan fields, and HandlerMessage.controlHandler runs work on its own looper. setUp
 * fixes Wi-Fi, location permissions and accepted consent before each test; tearDown cancels any
 * running test and drains the control thread.
 */
package com.priralia.breitbandmessung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.breitbandmessung.activities.TestActivity;
import com.priralia.libdata.LibData;
import com.priralia.libnfp.http;
import com.priralia.speedtest.HandlerMessage;
import com.priralia.speedtest.WrapperKlasse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

/**
 * Jobs J6-J9: a speed test on Wi-Fi from the app's start, its result sent to the server, saved and
 * shown in the results, and a test left or failing; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest
{
    /**
     * Two decimals with a dot-free pattern; tests format the bit/s averages divided by 1e6 with it
     * and compare the result to the texts the screens show.
     */
    private static final DecimalFormat MBIT = new DecimalFormat("0.00");

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        // Each test reads the server's byte counters or result count before acting and compares
        // only what changed afterwards.
        server = AppRun.server();
        AppRun.network(ConnectivityManager.TYPE_WIFI);
        // Both location permissions are granted up front so no runtime permission request
        // interrupts the flow to the test screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // consent and the permission explanation already accepted
        app.getSharedPreferences("preferences", 0).edit().putString("app_dsvgo_0_2.2.4", "accepted")
                .putString("app_permission_location_0_2.2.4", "accepted").commit();
    }

    @After
    public void tearDown()
    {
        // no phase of this test may run on into the next one
        WrapperKlasse.cancelTest();
        // controlIdle posts a marker to the control looper and waits for it, so work queued there
        // before cancelTest has finished before the next test starts.
        controlIdle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j6WifiTestShowsPingDownloadUploadWithLiveDialsThenTheAverages() throws Exception
    {
        // Baselines: the measured download and upload data must fit inside the bytes the server
        // moved after this point.
        long sent = server.bytesSent();
        long received = server.bytesReceived();
        TestActivity test = (TestActivity) AppRun.open(confirmWifi(home()));
        detailPage(test);

        // Exactly five ping replies are counted, and the ping tab shows the average RTT formatted
        // with "0", i.e. rounded to a whole number.
        assertEquals(5, LibData.res.ping_replies);
        assertTrue(WrapperKlasse.getAvgTimeRtt() > 0);
        assertEquals(test.getString(R.string.tab_ping_title, new DecimalFormat("0").format(WrapperKlasse.getAvgTimeRtt())),
                text(test, R.id.valPing));
        // the averages come from the bytes the stand-in moved in the measured window
        assertTrue(LibData.res.download_data > 0 && LibData.res.download_data <= server.bytesSent() - sent);
        assertTrue(LibData.res.upload_data > 0 && LibData.res.upload_data <= server.bytesReceived() - received);
        // assertRate recomputes bytes * 8000 / ms and compares it with the library's average in
        // bit/s within 0.1 %.
        assertRate(LibData.res.download_data, LibData.res.download_duration, WrapperKlasse.getAvgDown());
        assertRate(LibData.res.upload_data, LibData.res.upload_duration, WrapperKlasse.getAvgUp());
        // The averages are in bit/s; e.g. 52340000 / 1e6 formatted as "0.00" gives "52.34", the
        // text the tab titles must carry.
        String down = MBIT.format(WrapperKlasse.getAvgDown() / 1e6);
        String up = MBIT.format(WrapperKlasse.getAvgUp() / 1e6);
        assertEquals(test.getString(R.string.tab_download_title, down), text(test, R.id.valDownload));
        assertEquals(test.getString(R.string.tab_upload_title, up), text(test, R.id.valUpload));

        // the dials followed the live rates
        assertTrue(((TestFragment) page(test, 0)).getTargetValue() > 0);
        // Pages 1 and 2 are the download and upload dials; each must end on the last value of the
        // matching live history held by the screen.
        assertLive(test.getDownloadHistory(), ((TestFragment) page(test, 1)).getTargetValue());
        assertLive(test.getUploadHistory(), ((TestFragment) page(test, 2)).getTargetValue());

        // The detail page repeats the same two-decimal values with the unit appended, and the
        // access technology as "WIFI".
        assertEquals(down + " Mbit/s", text(test, R.id.valueDownload));
        assertEquals(up + " Mbit/s", text(test, R.id.valueUpload));
        assertEquals("WIFI", text(test, R.id.valueTechnologie));
    }

    @Test
    public void j7ResultReachesTheServerWithTheValuesUserPlanAndRouterFields() throws Exception
    {
        // The result is posted asynchronously after the detail page shows, so the test waits up to
        // 20 s for a new entry at index before.
        int before = server.results().size();
        long sent = server.bytesSent();
        detailPage((TestActivity) AppRun.open(confirmWifi(home())));
        AppRun.idleUntil(() -> server.results().size() > before, 20000);

        Map<String, String> r = server.results().get(before);
        assertEquals(LibData.res.measurement_hash, r.get("measurement_hash"));
        // Posted numbers are the string forms of the same averages, so they are compared exactly,
        // not within a tolerance.
        assertEquals("" + WrapperKlasse.getAvgTimeRtt(), r.get("ping_avg"));
        assertEquals("" + WrapperKlasse.getAvgDown(), r.get("downloadrate_avg"));
        assertEquals("" + WrapperKlasse.getAvgUp(), r.get("uploadrate_avg"));
        assertEquals("" + LibData.res.download_data, r.get("download_data"));
        assertEquals("1", r.get("system_availability"));
        // user and plan: no questionnaire on Wi-Fi (so no step-down question), the fixed-line plan database
        assertEquals("-1", r.get("app_nssd"));
        assertEquals("2", r.get("app_nssd_nactive"));
        assertEquals("-", r.get("app_provider"));
        assertEquals("0", r.get("plan_id"));
        assertEquals("1", r.get("plan_db_type"));
        // the fixed-line version the app info reported (the stand-in holds none)
        assertEquals("0", r.get("plan_db_version"));
        assertEquals("WIFI", r.get("app_mode"));
        // the router's facts and its byte counters over the phases
        assertEquals("Home Router 7590", r.get("iad_manufacturer"));
        assertEquals("154.07.57", r.get("iad_manufacturer_firmware"));
        assertEquals("250000000", r.get("iad_wan_speed_down"));
        assertEquals("40000000", r.get("iad_wan_speed_up"));
        assertEquals("DSL", r.get("iad_wan_interface"));
        assertEquals("802.11", r.get("iad_lan_interface"));
        // The router's WAN download counter must cover at least the measured download data and at
        // most everything the server sent since the baseline.
        long routerDown = Long.parseLong(r.get("iad_wan_download_data_down"));
        assertTrue(routerDown >= LibData.res.download_data && routerDown <= server.bytesSent() - sent);
        assertTrue(Long.parseLong(r.get("iad_wan_upload_data_up")) >= LibData.res.upload_data);
    }

    @Test
    public void j8SavedUnderATypedAndUnderTheOfferedNameBothShowInTheSpeedResults() throws Exception
    {
        TestActivity test = (TestActivity) AppRun.open(confirmWifi(home()));
        // The name dialog's text field comes pre-filled; the first save offers "Messung 1", and
        // typing replaces it.
        AlertDialog save = save(test);
        assertEquals("Messung 1", ((EditText) shadowOf(save).getView()).getText().toString());
        ((EditText) shadowOf(save).getView()).setText("Zuhause");
        // Saving finishes the test screen, and the next activity is home on the result page, whose
        // speed tab lists title and download per row.
        click(save, DialogInterface.BUTTON_POSITIVE);
        String first = MBIT.format(WrapperKlasse.getAvgDown() / 1e6) + " Mbit/s";
        assertTrue(test.isFinishing());
        HomeActivity results = (HomeActivity) AppRun.next(test, 10000);
        assertEquals(Arrays.asList("Zuhause|" + first), speedRows(results));

        // again from the drawer's start page, keeping the name offered
        ((DrawerLayout) results.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) results.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.navigation_item_1, 0);
        // The start button exists again only once the start page is showing, so the second run
        // waits for it before confirming Wi-Fi.
        AppRun.idleUntil(() -> results.findViewById(R.id.btnBMStart) != null, 5000);
        test = (TestActivity) AppRun.open(confirmWifi(results));
        save = save(test);
        assertEquals("Messung 2", ((EditText) shadowOf(save).getView()).getText().toString());
        click(save, DialogInterface.BUTTON_POSITIVE);
        String second = MBIT.format(WrapperKlasse.getAvgDown() / 1e6) + " Mbit/s";
        // newest first
        assertEquals(Arrays.asList("Messung 2|" + second, "Zuhause|" + first), speedRows((HomeActivity) AppRun.next(test, 10000)));
    }

    @Test
    public void j9LeavingTheTestScreenCancelsTheTest() throws Exception
    {
        int results = server.results().size();
        // The activity is built by hand instead of through AppRun.open so the test holds its
        // controller and can pause it once the download has produced live values.
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class, confirmWifi(home())).setup();
        TestActivity test = screen.get();
        AppRun.idleUntil(() -> test.getDownloadHistory() != null && !test.getDownloadHistory().isEmpty(), 30000);
        long received = server.bytesReceived();

        // Pausing must finish the screen and stop the library at once: running is already false
        // before any idling.
        screen.pause();
        assertTrue(test.isFinishing());
        assertFalse(WrapperKlasse.getRunning());
        // Draining the control thread and then the main looper lets any pending phase run; none of
        // them may start the upload or post a result.
        controlIdle();
        AppRun.idleUntil(() -> true, 0);
        // no upload followed, the download streams are closed and nothing was sent
        assertNull(test.getUploadHistory());
        // Item 1 is the download page, where the screen stood when it was left.
        assertEquals(1, ((ViewPager) test.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(received, server.bytesReceived());
        // The sent count must stay unchanged across 300 ms, so the download streams no longer
        // write.
        long sent = server.bytesSent();
        Thread.sleep(300);
        assertEquals(sent, server.bytesSent());
        assertEquals(results, server.results().size());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void measurementServerDownShowsTheErrorDialogReportsTheFailureAndEndsTheTest() throws Exception
    {
        // Home is reached first, then only the measurement side of the server is stopped; the
        // finally block restarts it so later tests find it running.
        HomeActivity home = home();
        int results = server.results().size();
        server.stopMeasurement();
        try
        {
            TestActivity test = (TestActivity) AppRun.open(confirmWifi(home));
            // the library retries the server for about half a minute
            AlertDialog error = dialog("Breitbandmessung - Error", 60000);
            assertEquals(test.getString(R.string.test_error, "measurement server not reachable"),
                    shadowOf(error).getMessage().toString());
            // The failure is still posted, with system_availability "0" and error_code "7", and
            // the pager stays on item 0.
            AppRun.idleUntil(() -> server.results().size() > results, 20000);
            assertEquals("0", server.results().get(results).get("system_availability"));
            assertEquals("7", server.results().get(results).get("error_code"));
            assertFalse(WrapperKlasse.getRunning());
            assertEquals(0, ((ViewPager) test.findViewById(R.id.viewpager)).getCurrentItem());

            // OK on the error dialog is what finishes the test screen.
            click(error, DialogInterface.BUTTON_POSITIVE);
            assertTrue(test.isFinishing());
        }
        finally
        {
            server.startMeasurement();
        }
    }

    @Test
    public void aStreamGetsAStatusWhenItsServerClosesOrRefusesTheCredentials() throws Exception
    {
        // Request-head lines read by the second server's thread; it is filled from that thread and
        // read here, hence the synchronized list.
        List<String> heads = Collections.synchronizedList(new ArrayList<>());
        // A loopback listener with backlog 2; each client socket is connected and its server end
        // accepted in turn inside the resources, so both pairs exist before any assertion and all
        // close at the end of the block.
        try (ServerSocket peer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
             Socket closing = new Socket(peer.getInetAddress(), peer.getLocalPort());
             Socket closingServer = peer.accept();
             Socket refused = new Socket(peer.getInetAddress(), peer.getLocalPort());
             Socket refusingServer = peer.accept())
        {
            // the server closes the connection without a reply
            closingServer.shutdownOutput();
            // With the server's output shut, the client reads end of stream without a reply and
            // sendRequestToServer returns -1.
            assertEquals(-1, new http(closing, "GET", "localhost").sendRequestToServer());

            // the server answers every request with a Digest challenge, also the authorized one
            new Thread(() ->
            {
                try
                {
                    // Each empty line ends a request head and triggers a 401 with a Digest
                    // challenge, so the client's retry that carries Authorization is refused as
                    // well.
                    BufferedReader in = new BufferedReader(new InputStreamReader(refusingServer.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; )
                    {
                        heads.add(line);
                        if (line.isEmpty())
                        {
                            refusingServer.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest"
                                    + " realm=\"r\",nonce=\"n\",opaque=\"o\"\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                catch (IOException e)
                {
                    // the stream closed
                }
            }).start();
            // The client answers the challenge once, then returns the second 401 as its status
            // instead of retrying again.
            assertEquals(401, new http(refused, "GET", "localhost").sendRequestToServer());
        }
        // Exactly two request lines for /data.img: the first attempt and one authorized retry.
        assertEquals(2, heads.stream().filter(l -> l.equals("GET /data.img HTTP/1.1")).count());
        // The retry's credentials start with the realm and nonce taken from the challenge.
        assertTrue(heads.stream().anyMatch(l -> l.startsWith("Authorization: Digest realm=\"r\",nonce=\"n\",")));
    }

    @Test
    public void phasesPostTheirMessagesInOrderWithLiveRatesInMbitPerSecond() throws Exception
    {
        home();
        // Recorder replaces the test screen as the target of startTest's main-handler messages, so
        // the sequence of message types can be checked afterwards.
        Recorder recorder = new Recorder();
        // Error count baseline: the movement during the test must add exactly one entry.
        int errors = com.priralia.speedtest.Error.errorList.size();
        new WrapperKlasse(recorder).startTest();
        // three GPS fixes 150 m apart, two seconds apart, while the download runs
        AppRun.idleUntil(() -> recorder.types.contains(21), 30000);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Fix i lies at latitude 52.5 + i * 0.00135 with elapsed realtime i * 2e9 ns, so fix 3 is
        // at 52.50405 after 6 s; fixes are injected only once type 21 messages show the download
        // is running.
        for (int i = 1; i <= 3; i++)
        {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.5 + i * 0.00135);
            fix.setLongitude(13.4);
            fix.setElapsedRealtimeNanos(i * 2_000_000_000L);
            fix.setTime(i * 2000L);
            shadowOf(lm).simulateLocation(fix);
        }
        // Either type 25, the last one expected, or 99 ends the wait; the order assertion then
        // tells which happened.
        AppRun.idleUntil(() -> recorder.types.contains(25) || recorder.types.contains(99), 60000);

        // toString without brackets and commas gives e.g. "5 6 6 7 19 20 21 21 8 ..." for the
        // regex, which fixes the phase order and needs at least one 6, 21 and 24.
        String order = recorder.types.toString().replaceAll("[\\[\\],]", "");
        assertTrue(order, order.matches("5( 6)+ 7 19 20( 21)+ 8 22 23( 24)+ 9 25"));
        // live values in Mbit/s, of the size of the averages in bit/s
        assertNear(recorder.values(21), WrapperKlasse.getAvgDown() / 1e6);
        assertNear(recorder.values(24), WrapperKlasse.getAvgUp() / 1e6);
        // the move during the test is logged once
        assertEquals(errors + 1, com.priralia.speedtest.Error.errorList.size());
    }

    @Test
    public void uploadCountsEveryReportOfARead() throws Exception
    {
        home();
        // startPre runs before the library's port is redirected, so uploadTest can run alone
        // against the local report server.
        WrapperKlasse.startPre();
        // a measurement server whose byte reports come two in one read, then one split over two reads
        try (ServerSocket reports = new ServerSocket(0, 50, InetAddress.getByName("localhost")))
        {
            // Each accepted upload stream gets its own thread writing three chunks: two reports in
            // one read, then "4000,70" and "00;", which only together form the report 4000,7000.
            WrapperKlasse.getLibData().setPort(reports.getLocalPort());
            new Thread(() -> {
                try
                {
                    while (true)
                    {
                        Socket s = reports.accept();
                        new Thread(() -> report(s, "1000,1000;2000,3000;", "4000,70", "00;")).start();
                    }
                }
                catch (IOException e) { /* closed */ }
            }).start();
            WrapperKlasse.getLibData().uploadTest();
        }
        finally
        {
            // The port is reset even on failure so later tests reach the usual measurement port.
            WrapperKlasse.getLibData().setPort(StandInServer.MEASUREMENT_PORT);
        }
        // Four streams ending, each with total 7000 from its last report, give 4 * 7000 = 28000;
        // dropping the split report would leave 3000 per stream, i.e. 12000.
        assertEquals(4, LibData.res.upload_streams_end);
        assertEquals(4 * 7000, LibData.res.upload_data_total);
    }

    @Test
    public void saveDataStoresTheResultRowAndItsListEntry() throws Exception
    {
        // home() sets up the app and its database; the mobile network then makes saveData record
        // WWAN and the 4G access category.
        home();
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        // result() creates a new LibData and fills its res, so each save starts from only the
        // fields set here.
        result("h1", 1719828930L, 52340000, 9870000);
        plan(7, "Tarif L", "50000", "10000");
        WrapperKlasse.setMeasName("Zuhause");
        WrapperKlasse.saveData();
        // without a plan the general download maximum counts
        result("h2", 1719828990L, 1000000, 500000);
        // With plan id 0 and maximum "0", userdownloadmax falls back to the 16000 given to
        // setDownloadMax, as the second row shows.
        plan(0, "-", "0", "0");
        WrapperKlasse.setDownloadMax("16000");
        WrapperKlasse.setMeasName("Keller");
        WrapperKlasse.saveData();

        // Rows come back ordered by id; speed keeps the timestamp in seconds, while meta stores it
        // times 1000, e.g. 1719828930 becomes 1719828930000.
        assertEquals(Arrays.asList("Zuhause|Telekom|Tarif L|50000|10000|1719828930|h1|52340000|WWAN",
                "Keller|Telekom|-|16000|0|1719828990|h2|1000000|WWAN"),
                rows("speed", "measName", "userprovider", "userplanname", "userdownloadmax", "useruploadmax",
                        "timestamp", "measurement_hash", "downloadrate_avg", "app_mode"));
        // the list entry: milliseconds, rates, access category
        assertEquals(Arrays.asList("speed|h1|false|Zuhause|1719828930000|52340000|9870000|WWAN|4G|Telekom",
                "speed|h2|false|Keller|1719828990000|1000000|500000|WWAN|4G|Telekom"),
                rows("meta", "ftable", "fkey", "deleted", "name", "timestamp", "download_rate_avg", "upload_rate_avg",
                        "app_mode", "app_access_category", "app_provider"));
    }

    @Test
    public void postDataOnMobileSendsThePlanAndTheAnswersButNoRouterFacts() throws Exception
    {
        home();
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        int before = server.results().size();
        // Baselines for results and for "upnp" requests; on mobile no router query may be made, so
        // the upnp count must not change.
        int upnp = server.received("upnp").size();
        result("p1", 1719828930L, 52340000, 9870000);
        plan(7, "Tarif L", "50000", "10000");
        // Questionnaire answers set directly; they come back as app_nssd, app_nssd_nactive and
        // app_satisfaction.
        WrapperKlasse.setUserNssd(1);
        WrapperKlasse.setUserNssdNactive(2);
        WrapperKlasse.setUserSatisfaction(4);
        WrapperKlasse.postData();
        AppRun.idleUntil(() -> server.results().size() > before, 20000);

        Map<String, String> r = server.results().get(before);
        assertEquals("p1", r.get("measurement_hash"));
        assertEquals("52340000", r.get("downloadrate_avg"));
        assertEquals("7|Tarif L|Telekom|3|1000|25000|50000|10000",
                String.join("|", r.get("plan_id"), r.get("plan_name"), r.get("plan_operator"), r.get("plan_operator_id"),
                        r.get("plan_dl_min"), r.get("plan_dl_norm"), r.get("plan_dl_max"), r.get("plan_ul_max")));
        assertEquals("Telekom|1|2|4|WWAN|4G", String.join("|", r.get("app_provider"), r.get("app_nssd"),
                r.get("app_nssd_nactive"), r.get("app_satisfaction"), r.get("app_mode"), r.get("app_access")));
        // With no router queried, the router fields are posted as "-".
        assertEquals("-", r.get("iad_manufacturer"));
        assertEquals(upnp, server.received("upnp").size());
    }

    // ---------------------------------------------------------------- helpers

    /** The app from its launcher, with consent given, at home once the app info has arrived. */
    private HomeActivity home() throws Exception
    {
        // Starts from the launcher, expects home as the next activity within 60 s, then waits
        // until timestampLastInfoRequest is stored in preferences.
        HomeActivity home = (HomeActivity) AppRun.next(AppRun.launch(), 60000);
        AppRun.idleUntil(() -> home.getSharedPreferences("preferences", 0).contains("timestampLastInfoRequest"), 30000);
        return home;
    }

    /** Home's start button, then OK on the Wi-Fi dialog: the intent of the test screen. */
    private static Intent confirmWifi(HomeActivity home) throws Exception
    {
        // The test screen is not opened here: its intent is taken from the shadow, and mobile
        // false confirms the Wi-Fi path was chosen.
        home.findViewById(R.id.btnBMStart).performClick();
        click(dialog(home.getString(R.string.wlan_title_active), 30000), DialogInterface.BUTTON_POSITIVE);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity removes it from the shadow's queue.
        AppRun.idleUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null, 10000);
        assertFalse(started[0].getBooleanExtra("mobile", true));
        return started[0];
    }

    private static AlertDialog dialog(String title)
    {
        return dialog(title, 0);
    }

    /** Waits for the newest dialog to show with this title. */
    private static AlertDialog dialog(String title, long timeoutMs)
    {
        // The title is compared through "" + so a dialog without a title reads "null" instead of
        // throwing.
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), timeoutMs);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A dialog button; its listener runs on the main looper. */
    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        AppRun.idleUntil(() -> true, 0);
    }

    private static void detailPage(TestActivity test)
    {
        ViewPager pager = test.findViewById(R.id.viewpager);
        // Item 3 is the detail page, reached only after all phases; the wait allows up to 60 s.
        AppRun.idleUntil(() -> pager.getCurrentItem() == 3, 60000);
    }

    /** Waits for the details, then taps save: the name dialog. */
    private static AlertDialog save(TestActivity test)
    {
        detailPage(test);
        test.findViewById(R.id.btnSave).performClick();
        return dialog(test.getString(R.string.test_detail_save));
    }

    private static Fragment page(TestActivity test, int i)
    {
        return ((FragmentPagerAdapter) ((ViewPager) test.findViewById(R.id.viewpager)).getAdapter()).getItem(i);
    }

    private static String text(TestActivity test, int id)
    {
        return ((TextView) test.findViewById(id)).getText().toString();
    }

    /** Waits until the control thread has finished what it was given. */
    private static void controlIdle()
    {
        AtomicBoolean done = new AtomicBoolean();
        // A runnable posted behind the queued work on the control looper sets done only when the
        // looper reaches it.
        new Handler(HandlerMessage.controlHandler.getLooper()).post(() -> done.set(true));
        AppRun.idleUntil(done::get, 30000);
    }

    /** bit/s from bytes over milliseconds. */
    private static void assertRate(long bytes, long ms, long rate)
    {
        // E.g. 1000000 bytes over 1000 ms gives 8000000 bit/s; the tolerance is 0.1 % of the
        // reported rate.
        assertEquals(bytes * 8000.0 / ms, rate, rate * 0.001);
    }

    /** The dial ends on the last live value; a poll before the first upload report reads 0. */
    private static void assertLive(List<Double> history, float dial)
    {
        // The history's toString is the failure message, so a failing check shows the recorded
        // values.
        assertTrue(history.toString(), history.size() > 1 && history.stream().allMatch(v -> v >= 0));
        assertTrue(dial > 0);
        assertEquals(history.get(history.size() - 1), dial, 0.001);
    }

    /** The last live value, read late in the window, is of the size of the average. */
    private static void assertNear(List<Double> values, double average)
    {
        // E.g. an average of 30 Mbit/s accepts a last value strictly between 10 and 90.
        double last = values.get(values.size() - 1);
        assertTrue(values + " vs " + average, last > average / 3 && last < average * 3);
    }

    /** The speed tab of the result page home shows: title and download of each row. */
    private static List<String> speedRows(HomeActivity home)
    {
        // The result pager must stand on item 1, the speed tab; each row view is built from the
        // list adapter to read its title and download texts.
        AppRun.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("ResultPage") != null, 5000);
        ViewPager pager = home.getSupportFragmentManager().findFragmentByTag("ResultPage").getView().findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        ListView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.listViewResults);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText() + "|" + ((TextView) row.findViewById(R.id.txtDownload)).getText());
        }
        return rows;
    }

    /** Accepts an upload: answers OK, writes the reports 300 ms apart, then reads the body to its end. */
    private static void report(Socket s, String... reports)
    {
        // try (s) closes the socket at the end; a single read of up to 64 KiB takes the request
        // before the OK is written.
        try (s)
        {
            byte[] buf = new byte[64 * 1024];
            s.getInputStream().read(buf);
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            for (String r : reports)
            {
                // Pausing 300 ms before each chunk lets the client read the chunks separately,
                // which is how one report gets split over two reads.
                Thread.sleep(300);
                s.getOutputStream().write(r.getBytes(StandardCharsets.US_ASCII));
            }
            // Reading the body until end of stream keeps the upload flowing until the client
            // closes.
            while (s.getInputStream().read(buf) >= 0)
            {
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client closed the stream
        }
    }

    /** A fresh measured result in LibData.res. */
    private static void result(String hash, long seconds, long down, long up)
    {
        // new LibData() is called for its effect on the static LibData.res, which the following
        // lines fill.
        new LibData();
        LibData.res.measurement_hash = hash;
        LibData.res.timestamp = seconds;
        LibData.res.downloadrate_avg = down;
        LibData.res.uploadrate_avg = up;
    }

    /** The plan TestActivity takes from the questionnaire, in kbit/s. */
    private static void plan(int id, String name, String downMax, String upMax)
    {
        WrapperKlasse.setPlanId(id);
        WrapperKlasse.setPlanName(name);
        WrapperKlasse.setPlanCompany("Telekom");
        WrapperKlasse.setPlanCompanyId(3);
        WrapperKlasse.setPlanDownloadMin("1000");
        WrapperKlasse.setPlanDownloadAvg("25000");
        WrapperKlasse.setPlanDownloadMax(downMax);
        WrapperKlasse.setPlanUploadMax(upMax);
        WrapperKlasse.setUserProvider("Telekom");
    }

    /** Rows of a table of the measurements database, the given columns joined by '|'. */
    private List<String> rows(String table, String... columns)
    {
        List<String> rows = new ArrayList<>();
        // Flags 0 opens the app's "measurements" database read-write; rows are ordered by id and
        // each column is read as a string.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("measurements").getPath(), null, 0);
             Cursor c = db.query(table, columns, null, null, null, null, "id"))
        {
            while (c.moveToNext())
            {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++)
                {
                    row.add(c.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    /** A test screen that only records the main-handler messages it receives. */
    private static class Recorder extends TestActivity
    {
        /**
         * types and messages grow together, one entry per received message, in arrival order.
         */
        final List<Integer> types = new ArrayList<>();
        final List<HandlerMessage> messages = new ArrayList<>();
        /**
         * Bound to the main looper, so messages are recorded only while the test idles that
         * looper.
         */
        private final Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                messages.add((HandlerMessage) msg.obj);
                types.add(((HandlerMessage) msg.obj).type);
            }
        };

        /**
         * Returning this handler routes the messages meant for the screen into the recorder's
         * lists.
         */
        @Override
        public Handler getMainHandler()
        {
            return handler;
        }

        /**
         * The doubVal of each message of one type, in arrival order, e.g. the live Mbit/s values
         * of type 21.
         */
        List<Double> values(int type)
        {
            List<Double> values = new ArrayList<>();
            messages.stream().filter(m -> m.type == type).forEach(m -> values.add(m.doubVal));
            return values;
        }
    }
}
