/*
 * Shows a live coverage-measurement map: the page binds to the Coverage service, receives each
 * measured point through two Handler callbacks, and draws one pin per point on a GoogleMap while
 * counting points per access category. onCreateView builds the count, label and pin maps and
 * starts the async map; onMapReady checks permissions and location settings, shows the info dialog
 * and only then binds, so mMap exists before onServiceConnected uses it. On connect the page
 * either rejoins the running track and replays its stored points or starts the service with a new
 * track ID. stopMap ends the service, sends the files and swaps in another fragment.
 */
package com.priralia.breitbandmessung.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.moduleCommon.Database;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;
import com.priralia.moduleCoverage.Coverage;
import com.priralia.moduleCoverage.CoverageAPI;
import com.priralia.speedtest.KYDatabase;
import com.priralia.speedtest.WrapperKlasse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class CoverageMapPage extends Fragment implements OnMapReadyCallback, FocusedFragment
{
    private static final    String                      TAG                               = "CoverageMapPage";
    private                 Tool                        mTool                             = new Tool();
    /**
     * Loaded from the "bCoverageShowInfoDialog" preference in onCreateView; true means the startup
     * dialog is built in onMapReady and stored in dialog, which the "info" message then dismisses.
     */
    private                 boolean                     bCoverageShowInfoDialog           = true;
    /**
     * Cleared when the user pans the map by gesture and set again by an API-driven camera
     * animation; while true, each new point moves the camera to itself.
     */
    private                 boolean                     bAutoFollowLocation               = true;
    /**
     * Stays true only until a stored or live point arrives, so the map load callback frames the
     * fixed default bounds only when there is no track position yet.
     */
    private                 boolean                     bZoomingGermany                   = true;
    private static final    int                         REQUEST_CHECK_SETTINGS            = 199;
    private static final    int                         REQUEST_LOCATION                  = 199;
    private                 MapView                     mMapView;
    private                 GoogleMap                   mMap;
                            private View                mView;

    /**
     * Static, so the bound service instance outlives this fragment; set in onServiceConnected and
     * cleared by stopMap and onServiceDisconnected.
     */
    public static           Coverage                    mCoverage;
    private                 String                      mTrackID;
    private                 AlertDialog.Builder         builder;
    private                 AlertDialog                 dialog;
    private                 HashMap<String, TextView>   txt;
    private                 TextView                    txtInfo;
    private                 HashMap<String, Integer>    pin;
    /**
     * Per-category point counts, keyed by the same strings as txt and pin; sortingCategory adds
     * keys it has not seen, and the stop button reads the five preset keys.
     */
    private                 ConcurrentMap<String, AtomicLong > counter;
                            private ImageButton         button;
    private                 String                      mTrackName;
    /**
     * Static default 50, replaced by "coverage_min_accuracy" from the stored config; passed to the
     * service as "min_accuracy" and shown in the accuracy texts.
     */
    private static int mMinAccuracy = 50;
    /**
     * True from this page's bindService call until its unbindService call.
     */
    private                 boolean                     bBound                            = false;
    /**
     * Receives the result of the high-accuracy location settings check started in onMapReady;
     * getResult throws ApiException when the settings are not satisfied.
     */
    private OnCompleteListener onLocationSettingsResponseListener        = new OnCompleteListener<LocationSettingsResponse>()
    {
        @Override
        public void onComplete(Task<LocationSettingsResponse> task)
        {
            try
            {
                task.getResult(ApiException.class);
            }
            catch (ApiException e)
            {
                switch (e.getStatusCode())
                {
                    // Only a resolvable failure is handled: the system dialog is started with
                    // REQUEST_LOCATION, and its result comes back to onActivityResult. Other
                    // status codes are ignored.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try
                        {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            startIntentSenderForResult(resolvable.getResolution().getIntentSender(), REQUEST_LOCATION, null, 0, 0, 0, null);
                        }
                        catch (IntentSender.SendIntentException | ClassCastException exc)
                        {
                            Log.warning(TAG, exc);
                        }
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // INFLATE INSTEAD OF CREATE VIEW
        mView = inflater.inflate(R.layout.layout_coverage_map, container, false);

        // COVERAGE BUTTON
        button                 = mView.findViewById(R.id.imageButtonDeadzone);
        button.setOnClickListener(handleClickMeasurementStart);

        // COUNT TEXT FIELDS
        counter                 = new ConcurrentHashMap<>();
        txt                     = new HashMap<>();
        pin                     = new HashMap<>();

        // Pre-seeds the five categories so the stop button's zero check can read each key without
        // finding null.
        counter.putIfAbsent("unknown",  new AtomicLong(0));
        counter.putIfAbsent("2G",       new AtomicLong(0));
        counter.putIfAbsent("3G",       new AtomicLong(0));
        counter.putIfAbsent("4G",       new AtomicLong(0));
        counter.putIfAbsent("5G",       new AtomicLong(0));

        txt.put("unknown",      mView.findViewById(R.id.txtNoCoverage));
        txt.put("2G",           mView.findViewById(R.id.txt2G));
        txt.put("3G",           mView.findViewById(R.id.txt3G));
        txt.put("4G",           mView.findViewById(R.id.txt4G));
        txt.put("5G",           mView.findViewById(R.id.txt5G));

        // Drawable per category, looked up by sortingCategory for the marker icon; a category
        // missing here makes requireNonNull throw there.
        pin.put("unknown",      R.drawable.pin_deadzone_unknown);
        pin.put("2G",           R.drawable.pin_deadzone_2g);
        pin.put("3G",           R.drawable.pin_deadzone_3g);
        pin.put("4G",           R.drawable.pin_deadzone_4g);
        pin.put("5G",           R.drawable.pin_deadzone_5g);

        //SET DEFAULT VALUES
        txt.get("unknown").setText("0");
        txt.get("2G").setText("0");
        txt.get("3G").setText("0");
        txt.get("4G").setText("0");
        txt.get("5G").setText("0");

        // MAP
        mMapView                = null;
        mMapView                = mView.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded by hand; onCreate and onResume here, the other
        // calls in the matching fragment callbacks below.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try
        {
            MapsInitializer.initialize(WrapperKlasse.getCtx());
        }
        catch (Exception e)
        {
            Log.warning(TAG, "onCreateView: map initialisation failed" , e);
        }

        // onMapReady runs later on the main thread; all map-dependent setup, including binding to
        // the service, waits for it.
        mMapView.getMapAsync(this);

        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setTitle("Netzverfügbarkeit");

        //SET GEO ACCURACY WARNING
        SharedPreferences preferences = mView.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        bCoverageShowInfoDialog = preferences.getBoolean("bCoverageShowInfoDialog", true);

        // "-" is the default when no config was stored; then mMinAccuracy keeps its current value.
        // A config without "coverage_min_accuracy" throws JSONException, which is logged and
        // likewise leaves the value unchanged.
        String sConfig = preferences.getString("config", "-");
        if (!sConfig.equals("-")) {
            try {
                JSONObject joConfig = new JSONObject(sConfig);
                mMinAccuracy = joConfig.getInt("coverage_min_accuracy");
            } catch (JSONException e) {
                Log.warning(TAG, e);
            }
        }

        txtInfo = mView.findViewById(R.id.geoaccuracy);
        txtInfo.setText(getResources().getString(R.string.deadzone_geo_accuracy, mMinAccuracy));
        txtInfo.setVisibility(View.VISIBLE);

        return mView;
    }

    @Override
    public void onResume()
    {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // onMapReady binds again when the view is made anew; the service keeps recording.
        doUnbindService();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = null;
        mMap = googleMap;

        // Without fine or coarse location permission the method returns here, so no settings
        // check, info dialog, info button listener, service binding or map load callback is set
        // up.
        if ((ActivityCompat.checkSelfPermission(WrapperKlasse.getCtx(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(WrapperKlasse.getCtx(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

		/*
		 *	TEST IF LOCATION SERVICES ARE ENABLED
		 */
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(mView.getContext());
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnCompleteListener(onLocationSettingsResponseListener);

        mMap.setMyLocationEnabled(true);
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
        {
            @Override
            public void onCameraMoveStarted(int reason)
            {
                // Example: a user drag gives REASON_GESTURE and stops auto-follow, so later points
                // add pins but no longer move the camera until an API animation sets the flag
                // again.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    bAutoFollowLocation = false;
                }
                else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                    bAutoFollowLocation = true;
                }
            }
        });

        if (bCoverageShowInfoDialog)
        {
            //SHOW WARNING DEADZONE
            this.builder = new AlertDialog.Builder(mView.getContext());
            this.builder.setIcon(R.mipmap.ic_launcher);
            this.builder.setTitle(getResources().getString(R.string.error_title_wifi));
            this.builder.setMessage(getResources().getString(R.string.error_message_wifi, mMinAccuracy));

            // Confirming stores false, so later views of this page skip the startup dialog; the
            // negative button stores true and keeps showing it.
            this.builder.setPositiveButton(getString(R.string.error_message_info_positive), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    SharedPreferences preferences = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("bCoverageShowInfoDialog", false);
                    editor.apply();
                }
            });

            this.builder.setNegativeButton(getString(R.string.error_message_info_negative), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    SharedPreferences preferences = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("bCoverageShowInfoDialog", true);
                    editor.apply();
                }
            });

            // show() must run before the findViewById calls, because the dialog's views exist only
            // once it is shown.
            dialog = this.builder.show();
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.START);
            // Looks up the framework's internal title view by name; the lookup can fail, hence the
            // null check before setting gravity.
            int alertTitleId = mView.getContext().getResources().getIdentifier("alertTitle", "id", "android");
            TextView alertTitle = dialog.findViewById(alertTitleId);
            if (alertTitle != null) alertTitle.setGravity(Gravity.START);

            dialog.setCanceledOnTouchOutside(false);
        }
        LinearLayout info = mView.findViewById(R.id.infoButton);
        // The info button shows the same accuracy text as the startup dialog but with only an OK
        // button and no preference change.
        info.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                CoverageMapPage.this.builder = new AlertDialog.Builder(mView.getContext());
                CoverageMapPage.this.builder.setTitle(getResources().getString(R.string.error_title_wifi));
                CoverageMapPage.this.builder.setIcon(R.mipmap.ic_launcher);
                CoverageMapPage.this.builder.setMessage(getResources().getString(R.string.error_message_wifi, mMinAccuracy));

                CoverageMapPage.this.builder.setPositiveButton(getString(R.string.app_plan_info_ok), null);
                AlertDialog dialog = CoverageMapPage.this.builder.show();

                TextView mess = dialog.findViewById(android.R.id.message);
                mess.setGravity(Gravity.START);

                int alertTitleId = mView.getContext().getResources().getIdentifier("alertTitle", "id", "android");
                TextView alertTitle = dialog.findViewById(alertTitleId);
                if (alertTitle != null) alertTitle.setGravity(Gravity.START);
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        // Binding comes after mMap is assigned because onServiceConnected adds markers and moves
        // the camera on it.
        doBindService();
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
        {
            @Override
            public void onMapLoaded()
            {
                if (bZoomingGermany)
                {
                    // Framed with padding 0 when the tiles finish loading; skipped once a stored
                    // or live point has set bZoomingGermany to false.
                    LatLngBounds latLngBounds = new LatLngBounds(new LatLng(47.30248769790000310000, 5.98865807458000030000), new LatLng(54.98310415300000100000, 15.01699588390000100000));
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                }
            }
        });

        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A cancelled location settings resolution ends the measurement and returns to the start
        // tab.
        if (requestCode == REQUEST_LOCATION)
        {
            if (resultCode == Activity.RESULT_CANCELED)
            {
                stopMap(new FirstTab(), "firstTab", "Start");
            }
        }
    }

    /**
     * Order matters: the service is stopped and unbound before the fragment is replaced, so the
     * later onDestroyView finds bBound false and does not unbind twice. The static instance gets
     * onStopCommand and is dropped before the coverage files are sent.
     */
    private void stopMap(Fragment replace, String tag, String title)
    {
        //STOP COVERAGE PROCESS
        WrapperKlasse.getCtx().stopService(new Intent(getContext(), Coverage.class));
        doUnbindService();

        // KILL INSTANCE
        if (mCoverage != null)
        {
            mCoverage.onStopCommand();
            mCoverage = null;
        }

        //SEND COVERAGE FILES
        CoverageAPI coverageAPI = new CoverageAPI(WrapperKlasse.getCtx());
        coverageAPI.sendCoverage("https://coverage-api.example/");

        //REPLACE CLICKED FRAGMENT
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setTitle(title);
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, replace, tag).commit();
    }

    private void showDialog()
    {
        AlertDialog.Builder alertBuild = new AlertDialog.Builder(getContext());
        alertBuild.setIcon(R.mipmap.ic_launcher);
        alertBuild.setTitle(R.string.dialog_deadzone_title);
        alertBuild.setMessage(R.string.dialog_deadzone_finished);

        AlertDialog dialog = alertBuild.show();

        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.START);

        int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = dialog.findViewById(alertTitleId);
        if (alertTitle != null) alertTitle.setGravity(Gravity.START);
        dialog.setCanceledOnTouchOutside(true);

        // Dismisses the finish dialog after 5000 ms; ticks every 1000 ms do nothing, and an
        // earlier tap outside closes it too.
        new CountDownTimer(5000, 1000)
        {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                dialog.dismiss();
            }

        }.start();
    }

    /*
     *	BIND MODULE SERVICE
     */
    private void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running. bBound is set at once, before
        // onServiceConnected, so an unbind is possible even if the connection never arrived.
        WrapperKlasse.getCtx().bindService(new Intent(getContext(), Coverage.class), mConnection, Context.BIND_AUTO_CREATE);
        bBound = true;
    }

    private void doUnbindService()
    {
        // Besides unbinding, clears "CoverageServiceStarted", which onServiceConnected sets to
        // true.
        SharedPreferences preferences = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // unbindService throws IllegalArgumentException for a connection that is not bound. bBound
        // records that this page's connection was bound, connected yet or not, so the unbind runs
        // only once per bind.
        if(bBound)
        {
            WrapperKlasse.getCtx().unbindService(mConnection);
            bBound = false;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("CoverageServiceStarted",false);
            editor.apply();
        }
    }

    /*
     *	MODULE CONNECTION
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Runs on every bind, including a rebind after the view is recreated, so the handlers here
        // always point at the current page instance.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // "RESTORE" SERVICE / INSTANCE
            mCoverage = ((Coverage.LocalBinder) service).getService();

            //RESET THREADCOUNTER
            mCoverage.resetThreadCounter();

            // PASS HANDLERS
            mCoverage.setHandler(new Handler(new IncomingHandlerCallback()), new Handler(new IncomingHandlerInfoCallback()));
            mCoverage.setClass(HomeActivity.class);
            // A running service keeps its own track ID; this is read first so the replay below
            // uses the track in progress.
            mTrackID = mCoverage.getTrackID();

            if (!mCoverage.isRunning())
            {
                // START COVERAGE PROCESS
                mTrackID = "" + System.currentTimeMillis();
                Intent intent = new Intent(getContext(),Coverage.class);
                intent.putExtra("min_time", 1 * 1000);
                intent.putExtra("min_accuracy", mMinAccuracy);
                intent.putExtra("min_distance", 1);
                intent.putExtra("min_distance_deadzone", 1);
                intent.putExtra("app_track", "");
                intent.putExtra("app_track_id", mTrackID);
                intent.putExtra("app_version", "2.2.4");
                intent.putExtra("service", 102);
                intent.putExtra("app_icon", R.drawable.ic_status_bar);
                intent.putExtra("app_action_icon", R.mipmap.ic_launcher);
                intent.putExtra("app_action_text", getResources().getString(R.string.deadzone_measurement_stop));
                intent.putExtra("app_action_fragment", 1);
                intent.putExtra("app_intent_class", HomeActivity.class.getName());

                // Android O and later require startForegroundService for a service started this
                // way; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    WrapperKlasse.getCtx().startForegroundService(intent);
                else
                    WrapperKlasse.getCtx().startService(intent);
            }
            SharedPreferences preferences = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("CoverageServiceStarted", true);
            editor.apply();

            KYDatabase mDatabaseCoverage = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "coverage");
            // Loads the stored points of the current track ordered by timestamp, so a rebuilt page
            // redraws the pins and counts recorded so far.
            List<LinkedHashMap<String, String>> coverage = mDatabaseCoverage.select("track_id=" + mTrackID, "timestamp", 0);

            // No stored rows means a fresh track: the default bounds zoom stays enabled and the
            // camera is left alone.
            if (coverage.size() <= 0) return;

            bZoomingGermany = false;

            LatLng savePosition = null;
            for (LinkedHashMap<String, String> element : coverage)
            {
                // A row is drawn only if longitude, latitude, category and MNC are all present and
                // not the string "null"; a point at exactly 0,0 is then skipped as well.
                if (element.get("app_longitude") != null && element.get("app_latitude") != null && element.get("app_access_category") != null && element.get("app_operator_sim_mnc") != null && !element.get("app_longitude").equals("null") && !element.get("app_latitude").equals("null") && !element.get("app_access_category").equals("null") && !element.get("app_operator_sim_mnc").equals("null"))
                {
                    savePosition = new LatLng(Double.parseDouble(element.get("app_latitude")), Double.parseDouble(element.get("app_longitude")));
                    if (savePosition.latitude != 0 || savePosition.longitude != 0) {
                        sortingCategory(element.get("app_access_category"), element.get("app_operator_sim_mnc"), savePosition);
                    }
                }
            }
            // Centres at zoom 16 on the last row that passed the field check. Example: rows 4G,
            // 4G, 3G give counts 4G=2 and 3G=1, and the camera sits on the 3G point.
            if (savePosition != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(savePosition, 16));
        }

        public void onServiceDisconnected(ComponentName className)
        {
            mCoverage = null;
        }
    };

    /*
     *	FINISH COVERAGE MEASUREMENT AND SAVE TRACK
     */
    private final View.OnClickListener handleClickMeasurementStart = new View.OnClickListener()
    {
        // Ends the measurement: with no counted points it returns straight to the start tab,
        // otherwise it asks for a track name before saving.
        public void onClick(View v)
        {
            // INITIAL START OR NO COUNT DOES NOT SHOW VERLAUF
            if (((Objects.requireNonNull(counter.get("unknown"))).intValue() == 0) && ((Objects.requireNonNull(counter.get("2G"))).intValue() == 0) && ((Objects.requireNonNull(counter.get("3G"))).intValue() == 0) && ((Objects.requireNonNull(counter.get("4G"))).intValue() == 0) && ((Objects.requireNonNull(counter.get("5G"))).intValue() == 0))
            {
                stopMap(new FirstTab(), "firstTab", "Start");
                showDialog();
                return;
            }

            Database mDatabaseMeta = new Database(WrapperKlasse.getCtx(), "measurements", "meta");
            KYDatabase mDatabaseCoverage = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "coverage");

            // The default name is the title string plus the number of coverage entries in the meta
            // table, e.g. a count of 3 gives the title followed by " 3".
            mTrackName = getResources().getString(R.string.deadzone_title) + " " + mDatabaseMeta.getCount("coverage");
            // Reads the track ID from the bound service, so mCoverage must be connected when the
            // button is pressed.
            mTrackID = mCoverage.getTrackID();

            final EditText input = new EditText(v.getContext());
            input.setText(mTrackName);

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(getResources().getString(R.string.coverage_detail_save));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(getResources().getString(R.string.coverage_detail_save_info));
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.coverage_detail_button_save), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Takes the first row of the track's aggregate query; its start and end
                    // timestamps, counts and sent flag are copied into the meta row whose fkey is
                    // the track ID.
                    Cursor cursor = mDatabaseCoverage.selectCoverage("coverage.track_id='" + mTrackID + "'", "coverage.track_id", "coverage.track_id", 0);
                    LinkedHashMap<String, String> meta = mDatabaseCoverage.convertCursor(cursor).get(0);
                    String m_Text = input.getText().toString();

                    // An empty name leaves the meta row untouched, but the page still stops and
                    // opens the result page.
                    if(!m_Text.equals(""))
                    {
                        ContentValues values = new ContentValues();
                        values.put("name", m_Text);
                        values.put("timestamp",meta.get("timestamp_start"));
                        values.put("timestamp_end",meta.get("timestamp_end"));
                        values.put("count_all",meta.get("count_all"));
                        values.put("count_filtered",meta.get("count_filtered"));
                        values.put("sent",meta.get("sent"));
                        mDatabaseMeta.update(values, "fkey='" + mTrackID + "'");
                    }

                    stopMap(new ResultPage(), "thirdTab", "Verlauf");
                    WrapperKlasse.setResultTestcase(2);
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    };

    /*
     *	PROCESS INFO DATA FROM MODULE
     */
    class IncomingHandlerInfoCallback implements Handler.Callback
    {
        /**
         * Handles status messages from the service; returning true marks each message as consumed,
         * and any exception, such as a missing key, is only logged.
         */
        public boolean handleMessage(Message msg)
        {
            try
            {
                JSONObject obj = (JSONObject)msg.obj;

                // Messages arriving after the fragment lost its context are dropped, since the
                // branches below use resources and views.
                if (mView == null || getContext() == null)
                    return true;

                if (obj.has("warning"))
                {

                    switch(obj.getString("warning"))
                    {
                        case "info":
                        {
                            boolean isShown = obj.getBoolean("show");

                            // The service reports the dialog as not to be shown; the startup
                            // dialog is dismissed only if this page created it.
                            if(!isShown)
                            {
                                if(bCoverageShowInfoDialog)
                                    dialog.dismiss();
                                bCoverageShowInfoDialog = false;
                            }
                            break;
                        }
                        case "gps":
                        {
                            txtInfo  = mView.findViewById(R.id.geoaccuracy);
                            txtInfo.setText(getResources().getString(R.string.deadzone_geo_accuracy, mMinAccuracy));
                            txtInfo.setVisibility(View.VISIBLE);
                            break;
                        }
                        case "wifi":
                        {
                            txtInfo  = mView.findViewById(R.id.geoaccuracy);
                            txtInfo.setText(getResources().getString(R.string.deadzone_wifi_connected));
                            txtInfo.setVisibility(View.VISIBLE);
                            break;
                        }
                        case "airplane":
                        {
                            txtInfo  = mView.findViewById(R.id.geoaccuracy);
                            txtInfo.setText(getResources().getString(R.string.deadzone_airplane_active));
                            txtInfo.setVisibility(View.VISIBLE);
                            break;
                        }
                        // Hides the warning line; the other branches reuse the same view with a
                        // GPS accuracy, Wi-Fi or airplane mode text.
                        case "no":
                        {
                            txtInfo.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.warning(TAG, e);
            }
            return true;
        }
    }

    /*
     *	PROCESS  DATA FROM MODULE
     */
    class IncomingHandlerCallback implements Handler.Callback
    {
        /**
         * Handles one measured point from the service; messages without either coordinate key are
         * only printed.
         */
        public boolean handleMessage(Message msg)
        {
            try
            {
                final JSONObject obj = (JSONObject)msg.obj;

                mTool.printJSONObject(obj);

                if (obj.has("app_latitude") || obj.has("app_longitude"))
                {
                    bZoomingGermany = false;

                    // Either coordinate key enters this branch, but both are read; a missing one
                    // throws JSONException, which is caught and logged so no pin is drawn.
                    LatLng tmpLocation = new LatLng(obj.getDouble("app_latitude"), obj.getDouble("app_longitude"));

                    if (bAutoFollowLocation)
                    {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLocation, 16));
                    }
                    // The category and MNC must also be present, otherwise getString throws and
                    // the point is skipped after the camera already moved.
                    sortingCategory(obj.getString("app_access_category"), obj.getString("app_operator_sim_mnc"), tmpLocation);
                }
            }
            catch(Exception e)
            {
                Log.warning(TAG, e);
            }
            return true;
        }
    }

    /**
     * Increments the category's counter, shows the new total in its label and adds a pin titled
     * with the category, using the provider mapped from the MNC as snippet. The category must be a
     * key of txt and pin; otherwise the counter is raised but the label or icon lookup throws.
     */
    private void sortingCategory(String app_access_category, String app_operator_sim_mnc, LatLng tmpLocation)
    {
        counter.putIfAbsent(app_access_category,new AtomicLong(0));
        Objects.requireNonNull(counter.get(app_access_category)).incrementAndGet();
        // Concatenation uses AtomicLong.toString, so the label shows the plain count, e.g. "2".
        txt.get(app_access_category).setText("" + counter.get(app_access_category));

        //TODO: ONLY SHOW DEADZONE PINS?
        mMap.addMarker(new MarkerOptions().position(tmpLocation).title(app_access_category).snippet((mTool.mappingProvider(app_operator_sim_mnc))).icon(BitmapDescriptorFactory.fromResource(Objects.requireNonNull(pin.get(app_access_category)))));
    }

    /**
     * Required by FocusedFragment; this page does nothing when shown.
     */
    @Override
    public void onDisplayView() {

    }
}
