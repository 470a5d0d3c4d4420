/*
 * Drives the home screen's info request, the tariff database and the measurement questionnaire in
 * SecondTab through Robolectric against AppRun's local server, then checks the rules behind them
 * and the DBBNetzA plan queries directly. Most tests start with home(), which launches the app and
 * waits until the info request has stored its timestamp; openQuestionnaire presses the start
 * button and waits for the "secondTab" fragment. The questionnaire's pages are found by class with
 * page, and their lists are read and tapped with rows and pick. State carried between calls: the
 * static testIntent, written by answer and opened by a test later, SecondTab's static flags and
 * CoverageMapPage.mCoverage, reset before each test, and the server's app versions, reset after
 * each test.
 */
package com.priralia.breitbandmessung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.breitbandmessung.activities.TestActivity;
import com.priralia.breitbandmessung.fragments.CoverageMapPage;
import com.priralia.breitbandmessung.fragments.SecondTab;
import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.DBBNetzA;
import com.priralia.speedtest.WrapperKlasse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Jobs J10-J13: the app info request and update prompt, the tariff database, the mobile
 * questionnaire and its repeat with the saved answers; then the rules they rest on (update prompt,
 * tariff version compare, SecondTab's routing, the plan queries).
 */
@RunWith(RobolectricTestRunner.class)
public class TariffTest
{
    /** The test screen the last answered questionnaire started. */
    private static Intent testIntent;

    /**
     * Runs before each test so no earlier test's static state steers SecondTab's routing.
     */
    @Before
    public void resetStatics()
    {
        // static fields outlive a test in this JVM
        CoverageMapPage.mCoverage = null;
        SecondTab.planIdFound = false;
        SecondTab.bShowUserDialog = false;
    }

    /**
     * Puts both server versions back to 385, the version the app reports, so an update set by one
     * test does not reach the next.
     */
    @After
    public void resetServer() throws Exception
    {
        // The same 385 the app sends as app_version below, so the next test sees no update.
        AppRun.server().setVersions(385, 385);
    }

    // ---- jobs ----

    @Test
    public void infoRequestStoresItsAnswerAndARequiredUpdateBlocksTheStart() throws Exception
    {
        // Both at 386, one above the app's 385: the info answer marks the update as required.
        AppRun.server().setVersions(386, 386);
        AppRun.network(ConnectivityManager.TYPE_WIFI);
        // Count before the start, so exactly one new request can be checked.
        int requests = AppRun.server().received("app_info.php").size();
        HomeActivity home = home();

        List<Map<String, String>> received = AppRun.server().received("app_info.php");
        assertEquals(requests + 1, received.size());
        assertEquals("385", received.get(requests).get("app_version"));
        SharedPreferences prefs = home.getSharedPreferences("preferences", 0);
        // The info answer is stored as JSON strings under separate keys: update, tariff versions,
        // config and user.
        assertEquals("1", new JSONObject(prefs.getString("update", "")).getString("required"));
        assertEquals(AppRun.server().tariffVersion("mobile"), new JSONObject(prefs.getString("tariff_db_versions", "")).getInt("mobile"));
        assertEquals(50, new JSONObject(prefs.getString("config", "")).getInt("coverage_min_accuracy"));
        assertTrue(prefs.contains("user"));
        // The start buttons are switched off some time after the answer arrives, so the test waits
        // for it.
        AppRun.idleUntil(() -> !home.findViewById(R.id.btnBMStart).isEnabled(), 5000);
        assertFalse(home.findViewById(R.id.btnNCStart).isEnabled());

        // the next start shows the prompt (no new request within five minutes)
        HomeActivity again = relaunch();
        assertEquals(requests + 1, received.size());
        AlertDialog prompt = updatePrompt();
        assertNotNull(prompt);
        assertEquals("A newer version of the app is available.", shadowOf(prompt).getMessage().toString());
        assertEquals(again.getString(R.string.app_version_ok), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button opens the store link with ACTION_VIEW.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://speedcheck.example/app", store.getDataString());
        // A required update leaves the start button off after the prompt.
        assertFalse(again.findViewById(R.id.btnBMStart).isEnabled());
    }

    /**
     * The bundled tariff file serves the first start; opening the questionnaire downloads the
     * newer one, and only once.
     */
    @Test
    public void bundledTariffsOnFirstStartThenTheNewerOneIsDownloadedOnce() throws Exception
    {
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        HomeActivity home = home();
        SharedPreferences prefs = home.getSharedPreferences("preferences", 0);
        // The bundled mobile tariff database is copied in on the first start, with version 1.
        assertTrue(home.getDatabasePath("tariff_mobile.db").exists());
        assertEquals(1, prefs.getInt("remoteDatabaseVersion_mobile", -1));
        int newer = AppRun.server().tariffVersion("mobile");
        // The server's version must be above the bundled 1, or no download would be due.
        assertTrue(newer > 1);

        List<Map<String, String>> downloads = AppRun.server().received("get_tariff_db.php");
        int before = downloads.size();
        SecondTab second = openQuestionnaire(home);
        // Dialogs shown so far, showing or not: one progress dialog for the download.
        assertEquals(1L, progressDialogs());
        // None of them still showing: the download's dialog closed once it was done.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals(before + 1, downloads.size());
        assertEquals("mobile", downloads.get(before).get("type"));
        assertEquals(newer, prefs.getInt("remoteDatabaseVersion_mobile", -1));
        // the questionnaire reads the downloaded file: a plan only it holds
        View provider = page(second, SecondTabProvider.class);
        // A plan only the downloaded file holds, so finding it proves the questionnaire reads the
        // new file.
        pick(provider.findViewById(R.id.providerListView), "Luchsmobil");
        provider.findViewById(R.id.forwardButtonProvider).performClick();
        idle();
        assertTrue(rows(page(second, SecondTabTarifAll.class).findViewById(R.id.tarifListView)).contains("Luchs Daten 50"));

        // back to the start page: with matching versions the start button opens it at once
        provider.findViewById(R.id.backButtonProvider).performClick();
        idle();
        openQuestionnaire(home);
        // Still one progress dialog and one download: with the versions equal, the questionnaire
        // opens at once.
        assertEquals(1L, progressDialogs());
        assertEquals(before + 1, downloads.size());
    }

    /**
     * A full pass through the questionnaire on a mobile network, each page first refusing to go on
     * without an answer, then the test screen with the chosen plan.
     */
    @Test
    public void questionnaireOnMobileRunsToTheTestWithThePlan() throws Exception
    {
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        HomeActivity home = home();
        SecondTab second = openQuestionnaire(home);
        // Opening on a mobile network shows a dialog with the mobile title.
        assertEquals(home.getString(R.string.mobile_title_active), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ViewPager pager = second.getPager();
        // Pager pages used here: 1 providers, 2 tariffs, 3 step-down, 4 saved answers, 5
        // satisfaction.
        assertEquals(1, pager.getCurrentItem());

        // provider: forward without a choice, the search, then a choice
        View provider = page(second, SecondTabProvider.class);
        provider.findViewById(R.id.forwardButtonProvider).performClick();
        // A forward press with no provider shows an error toast and does not move on.
        assertEquals(home.getString(R.string.tab_measure_provider_error), ShadowToast.getTextOfLatestToast());
        ListView providers = provider.findViewById(R.id.providerListView);
        // Providers come sorted by name.
        assertEquals(List.of("Falkenfunk Mobil", "Kolibrinetz", "Luchsmobil", "Tukan Prepaid"), rows(providers));
        ((EditText) provider.findViewById(R.id.searchView2)).setText("kol");
        assertEquals(List.of("Kolibrinetz"), rows(providers));
        ((EditText) provider.findViewById(R.id.searchView2)).setText("");
        pick(providers, "Falkenfunk Mobil");
        provider.findViewById(R.id.forwardButtonProvider).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());

        // tariffs: forward without a choice, the range bar and the name narrow the list, details
        View tariffs = page(second, SecondTabTarifAll.class);
        ListView plans = tariffs.findViewById(R.id.tarifListView);
        // All four plans of the provider before any filter.
        assertEquals(List.of("Falke L", "Falke M", "Falke S", "Falke XL 5G"), rows(plans));
        tariffs.findViewById(R.id.forwardButtonTarif).performClick();
        assertEquals(home.getString(R.string.tab_measure_tarif_error), ShadowToast.getTextOfLatestToast());
        // The right thumb from the bar's end to 30 % of its width lowers the upper speed bound,
        // leaving M and S.
        dragMaxThumb(tariffs.findViewById(R.id.rangeSeekbar), 1, 0.3f);
        assertEquals(List.of("Falke M", "Falke S"), rows(plans));
        assertTrue(((TextView) tariffs.findViewById(R.id.subtitleTarif)).getText().toString().startsWith("0 Mbit/s - "));
        ((EditText) tariffs.findViewById(R.id.searchView2)).setText("m");
        assertEquals(List.of("Falke M"), rows(plans));
        // the bar keeps the typed name
        dragMaxThumb(tariffs.findViewById(R.id.rangeSeekbar), 0.3f, 0.8f);
        assertEquals(List.of("Falke M"), rows(plans));
        View row = shown(plans, 1);
        assertEquals(View.GONE, row.findViewById(R.id.addInfo).getVisibility());
        // imageView6 opens the row's detail block.
        row.findViewById(R.id.imageView6).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.addInfo).getVisibility());
        // Plan maxima stored as 50000 and 25000 (as WrapperKlasse returns below) show as 50 and 25
        // Mbit/s.
        assertEquals("50 Mbit/s", text(row, R.id.txtDownloadMax));
        assertEquals("25 Mbit/s", text(row, R.id.txtUploadMax));
        pick(plans, "Falke M");
        tariffs.findViewById(R.id.forwardButtonTarif).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());

        // step-down: forward without an answer, then no
        View stepDown = page(second, SecondTabSpeedStepDown.class);
        stepDown.findViewById(R.id.forwardButtonSpeedStepDown).performClick();
        // Without a step-down answer the page stays at 3 and shows an error toast.
        assertEquals(home.getString(R.string.speedstep_error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, pager.getCurrentItem());
        pick(stepDown.findViewById(R.id.speedstepdownListView), home.getString(R.string.tab_measure_speedstepdown_no));
        stepDown.findViewById(R.id.forwardButtonSpeedStepDown).performClick();
        idle();
        // Answering no skips page 4 and goes straight to satisfaction at 5.
        assertEquals(5, pager.getCurrentItem());

        // satisfaction: forward without a choice, then a choice starts the test
        View satisfaction = page(second, SecondTabSatisfaction.class);
        satisfaction.findViewById(R.id.forwardButtonSatisfaction).performClick();
        assertEquals(home.getString(R.string.tab_measure_satisfaction_error), ShadowToast.getTextOfLatestToast());
        // satisfaction2 becomes the satisfaction value 2 passed to the test.
        satisfaction.findViewById(R.id.satisfaction2).performClick();
        satisfaction.findViewById(R.id.forwardButtonSatisfaction).performClick();
        // Choosing a satisfaction and going forward starts TestActivity with the answers in
        // WrapperKlasse.
        TestActivity test = (TestActivity) AppRun.next(home, 10000);
        assertEquals(102, WrapperKlasse.getPlanId());
        assertEquals("Falke M", WrapperKlasse.getPlanName());
        assertEquals("50000", WrapperKlasse.getPlanDownloadMax());
        assertEquals("25000", WrapperKlasse.getPlanUploadMax());
        assertEquals("Falkenfunk Mobil", WrapperKlasse.getUserProvider());
        // The step-down answer no is passed on as 1.
        assertEquals(1, WrapperKlasse.getUserNssd());
        assertEquals(2, WrapperKlasse.getUserSatisfaction());

        // the detail page: the plan maximum and the measured share of it
        ViewPager testPager = test.findViewById(R.id.viewpager);
        // Waits for the test to run through to page 3 of its pager, where the details show.
        AppRun.idleUntil(() -> testPager.getCurrentItem() == 3, 60000);
        View detail = testPager.findViewById(R.id.lblDownloadMinValue).getRootView();
        // The plan's 50000 shows here with two decimals as 50.00 Mbit/s.
        assertEquals("50.00 Mbit/s", text(detail, R.id.lblDownloadMinValue));
        double down = Double.parseDouble(text(detail, R.id.valueDownload).replace(" Mbit/s", ""));
        double ratio = Double.parseDouble(text(detail, R.id.lblDownloadAvgValue).replace(" %", ""));
        // The share is measured download over the plan's 50 Mbit/s: 40 Mbit/s measured gives 80 %;
        // 0.02 allows for the two shown decimals.
        assertEquals(down * 100 / 50, ratio, 0.02);
        assertEquals("Falke M", text(detail, R.id.valueTarif));
    }

    /**
     * After an answered questionnaire, the next one opens on the saved answers and can be started
     * over.
     */
    @Test
    public void nextTestShowsTheSavedAnswersAndStartOverReturnsToTheProviders() throws Exception
    {
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        // Answers with a plan, step-down yes and satisfaction 4; the test screen it starts is not
        // opened here.
        answer(home(), "Kolibrinetz", "Kolibri Plus");

        HomeActivity again = relaunch();
        SecondTab second = openQuestionnaire(again);
        // With saved answers the questionnaire opens on page 4, the summary.
        assertEquals(4, second.getPager().getCurrentItem());
        View user = page(second, SecondTabUser.class);
        assertEquals("Kolibri Plus", text(user, R.id.provider11));
        assertEquals("100 Mbit/s", text(user, R.id.provider7));
        assertEquals("40 Mbit/s", text(user, R.id.provider9));
        // The saved step-down answer yes shows as its yes text.
        assertEquals(again.getString(R.string.app_ssd_yes), text(user, R.id.ssd));

        // forward to the satisfaction page, forward there without a choice, back again, then start over
        user.findViewById(R.id.forwardButtonProvider).performClick();
        idle();
        assertEquals(5, second.getPager().getCurrentItem());
        View satisfaction = page(second, SecondTabSatisfaction.class);
        satisfaction.findViewById(R.id.forwardButtonSatisfaction).performClick();
        assertEquals(again.getString(R.string.tab_measure_satisfaction_error), ShadowToast.getTextOfLatestToast());
        // Back from satisfaction returns to the summary at 4, since the answers were saved.
        satisfaction.findViewById(R.id.backwardButtonSatisfaction).performClick();
        idle();
        assertEquals(4, second.getPager().getCurrentItem());
        // button3 starts over: back to the providers at 1, the chosen plan cleared and all four
        // providers listed.
        user.findViewById(R.id.button3).performClick();
        idle();
        assertEquals(1, second.getPager().getCurrentItem());
        assertNull(second.getQuestionnaire().getPlan());
        assertEquals(4, rows(page(second, SecondTabProvider.class).findViewById(R.id.providerListView)).size());
    }

    // ---- rules ----

    @Test
    public void anOptionalUpdatePromptsButKeepsTheStartAndTheInfoIsAskedAgainAfterFiveMinutes() throws Exception
    {
        // 385 and 386, one below the required pair used above: the prompt shows, yet the start
        // stays enabled.
        AppRun.server().setVersions(385, 386);
        AppRun.network(ConnectivityManager.TYPE_WIFI);
        List<Map<String, String>> received = AppRun.server().received("app_info.php");
        int requests = received.size();
        SharedPreferences prefs = home().getSharedPreferences("preferences", 0);

        HomeActivity again = relaunch();
        assertNotNull(updatePrompt());
        assertTrue(again.findViewById(R.id.btnBMStart).isEnabled());
        // No new request on this start, as the last one is less than five minutes old.
        assertEquals(requests + 1, received.size());

        // 300001 ms back is one millisecond past five minutes (300000 ms), so the next start asks
        // again.
        prefs.edit().putLong("timestampLastInfoRequest", System.currentTimeMillis() - 300001).commit();
        relaunch();
        // Waits for that second request to arrive at the server.
        AppRun.idleUntil(() -> received.size() == requests + 2, 10000);
    }

    /**
     * On a 2G network the tariff download is put off; the old file serves and the next start of
     * the questionnaire on a better network downloads it.
     */
    @Test
    public void aPostponedDownloadKeepsTheOldVersionAndIsTriedAgain() throws Exception
    {
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        HomeActivity home = home();
        SharedPreferences prefs = home.getSharedPreferences("preferences", 0);
        List<Map<String, String>> downloads = AppRun.server().received("get_tariff_db.php");
        int before = downloads.size();

        // on 2G the download waits for a better network; the questionnaire opens on the old data
        mobile(TelephonyManager.NETWORK_TYPE_EDGE);
        SecondTab second = openQuestionnaire(home);
        assertEquals(before, downloads.size());
        assertEquals(1, prefs.getInt("remoteDatabaseVersion_mobile", -1));

        // Back to AppRun's mobile network, on which the download ran in the tests above.
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        page(second, SecondTabProvider.class).findViewById(R.id.backButtonProvider).performClick();
        idle();
        openQuestionnaire(home);
        // The next opening catches up on the download and stores the server's version.
        assertEquals(before + 1, downloads.size());
        assertEquals(AppRun.server().tariffVersion("mobile"), prefs.getInt("remoteDatabaseVersion_mobile", -1));
    }

    /**
     * An operator with no plans lists speed classes instead; the test takes the chosen class,
     * sends it with the result and shows it on the next summary.
     */
    @Test
    public void anOperatorWithoutPlansGetsSpeedClassesAndTheNextTestItsSummary() throws Exception
    {
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        HomeActivity home = home();
        // answer picks "150.0 Mbit/s" in place of a plan name, as this operator lists only speed
        // classes.
        SecondTab second = answer(home, "Tukan Prepaid", "150.0 Mbit/s");
        View speeds = page(second, SecondTabTarifAll.class);
        assertEquals(List.of("7.2 Mbit/s", "21.6 Mbit/s", "42.2 Mbit/s", "150.0 Mbit/s", "300.0 Mbit/s"),
                rows(speeds.findViewById(R.id.tarifListView)));
        // The range bar is hidden for speed classes.
        assertEquals(View.GONE, speeds.findViewById(R.id.rangeSeekbar).getVisibility());

        // the test takes the speed class as the download maximum and the user speed, with the operator
        List<Map<String, String>> results = AppRun.server().results();
        int before = results.size();
        // Opens the test screen the questionnaire started, caught by answer in testIntent.
        ViewPager testPager = ((TestActivity) AppRun.open(testIntent)).findViewById(R.id.viewpager);
        AppRun.idleUntil(() -> testPager.getCurrentItem() == 3, 60000);
        // The 150 Mbit/s class shows as the download maximum, 150.00 Mbit/s.
        assertEquals("150.00 Mbit/s", text(testPager.findViewById(R.id.lblDownloadMinValue).getRootView(), R.id.lblDownloadMinValue));
        // the step-down question asked on the details page sends the result
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the server has the result the positive answer sent.
        AppRun.idleUntil(() -> results.size() > before, 20000);
        Map<String, String> sent = results.get(before);
        // The class is sent as 150000, with the operator's name as the provider.
        assertEquals("150000|Tukan Prepaid", sent.get("app_speedclass") + "|" + sent.get("app_provider"));

        HomeActivity again = relaunch();
        second = openQuestionnaire(again);
        assertEquals(4, second.getPager().getCurrentItem());
        View user = page(second, SecondTabUser.class);
        assertEquals("Tukan Prepaid", text(user, R.id.provider));
        // The summary shows the class in whole Mbit/s.
        assertEquals("150 Mbit/s", text(user, R.id.provider7));
    }

    /**
     * A search typed on one operator's plans does not filter the next operator's speed classes,
     * and a tap on the list header chooses nothing.
     */
    @Test
    public void aSearchLeftFromThePlansKeepsTheSpeedClassesWhoseHeaderSelectsNothing() throws Exception
    {
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        HomeActivity home = home();
        SecondTab second = openQuestionnaire(home);
        View provider = page(second, SecondTabProvider.class);
        ListView providers = provider.findViewById(R.id.providerListView);
        pick(providers, "Falkenfunk Mobil");
        provider.findViewById(R.id.forwardButtonProvider).performClick();
        idle();
        View tariffs = page(second, SecondTabTarifAll.class);
        ((EditText) tariffs.findViewById(R.id.searchView2)).setText("m");
        tariffs.findViewById(R.id.backButtonTarif).performClick();
        idle();

        // an operator without plans gets its speed classes, and no search field
        pick(providers, "Tukan Prepaid");
        provider.findViewById(R.id.forwardButtonProvider).performClick();
        idle();
        ListView speeds = tariffs.findViewById(R.id.tarifListView);
        // All five speed classes appear despite the search left from the plan list.
        assertEquals(List.of("7.2 Mbit/s", "21.6 Mbit/s", "42.2 Mbit/s", "150.0 Mbit/s", "300.0 Mbit/s"), rows(speeds));
        assertEquals(View.GONE, tariffs.findViewById(R.id.searchView2).getVisibility());
        // Taps the header row, which must not count as a choice.
        tapHeader(speeds);
        tariffs.findViewById(R.id.forwardButtonTarif).performClick();
        // Forward still refuses: the header tap chose no speed class.
        assertEquals(home.getString(R.string.tab_measure_tarif_error), ShadowToast.getTextOfLatestToast());
        pick(speeds, "150.0 Mbit/s");
        tariffs.findViewById(R.id.forwardButtonTarif).performClick();
        idle();
        // With a real class chosen the questionnaire moves on to step-down at 3.
        assertEquals(3, second.getPager().getCurrentItem());
    }

    /**
     * A saved plan id the tariff database no longer holds sends the questionnaire back to the
     * providers rather than to the summary.
     */
    @Test
    public void aSavedPlanThatIsGoneLeadsToTheProviders() throws Exception
    {
        AppRun.network(ConnectivityManager.TYPE_MOBILE);
        HomeActivity home = home();
        SelectOperator operator = new SelectOperator();
        operator.id = 1;
        operator.app_provider = "Falkenfunk Mobil";
        SelectPlan plan = new SelectPlan();
        // Plan id 999 is one the database does not hold (checkPlanId(999) is false below).
        plan.plan_id = 999;
        plan.plan_name = "Falke Alt";
        // Saved the way the questionnaire reads them: the objects serialised with Tool, under keys
        // ending in the tariff kind.
        home.getSharedPreferences("preferences", 0).edit()
                .putString("oOperator_mobile", new Tool().saveObject(operator))
                .putString("oPlan_mobile", new Tool().saveObject(plan)).commit();

        SecondTab second = openQuestionnaire(home);
        // The questionnaire opens on the providers at 1, not on the summary at 4.
        assertEquals(1, second.getPager().getCurrentItem());
        assertFalse(SecondTab.planIdFound);
    }

    /**
     * Calls DBBNetzA directly on the bundled mobile tariffs, with no screen involved.
     */
    @Test
    public void planQueriesFilterByOperatorRangeAndName()
    {
        Context ctx = RuntimeEnvironment.getApplication();
        // WrapperKlasse gets the context before the database object is built and checked.
        WrapperKlasse.setCtx(ctx);
        DBBNetzA db = new DBBNetzA(ctx);
        db.checkDataBase();
        // All queries below read the mobile tariff table until setTable changes it.
        db.setTable("mobile");

        SelectOperator falke = db.selectOperator().get("Falkenfunk Mobil");
        // The operator's plan_operator_id is what ties it to its plans.
        assertEquals(11, falke.plan_operator_id);
        // both bounds count: the screen passes the bar's maximum plus one
        assertEquals(List.of("Falke L", "Falke M"), names(db.getPlanFromId(falke, 50000, 150000 + 1, "")));
        // The name filter ignores case: "5g" finds "Falke XL 5G".
        assertEquals(List.of("Falke XL 5G"), names(db.getPlanFromId(falke, 0, 300000 + 1, "5g")));
        // A name with an apostrophe matches nothing instead of breaking the query.
        assertEquals(List.of(), names(db.getPlanFromId(falke, 0, 300000 + 1, "O'Neil")));
        // the operator's name is only escaped for the query, not in the caller's object
        falke.app_provider = "Falke's Funk";
        db.getPlanFromId(falke, 0, 300000 + 1, "");
        assertEquals("Falke's Funk", falke.app_provider);
        // Operator search ignores case too: "KOLI" finds Kolibrinetz alone.
        assertEquals(List.of("Kolibrinetz"), new ArrayList<>(db.selectOperator("KOLI").keySet()));
        // A lone apostrophe as the search gives an empty map.
        assertTrue(db.selectOperator("'").isEmpty());
        // a tariff kind whose file is missing leaves no database open, not the mobile one under its prefix
        db.setTable("fixed");
        assertTrue(db.selectSpeed().isEmpty());
        db.setTable("mobile");
        // speed classes by number, not by text
        List<Integer> speeds = new ArrayList<>();
        db.selectSpeed().values().forEach(s -> speeds.add(s.app_speedclass));
        // Sorted as numbers ascending: 7200 comes before 21600, which a text sort would reverse.
        assertEquals(List.of(7200, 21600, 42200, 150000, 300000), speeds);
        // Plan and operator ids are looked up as they stand in the database.
        assertTrue(db.checkPlanId(102));
        assertFalse(db.checkPlanId(999));
        assertTrue(db.checkOperatorId(4));
        assertFalse(db.checkOperatorId(5));
    }

    // ---- helpers ----

    /** The app from its launcher to HomeActivity (consent given), once its info request is done. */
    private static HomeActivity home() throws Exception
    {
        // AppRun.home brings the app up to home, consent given.
        HomeActivity home = AppRun.home();
        SharedPreferences prefs = home.getSharedPreferences("preferences", 0);
        // The timestamp is written once the info request is done, so answers and dialogs are in
        // place after this.
        AppRun.idleUntil(() -> prefs.contains("timestampLastInfoRequest"), 30000);
        return home;
    }

    /** The app started again from its launcher. */
    private static HomeActivity relaunch() throws Exception
    {
        // The launcher activity hands over to home; the cast fails if anything else opens.
        return (HomeActivity) AppRun.next(AppRun.launch(), 60000);
    }

    /** Makes the active network mobile with the given network type. */
    private static void mobile(int networkType)
    {
        // Replaces the active network with a connected mobile one of that subtype, such as EDGE.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, networkType, true, NetworkInfo.State.CONNECTED));
    }

    /** FirstTab's start button, then the questionnaire once it shows (after a download, if any). */
    private static SecondTab openQuestionnaire(HomeActivity home)
    {
        // FirstTab's start button; a tariff download, if due, runs before the questionnaire shows.
        home.findViewById(R.id.btnBMStart).performClick();
        // An array holder, as the lambda below must assign to something effectively final.
        SecondTab[] second = new SecondTab[1];
        // The fragment must be found, added and have its view before its pages can be read.
        AppRun.idleUntil(() -> (second[0] = (SecondTab) home.getSupportFragmentManager().findFragmentByTag("secondTab")) != null
                && second[0].isAdded() && second[0].getView() != null, 30000);
        return second[0];
    }

    /** Answers the questionnaire from the provider list (plan or speed class, step-down yes, satisfaction 4). */
    private static SecondTab answer(HomeActivity home, String operator, String planOrSpeed)
    {
        SecondTab second = openQuestionnaire(home);
        View provider = page(second, SecondTabProvider.class);
        pick(provider.findViewById(R.id.providerListView), operator);
        provider.findViewById(R.id.forwardButtonProvider).performClick();
        idle();
        View tariffs = page(second, SecondTabTarifAll.class);
        pick(tariffs.findViewById(R.id.tarifListView), planOrSpeed);
        tariffs.findViewById(R.id.forwardButtonTarif).performClick();
        idle();
        View stepDown = page(second, SecondTabSpeedStepDown.class);
        pick(stepDown.findViewById(R.id.speedstepdownListView), home.getString(R.string.tab_measure_speedstepdown_yes));
        stepDown.findViewById(R.id.forwardButtonSpeedStepDown).performClick();
        idle();
        View satisfaction = page(second, SecondTabSatisfaction.class);
        satisfaction.findViewById(R.id.satisfaction4).performClick();
        satisfaction.findViewById(R.id.forwardButtonSatisfaction).performClick();
        // Takes the intent the questionnaire started, recorded by Robolectric without running it;
        // tests open it later with AppRun.open.
        testIntent = shadowOf(home).getNextStartedActivity();
        // Checks the intent is for TestActivity before anyone relies on it.
        assertEquals(TestActivity.class.getName(), testIntent.getComponent().getClassName());
        return second;
    }

    /** The view of the questionnaire page of that class. */
    private static View page(SecondTab second, Class<? extends Fragment> type)
    {
        // Child fragments of SecondTab; the first one of that class gives its view.
        for (Fragment f : second.getChildFragmentManager().getFragments())
        {
            if (type.isInstance(f))
            {
                return f.getView();
            }
        }
        // No page of that class: the test fails naming the class.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The rows a list shows below its header: labels, or plan names. */
    private static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        // Starts after the header rows, so positions used with pick are header count plus index.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
        {
            Object item = list.getItemAtPosition(i);
            // Plan rows give their plan_name; any other item its string form, such as a provider
            // or speed label.
            rows.add(item instanceof SelectPlan ? ((SelectPlan) item).plan_name : String.valueOf(item));
        }
        return rows;
    }

    private static List<String> names(Map<Integer, SelectPlan> plans)
    {
        // Plan names in the map's own iteration order, so the lists compared above depend on it.
        return plans.values().stream().map(p -> p.plan_name).collect(Collectors.toList());
    }

    /** Scrolls the list to a position and returns the row view shown there. */
    private static View shown(ListView list, int position)
    {
        // Scrolls so the row is on screen, then lets the layout run.
        list.setSelection(position);
        idle();
        // Child views count only visible rows, so the list position is taken relative to the first
        // visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row with that label or plan name. */
    private static void pick(ListView list, String label)
    {
        // A label not found gives index -1, so the position falls below the header count and the
        // assertion below fails with the label.
        int position = list.getHeaderViewsCount() + rows(list).indexOf(label);
        assertTrue(label, position >= list.getHeaderViewsCount());
        // Acts as a tap on the row at that position, headers included.
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** A finger's tap on the list's header, inside its padding where no view of its own takes it. */
    private static void tapHeader(ListView list)
    {
        // Child 0 is the header only while the list is scrolled to the top.
        assertEquals(0, list.getFirstVisiblePosition());
        View header = list.getChildAt(0);
        // Four pixels in from the header's top-left corner, inside the list padding.
        float x = header.getLeft() + 4, y = header.getTop() + 4;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same point: a tap, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time for the click posted by the tap to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Drags the range bar's right thumb from one share of the bar's width (1: its end) to another. */
    private static void dragMaxThumb(View bar, float from, float share)
    {
        // Half the bar's height, so the touch falls on the thumbs' line.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at the share from, kept below the width: on a 1000 px bar, from 1 gives 999, the
        // last pixel on it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, Math.min(bar.getWidth() * from, bar.getWidth() - 1), y, 0));
        // Then moves to the target share: 0.3 on 1000 px is 300 px.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth() * share, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth() * share, y, 0));
        idle();
    }

    /** The update prompt HomeActivity shows, if it shows one. */
    private static AlertDialog updatePrompt()
    {
        // Among dialogs shown and still showing, the first alert titled "Update available", or
        // null.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && "Update available".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).findFirst().orElse(null);
    }

    private static long progressDialogs()
    {
        // Counts every progress dialog shown so far, showing or already closed.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    private static String text(View root, int id)
    {
        // The text of a TextView found below that root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle()
    {
        // idleUntil with a condition that always holds, used after each click to let the work it
        // posted run.
        AppRun.idleUntil(() -> true, 1000);
    }
}
