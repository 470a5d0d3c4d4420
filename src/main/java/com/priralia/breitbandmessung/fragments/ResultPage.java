/*
 * Shows stored measurement results in three tabs and supplies the click handlers that the result
 * lists use to open, delete, share or export a single measurement. The owner must first hand in a
 * shared Cursor, a View used as the source of Context, a FragmentManager and a callback through
 * the setters. Each list handler moves that one Cursor to the clicked row and reads its "ftable"
 * and "fkey" columns. "ftable" picks the speed or coverage path, and "fkey" is the key used to
 * find the full rows in the "measurements" database. Sharing builds text joined with "<br />" and
 * turns each separator into a newline before handing it to a chooser. Export writes a
 * semicolon-separated file into the app's files directory and shares it as a stream.
 */
package com.priralia.breitbandmessung.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.adapter.GenericPageAdapter;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;
import com.priralia.moduleCommon.interfaces.ModulesInterface;
import com.priralia.speedtest.KYDatabase;
import com.priralia.speedtest.WrapperKlasse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements FocusedFragment so a parent pager can notify it when it becomes visible. The listener
 * fields are public so the tab pages can attach them to their lists. Nothing in this class closes
 * the Cursor, so the caller keeps ownership of it.
 */
public class ResultPage extends Fragment implements FocusedFragment
{

    /**
     * Log tag used only when an export fails.
     */
    private static final String TAG = "ResultPage";

    /**
     * mView is the pager layout inflated here. mViewPage comes from setView and is used only for
     * its Context and Resources, for dialogs, strings and startActivity, so setView must be called
     * before any list handler fires.
     */
    private View mView, mViewPage;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private GenericPageAdapter viewpageradapter;
    /**
     * Shared by every handler: each click repositions it, and dialog buttons read it again later,
     * so they act on whatever row it points at when the button is pressed. Its row order must
     * match the positions of the list the listeners are attached to.
     */
    private Cursor cCursor;
    /**
     * Used to swap in the map page; a null value makes the short click throw through
     * Objects.requireNonNull.
     */
    private FragmentManager mFragmentManager;
    /**
     * Called after a delete. If it was never set, the delete still happens and the call then
     * throws.
     */
    private ModulesInterface interfaceCallback;

    /**
     * Turns the SIM MNC column into a provider name for coverage share and export.
     */
    private Tool mTool = new Tool();

    /**
     * Formats with two decimals, for example 12.3456 becomes "12.35". The decimal separator
     * follows the default locale, so under a German locale the result is "12,35".
     */
    static final DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Constructor
     */
    public ResultPage()
    {

    }

    /**
     * Basic Setter
     */
    public void setCursor(Cursor cCursor)
    {
        this.cCursor = null;
        // Only stores the reference; the cursor is neither read nor moved until a list item is
        // clicked.
        this.cCursor = cCursor;
    }

    public void setView(View mView)
    {
        // Stores into mViewPage, not mView, which onCreateView overwrites with its own inflated
        // layout.
        this.mViewPage = mView;
    }

    public void setFragmentManager(FragmentManager mFragmentManager)
    {
        // Stored for the short-click handler, which uses it to replace the frame_container
        // content.
        this.mFragmentManager = mFragmentManager;
    }

    /**
     * set the callback that is notified after a measurement was deleted
     *
     * @param interfaceCallback
     */
    public void setInterfaceCallback(ModulesInterface interfaceCallback)
    {
        // The only payload ever sent is an empty string, right after a delete.
        this.interfaceCallback = interfaceCallback;
    }

    /**
     * Inflates the pager layout, fills it and connects the tabs, then returns the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base Fragment implementation returns no view, so its result is ignored.
        super.onCreateView(inflater, container, savedInstanceState);

        //Inflate with the layout "layout_result_pager"
        mView = inflater.inflate(R.layout.layout_result_pager, container, false);

        //set the ViewPager with the view "viewpager"
        viewPager = mView.findViewById(R.id.viewpager);

        //Settings for the ViewPager
        setupViewPager();

        //set the TabLayout with the tabs "tabs"
        tabLayout = mView.findViewById(R.id.tabs);
        // setupViewPager has already set the adapter, so linking here builds one tab for each of
        // the adapter's three titles.
        tabLayout.setupWithViewPager(viewPager);

        return mView;
    }

    /**
     * the following settings are made for the ViewPager
     * ArrayList wPager contain the pages which should be displayed in the ViewPager
     * ArrayList wTitles contain the the corresponding titles from the previously added pages/
     * These are then combined with the ViewPagerAdapter into pages
     * ViewPager.OnPageChangeListener listener refresh the page if it was selected
     * For the TabLayout: after a short delay the tab widths and paddings are adjusted
     */
    private void setupViewPager()
    {
        // The page order fixes the tab indices: 0 all, 1 speed, 2 coverage. The titles below, the
        // tab weights and the starting index all rely on this order.
        ArrayList<Fragment> wPager = new ArrayList<>();
        wPager.add(new ResultPageAll());
        wPager.add(new ResultPageSpeed());
        wPager.add(new ResultPageCoverage());

        ArrayList<String> wTitles = new ArrayList<>();
        wTitles.add("Alle");
        wTitles.add("Breitbandmessung");
        wTitles.add("Netzverfügbarkeit");

        // The child fragment manager nests the pages inside this fragment, so they share its
        // lifecycle.
        viewpageradapter = new GenericPageAdapter(getChildFragmentManager(), wPager, wTitles);
        viewPager.setAdapter(viewpageradapter);
        // Attaching the listener before setCurrentItem lets a jump to a page other than the
        // current one trigger onDisplayView for it.
        viewPager.addOnPageChangeListener(listener);

        // The stored test case is used directly as a page index, so 1 opens on the speed tab and 2
        // on the coverage tab.
        viewPager.setCurrentItem(WrapperKlasse.getResultTestcase());

        //delayed tab alignment
        new Handler().postDelayed(new Runnable()
        {
            // Runs 200 ms after setup on the looper of the thread that created the Handler, which
            // is the UI thread when called from onCreateView. By then the tab views built by
            // setupWithViewPager exist.
            @Override
            public void run()
            {
                //set alignment
                LinearLayout firstTab = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0);
                // The TabLayout's first child is the strip holding one LinearLayout per tab, so
                // the index used next picks the tab: 0, 1 or 2.
                LinearLayout.LayoutParams firstTabParams = (LinearLayout.LayoutParams) firstTab.getLayoutParams();
                // Weights 1:2:2 give the two longer titles more room. When the tabs have no base
                // width, each gets 1/5, 2/5 and 2/5 of the strip width, for example 216, 432 and
                // 432 px on a 1080 px strip.
                firstTabParams.weight = 1;
                // Zero padding leaves the whole weighted width to the title text.
                firstTab.setPadding(0, 0, 0, 0);
                firstTab.setLayoutParams(firstTabParams);

                //set alignment
                LinearLayout secondTab = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(1);
                LinearLayout.LayoutParams secondTabParams = (LinearLayout.LayoutParams) secondTab.getLayoutParams();
                secondTabParams.weight = 2;
                secondTab.setPadding(0, 0, 0, 0);
                secondTab.setLayoutParams(secondTabParams);

                //set alignment
                LinearLayout thirdTab = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(2);
                LinearLayout.LayoutParams thirdTabParams = (LinearLayout.LayoutParams) thirdTab.getLayoutParams();
                thirdTabParams.weight = 2;
                thirdTab.setPadding(0, 0, 0, 0);
                thirdTab.setLayoutParams(thirdTabParams);

                // Redraws the strip so the changed weights and paddings take effect without
                // another layout pass from elsewhere.
                tabLayout.invalidate();
            }
        }, 200);

    }

    /**
     * Listener-Object
     * Check if a page was selected, if yes perform events
     */
    private ViewPager.OnPageChangeListener
            listener = new ViewPager.OnPageChangeListener()
    {
        // Scroll progress is not used; only the final page selection matters.
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        // Lets the selected page refresh itself whenever it becomes the current tab.
        @Override
        public void onPageSelected(int pageNumber)
        {
            // Asks the adapter for the page at the selected index, in the same order as the list
            // built in setupViewPager.
            Fragment currentFragment = viewpageradapter.getItem(pageNumber);

            // Pages that do not implement FocusedFragment are shown without a refresh call.
            if (currentFragment instanceof FocusedFragment)
            {
                ((FocusedFragment) currentFragment).onDisplayView();
            }

        }

        // Scroll state changes are not used.
        @Override
        public void onPageScrollStateChanged(int arg0)
        {

        }
    };

    /**
     * Listener-Object
     * Open ResultMapPage (onClickListener)
     *
     * @param view
     * @param position
     * @param id
     */
    public AdapterView.OnItemClickListener aItemShortListener = new AdapterView.OnItemClickListener()
    {
        // Opens the map view for the clicked measurement, or shows the no-location notice.
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {

            // Points the shared cursor at the clicked row so that the cursor column reads below
            // return that measurement.
            cCursor.moveToPosition(position);

            // Passes the stored manager, so setFragmentManager must have been called beforehand.
            genericShotListenerButton(mFragmentManager, cCursor);

        }
    };

    /**
     * Listener-Object
     * Show Context-Dialog (onLongClickListener)
     *
     * @param adapterView
     * @param view
     * @param i
     * @param l
     */
    public AdapterView.OnItemLongClickListener aItemLongListener = new AdapterView.OnItemLongClickListener()
    {
        // Offers delete, share and export for the pressed row in a list dialog.
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // The option handler below reads the cursor only when an item is chosen, so it relies
            // on the cursor still being at this position then.
            cCursor.moveToPosition(i);

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.result_context_title);

            // add a list
            builder.setItems(R.array.listOptions, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The indices follow the order of R.array.listOptions: 0 delete, 1 share, 2
                    // export.
                    switch (which)
                    {
                        case 0: //delete
                            // This dialog is closed first, and a separate confirmation dialog then
                            // asks before anything is removed.
                            dialog.cancel();
                            genericDeleteListenerButton(cCursor);
                            break;
                        case 1: //share
                            // Only "speed" and "coverage" are handled; any other table value falls
                            // through, and share and export do nothing.
                            switch (cCursor.getString(cCursor.getColumnIndexOrThrow("ftable")))
                            {
                                case "speed":
                                    shareSpeedMeasurement(cCursor);
                                    break;
                                case "coverage":
                                    shareCoverageMeasurement(cCursor);
                                    break;
                            }
                            // Closed after the chooser has been started.
                            dialog.cancel();
                            break;
                        // Export builds a file and offers it to other apps.
                        case 2: //export
                            switch (cCursor.getString(cCursor.getColumnIndexOrThrow("ftable")))
                            {
                                case "speed":
                                    exportSpeedMeasurement(cCursor);
                                    break;
                                case "coverage":
                                    exportCoverageMeasurement(cCursor);
                                    break;
                            }
                            break;
                    }
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();

            // Returning true consumes the long press, so the short-click listener does not also
            // open the map for the same touch.
            return true;
        }
    };


    /**
     * Generate Listener-Objekt
     * Open ResultMapPage (onClickListener)
     *
     * @param FrgMan
     * @param cCursor
     */
    private void genericShotListenerButton(final FragmentManager FrgMan, Cursor cCursor)
    {

        // These columns are read before branching, so they must exist on every row. Otherwise
        // getColumnIndexOrThrow throws.
        final String bDatabase = cCursor.getString(cCursor.getColumnIndexOrThrow("ftable"));
        final double bLat = cCursor.getDouble(cCursor.getColumnIndexOrThrow("app_latitude"));
        final double bLon = cCursor.getDouble(cCursor.getColumnIndexOrThrow("app_longitude"));

        // A speed row with either coordinate exactly 0.0 counts as having no location. For
        // example, latitude 52.5 and longitude 0.0 shows the notice. Coverage rows always go to
        // the map.
        if (bDatabase.equals("speed") && (bLat == 0.0 || bLon == 0.0))
        {
            showDialog();
        }
        else
        {

            // The map page gets only the table name and the key, under "bDatabase" and
            // "bCurrentID", through its arguments Bundle.
            ResultMapPage ResMapPage = new ResultMapPage();
            Bundle args = new Bundle();
            args.putString("bDatabase", cCursor.getString(cCursor.getColumnIndexOrThrow("ftable")));
            args.putString("bCurrentID", cCursor.getString(cCursor.getColumnIndexOrThrow("fkey")));
            ResMapPage.setArguments(args);
            // replace plus addToBackStack lets the back button return to the result list instead
            // of leaving the screen.
            Objects.requireNonNull(FrgMan).beginTransaction().replace(R.id.frame_container, ResMapPage, "ResultMapPage").addToBackStack(null).commit();
            // commit() only schedules the transaction, so this call runs before the new page is
            // attached.
            ResMapPage.onDisplayView();

        }
    }

    /**
     * Generate Listener-Objekt
     * Open Dialog and Delete Measurement (onClickListener)
     *
     * @param cCursor
     */
    private void genericDeleteListenerButton(final Cursor cCursor)
    {
        // Asks for confirmation; nothing is changed unless the positive button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(mViewPage.getContext());
        builder.setMessage(mViewPage.getContext().getString(R.string.dialog_deleted_info))
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(mViewPage.getContext().getString(R.string.dialog_deleted_title))
                .setPositiveButton(mViewPage.getContext().getString(R.string.dialog_deleted_save), new DialogInterface.OnClickListener()
                {
                    // Runs the delete using the row the shared cursor points at when the button is
                    // pressed.
                    public void onClick(DialogInterface dialog, int id)
                    {

                        // Both values come from the cursor row as it is at confirmation time.
                        String keyTable = cCursor.getString(cCursor.getColumnIndexOrThrow("ftable"));
                        String keyHash = cCursor.getString(cCursor.getColumnIndexOrThrow("fkey"));

                        // The meta table row is kept and only flagged with deleted = "true",
                        // matched by fkey. The measurement rows themselves are removed below.
                        KYDatabase mKDatabaseMETA = new KYDatabase(mViewPage.getContext(), "measurements", "meta");

                        ContentValues mContent = new ContentValues();
                        mContent.put("deleted", "true");
                        mKDatabaseMETA.update(mContent, "fkey='" + keyHash + "'");

                        // The same database, opened on the table named by the row, so the speed
                        // and coverage data live in separate tables.
                        KYDatabase mKDatabase = new KYDatabase(mViewPage.getContext(), "measurements", keyTable);

                        // Each table keys its rows by a different column: speed uses
                        // measurement_hash and coverage uses track_id, with fkey as the value in
                        // both. Any other table name only gets the meta flag.
                        switch (keyTable)
                        {
                            case "speed":
                                mKDatabase.deleteID("measurement_hash", keyHash);
                                break;
                            case "coverage":
                                mKDatabase.deleteID("track_id", keyHash);
                                break;
                        }

                        dialog.cancel();

                        // Runs after both database changes, so whatever the owner reloads in
                        // response no longer includes the measurement.
                        interfaceCallback.receiveString("");

                    }
                })
                .setNegativeButton(mViewPage.getContext().getString(R.string.dialog_deleted_abort), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Aborting leaves both tables unchanged.
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shares one speed measurement as plain text. It rereads the full row from the speed table
     * because the list cursor only supplies the key.
     */
    private void shareSpeedMeasurement(Cursor cCursor)
    {
        KYDatabase mKDatabase = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "speed");

        final String keyHash = cCursor.getString(cCursor.getColumnIndexOrThrow("fkey"));

        // Rows with this hash, ordered by timestamp; only the first one is used below.
        List<LinkedHashMap<String, String>> list = mKDatabase.select("measurement_hash='" + keyHash + "'", "timestamp", 0);

        // With no matching row, nothing is shared and the user gets no message.
        if (list.size() <= 0)
        {
            return;
        }

        LinkedHashMap<String, String> map = list.get(0);

        //User
        double userDownloadNominal = Double.parseDouble(map.get("userdownloadmax")) / 1000;
        // Nominal rates are divided by 1000 and measured averages by 1,000,000 so that both are
        // shown in Mbit/s. A missing or non-numeric column throws here, and this method has no
        // try/catch.
        double userUploadNominal = Double.parseDouble(map.get("useruploadmax")) / 1000;

        //WAN
        double serverTachoDownload = Double.parseDouble(map.get("downloadrate_avg")) / 1000000;
        // Example: downloadrate_avg 42000000 gives 42.00, and with userdownloadmax 50000 the
        // nominal is 50.00.
        double serverTachoUpload = Double.parseDouble(map.get("uploadrate_avg")) / 1000000;

        // The ratio is the measured rate as a percent of the nominal rate: 42.00 * 100 / 50.00 =
        // 84.00 %. The fallback for a nominal of 0 is never shown, because the ratio string prints
        // "- %" then.
        double sharewanCalcDownload = (userDownloadNominal != 0 ? serverTachoDownload * 100 / userDownloadNominal : serverTachoDownload * 100);
        double sharewanCalcUpload = (userUploadNominal != 0 ? serverTachoUpload * 100 / userUploadNominal : serverTachoUpload * 100);

        // A nominal of 0 means no user value, and "-" is shown instead of 0.00.
        final String DownloadNominal = (userDownloadNominal != 0 ? df.format(userDownloadNominal) : "-");
        final String DownloadActual = df.format(serverTachoDownload);
        final String DownloadRatio = (userDownloadNominal != 0 ? df.format(sharewanCalcDownload) + " %" : "- %");

        final String UploadNominal = (userUploadNominal != 0 ? df.format(userUploadNominal) : "-");
        final String UploadActual = df.format(serverTachoUpload);
        final String UploadRatio = (userUploadNominal != 0 ? df.format(sharewanCalcUpload) + " %" : "- %");

        //concat speed results
        String sResultMeasurement = mViewPage.getContext().getString(R.string.list_share_hello_speed) + "<br /><br />" +
                mViewPage.getContext().getString(R.string.list_share_data_transmission_rate) + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_download_nominal) + ": " + DownloadNominal + " Mbit/s" + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_download_actual) + ": " + DownloadActual + " Mbit/s" + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_ratio) + ": " + DownloadRatio + "<br /><br />" +
                mViewPage.getContext().getString(R.string.list_share_upload_nominal) + ": " + UploadNominal + " Mbit/s" + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_upload_actual) + ": " + UploadActual + " Mbit/s" + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_ratio) + ": " + UploadRatio + "<br /><br />" +
                mViewPage.getContext().getString(R.string.list_share_technology) + ": " + map.get("app_access") + "<br /><br />" +
                mViewPage.getContext().getString(R.string.list_share_provider_details) + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_provider) + ": " + map.get("userprovider") + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_ip_address) + ": " + map.get("client") + "<br /><br />" +
                mViewPage.getContext().getString(R.string.list_share_further_informationen) + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_version) + ": " + map.get("app_version") + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_operating_system) + ": " + map.get("client_os") + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_smartphone_type) + ": " + map.get("app_manufacturer") + " " + map.get("app_manufacturer_version") + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_date) + ": " + map.get("date").split(" ")[1] + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_time) + ": " + map.get("date").split(" ")[3] + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_test_id) + ": " + map.get("measurement_hash");

        // The text above uses "<br />" as its line separator. Its date and time are the second and
        // fourth space-separated tokens of the "date" column, so a value with fewer than four
        // tokens throws.
        StringBuilder builder = new StringBuilder();

        // Turns each separator into a newline: "A<br /><br />B" becomes "A\n\nB\n", so double
        // separators become blank lines and the text ends with a newline.
        for (String s : sResultMeasurement.split("<br />"))
        {
            builder.append(s);
            builder.append("\n");
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Declared as text/html although the body is newline-separated text; the choice of
        // receiving apps depends on this type.
        shareIntent.setType("text/html");
        shareIntent.putExtra(Intent.EXTRA_TITLE, mViewPage.getContext().getString(R.string.list_options_subject_speed));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mViewPage.getContext().getString(R.string.list_options_subject_speed));
        shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        // The chooser is started from the Context of the view set through setView.
        mViewPage.getContext().startActivity(Intent.createChooser(shareIntent, mViewPage.getContext().getString(R.string.list_options_subject_speed)));
    }

    /**
     * Shares a coverage track as text, with one block per recorded point followed by a footer
     * taken from the first point.
     */
    private void shareCoverageMeasurement(Cursor cCursor)
    {

        KYDatabase mKDatabase = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "coverage");

        final String keyHash = cCursor.getString(cCursor.getColumnIndexOrThrow("fkey"));

        // Every row of the track, ordered by timestamp; the footer below uses the first of them.
        List<LinkedHashMap<String, String>> list = mKDatabase.select("track_id='" + keyHash + "'", "timestamp", 0);

        // An empty track shares nothing.
        if (list.size() <= 0)
        {
            return;
        }

        // Points are shown as day.month.year and 24-hour time, in the device's default time zone.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        SimpleDateFormat mSimpleTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);

        StringBuilder builder = new StringBuilder();
        // Points are numbered from 1 in the order of the selected rows.
        int iCount = 1;
        for (LinkedHashMap<String, String> map : list)
        {
            // app_geo_timestamp is read as milliseconds since the epoch; a missing or non-numeric
            // value throws, since there is no try/catch here.
            Date mDateSingle = new Date(Long.parseLong(map.get("app_geo_timestamp")));
            builder.append(mViewPage.getContext().getString(R.string.list_share_geo) + " " + iCount + ": " + map.get("app_access") + " <br />");
            builder.append(mViewPage.getContext().getString(R.string.list_share_latitude) + ": " + map.get("app_latitude") + " <br />");
            builder.append(mViewPage.getContext().getString(R.string.list_share_longitude) + ": " + map.get("app_longitude") + " <br />");
            // Accuracy is parsed and shown with two decimals, for example "4.5" becomes "4.50
            // Meter".
            builder.append(mViewPage.getContext().getString(R.string.list_share_accuracy) + ": " + df.format(Double.parseDouble(map.get("app_accuracy"))) + " Meter" + " <br />");
            builder.append(mViewPage.getContext().getString(R.string.list_share_date) + ": " + mSimpleDateFormat.format(mDateSingle) + " <br />");
            builder.append(mViewPage.getContext().getString(R.string.list_share_time) + ": " + mSimpleTimeFormat.format(mDateSingle) + " <br /><br />");
            iCount++;
        }

        // Provider, version, OS and device in the footer come from the first point only.
        LinkedHashMap<String, String> map = list.get(0);

        //concat coverage results
        String sResultCoverage = mViewPage.getContext().getString(R.string.list_share_hello_coverage) + "<br /><br />" +
                builder.toString() +
                mViewPage.getContext().getString(R.string.list_share_provider) + ": " + mTool.mappingProvider(map.get("app_operator_sim_mnc")) + "<br /><br />" +
                mViewPage.getContext().getString(R.string.list_share_further_informationen) + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_version) + " " + map.get("app_version") + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_operating_system) + " " + map.get("client_os") + " " + map.get("client_os_version") + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_smartphone_type) + " " + map.get("app_manufacturer") + " " + map.get("app_manufacturer_version") + "<br />" +
                mViewPage.getContext().getString(R.string.list_share_test_id) + " " + map.get("track_id");

        // The same conversion as for speed: each "<br />" becomes a newline and each double
        // separator a blank line.
        StringBuilder builder2 = new StringBuilder();

        for (String s : sResultCoverage.split("<br />"))
        {
            builder2.append(s);
            builder2.append("\n");
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Sent with the same text/html type as the speed share.
        shareIntent.setType("text/html");
        shareIntent.putExtra(Intent.EXTRA_TITLE, mViewPage.getContext().getString(R.string.list_options_subject_coverage));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mViewPage.getContext().getString(R.string.list_options_subject_coverage));
        shareIntent.putExtra(Intent.EXTRA_TEXT, builder2.toString());
        // Opens the chooser with the coverage subject as its title.
        mViewPage.getContext().startActivity(Intent.createChooser(shareIntent, mViewPage.getContext().getString(R.string.list_options_subject_coverage)));
    }

    /**
     * Exports one speed measurement as a two-line semicolon-separated file: a header of 13 labels,
     * then one row of 13 values. Each field, the last included, ends with ';', and the value row
     * has no trailing newline.
     */
    private void exportSpeedMeasurement(Cursor cCursor)
    {

        KYDatabase mKDatabase = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "speed");

        final String keyHash = cCursor.getString(cCursor.getColumnIndexOrThrow("fkey"));

        // Same lookup as in the speed share; only the first row is exported.
        List<LinkedHashMap<String, String>> list = mKDatabase.select(
                "measurement_hash='" + keyHash + "'",
                "timestamp", 0);

        // With no row, no file is written.
        if (list.size() <= 0)
        {
            return;
        }

        LinkedHashMap<String, String> map = list.get(0);

        //User
        double userDownloadNominal = Double.parseDouble(map.get("userdownloadmax")) / 1000;

        //WAN
        double serverTachoDownload = Double.parseDouble(map.get("downloadrate_avg")) / 1000000;
        // Only the measured upload is exported, so the upload nominal and ratio are not computed.
        double serverTachoUpload = Double.parseDouble(map.get("uploadrate_avg")) / 1000000;

        // Same percentage as in the share: measured * 100 / nominal.
        double sharewanCalcDownload = (userDownloadNominal != 0 ? serverTachoDownload * 100 / userDownloadNominal : serverTachoDownload * 100);

        final String DownloadNominal = (userDownloadNominal != 0 ? df.format(userDownloadNominal) : "-");
        final String DownloadActual = df.format(serverTachoDownload);
        final String DownloadRatio = (userDownloadNominal != 0 ? df.format(sharewanCalcDownload) + " %" : "- %");

        final String UploadActual = df.format(serverTachoUpload);

        // The parsing above lies outside this block, so only failures in building the text,
        // writing the file or sharing it are caught and logged.
        try
        {
            StringBuilder mStringBuilder = new StringBuilder();

            mStringBuilder.append(mViewPage.getContext().getString(R.string.list_share_download_nominal)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_download_actual)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_ratio)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_upload_actual)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_technology)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_provider)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_ip_address)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_version)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_operating_system)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_smartphone_type)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_date)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_time)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_test_id)).append(";").append("\n")
                    .append(DownloadNominal).append(" Mbit/s").append(";")
                    .append(DownloadActual).append(" Mbit/s").append(";")
                    .append(DownloadRatio).append(";")
                    .append(UploadActual).append(" Mbit/s").append(";")
                    .append(map.get("app_access")).append(";")
                    .append(map.get("userprovider")).append(";")
                    .append(map.get("client")).append(";")
                    .append(map.get("app_version")).append(";")
                    .append(map.get("client_os")).append(" ").append(";")
                    .append(map.get("app_manufacturer")).append(" ")
                    .append(map.get("app_manufacturer_version")).append(";")
                    .append(map.get("date").split(" ")[1]).append(";")
                    .append(map.get("date").split(" ")[3]).append(";")
                    .append(map.get("measurement_hash")).append(";");

            // Three zeros are appended to the stored timestamp, for example "12345" gives
            // "Breitbandmessung_12345000.csv". FileWriter truncates, so exporting the same
            // measurement again overwrites the file.
            File mFile = new File(WrapperKlasse.getCtx().getFilesDir(), "Breitbandmessung_" + map.get("timestamp") + "000.csv");
            // try-with-resources flushes and closes the writer before the file is shared, so the
            // receiver sees the complete content.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(mFile)))
            {
                writer.write(mStringBuilder.toString());
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, mViewPage.getContext().getString(R.string.list_options_subject_speed));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mViewPage.getContext().getString(R.string.list_options_subject_speed));
            // getUriForFile needs a provider with this authority whose paths cover the files
            // directory; otherwise it throws, which the catch below logs.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(WrapperKlasse.getCtx(), "com.priralia.breitbandmessung", mFile));
            mViewPage.getContext().startActivity(Intent.createChooser(shareIntent, mViewPage.getContext().getString(R.string.list_options_subject_speed)));
        }
        catch (Exception e)
        {
            // Failures are only logged; the user sees no message.
            Log.warning(TAG, e);
        }

    }

    /**
     * Exports every point of a coverage track as semicolon-separated lines: a 12-column header,
     * then one line of 12 values per point, each ending with ';' and a newline.
     */
    private void exportCoverageMeasurement(Cursor cCursor)
    {

        // The whole body is inside the try, so, unlike the speed export, parse errors are also
        // caught and only logged.
        try
        {
            KYDatabase mKDatabase = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "coverage");

            final String keyHash = cCursor.getString(cCursor.getColumnIndexOrThrow("fkey"));

            // Rows ordered by timestamp; that order fixes the numbering and the line order in the
            // file.
            List<LinkedHashMap<String, String>> list = mKDatabase.select("track_id='" + keyHash + "'", "timestamp", 0);

            // An empty track writes no file.
            if (list.size() <= 0)
            {
                return;
            }

            // The header labels appear in the same order as the values appended for each point.
            StringBuilder builder = new StringBuilder();
            builder.append(mViewPage.getContext().getString(R.string.list_share_geo)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_typ)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_latitude)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_longitude)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_accuracy)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_provider)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_date)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_time)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_version)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_operating_system)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_smartphone_type)).append(";")
                    .append(mViewPage.getContext().getString(R.string.list_share_test_id)).append(";").append("\n");

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            SimpleDateFormat mSimpleTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
            // The first column numbers the points from 1.
            int iCount = 1;
            for (LinkedHashMap<String, String> map : list)
            {


                // Milliseconds since the epoch, formatted in the default time zone as in the
                // coverage share.
                Date mDateSingle = new Date(Long.parseLong(map.get("app_geo_timestamp")));
                builder.append(iCount).append(";")
                        .append(map.get("app_access")).append(";")
                        .append(map.get("app_latitude")).append(";")
                        .append(map.get("app_longitude")).append(";")
                        .append(df.format(Double.parseDouble(map.get("app_accuracy")))).append(";")
                        .append(mTool.mappingProvider(map.get("app_operator_sim_mnc"))).append(";")
                        .append(mSimpleDateFormat.format(mDateSingle)).append(";")
                        .append(mSimpleTimeFormat.format(mDateSingle)).append(";")
                        .append(map.get("app_version")).append(";")
                        .append(map.get("client_os")).append(" ")
                        .append(map.get("client_os_version")).append(";")
                        .append(map.get("app_manufacturer")).append(" ")
                        .append(map.get("app_manufacturer_version")).append(";")
                        .append(map.get("track_id")).append(";").append("\n");
                // Each point becomes its own line, with the common fields repeated on every line.
                iCount++;
            }

            // The first row of the list supplies the timestamp used in the file name.
            LinkedHashMap<String, String> map = list.get(0);

            // Unlike the speed export, no zeros are appended, and the name contains a non-ASCII
            // character.
            File mFile = new File(WrapperKlasse.getCtx().getFilesDir(), "Netzverfügbarkeit_" + map.get("timestamp") + ".csv");
            // Closed before sharing so the file is complete.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(mFile)))
            {
                writer.write(builder.toString());
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, mViewPage.getContext().getString(R.string.list_options_subject_coverage));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mViewPage.getContext().getString(R.string.list_options_subject_coverage));
            // Uses the same authority and files directory as the speed export.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(WrapperKlasse.getCtx(), "com.priralia.breitbandmessung", mFile));
            mViewPage.getContext().startActivity(Intent.createChooser(shareIntent, mViewPage.getContext().getString(R.string.list_options_subject_coverage)));
        }
        catch (Exception e)
        {
            // Logged without telling the user.
            Log.warning(TAG, e);
        }


    }

    /**
     * Show a Dialog for NO GPS information
     */
    private void showDialog()
    {
        // Tells the user that a speed measurement has no location, then closes itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mViewPage.getContext());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.info_title_nogeo);
        builder.setMessage(R.string.info_message_nogeo);

        // show() creates and displays the dialog, which has to happen before its internal views
        // can be looked up below.
        final AlertDialog dialog = builder.show();

        // The platform message id finds the body text so it can be aligned to the start.
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.START);

        // The title id is looked up by name at runtime. If it is not found, the result is 0 and
        // the lookup below yields null, which the null check covers.
        int alertTitleId = this.mViewPage.getResources().getIdentifier("alertTitle", "id", "android");

        TextView alertTitle = dialog.findViewById(alertTitleId);
        if (alertTitle != null)
        {
            alertTitle.setGravity(Gravity.START);
        }

        // Tapping outside closes the dialog early, and the timer's dismiss then has no visible
        // effect.
        dialog.setCanceledOnTouchOutside(true);

        //dismiss the dialog automatically after five seconds
        new CountDownTimer(5000, 1000)
        {

            // The 1000 ms ticks do nothing; only the end of the 5000 ms run matters.
            public void onTick(long millisUntilFinished)
            {
            }

            public void onFinish()
            {
                dialog.dismiss();
            }
        }.start();
    }

    /**
     * Nothing is refreshed when the pager selects this fragment.
     */
    @Override
    public void onDisplayView()
    {
        // not necessary here
    }
}
