/*
 * Robolectric tests that start the app at its home screen, store speed and coverage results
 * directly in the measurements database, and then check the results page through the drawer. They
 * cover the three result tabs, sorting, the map, delete, share, CSV export and the move of older
 * databases. Each test first writes rows with saveSpeed, saveCoverage or oldTable, then calls
 * start (or starts after oldTable, so the migration runs), then drives the screens with
 * openResults, tab, tap, option and delete. setUp fixes the default time zone to UTC so formatted
 * dates are predictable, and tearDown restores it.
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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.libdata.LibData;
import com.priralia.moduleCommon.Database;
import com.priralia.speedtest.KYDatabase;
import com.priralia.speedtest.WrapperKlasse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Jobs J14-J19: the result lists and their sorting, a speed result on the map, delete, share,
 * export and the migration of older databases, each from the home screen the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest
{
    /**
     * Seconds, as speed rows store them; meta rows and coverage track ids use these values times
     * 1000, so T1 becomes 1719828930000.
     */
    private static final long T1 = 1719828930L; // 2024-07-01 10:15:30 UTC, in seconds
    private static final long T2 = 1722506400L; // 2024-08-01 10:00:00 UTC
    private static final long T3 = 1725184800L; // 2024-09-01 10:00:00 UTC

    /**
     * One application instance serves the whole test; the permission shadow, shared preferences,
     * databases and files directory all act on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the JVM default zone from before setUp so tearDown can put it back.
     */
    private TimeZone zone;
    /**
     * Set by start; each screen helper and chosen read the activity from here, so start must run
     * before them.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception
    {
        // FileProvider caches its roots in a static map, which would keep a former test's files directory
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is read by reflection, and setAccessible lets it be read whatever its access
        // modifier.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        zone = TimeZone.getDefault();
        // Both the app's formatting and speedRow's SimpleDateFormat use the default zone, so UTC
        // makes the expected times match the UTC seconds in T1 to T3.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // With both location permissions granted up front, no permission request blocks the path
        // to the home screen or the map.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the permission explanation already accepted (AppRun.home gives the consent)
        app.getSharedPreferences("preferences", 0).edit().putString("app_permission_location_0_2.2.4", "accepted").commit();
    }

    @After
    public void tearDown()
    {
        // Without this, UTC would stay the default for any later test in the same JVM.
        TimeZone.setDefault(zone);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j14ResultsShowThreeTabsWithTheirMetaRows() throws Exception
    {
        // The app must be running before saveSpeed and saveCoverage, and the rows must be written
        // before openResults so the list is built from them.
        start();
        // Provider "Telekom" is not "-", so the title gains it in brackets; "Büro" below has
        // provider "-" and keeps its bare name.
        saveSpeed("h1", "Zuhause", T1, 52340000, 9870000, "52.52", "13.40", "WWAN", "LTE", "Telekom");
        saveSpeed("h2", "Büro", T3, 9500000, 2000000, "0.0", "0.0", "WIFI", "WIFI", "-");
        // Of the two points, only the "unknown" one counts as having no network, so the row shows
        // 2 points in all and 1 without network.
        saveCoverage("1722506400000", "Strecke", "true", point("4G", "2", 13, "52.50", "13.30"), point("unknown", "2", 0, "52.51", "13.31"));
        Fragment page = openResults();

        assertEquals("Verlauf", home.getSupportActionBar().getTitle().toString());
        TabLayout tabs = page.getView().findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Alle", "Breitbandmessung", "Netzverfügbarkeit"),
                Arrays.asList("" + tabs.getTabAt(0).getText(), "" + tabs.getTabAt(1).getText(), "" + tabs.getTabAt(2).getText()));

        // newest first
        assertEquals(Arrays.asList(
                "Büro|Sun, 9/1/2024\n10:00 AM Uhr|Download|9.50 Mbit/s|Upload|2.00 Mbit/s|Typ|Breitbandmessung",
                "Strecke|Thu, 8/1/2024\n10:00 AM Uhr|Gesamtanzahl\nMesspunkte:|2|Messpunkte\nkein Netz:|1|Typ|Netzverfügbarkeit",
                "Zuhause (Telekom)|Mon, 7/1/2024\n10:15 AM Uhr|Download|52.34 Mbit/s|Upload|9.87 Mbit/s|Typ|Breitbandmessung"),
                rows(tab(page, 0)));
        // Rates are divided by 1000000 and shown with two decimals, for example 52340000 becomes
        // "52.34 Mbit/s" and 9500000 becomes "9.50 Mbit/s"; access "WIFI" is shown as "WiFi".
        assertEquals(Arrays.asList("Büro|Sun, 9/1/2024\n10:00 AM Uhr|9.50 Mbit/s|2.00 Mbit/s|WiFi",
                "Zuhause (Telekom)|Mon, 7/1/2024\n10:15 AM Uhr|52.34 Mbit/s|9.87 Mbit/s|LTE"), rows(tab(page, 1)));
        // The end time comes from the second point, which track stores 60000 ms after the first,
        // so it reads one minute after the start.
        assertEquals(Arrays.asList("Strecke|Thu, 8/1/2024\n10:00 AM Uhr|Übertragen|Thu, 8/1/2024\n10:01 AM Uhr|2|1"), rows(tab(page, 2)));
    }

    @Test
    public void j15ALocatedSpeedRowOpensTheMapAtItsMarkerAnUnlocatedOneTheDialog() throws Exception
    {
        // The newest-first order puts Keller (T3) at row 0, Büro (T2) at row 1 and Zuhause (T1) at
        // row 2 of the speed tab.
        start();
        saveSpeed("h1", "Zuhause", T1, 52340000, 9870000, "52.52", "13.4", "WWAN", "LTE", "Telekom");
        saveSpeed("h2", "Büro", T2, 9500000, 2000000, "48.13", "11.58", "WIFI", "WIFI", "-");
        saveSpeed("h3", "Keller", T3, 1000000, 500000, "0.0", "0.0", "WWAN", "3G", "O2");
        Fragment speed = tab(openResults(), 1);

        // Row 0 is Keller, saved at 0.0/0.0, which counts as having no location: a dialog appears
        // and no map page is added.
        tap(speed, 0);
        assertEquals("Kein Standort", "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ResultMapPage"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Row 2 is Zuhause; the map page is filled on a later pass, so the test waits until at
        // least one marker exists.
        tap(speed, 2);
        AppRun.idleUntil(() -> map() != null && !map().getMarkers().isEmpty(), 5000);
        assertEquals("Karte", home.getSupportActionBar().getTitle().toString());
        GoogleMap map = map();
        List<String> names = new ArrayList<>();
        map.getMarkers().forEach(m -> names.add(m.getTitle()));
        // Keller, at 0.0/0.0, gets no marker, so only the two located results appear.
        assertEquals(Arrays.asList("Zuhause", "Büro"), names);
        assertEquals(52.52, map.getCameraTarget().latitude, 1e-9);
        assertEquals(13.4, map.getCameraTarget().longitude, 1e-9);
        // The camera centres on the tapped result's own coordinates.
        assertEquals(13f, map.getCameraZoom(), 0f);
        Marker tapped = map.getMarkers().get(0);
        // The info window rounds to one decimal (52340000 gives 52.3, 9870000 gives 9.9) and the
        // ping "18.4" to 18; tariff and throttling come from speedRow's user columns and
        // app_nssd_nactive.
        assertEquals("Zuhause (Telekom)|01.07.2024 10:15|Download: 52.3 Mbit/s|Upload: 9.9 Mbit/s|Ping: 18 ms|Technik: LTE|"
                + "Anbieter:|Telekom|Tarif:|MagentaMobil M|Gedrosselt:|ja", texts(tapped.getInfoWindowView()));
        // Only the marker of the tapped result carries an info-window view.
        assertNull(map.getMarkers().get(1).getInfoWindowView());
    }

    @Test
    public void aSavedMobileResultGetsTheMarkerOfItsNetworkCode() throws Exception
    {
        // The operator code must be set before start, and the marker icon is chosen from it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26202");
        start();
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        // saveData reads its values from LibData.res, so a fresh LibData is created and given a
        // hash before the save.
        new LibData();
        LibData.res.measurement_hash = "m1";
        WrapperKlasse.setLatitude(52.52);
        WrapperKlasse.setLongitude(13.4);
        WrapperKlasse.setMeasName("Unterwegs");
        // This result is stored by the app's own save path, not by saveSpeed, so the test covers
        // the columns saveData itself writes.
        WrapperKlasse.saveData();

        // The single saved result is row 0, and it has a location, so tapping it opens the map.
        tap(tab(openResults(), 1), 0);
        AppRun.idleUntil(() -> map() != null && !map().getMarkers().isEmpty(), 5000);
        // The asserted drawable is the one matched to the network code set above; that match is
        // the point of the test.
        assertEquals(R.drawable.icon_dot_vodafone, map().getMarkers().get(0).getIcon().getResourceId());
    }

    @Test
    public void j16DeleteConfirmedRemovesTheResultFromListAndTables() throws Exception
    {
        // In the speed tab Büro (T2) is row 0 and Zuhause (T1) is row 1, so row 1 below is h1.
        start();
        saveSpeed("h1", "Zuhause", T1, 52340000, 9870000, "52.52", "13.4", "WWAN", "LTE", "Telekom");
        saveSpeed("h2", "Büro", T2, 9500000, 2000000, "0.0", "0.0", "WIFI", "WIFI", "-");
        Fragment speed = tab(openResults(), 1);

        // A confirmed delete removes the speed row but keeps its meta row, marked with deleted
        // "true".
        delete(speed, 1, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Büro"), titles(speed));
        assertTrue(new KYDatabase(app, "measurements", "speed").select("measurement_hash='h1'", "id", 0).isEmpty());
        assertEquals(1, new KYDatabase(app, "measurements", "speed").select("measurement_hash='h2'", "id", 0).size());
        assertEquals("true", new KYDatabase(app, "measurements", "meta").select("fkey='h1'", "id", 0).get(0).get("deleted"));
    }

    @Test
    public void j17ShareSendsTheStoredResultAsTextThroughTheChooser() throws Exception
    {
        start();
        saveSpeed("h1", "Zuhause", T1, 52340000, 9870000, "52.52", "13.4", "WWAN", "LTE", "Telekom");
        Fragment speed = tab(openResults(), 1);

        // Option 1 of the long-press dialog is share, and the app sends the text through a
        // chooser.
        option(speed, 0, 1);

        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ergebnis meiner Geschwindigkeitsmessung", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The contract download comes from userdownloadmax 50000 and reads "50.00 Mbit/s"; the
        // share is 52.34 / 50.00 = 104.68 %. useruploadmax 0 gives "-" for both the contract
        // upload and its share.
        assertEquals("Hallo, hier ist das Ergebnis meiner Geschwindigkeitsmessung.\n\nDatenübertragungsrate\n"
                + "Download laut Vertrag: 50.00 Mbit/s\nDownload gemessen: 52.34 Mbit/s\nAnteil: 104.68 %\n\n"
                + "Upload laut Vertrag: - Mbit/s\nUpload gemessen: 9.87 Mbit/s\nAnteil: - %\n\nTechnik: LTE\n\n"
                + "Angaben zum Anbieter\nAnbieter: Telekom\nIP-Adresse: -\n\nWeitere Angaben\nApp-Version: 2.2.4\n"
                + "Betriebssystem: Android\nGerät: Google Pixel 7\nDatum: 01.07.2024\nUhrzeit: 10:15:30\nTest-ID: h1\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j18ExportWritesTheCsvAndSharesItThroughTheFileProvider() throws Exception
    {
        start();
        saveSpeed("h1", "Zuhause", T1, 52340000, 9870000, "52.52", "13.4", "WWAN", "LTE", "Telekom");
        Fragment all = tab(openResults(), 0);

        // Option 2 is export; it writes a file to the files directory and passes its content uri
        // to the chooser.
        option(all, 0, 2);

        // The same values as the share text, one header line and one result line, each field
        // followed by ';'.
        String csv = "Download laut Vertrag;Download gemessen;Anteil;Upload gemessen;Technik;Anbieter;IP-Adresse;App-Version;"
                + "Betriebssystem;Gerät;Datum;Uhrzeit;Test-ID;\n"
                + "50.00 Mbit/s;52.34 Mbit/s;104.68 %;9.87 Mbit/s;LTE;Telekom;-;2.2.4;Android ;Google Pixel 7;01.07.2024;10:15:30;h1;";
        Uri uri = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name carries the meta timestamp in milliseconds, T1 * 1000 = 1719828930000.
        assertEquals("content://com.priralia.breitbandmessung/files/Breitbandmessung_1719828930000.csv", "" + uri);
        assertEquals(csv, new String(Files.readAllBytes(new File(app.getFilesDir(), "Breitbandmessung_1719828930000.csv").toPath()), StandardCharsets.UTF_8));
        // the provider resolves the shared uri to that file
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null))
        {
            assertTrue(file.moveToFirst());
            assertEquals("Breitbandmessung_1719828930000.csv", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size is compared in UTF-8 bytes, not characters, because "Gerät" in the header
            // takes more bytes than characters.
            assertEquals(csv.getBytes(StandardCharsets.UTF_8).length, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void j19OlderDatabasesMoveIntoMeasurementsAtTheFirstStart() throws Exception
    {
        // The old databases must exist before start, because the migration runs during that start.
        oldTable("SpeedTest", "resultsets", Arrays.asList(speedRow("h0", "Alte Messung", T1, 52340000, 9870000, "52.52", "13.4", "WWAN", "LTE", "Telekom")));
        oldTable("mtdeadzone", "measurement", track("" + T2 * 1000, "false", point("4G", "01", 13, "52.50", "13.30"), point("unknown", "01", 0, "52.51", "13.31")));
        start();

        Fragment all = tab(openResults(), 0);
        // The migrated coverage track takes "Netzverfügbarkeit" as its name, and because its T2 is
        // newer than T1 it comes first.
        assertEquals(Arrays.asList("Netzverfügbarkeit", "Alte Messung (Telekom)"), titles(all));
        // After the move, both old database files are gone.
        assertFalse(app.getDatabasePath("SpeedTest").exists());
        assertFalse(app.getDatabasePath("mtdeadzone").exists());
        // Both points of the old track move into the coverage table under the same track id, T2 *
        // 1000.
        assertEquals(2, new KYDatabase(app, "measurements", "coverage").select("track_id='" + T2 * 1000 + "'", "id", 0).size());
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void eachSortHeaderOrdersItsColumnDownThenUpAsNumbers() throws Exception
    {
        start();
        // rates and counts of differing digit counts, so a text order would differ
        saveSpeed("a", "A", T1, 9500000, 20000000, "0.0", "0.0", "WIFI", "WIFI", "-");
        saveSpeed("b", "B", T2, 12000000, 3000000, "0.0", "0.0", "WWAN", "LTE", "-");
        saveSpeed("c", "C", T3, 100000000, 500000, "0.0", "0.0", "WWAN", "LTE", "-");
        LinkedHashMap<String, String> lte = point("4G", "02", 13, "52.50", "13.30");
        LinkedHashMap<String, String> none = point("unknown", "02", 0, "52.51", "13.31");
        // X has twelve LTE points and Y three, so a text order of the counts ("12" before "3")
        // would give the opposite of the numeric order.
        saveCoverage("" + (T1 + 86400) * 1000, "X", "true", lte, lte, lte, lte, lte, lte, lte, lte, lte, lte, lte, lte);
        // Y has two points without network and X none, so sorting by no-network count puts Y
        // first.
        saveCoverage("" + (T2 + 86400) * 1000, "Y", "false", lte, none, none);
        Fragment page = openResults();

        Fragment all = tab(page, 0);
        // For rows of equal type the test checks only the type column, so ties in any order still
        // pass.
        sortsDownThenUp(all, R.id.sortTypButton, R.id.txtTyp, "Breitbandmessung", "Breitbandmessung", "Breitbandmessung", "Netzverfügbarkeit", "Netzverfügbarkeit");
        // Dates, newest first: C (T3), Y (T2 plus one day), B (T2), X (T1 plus one day), A (T1).
        sortsDownThenUp(all, R.id.sortDateButton, R.id.txtTitle, "C", "Y", "B", "X", "A");

        Fragment speed = tab(page, 1);
        sortsDownThenUp(speed, R.id.sortDownloadButton, R.id.txtTitle, "C", "B", "A");
        sortsDownThenUp(speed, R.id.sortUploadButton, R.id.txtTitle, "A", "B", "C");
        // Descending technology order puts "LTE" before "WiFi"; reversing the two equal LTE
        // entries gives the same list.
        sortsDownThenUp(speed, R.id.sortTechnologyButton, R.id.txtTyp, "LTE", "LTE", "WiFi");
        sortsDownThenUp(speed, R.id.sortDateButton, R.id.txtTitle, "C", "B", "A");

        Fragment coverage = tab(page, 2);
        sortsDownThenUp(coverage, R.id.sortAllCoverageButton, R.id.txtTitle, "X", "Y");
        sortsDownThenUp(coverage, R.id.sortNoCoverageButton, R.id.txtTitle, "Y", "X");
        sortsDownThenUp(coverage, R.id.sortEndDateButton, R.id.txtTitle, "Y", "X");
        sortsDownThenUp(coverage, R.id.sortDateButton, R.id.txtTitle, "Y", "X");
        // The send status follows each track's "sent" value, X "true" and Y "false", with rows
        // back in default order.
        assertEquals(Arrays.asList("Übertragen", "Noch nicht übertragen"), column(coverage, R.id.sendStatusName));
    }

    @Test
    public void deleteRemovesOnlyThatTracksPointsAndKeepsItsMetaRowFlagged() throws Exception
    {
        start();
        saveSpeed("h1", "Zuhause", T1, 52340000, 9870000, "52.52", "13.4", "WWAN", "LTE", "Telekom");
        // X has two points, and Y, saved at the later T3, has one; the coverage tab lists Y at row
        // 0 and X at row 1.
        saveCoverage("" + T2 * 1000, "X", "true", point("4G", "02", 13, "52.50", "13.30"), point("4G", "02", 13, "52.51", "13.31"));
        saveCoverage("" + T3 * 1000, "Y", "true", point("3G", "02", 3, "52.50", "13.30"));
        Fragment coverage = tab(openResults(), 2);

        // Cancelling the confirm dialog must leave both the list and the three coverage rows
        // untouched.
        delete(coverage, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Y", "X"), titles(coverage));
        assertEquals(3, new KYDatabase(app, "measurements", "coverage").selectAll("id", 0).size());

        // Confirming removes only X's two points; Y's point, the meta rows and the speed table
        // stay.
        delete(coverage, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Y"), titles(coverage));
        List<LinkedHashMap<String, String>> left = new KYDatabase(app, "measurements", "coverage").selectAll("id", 0);
        assertEquals(1, left.size());
        assertEquals("" + T3 * 1000, left.get(0).get("track_id"));
        // The deleted track's meta row stays, flagged with deleted "true", and its fkey is X's
        // track id.
        List<LinkedHashMap<String, String>> meta = new KYDatabase(app, "measurements", "meta").select("deleted='true'", "id", 0);
        assertEquals(1, meta.size());
        assertEquals("" + T2 * 1000, meta.get(0).get("fkey"));
        assertEquals(1, new KYDatabase(app, "measurements", "speed").selectAll("id", 0).size());
    }

    @Test
    public void coverageShareAndExportListEveryPointOfTheTrack() throws Exception
    {
        start();
        String track = "" + T2 * 1000;
        // Both points share accuracy "12.3456", which both outputs round to 12.35.
        saveCoverage(track, "X", "true", point("4G", "02", 13, "52.50", "13.30"), point("unknown", "02", 0, "52.51", "13.31"));
        Fragment coverage = tab(openResults(), 2);

        option(coverage, 0, 1);
        String text = chosen().getStringExtra(Intent.EXTRA_TEXT);
        // app_access is shown in upper case ("LTE", "UNKNOWN"), and each point's time comes from
        // its app_geo_timestamp, one minute apart.
        assertTrue(text, text.startsWith("Hallo, hier ist meine Aufzeichnung der Netzverfügbarkeit.\n\n"
                + "Messpunkt 1: LTE \nBreitengrad: 52.50 \nLängengrad: 13.30 \nGenauigkeit: 12.35 Meter \nDatum: 01.08.2024 \nUhrzeit: 10:00:00 \n\n"
                + "Messpunkt 2: UNKNOWN \nBreitengrad: 52.51 \nLängengrad: 13.31 \nGenauigkeit: 12.35 Meter \nDatum: 01.08.2024 \nUhrzeit: 10:01:00 \n\n"
                + "Anbieter: Vodafone\n"));
        // The share text ends with the track id as its test id.
        assertTrue(text, text.endsWith(track + "\n"));

        // chosen takes the next started activity each time, so this call sees the export chooser,
        // not the earlier share.
        option(coverage, 0, 2);
        // The "ü" in the file name is percent-encoded in the uri as its two UTF-8 bytes, %C3%BC.
        assertEquals("content://com.priralia.breitbandmessung/files/Netzverf%C3%BCgbarkeit_" + track + ".csv",
                "" + chosen().getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Messpunkt;Typ;Breitengrad;Längengrad;Genauigkeit;Anbieter;Datum;Uhrzeit;App-Version;Betriebssystem;Gerät;Test-ID;\n"
                + "1;LTE;52.50;13.30;12.35;Vodafone;01.08.2024;10:00:00;2.2.4;Android 15;Google Pixel 7;" + track + ";\n"
                + "2;UNKNOWN;52.51;13.31;12.35;Vodafone;01.08.2024;10:01:00;2.2.4;Android 15;Google Pixel 7;" + track + ";\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "Netzverfügbarkeit_" + track + ".csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void migrationBuildsMetaRowsFromTheOldRowsOnlyAtTheFirstStart() throws Exception
    {
        oldTable("SpeedTest", "resultsets", Arrays.asList(speedRow("h0", "Alte Messung", T1, 52340000, 9870000, "52.52", "13.4", "WWAN", "LTE", "Telekom")));
        // Two tracks in one old table: T2 with two points and T3 with one, both sent.
        List<LinkedHashMap<String, String>> rows = track("" + T2 * 1000, "true", point("4G", "01", 13, "52.50", "13.30"), point("unknown", "01", 0, "52.51", "13.31"));
        rows.addAll(track("" + T3 * 1000, "true", point("4G", "01", 13, "52.50", "13.30")));
        // Index 2 is the T3 track's only point; its "false" must carry over to that track's meta
        // row.
        rows.get(2).put("sent", "false");
        oldTable("mtdeadzone", "measurement", rows);
        start();

        List<LinkedHashMap<String, String>> meta = new KYDatabase(app, "measurements", "meta").selectAll("id", 0);
        assertEquals(3, meta.size());
        // The meta timestamp is the speed row's seconds times 1000, 1719828930000, and columns a
        // speed row does not fill read "null".
        assertEquals("speed|h0|null|false|Alte Messung|1719828930000|52340000|9870000|WWAN|LTE|Telekom|52.52|13.4|null|null|null",
                String.join("|", values(meta.get(0))));
        // The end is the last point's time, T2 * 1000 + 60000, and the counts are 2 points in all
        // and 1 without network.
        assertEquals("coverage|" + T2 * 1000 + "|true|false|Netzverfügbarkeit|" + T2 * 1000 + "|null|null|null|null|null|null|null|" + (T2 * 1000 + 60000) + "|2|1",
                String.join("|", values(meta.get(1))));
        assertEquals("false", meta.get(2).get("sent"));
        assertEquals("Alte Messung", new KYDatabase(app, "measurements", "speed").selectAll("id", 0).get(0).get("measName"));

        // a later start finds measurements and leaves an older database alone
        oldTable("SpeedTest", "resultsets", Arrays.asList(speedRow("h9", "Später", T3, 1, 1, "0.0", "0.0", "WIFI", "WIFI", "-")));
        AppRun.open(new Intent(app, HomeActivity.class));
        assertTrue(app.getDatabasePath("SpeedTest").exists());
        assertEquals(3, new KYDatabase(app, "measurements", "meta").selectAll("id", 0).size());
    }

    /** Taps a header twice: the first tap orders the rows by its column downwards, the second upwards. */
    private static void sortsDownThenUp(Fragment tab, int header, int column, String... down)
    {
        // Copied into a mutable list, because Arrays.asList is fixed-size and is reversed in place
        // below.
        List<String> expected = new ArrayList<>(Arrays.asList(down));
        tab.getView().findViewById(header).performClick();
        assertEquals(expected, column(tab, column));
        tab.getView().findViewById(header).performClick();
        // The second tap must give the exact reverse, so equal values need no tie order.
        Collections.reverse(expected);
        assertEquals(expected, column(tab, column));
    }

    /** A meta row's values without its id. */
    private static List<String> values(LinkedHashMap<String, String> row)
    {
        List<String> values = new ArrayList<>();
        row.forEach((k, v) -> values.add(v));
        // Drops the first value, the id, so the assertions do not depend on the row ids the
        // database assigns.
        return values.subList(1, values.size());
    }

    // ---------------------------------------------------------------- app and screens

    /** The app from its launcher, consent given, up to the home screen. */
    private void start() throws Exception
    {
        // Keeps the activity AppRun.home returns; the screen helpers and chosen read it from the
        // home field.
        home = AppRun.home();
        AppRun.idleUntil(() -> true, 0);
    }

    /** Drawer, entry Results. */
    private Fragment openResults()
    {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opened without animation so the menu action below runs on a drawer that is already open.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = home.findViewById(R.id.left_drawer);
        nav.getMenu().performIdentifierAction(R.id.navigation_item_2, 0);
        // The result page is added under the tag "ResultPage", and the test waits with 5000 as the
        // limit before looking it up.
        AppRun.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("ResultPage") != null, 5000);
        return home.getSupportFragmentManager().findFragmentByTag("ResultPage");
    }

    /** Selects tab i of the result page and returns its page. */
    private static Fragment tab(Fragment page, int i)
    {
        TabLayout tabs = page.getView().findViewById(R.id.tabs);
        // The tab is selected before its page is fetched, so the returned page belongs to the
        // selected tab.
        tabs.getTabAt(i).select();
        AppRun.idleUntil(() -> true, 0);
        ViewPager pager = page.getView().findViewById(R.id.viewpager);
        // The page at index i comes from the pager's adapter, which has the same index as the tab.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    private static ListView list(Fragment tab)
    {
        return tab.getView().findViewById(R.id.listViewResults);
    }

    /** The list's rows as its adapter binds them. */
    private static List<View> items(Fragment tab)
    {
        ListView list = list(tab);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A null convertView makes the adapter bind a new view for each row, so rows are read
            // without relying on what the list has laid out.
            items.add(list.getAdapter().getView(i, null, list));
        }
        return items;
    }

    /** Each row's visible texts, joined by '|'. */
    private static List<String> rows(Fragment tab)
    {
        List<String> rows = new ArrayList<>();
        items(tab).forEach(v -> rows.add(texts(v)));
        return rows;
    }

    private static String texts(View view)
    {
        // Rows are split only at a newline followed by two spaces, so a single text holding a bare
        // newline, such as a date over two lines, stays one part.
        return String.join("|", AppRun.screen(view).trim().split("\n  "));
    }

    /** The text of one view in each row. */
    private static List<String> column(Fragment tab, int id)
    {
        List<String> column = new ArrayList<>();
        // Each row view must contain a TextView with this id, or the cast or getText fails.
        items(tab).forEach(v -> column.add(((TextView) v.findViewById(id)).getText().toString()));
        return column;
    }

    private static List<String> titles(Fragment tab)
    {
        return column(tab, R.id.txtTitle);
    }

    private static void tap(Fragment tab, int row)
    {
        ListView list = list(tab);
        // The row view is bound fresh and passed with its position and id, as a real tap would
        // pass them.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        AppRun.idleUntil(() -> true, 0);
    }

    /** Long press on a row, then option which of the dialog (0 delete, 1 share, 2 export). */
    private static void option(Fragment tab, int row, int which)
    {
        ListView list = list(tab);
        // The long-click listener is called directly with a freshly bound row view, then the item
        // is picked from the options dialog that this opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        AppRun.idleUntil(() -> true, 0);
    }

    /** Delete from the options, then the confirm dialog's button. */
    private static void delete(Fragment tab, int row, int button)
    {
        option(tab, row, 0);
        // After option 0, the latest dialog is the delete confirmation, not the options list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppRun.idleUntil(() -> true, 0);
    }

    /** The intent the app handed to the chooser it started. */
    private Intent chosen()
    {
        // getNextStartedActivity takes each started intent only once, so two calls in one test see
        // two shares or exports in order.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The app's intent is wrapped in a chooser; the intent it carries is what the asserts
        // check.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The map of the map page, once it is shown. */
    private GoogleMap map()
    {
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("ResultMapPage");
        // Returns null while the map page or its view is missing, so idleUntil can call this
        // repeatedly until the map exists.
        return page == null || page.getView() == null ? null : ((MapView) page.getView().findViewById(R.id.mapView)).getMap();
    }

    // ---------------------------------------------------------------- stored results

    /** A speed result as WrapperKlasse.saveData stores it: the speed row, then its meta row. */
    private void saveSpeed(String hash, String name, long seconds, long down, long up, String lat, String lon, String mode, String access, String provider)
    {
        // An empty type string matches saveData, which gives the speed columns no type.
        insert(new KYDatabase(app, "measurements", "speed"), speedRow(hash, name, seconds, down, up, lat, lon, mode, access, provider), "");
        // The meta row keeps the time in milliseconds (seconds * 1000) while the speed row keeps
        // seconds, for example T1 as 1719828930 there and 1719828930000 here.
        insert(new KYDatabase(app, "measurements", "meta"), map("ftable", "speed", "fkey", hash, "deleted", "false", "sent", "true",
                "name", name, "timestamp", "" + seconds * 1000, "download_rate_avg", "" + down, "upload_rate_avg", "" + up,
                "app_mode", mode, "app_access_category", access, "app_provider", provider, "app_latitude", lat, "app_longitude", lon), "");
    }

    /** The speed row's columns the screens read, filled as saveData fills them. */
    private static LinkedHashMap<String, String> speedRow(String hash, String name, long seconds, long down, long up, String lat, String lon, String mode, String access, String provider)
    {
        // The "date" column is formatted in the default zone, which setUp makes UTC; ping, device,
        // version and tariff values are the same for every result.
        return map("timestamp", "" + seconds, "date", new SimpleDateFormat("EE dd.MM.yyyy - HH:mm:ss z").format(seconds * 1000),
                "client", "-", "ping_avg", "18.4", "downloadrate_avg", "" + down, "uploadrate_avg", "" + up, "client_os", "Android",
                "app_manufacturer", "Google", "app_manufacturer_version", "Pixel 7", "app_version", "2.2.4", "app_operator_sim", provider,
                "app_latitude", lat, "app_longitude", lon, "app_mode", mode, "app_access", access, "app_nssd_nactive", "0",
                "measurement_hash", hash, "measName", name, "userprovider", provider, "userplanname", "MagentaMobil M",
                "userdownloadmax", "50000", "useruploadmax", "0");
    }

    /** One coverage point's own columns as the Coverage service writes them. */
    private static LinkedHashMap<String, String> point(String category, String mnc, int accessId, String lat, String lon)
    {
        // app_access follows the access id: 13 gives "LTE", every other id "UNKNOWN"; all points
        // share accuracy "12.3456".
        return map("app_access_id", "" + accessId, "app_mode", "WWAN", "app_access_category", category, "app_operator_sim_mnc", mnc,
                "app_latitude", lat, "app_longitude", lon, "app_accuracy", "12.3456", "app_access", accessId == 13 ? "LTE" : "UNKNOWN",
                "app_version", "2.2.4", "client_os", "Android", "client_os_version", "15", "app_manufacturer", "Google",
                "app_manufacturer_version", "Pixel 7");
    }

    /** The coverage rows of a track, its points a minute apart from the track id on. */
    @SafeVarargs
    private static List<LinkedHashMap<String, String>> track(String track, String sent, LinkedHashMap<String, String>... points)
    {
        List<LinkedHashMap<String, String>> rows = new ArrayList<>();
        // The track id is a time in milliseconds; each point's timestamp starts there and grows by
        // 60000, so a track of 1722506400000 gives 1722506400000 and 1722506460000.
        long time = Long.parseLong(track);
        for (LinkedHashMap<String, String> p : points)
        {
            // Keys go in insertion order (track_id, app_geo_timestamp, the point's columns,
            // timestamp, sent), and oldTable and insert build the table columns in that order.
            LinkedHashMap<String, String> row = map("track_id", track, "app_geo_timestamp", "" + time);
            row.putAll(p);
            row.putAll(map("timestamp", "" + time, "sent", sent));
            rows.add(row);
            time += 60000;
        }
        return rows;
    }

    /**
     * A saved coverage track: its rows as the Coverage service writes them, then the meta row as
     * the coverage map's save fills it from KYDatabase.selectCoverage.
     */
    @SafeVarargs
    private final void saveCoverage(String track, String name, String sent, LinkedHashMap<String, String>... points)
    {
        for (LinkedHashMap<String, String> row : track(track, sent, points))
        {
            // Coverage rows are created with TEXT columns.
            insert(new Database(app, "measurements", "coverage"), row, "TEXT");
        }
        KYDatabase db = new KYDatabase(app, "measurements", "coverage");
        // The summary is grouped by track id and filtered to this one track, so get(0) is its only
        // group; it gives start, end, counts and sent.
        LinkedHashMap<String, String> summary = db.convertCursor(db.selectCoverage("coverage.track_id='" + track + "'", "coverage.track_id", "coverage.track_id", 0)).get(0);
        // The meta row takes its start, end, counts and sent value from the summary rather than
        // from the arguments.
        LinkedHashMap<String, String> meta = map("ftable", "coverage", "fkey", track, "sent", summary.get("sent"), "deleted", "false",
                "name", name, "timestamp", summary.get("timestamp_start"), "app_mode", "WWAN", "timestamp_end", summary.get("timestamp_end"),
                "count_all", summary.get("count_all"), "count_filtered", summary.get("count_filtered"));
        insert(new Database(app, "measurements", "meta"), meta, "TEXT");
    }

    /** createDB with the row's columns (saveData declares no type, the Coverage service TEXT), then insert. */
    private static void insert(Database db, LinkedHashMap<String, String> row, String type)
    {
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        // Every column gets the same type, the type argument, and is built from the row's own
        // keys, so createDB runs before insert.
        row.keySet().forEach(k -> cols.put(k, type));
        db.createDB(cols);
        db.insert(row);
    }

    /** An older database as the app kept it before: SpeedTest.resultsets or mtdeadzone.measurement. */
    private void oldTable(String dbName, String table, List<LinkedHashMap<String, String>> rows)
    {
        File file = app.getDatabasePath(dbName);
        // The databases directory may not exist before the app first opens a database, so it is
        // created first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder cols = new StringBuilder("id INTEGER PRIMARY KEY AUTOINCREMENT");
        // Columns come from the first row only; later rows must use the same keys, and the
        // migration test only changes the value of the existing "sent" key.
        rows.get(0).keySet().forEach(k -> cols.append(", ").append(k).append(" TEXT"));
        // IF NOT EXISTS lets the table be created again in a database file that the app has not
        // deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + cols + ")");
        for (LinkedHashMap<String, String> row : rows)
        {
            ContentValues values = new ContentValues();
            row.forEach(values::put);
            db.insert(table, null, values);
        }
        // Closed so the app opens the file by itself during start.
        db.close();
    }

    /** Column, value, column, value ... in order. */
    private static LinkedHashMap<String, String> map(String... pairs)
    {
        LinkedHashMap<String, String> row = new LinkedHashMap<>();
        // An odd number of arguments makes pairs[i + 1] throw on the last key.
        for (int i = 0; i < pairs.length; i += 2)
        {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
