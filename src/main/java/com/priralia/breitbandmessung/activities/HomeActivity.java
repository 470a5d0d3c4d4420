package com.priralia.breitbandmessung.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.fragments.CoverageMapPage;
import com.priralia.breitbandmessung.fragments.FirstTab;
import com.priralia.breitbandmessung.fragments.InfoPage;
import com.priralia.breitbandmessung.fragments.InfoPageWebView;
import com.priralia.breitbandmessung.fragments.ResultPage;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;
import com.priralia.moduleCommon.interfaces.ModulesInterface;
import com.priralia.moduleCoverage.CoverageAPI;
import com.priralia.speedtest.DBBNetzA;
import com.priralia.speedtest.KYDatabase;
import com.priralia.speedtest.WrapperKlasse;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements ModulesInterface, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "HomeActivity";

    private static final int ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST = 1;
    private static final int ACCESS_BACKGROUND_LOCATION_PERMISSIONS_REQUEST = 2;

    private DrawerLayout mDrawerLayout;
    private com.guness.widget.NavigationView mDrawerLinearLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;

    Tool mTool = new Tool();

    private int pressedBackKey;

    private int actualDisplay;

    boolean onResumeCalled = false;

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        /*request action bar feature*/
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // The application context is set first because the checks below read preferences through
        // WrapperKlasse; onResume replaces it with the activity.
        WrapperKlasse.setCtx(getApplicationContext());

        /*check DSVGO permission*/
        checkDSVGO();

        /*check client installation id*/
        checkCII();

        /*check tariff database*/
        checkTariffDB();

        /*check meta creation*/
        checkMetaTable();

        /*send coverage when no coverage map is active and network available*/
        if(CoverageMapPage.mCoverage == null && (checkNetwork() > 2 || mTool.isWifi(this)))
        {
            CoverageAPI mCoverage = new CoverageAPI(this);
            mCoverage.sendCoverage("https://dbs.speedcheck.example/");
        }

        /*enabling the left menu*/
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeActionContentDescription(R.string.accessibility_menu_open);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        }

        mTitle = getTitle();

        /*get menu entries from menu xml file and set listener*/
        mDrawerLinearLayout = findViewById(R.id.left_drawer);
        // The activity gets the selection callbacks; each one maps the item to a position for
        // displayView.
        mDrawerLinearLayout.setNavigationItemSelectedListener(this);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        /*use the ToggleListener which is used for the burger effect*/
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, findViewById(R.id.tool_bar), R.string.accessibility_menu_open, R.string.accessibility_menu_close)
        {

            public void onDrawerClosed(View view)
            {
                setTitle(mTitle);
                getSupportActionBar().setHomeActionContentDescription(R.string.accessibility_menu_open);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView)
            {
                getSupportActionBar().setHomeActionContentDescription(R.string.accessibility_menu_close);
                // setTitle overwrites mTitle, so the page title is saved and put back;
                // onDrawerClosed can then restore it over the menu title.
                CharSequence tempTitle = mTitle;
                setTitle(R.string.menu_title);
                mTitle = tempTitle;

                invalidateOptionsMenu();

                /*set the version string in the side menu*/
                TextView versionString = findViewById(R.id.version_string);
                versionString.setText("Version: 2.2.4 (385)");
            }
        };

        /*add the drawer listener*/
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        /*on first time display view for first nav item when the whole activity is created for the first time (if the app is stopped and started again) - not when rotate the device!*/
        if (savedInstanceState == null)
        {
            // savedInstanceState is null only on a fresh start; after rotation the fragment
            // manager restores the fragments itself.
            displayView(0);
            if (CoverageMapPage.mCoverage != null)
            {
                CoverageMapPage fragment = new CoverageMapPage();
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The coverage map is added on the back stack above the start page, so going back
                // from the map leads to FirstTab.
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, "CoverageMapTab").addToBackStack(null).commit();
                setTitle(getResources().getString(R.string.tab_measure_title));
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        /*sets the context in Wrapper class*/
        WrapperKlasse.setCtx(this);

        /*request app information at most every five minutes*/
        checkInfoRequest();

        /*create an dialog for app update if required or optional*/
        checkAppVersion();

        // Everything below this guard runs only on the first resume of this activity instance,
        // while the info request and update check above run on every resume.
        if(onResumeCalled) return;
        onResumeCalled = true;

        pressedBackKey = 0;

        actualDisplay = 0;

        /*using intent to get actual call but only one time when the app starts*/
        Intent intent = getIntent();

        /*if not empty*/
        if (intent != null)
        {
            /*if came from test case -> go to the result tab*/
            if (intent.getIntExtra("com.priralia.breitbandmessung.fromTest", -1) == 1)
            {
                /*remove the value from intent to avoid re-lunching this activity*/
                getIntent().removeExtra("com.priralia.breitbandmessung.fromTest");

                /*set the test result in the wrapper class*/
                WrapperKlasse.setResultTestcase(1);

                /*launching the ResultPage*/
                displayView(1);
            }
            // onCreate has shown the start page on a fresh start, and the fragment manager restores
            // the shown page after a rotation: only an empty container gets the start page.
            else if (getSupportFragmentManager().findFragmentById(R.id.frame_container) == null)
            {
                /*not coming from a test -> show the start page*/
                displayView(0);

                /*if a coverage measurement is active, show the coverage map*/
                if (CoverageMapPage.mCoverage != null)
                {
                    CoverageMapPage fragment = new CoverageMapPage();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, "CoverageMapTab").addToBackStack(null).commit();
                    setTitle(getResources().getString(R.string.tab_measure_title));
                }
            }
        }
        else
        {
            /*not coming from a test -> show the start page*/
            displayView(0);

            if (CoverageMapPage.mCoverage != null)
            {
                CoverageMapPage fragment = new CoverageMapPage();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, "CoverageMapTab").addToBackStack(null).commit();
                setTitle(getResources().getString(R.string.tab_measure_title));
            }
        }

        /*check permission, but not on the ResultPage*/
        if (actualDisplay != 1)
        {
            /*check if user has already accepted permissions*/
            SharedPreferences sp = WrapperKlasse.getCtx().getSharedPreferences("preferences", MODE_PRIVATE);
            // The key holds the user id and the version string "2.2.4", so a new user or a new
            // version string finds no entry and gets the "-" default again, which shows the
            // explanation dialog once more.
            String permissionAccepted = sp.getString("app_permission_location_" + sp.getLong("user", 0) + "_2.2.4", "-");

            // The system permission request is made only after the user has accepted the
            // explanation dialog, or directly when that acceptance is already stored.
            if (permissionAccepted.equals("-")) describePermissions();
            else checkPermission();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void receiveData(JSONObject oData)
    {
        try
        {
            // Only the action bar title is taken from the data; other keys are ignored and a
            // failed read is only logged.
            if (oData.has("sActionBarTitle"))
            {
                setTitle(oData.getString("sActionBarTitle"));
            }
        }
        catch (Exception e)
        {
            Log.warning(TAG, e);
        }

    }

    @Override
    public void receiveString(String sData)
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        /*reset the test case result flag*/
        WrapperKlasse.setResultTestcase(0);

        /*set the position depending on the selected menu item*/
        int position = 0;
        switch (menuItem.getItemId())
        {
            case R.id.navigation_item_2:
                position = 1;
                break;

            case R.id.navigation_item_3:
                position = 2;
                break;

            case R.id.navigation_item_4:
                position = 3;
                break;

            default:
                break;
        }

        /*display the fragrment with the selected position*/
        displayView(position);

        // Returning false leaves the tapped item unmarked in the navigation view.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        /*provide burger menu toggle*/
        if (mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*called whenever we call invalidateOptionsMenu()*/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    public void setDrawerIndicatorEnabled(Boolean enable)
    {
        /*set back icon for sub pages*/
        if (getSupportActionBar() != null)
        {
            if (enable)
            {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }
            else
            {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
            }
        }

        // With the indicator disabled the toggle no longer opens the drawer, and the back icon set
        // above is shown in its place.
        mDrawerToggle.setDrawerIndicatorEnabled(enable);
    }

    public void displayInfo()
    {
        displayView(3);
    }

    private void displayView(int position)
    {
        // Set before the switch, so onResume reads the requested position even when no fragment
        // matches it.
        actualDisplay = position;

        Fragment fragment = null;
        String title = "";

        String tag = "";

        switch (position)
        {
            case 0:
                fragment = new FirstTab();
                title = getString(R.string.app_menu_1);
                tag = "firstTab";
                break;
            case 1:
                fragment = new ResultPage();
                title = getString(R.string.app_menu_2);
                // Leaving the first tab resets the back-press counter, so the quit hint starts
                // over on return.
                pressedBackKey = 0;
                tag = "ResultPage";
                break;
            case 2:
                fragment = new InfoPageWebView();
                title = getString(R.string.app_menu_3);
                Bundle bundle = new Bundle();

                bundle.putString("title", getResources().getString(R.string.map_title));
                bundle.putString("page", "https://speedcheck.example/kartenansicht-app");

                fragment.setArguments(bundle);

                tag = "InfoPageWebView";
                break;
            case 3:
                fragment = new InfoPage();
                title = getString(R.string.app_menu_4);
                pressedBackKey = 0;
                tag = "fourthTab";
                break;
        }

        if (fragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Allowing state loss keeps the commit from throwing when the state has already been
            // saved; the fragment change may then be lost on recreation.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, tag).addToBackStack(null).commitAllowingStateLoss();
            setTitle(title);
            mDrawerLayout.closeDrawer(mDrawerLinearLayout);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        mTitle = title;

        SpannableString s = new SpannableString(mTitle);
        // The font span covers the whole title, from 0 to its length.
        s.setSpan(ResourcesCompat.getFont(this, R.font.pt_sans_web_regular), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(s);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Called after the restore in onPostCreate so that the burger icon matches the drawer's
        // restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        /*check if something displayed and avoid exception*/
        String title = "";
        // Concatenating onto an empty string turns a null title into the text "null" instead of
        // passing null to the switch, which would throw; "null" then goes to the default branch.
        if (getSupportActionBar() != null)
        {
            title = title + getSupportActionBar().getTitle();
        }

        // The branches match the visible action bar title in German and English, so renaming any
        // of these string resources changes what the back key does.
        switch (title)
        {
            case "Karte":
            case "Map":
                // No addToBackStack here, unlike displayView, so this replacement cannot be undone
                // by a later back press.
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new ResultPage(), "ResultPage").commit();
                setDrawerIndicatorEnabled(true);
                setTitle(getResources().getString(R.string.progress_title));
                break;

            case "Measurement":
            case "Messung":
                /*on the first tab arm the quit confirmation*/
                if (actualDisplay == 0)
                {
                    // Arms the quit confirmation on the first tab; super then pops the back stack
                    // as usual.
                    pressedBackKey = 1;
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.quit_app), Toast.LENGTH_SHORT).show();
                }
                super.onBackPressed();
                break;

            case "Start":
                if (actualDisplay == 0)
                {
                    // The first press only shows the quit hint; the second moves the task to the
                    // back without finishing it and resets the counter.
                    pressedBackKey++;
                    switch (pressedBackKey)
                    {
                        case 1:
                            Toast.makeText(HomeActivity.this, getResources().getString(R.string.quit_app), Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            moveTaskToBack(true);
                            pressedBackKey = 0;
                            break;
                    }
                }
                break;

            default:
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new FirstTab(), "firstTab").commit();

                setDrawerIndicatorEnabled(true);

                setTitle(getResources().getString(R.string.app_home));

                actualDisplay = 0;
                // The counter starts at 1 here, so the next press handled by the "Start" branch
                // reaches step 2 at once.
                pressedBackKey = 1;

                Toast.makeText(HomeActivity.this, getResources().getString(R.string.quit_app), Toast.LENGTH_SHORT).show();
                break;
            case "Über die App":
            case "Lizenzen":
            case "Datenschutz":
            case "FAQ Breitbandmessung":
            case "FAQ Netzverfügbarkeit":
            case "Impressum":
            case "Kontakt":
            case "Nutzungsbedingungen":
            case "Installations-ID":
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new InfoPage(), "fourthTab").commit();
                setDrawerIndicatorEnabled(true);
                setTitle("Info");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST)
        {
            // Request for location permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission has been granted. Show message.
                Toast.makeText(this, "Berechtigungen hinzugefügt", Toast.LENGTH_SHORT).show();
                // then background location, in a request of its own (Android 10 and above)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, ACCESS_BACKGROUND_LOCATION_PERMISSIONS_REQUEST);
                }
            }
            else
            {
                // Permission has been refused. Show message.
                Toast.makeText(this, "Berechtigungen nicht erteilt", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void describePermissions()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setMessage(R.string.app_permissions_message)
                .setTitle(R.string.app_permissions_title)
                .setPositiveButton(R.string.app_permissions_accepted, (dialog, id) ->
                {
                    SharedPreferences sp = WrapperKlasse.getCtx().getSharedPreferences("preferences", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    // The acceptance is stored before the system request, so a denied permission
                    // does not bring the explanation dialog back.
                    ed.putString("app_permission_location_" + sp.getLong("user", 0) + "_2.2.4", "accepted");
                    ed.apply();

                    checkPermission();
                });

        AlertDialog dialog = builder.create();
        // Dismissing the dialog stores nothing, so it appears again on the next first resume.
        dialog.setCancelable(true);
        dialog.show();
    }

    private void checkPermission()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // On Android 10 (Q) and above, background location is asked for in a separate
                // request after fine location is granted (onRequestPermissionsResult).
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST);
            }
            else
            {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * method to request app information at most every five minutes
     */
    private void checkInfoRequest()
    {
        /*get shared preferences from context*/
        final SharedPreferences sp = WrapperKlasse.getCtx().getSharedPreferences("preferences", MODE_PRIVATE);
        /*get the time for last info request*/
        final long lastRequest_ts = (sp.getLong("timestampLastInfoRequest", -1));

        /*check if the time range is elapsed since last check: 5 x 60 x 1000 = 300 sec = 5 min*/
        if (System.currentTimeMillis() - lastRequest_ts > 300000)
        {
            /*check if coverage map is displayed -> don't check for new information and interrupt it*/
            if(CoverageMapPage.mCoverage == null)
            {
                /*check if the user is actually online and start the request*/
                if (checkNetwork() > 2 || mTool.isWifi(this))
                {
                    // The request runs on a separate thread so that the network call does not
                    // block onResume on the main thread.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            /*request app information*/
                            WrapperKlasse.getInfo();

                            // The timestamp is written only after getInfo returns on the worker
                            // thread, so the five-minute window counts from the end of the
                            // request.
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putLong("timestampLastInfoRequest", System.currentTimeMillis());
                            ed.apply();
                        }
                    }).start();
                }
            }
        }
    }

    private void checkDSVGO()
    {
        /*check if dsvgo was accepted*/
        SharedPreferences sp = WrapperKlasse.getCtx().getSharedPreferences("preferences", MODE_PRIVATE);
        String dsvgoAccept = sp.getString("app_dsvgo_" + sp.getLong("user", 0) + "_2.2.4", "-");

        if (dsvgoAccept.equals("-"))
        {
            /*open gdpr dialog*/
            Intent intent = new Intent(this, DSGVOActivity.class);
            startActivity(intent);
            // finish() does not return from onCreate; the remaining checks and the drawer setup
            // still run before this activity closes.
            finish();
        }
    }

    private void checkAppVersion()
    {
        SharedPreferences sp = WrapperKlasse.getCtx().getSharedPreferences("preferences", MODE_PRIVATE);
        try
        {
            // When no "update" entry is stored, the empty object has no "required" key, so
            // getString throws and the catch below only logs it, and no dialog appears.
            JSONObject json = new JSONObject(sp.getString("update", new JSONObject().toString()));

            String required = json.getString("required");
            String optional = json.getString("optional");

            if (required.equals("1") || optional.equals("1"))
            {
                String title = json.getString("title");
                String message = json.getString("message");

                final String sLink = json.getString("link");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setTitle(title);
                builder.setPositiveButton(R.string.app_version_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }

                });

                // An empty link leaves out the store button, leaving only the OK button.
                if (!sLink.equals(""))
                {
                    builder.setNegativeButton(R.string.app_version_appstore, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Uri marketUri = Uri.parse(sLink);
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            startActivity(marketIntent);
                        }
                    });
                }

                AlertDialog dialog = builder.create();
                // The dialog cannot be dismissed with back or by tapping outside; only its buttons
                // close it.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
        catch (JSONException e)
        {
            Log.warning(TAG, e);
        }
    }

    private void checkCII()
    {
        /*check if client installation id is already set on the shared preferences*/
        SharedPreferences sp = WrapperKlasse.getCtx().getSharedPreferences("preferences", MODE_PRIVATE);

        /*"-" is returned if not set*/
        String hashUserId = sp.getString("client_installation_id", "-");

        if (hashUserId.equals("-"))
        {
            // Generated once and kept in the preferences; "-" is the only value treated as unset.
            hashUserId = mTool.generateInstallationId();

            SharedPreferences.Editor ed = sp.edit();
            ed.putString("client_installation_id", hashUserId);
            ed.apply();
        }
    }

    private int checkNetwork()
    {
        // Stores the network type in WrapperKlasse as a side effect, so callers that only compare
        // the result also update the shared value.
        WrapperKlasse.setNetTypeNo(mTool.getNetworkType(this));
        return WrapperKlasse.getNetTypeNo();
    }

    /*checkTariffDB is used to verify if Tariff Database is up to date*/
    private void checkTariffDB()
    {
        /*create new DBBNetzA Object*/
        DBBNetzA dbNetzA = new DBBNetzA(this);
        /*invoke method to check if there is a update for the database needed*/
        dbNetzA.checkDataBase();
    }

    private void checkMetaTable()
    {
        /*If no migration required -> measurements database exists*/
        if(mTool.existsFile(this,getDatabasePath("measurements").toString())) return;
        /*create new KYDatabase Objects*/
        KYDatabase db = new KYDatabase(this,"measurements","meta");
        KYDatabase dbSpeed = new KYDatabase(this,"measurements","speed");
        KYDatabase dbCoverage = new KYDatabase(this,"measurements","coverage");
        /*Collect the columns for SpeedTest and Coverage*/
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        // A LinkedHashMap keeps the insertion order, so the columns are passed to createDB in this
        // order; the empty values are passed as they stand.
        columns.put("id", "");
        columns.put("ftable", "");
        columns.put("fkey", "");
        columns.put("sent", "");
        columns.put("deleted", "");
        columns.put("name", "");
        columns.put("timestamp", "");
        columns.put("download_rate_avg", "");
        columns.put("upload_rate_avg", "");
        columns.put("app_mode", "");
        columns.put("app_access_category", "");
        columns.put("app_provider", "");
        columns.put("app_latitude", "");
        columns.put("app_longitude", "");
        columns.put("timestamp_end", "");
        columns.put("count_all", "");
        columns.put("count_filtered", "");
        /*create meta table*/
        db.createDB(columns);
        /*migrate old databases*/
        checkMigration();
        /*Speed Table*/
        if(dbSpeed.validateIfTableHasData()){
            List<LinkedHashMap<String, String>> oldMeasurement = dbSpeed.convertCursor(dbSpeed.selectMigrationSpeed("speed.timestamp", "speed.timestamp", 0));
            for(LinkedHashMap<String, String> oneRow : oldMeasurement){
                LinkedHashMap<String, String> row = new LinkedHashMap<>();
                // Speed rows leave sent, timestamp_end, count_all and count_filtered unset.
                row.put("ftable", "speed");
                row.put("fkey", oneRow.get("measurement_hash"));
                row.put("deleted","false");
                row.put("name", oneRow.get("measurement_name"));
                // Appending three zeros turns a seconds value into milliseconds for the meta
                // table, e.g. "1600000000" becomes "1600000000000".
                row.put("timestamp", oneRow.get("timestamp")+"000");
                row.put("download_rate_avg", oneRow.get("download_rate_avg"));
                row.put("upload_rate_avg", oneRow.get("upload_rate_avg"));
                row.put("app_mode", oneRow.get("app_mode"));
                row.put("app_access_category", oneRow.get("app_access"));
                row.put("app_provider", oneRow.get("userprovider"));
                row.put("app_latitude", oneRow.get("app_latitude"));
                row.put("app_longitude", oneRow.get("app_longitude"));
                /*Insert row into meta db*/
                db.insert(row);
            }
        }
        /*Coverage Table*/
        if(dbCoverage.validateIfTableHasData()){

            List<LinkedHashMap<String, String>> oldMeasurement = dbCoverage.convertCursor(dbCoverage.selectMigrationCoverage("coverage.track_id", "coverage.track_id", 0));
            for(LinkedHashMap<String, String> oneRow : oldMeasurement){
                LinkedHashMap<String, String> row = new LinkedHashMap<>();
                row.put("ftable", "coverage");
                row.put("fkey", oneRow.get("track_id"));
                // Only coverage rows copy the old sent flag into the meta table.
                row.put("sent", oneRow.get("sent"));
                row.put("deleted","false");
                row.put("name", oneRow.get("track_name"));
                row.put("timestamp", oneRow.get("timestamp_start"));
                row.put("timestamp_end", oneRow.get("timestamp_end"));
                row.put("count_all", oneRow.get("count_all"));
                row.put("count_filtered", oneRow.get("count_filtered"));
                /*Insert row into meta db*/
                db.insert(row);
            }
        }
    }

    private void checkMigration(){
        /*Migration check for old SpeedTest database into meta and speed Table*/
        if(mTool.existsFile(this,getDatabasePath("SpeedTest").toString())){
            /*Migration for old values*/
            mTool.printOutput("DEBUG: Database Migration - Old Speed DB");
            /*create new KYDatabase Objects*/
            KYDatabase dbOldSpeedTest = new KYDatabase(this,"SpeedTest","resultsets");
            /*get old table columns*/
            LinkedHashMap<String, String> common_columns = dbOldSpeedTest.selectColumns();
            // With no columns read, no new table is created, but the old database is still deleted
            // below.
            if(common_columns.size()>0){
                /*create new speed table from old table*/
                KYDatabase dbNewSpeedTest = new KYDatabase(this,"measurements","speed");
                dbNewSpeedTest.createDB(common_columns);
                dbNewSpeedTest.copyDB("SpeedTest", "resultsets", "measurements", "speed");
            }
            /*drop old table SpeedTest*/
            deleteDatabase("SpeedTest");
        }
        /*check for old coverage database table and copy rows*/
        if(mTool.existsFile(this,getDatabasePath("mtdeadzone").toString())){
            /*Migration for old values*/
            mTool.printOutput("DEBUG: Database Migration - Old Coverage DB");
            /*create new KYDatabase Objects*/
            KYDatabase dbOldCoverage = new KYDatabase(this,"mtdeadzone","measurement");
            /*get old table columns*/
            LinkedHashMap<String, String> common_columns = dbOldCoverage.selectColumns();
            if(common_columns.size()>0){
                /*create new coverage table from old table*/
                KYDatabase dbNewCoverage = new KYDatabase(this,"measurements","coverage");
                dbNewCoverage.createDB(common_columns);
                dbNewCoverage.copyDB("mtdeadzone", "measurement", "measurements", "coverage");
            }
            /*drop old table Coverage*/
            deleteDatabase("mtdeadzone");
        }
    }
}
