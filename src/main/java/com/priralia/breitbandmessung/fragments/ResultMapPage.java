/*
 * Shows stored results on a Google map in one of two modes picked by the "bDatabase" argument:
 * "speed" puts every located speed measurement on the map as a marker with a custom info window,
 * and "coverage" shows the points of the track given by "bCurrentID" with per-category counts and
 * filter buttons. onCreateView inflates the layout for the mode, starts the MapView and asks for
 * the map, so onMapReady fills it later, and only when a location permission is granted. In
 * coverage mode setListView rebuilds the markers, the per-category counters and the bounds
 * builder, which the filter buttons and the map-loaded callback then use to fit the camera. The
 * fragment's lifecycle callbacks are passed on to the MapView.
 */
package com.priralia.breitbandmessung.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.KYDatabase;
import com.priralia.speedtest.WrapperKlasse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultMapPage extends Fragment implements OnMapReadyCallback, FocusedFragment
{
    //region global Veriables
    private static final String TAG = "ResultMapPage";

    /**
     * Root view inflated for the current mode; the info window adapters and setListView look up
     * their child views and context through it.
     */
    private View mView;

    private Tool mTool = new Tool();
    private GoogleMap mMap;
    /**
     * mDatabase selects the mode ("speed" or "coverage"); mCurrentID is a measurement hash in
     * speed mode and a track id in coverage mode.
     */
    private String mDatabase, mCurrentID;
    /**
     * Rows from the database, each a column-name-to-string map; setListView walks them again on
     * every filter change.
     */
    private ArrayList<LinkedHashMap<String, String>> resultsDB;
    /**
     * Links each speed marker to its database row so the info window adapter can find that row's
     * values from the marker it is given.
     */
    private HashMap<Marker, LinkedHashMap> eventMarkerMap;
    private MapView mMapView;
    private Button b2g, b3g, b4g, b5g, bAll, bNc;
    private LatLngBounds.Builder builder;
    /**
     * Points included in builder since setListView last made it; build() throws while there are
     * none.
     */
    private int builderPoints;
    /**
     * Number of points per access category ("unknown", "2G" to "5G", or any other category found),
     * counted over every located point whatever the filter.
     */
    private ConcurrentMap<String, AtomicLong> counter;
    /**
     * Access category mapped to the drawable id of its pin icon.
     */
    private HashMap<String, Integer> pin;
    /**
     * Access category mapped to the label that shows its count.
     */
    private HashMap<String, TextView> txt;

    /**
     * Minimum accuracy value that appears in the info dialog text; 50 unless the stored config
     * sets "coverage_min_accuracy".
     */
    int mMinAccuracy = 50;

    /**
     * Rates are shown with one decimal place, e.g. 52300000 / 1000000 becomes "52.3".
     */
    final DecimalFormat dfTab = new DecimalFormat("0.0");
    /**
     * Ping is rounded to a whole number, e.g. 23.6 becomes "24".
     */
    final DecimalFormat dfTabPing = new DecimalFormat("0");

    //endregion

    //region Override Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Both arguments must be set by the caller; mDatabase is compared against the mode names
        // below.
        mDatabase = this.getArguments().getString("bDatabase");
        mCurrentID = this.getArguments().getString("bCurrentID");

        mTool.printOutput("mDatabase: " + mDatabase);
        mTool.printOutput("mCurrentID: " + mCurrentID);

        // Each mode has its own layout, and both layouts must contain a view with the id mapView.
        if (mDatabase.equals("speed")) {
            mView = inflater.inflate(R.layout.layout_map, container, false);
        }

        if (mDatabase.equals("coverage")) {
            mView = inflater.inflate(R.layout.layout_result_coverage_map, container, false);
        }

        mMapView = null;
        mMapView = mView.findViewById(R.id.mapView);

        // A MapView has to get onCreate, and later the other lifecycle calls, from its host; the
        // saved state lets it restore its camera.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            MapsInitializer.initialize(WrapperKlasse.getCtx());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Map setup goes on in onMapReady once the map is ready, so markers cannot be added here.
        mMapView.getMapAsync(this);
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setTitle("Karte");

        SharedPreferences prefs = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // "-" stands for no stored config; in that case, or when the JSON cannot be read or lacks
        // the key, mMinAccuracy keeps its default.
        String prefJsonData = prefs.getString("config", "-");
        if (!prefJsonData.equals("-")) {
            try {
                JSONObject temp = new JSONObject(prefJsonData);
                mMinAccuracy = temp.getInt("coverage_min_accuracy");
            } catch (JSONException e) {
                Log.warning(TAG, e);
            }
        }

        return mView;
    }

    @Override
    public void onResume() {
        // The MapView is started here again each time the fragment resumes, because its lifecycle
        // only follows the calls it is given.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * DEFINE MAP SETTINGS.
     *
     * Needs location permission; then shows either the speed measurements or the coverage points.
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = null;
        mMap = googleMap;

        // setMyLocationEnabled needs one of the two location permissions, so without both the
        // method returns early and the map stays empty, showing no markers and no location layer.
        if (ActivityCompat.checkSelfPermission(WrapperKlasse.getCtx(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(WrapperKlasse.getCtx(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);

        // Only one of the two displays runs, depending on the mode set in onCreateView.
        if (mDatabase.equals("speed")) {
            displayMeasurement();
        }

        if (mDatabase.equals("coverage")) {
            displayCoverage();
        }

        // Hides the map toolbar that would otherwise appear when a marker is tapped; this line is
        // only reached when permission was granted.
        mMap.getUiSettings().setMapToolbarEnabled(false);

    }


    /**
     * displayMeasurement
     *
     * Adds a marker for every speed measurement with a location. The marker of the measurement
     * matching mCurrentID gets the camera and shows its info window.
     */

    private void displayMeasurement()
    {
        // Loads every stored speed measurement ordered by timestamp.
        KYDatabase database = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "speed");
        resultsDB = database.selectAll("timestamp", 0);

        if (resultsDB.size() <= 0) {
            return;
        }

        // The adapter builds the whole info window from the row stored in eventMarkerMap, so that
        // map has to be filled before any marker is tapped.
        mMap.setInfoWindowAdapter(mInfoWindowAdapter);
        mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
        eventMarkerMap = new HashMap();

        for (LinkedHashMap<String, String> point : resultsDB) {

            // Rows whose coordinates are absent or stored as the text "null" are skipped, since
            // parseDouble would fail on them.
            if (point.get("app_longitude") != null && point.get("app_latitude") != null && !point.get("app_longitude").equals("null") && !point.get("app_latitude").equals("null")) {
                double lat = Double.parseDouble(Objects.requireNonNull(point.get("app_latitude")));
                double lon = Double.parseDouble(Objects.requireNonNull(point.get("app_longitude")));

                BitmapDescriptor icon = null;
                LatLng startPoint = new LatLng(lat, lon);

                // A position of exactly 0,0 is taken as having no real fix and gets no marker.
                if (!(startPoint.latitude == 0.0 && startPoint.longitude == 0.0)) {
                    // WiFi measurements pass "0", which no case in getMarkerByCarrierCode matches,
                    // so they get the plain dot; mobile ones pass the SIM operator code.
                    icon = getMarkerByCarrierCode(point.get("app_mode").equals("WIFI") ? "0" : point.get("app_operator_sim"));

                    Marker mTabMarker = mMap.addMarker(new MarkerOptions().position(startPoint).title(point.get("measName")).icon(icon));
                    eventMarkerMap.put(mTabMarker, point);

                    // When this marker belongs to the measurement the page was opened for, the
                    // camera centres on it at zoom 13 and its info window opens without a tap.
                    if (point.get("measurement_hash").equals("" + mCurrentID)) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 13));
                        mTabMarker.showInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * displayCoverage
     *
     * Shows the coverage points of the current track and sets up the category filter buttons.
     * Buttons of empty categories are greyed out and not clickable.
     */

    private void displayCoverage()
    {
        KYDatabase database = new KYDatabase(WrapperKlasse.getCtx(), "measurements", "coverage");
        // Loads only the points of the track in mCurrentID, ordered by timestamp.
        resultsDB = database.select("track_id=" + mCurrentID, "timestamp", 0);

        if (resultsDB.size() <= 0) {
            return;
        }

        // This first pass with "all" draws every point and fills counter, which the button checks
        // below read, so it has to run before them.
        setListView("all");


        mMap.setInfoWindowAdapter(mInfoWindowAdapterCoverage);
        // The camera is fitted only after the map has loaded, once the view has the size that a
        // bounds update needs.
        mMap.setOnMapLoadedCallback(mOnMapLoadedCallback);
        mMap.setOnCameraMoveStartedListener(mOnCameraMoveStartedListener);

        bAll = mView.findViewById(R.id.buttonAll);
        bAll.setOnClickListener(mOnClickListener);

        bNc = mView.findViewById(R.id.buttonNC);
        bNc.setOnClickListener(mOnClickListener);
        // A category with no points gets a greyed label and stops taking clicks, so it cannot be
        // picked as a filter.
        if (counter.get("unknown").intValue() == 0) {
            bNc.setTextColor(getResources().getColor(R.color.breitbandmessung_g2));
            bNc.setClickable(false);
        }

        b2g = mView.findViewById(R.id.button2G);
        b2g.setOnClickListener(mOnClickListener);
        if (counter.get("2G").intValue() == 0) {
            b2g.setTextColor(getResources().getColor(R.color.breitbandmessung_g2));
            b2g.setClickable(false);
        }

        b3g = mView.findViewById(R.id.button3G);
        b3g.setOnClickListener(mOnClickListener);
        if (counter.get("3G").intValue() == 0) {
            b3g.setTextColor(getResources().getColor(R.color.breitbandmessung_g2));
            b3g.setClickable(false);
        }

        b4g = mView.findViewById(R.id.button4G);
        b4g.setOnClickListener(mOnClickListener);
        if (counter.get("4G").intValue() == 0) {
            b4g.setTextColor(getResources().getColor(R.color.breitbandmessung_g2));
            b4g.setClickable(false);
        }

        b5g = mView.findViewById(R.id.button5G);
        b5g.setOnClickListener(mOnClickListener);
        if (counter.get("5G").intValue() == 0) {
            b5g.setTextColor(getResources().getColor(R.color.breitbandmessung_g2));
            b5g.setClickable(false);
        }

        LinearLayout button = mView.findViewById(R.id.infoButton);
        // The info button opens a dialog whose message includes mMinAccuracy.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext());
                builder.setTitle(getResources().getString(R.string.error_title_wifi_results));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(getResources().getString(R.string.error_message_wifi_results, mMinAccuracy));

                builder.setPositiveButton(getString(R.string.app_plan_info_ok), null);

                // show() creates the dialog's views, so the message and title text views can only
                // be found after it.
                AlertDialog alertDialog = builder.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.START);
                // The title view is looked up by its platform resource name and may not exist,
                // hence the null check before setting its gravity.
                TextView txt = alertDialog.findViewById(mView.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
                if (txt != null) txt.setGravity(Gravity.START);
                // The dialog closes only through its OK button.
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });
    }

    //endregion


    //region OnClickListener

    /**
     * coverage onClickListener
     * change background color, display filtered category
     */

    View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        // All six buttons go back to the inactive background before the tapped one is marked, so
        // only one ever looks active.
        public void onClick(View v) {

            // Restore buttons background color
            bAll.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.devider_button_notactive, null));
            bNc.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.devider_button_notactive, null));
            b2g.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.devider_button_notactive, null));
            b3g.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.devider_button_notactive, null));
            b4g.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.devider_button_notactive, null));
            b5g.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.devider_button_notactive, null));

            // Set new button background color
            v.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.devider_button_active, null));

            // Each button rebuilds the map with its category as the filter; "all" shows every
            // point. The counts are computed again but stay the same, because sortingCategory
            // counts before it filters.
            switch (v.getId()) {
                case R.id.buttonAll:
                    setListView("all");
                    break;

                case R.id.buttonNC:
                    setListView("unknown");
                    break;

                case R.id.button2G:
                    setListView("2G");
                    break;

                case R.id.button3G:
                    setListView("3G");
                    break;

                case R.id.button4G:
                    setListView("4G");
                    break;

                case R.id.button5G:
                    setListView("5G");
                    break;
            }

            // Fits the camera to the points that are shown now; it stays where it is if the chosen
            // category has no located point.
            zoomToRange();
        }
    };

    /**
     * coverage camera listener
     * limits the zoom range depending on what moved the camera
     */

    GoogleMap.OnCameraMoveStartedListener mOnCameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener()
    {
        @Override
        public void onCameraMoveStarted(int code) {

            // Gestures and the map's own animations allow zoom levels 5 to 21, while moves made by
            // the app's own camera calls, such as zoomToRange, are held to 5 to 14, so fitting a
            // single point or a tight cluster does not zoom in past 14.
            if (code == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                mMap.setMaxZoomPreference(21);
                mMap.setMinZoomPreference(5);
            } else if (code == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                mMap.setMaxZoomPreference(21);
                mMap.setMinZoomPreference(5);
            } else if (code == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                mMap.setMaxZoomPreference(14);
                mMap.setMinZoomPreference(5);
            }
        }
    };

    /**
     * zoomToRange
     * move the camera to the bounds of all shown points
     */

    private void zoomToRange()
    {
        // A track or category without a located point has no bounds; the camera stays put.
        if (builderPoints == 0) {
            return;
        }

        // Pads the bounds by 100 pixels on each side and animates over 500 ms.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
        mMap.animateCamera(cu, 500, null);
    }

    //endregion

    //region OnMapLoadedCallback

    private final GoogleMap.OnMapLoadedCallback mOnMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            // First fit of the coverage view, run after setListView("all") has filled the builder.
            zoomToRange();
        }
    };

    //endregion


    //region OnInfoWindowClickListener

    /**
     * Clicks on the info window of a marker do nothing.
     */

    private final GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener()
    {
        // Set as the speed map's info window click listener, but it takes no action on a click.
        @Override
        public void onInfoWindowClick(Marker marker) {

        }
    };

    //endregion


    //region InfoWindowAdapter

    /**
     * BALLONE
     * on Measurement tab -> User clicked marker -> Show Ballone
     * mInfoWindowAdapter -> Designe Ballon screen:description -> call block xml view
     */

    private final GoogleMap.InfoWindowAdapter mInfoWindowAdapter = new GoogleMap.InfoWindowAdapter()
    {
        // Ignored by the map because getInfoWindow below always returns a view, which replaces the
        // whole window frame.
        public View getInfoContents(Marker marker) {
            return null;
        }

        public View getInfoWindow(Marker marker) {

            View v = getLayoutInflater().inflate(R.layout.layout_map_marker, null);
            // The row for this marker, stored by displayMeasurement; all values shown below come
            // from it as strings.
            LinkedHashMap<String, String> event = eventMarkerMap.get(marker);

            TextView txtMeasureTitle = v.findViewById(R.id.txtMeasureTitle);
            TextView txtMeasureDate = v.findViewById(R.id.txtMeasureDate);
            TextView txtMeasureDownload = v.findViewById(R.id.txtMeasureDownload);
            TextView txtMeasureUpload = v.findViewById(R.id.txtMeasureUpload);
            TextView txtMeasurePing = v.findViewById(R.id.txtMeasurePing);
            TextView txtMeasureTechnology = v.findViewById(R.id.txtMeasureTechnology);

            TextView lblMeasureCarrier = v.findViewById(R.id.lblMeasureCarrier);
            TextView txtMeasureCarrier = v.findViewById(R.id.txtMeasureCarrier);
            TextView lblMeasureTarif = v.findViewById(R.id.lblMeasureTarif);
            TextView txtMeasureTarif = v.findViewById(R.id.txtMeasureTarif);
            TextView lblMeasureSpeedStep = v.findViewById(R.id.lblMeasureSpeedStep);
            TextView txtMeasureSpeedStep = v.findViewById(R.id.txtMeasureSpeedStep);

            // The stored timestamp is in seconds, while Date expects milliseconds, hence the
            // factor 1000.
            Date currentTime = new Date((Long.parseLong(event.get("timestamp")) * 1000));
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.y H:mm", Locale.GERMAN);

            // A provider of "-" leaves the measurement name alone; otherwise it is added in
            // brackets, e.g. "Home (X)".
            if (event.get("userprovider").equals("-"))
                txtMeasureTitle.setText(event.get("measName"));
            else
                txtMeasureTitle.setText(event.get("measName") + " (" + event.get("userprovider") + ")");

            txtMeasureDate.setText(sdf.format(currentTime));
            // Stored rates are divided by 1000000 before being shown with one decimal place.
            txtMeasureDownload.setText(getString(R.string.marker_result_download, dfTab.format(Double.parseDouble(Objects.requireNonNull(event.get("downloadrate_avg"))) / 1000000)));
            txtMeasureUpload.setText(getString(R.string.marker_result_upload, dfTab.format(Double.parseDouble(Objects.requireNonNull(event.get("uploadrate_avg"))) / 1000000)));

            // A stored ping of exactly "0.0" is shown as "-" instead of a number.
            if (!event.get("ping_avg").equals("0.0"))
                txtMeasurePing.setText(getString(R.string.marker_result_ping, dfTabPing.format(Double.parseDouble(event.get("ping_avg")))));
            else
                txtMeasurePing.setText(getString(R.string.marker_result_ping, "-"));

            // Shows "WiFi" only when app_mode is exactly "WIFI", otherwise the stored access
            // technology.
            txtMeasureTechnology.setText(getString(R.string.marker_result_technology, event.get("app_mode").contentEquals("WIFI") ? "WiFi" : event.get("app_access")));

            // This test ignores case, unlike the one above; WiFi results hide the carrier, plan
            // and speed step rows together with their labels.
            if (!event.get("app_mode").equalsIgnoreCase("WIFI")) {
                txtMeasureCarrier.setText(getString(R.string.marker_result_carrier, event.get("userprovider").contentEquals("") ? "-" : event.get("userprovider")));
                txtMeasureTarif.setText(getString(R.string.marker_result_tarif, !event.get("userplanname").contentEquals("") ? event.get("userplanname") : "-"));
                // The speed step row shows yes when app_nssd_nactive is "0" and no for any other
                // value.
                txtMeasureSpeedStep.setText(getString(R.string.marker_result_speedstep, event.get("app_nssd_nactive").equals("0") ? getString(R.string.map_yes) : getString(R.string.map_no)));
            } else {
                lblMeasureCarrier.setVisibility(View.GONE);
                lblMeasureTarif.setVisibility(View.GONE);
                lblMeasureSpeedStep.setVisibility(View.GONE);
                txtMeasureCarrier.setVisibility(View.GONE);
                txtMeasureTarif.setVisibility(View.GONE);
                txtMeasureSpeedStep.setVisibility(View.GONE);
            }

            return v;
        }
    };

    /**
     * BALLONE CoverageAdapter
     * on Coverage tab -> User clicked marker -> Show Ballone
     * Coverage -> Designe Ballon scree:description
     */

    private final GoogleMap.InfoWindowAdapter mInfoWindowAdapterCoverage = new GoogleMap.InfoWindowAdapter()
    {
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default window frame and puts the view from
            // getInfoContents inside it.
            return null;
        }

        // Builds the content in code: the marker title, which is the access category, in bold and
        // centred, above the snippet that holds the provider name from mappingProvider.
        public View getInfoContents(Marker marker) {

            LinearLayout info = new LinearLayout(mView.getContext());
            info.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(mView.getContext());
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());

            TextView snippet = new TextView(mView.getContext());
            snippet.setText(marker.getSnippet());

            info.addView(title);
            info.addView(snippet);

            return info;
        }
    };

    //endregion


    //region Tools

    /**
     * getMarkerByCarrierCode
     * choose the marker icon by the carrier code (measurement tab)
     */

    private BitmapDescriptor getMarkerByCarrierCode(String MNC)
    {
        // A missing code gets the plain dot, the same icon as any unmatched code.
        if (MNC == null) {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_dot);
        }

        switch (MNC) {

            case "01":
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_dot_tonline);

            case "02":
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_dot_vodafone);

            // Codes "03" and "07" share one icon.
            case "03":
            case "07":
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_dot_otwo);

            default:
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_dot);
        }
    }

    /**
     * sortingCategory
     * Counts every point in its category; shows the point on the coverage map only if it is in the filter category
     *
     * @param jData
     * @param pos
     * @param sortCat
     */

    private void sortingCategory(LinkedHashMap<String, String> jData, LatLng pos, String sortCat)
    {
        // Both stay empty strings if reading the row throws; a key missing from the row gives
        // null.
        String cat = "", mnc = "";

        try {
            cat = jData.get("app_access_category");
            mnc = jData.get("app_operator_sim_mnc");
        } catch (Exception ex) {
            // nothing
        }

        // Categories outside the five preset ones get a counter created on first use.
        counter.putIfAbsent(cat, new AtomicLong(0));
        counter.get(cat).incrementAndGet();
        // The label is rewritten on every increment, so after the loop it shows the final count
        // for the category.
        this.txt.get(cat).setText(counter.get(cat) + "");

        // The point is always counted, but it only gets a marker and joins the camera bounds when
        // it matches the filter or the filter is "all".
        if (sortCat.equals("all") || sortCat.equals(cat)) {
            mMap.addMarker(new MarkerOptions()
                    .position(pos)
                    .title(cat)
                    .snippet(mTool.mappingProvider(mnc))
                    .icon(BitmapDescriptorFactory.fromResource(pin.get(cat))));

            // Adds the point to the bounds that zoomToRange fits, and builderPoints records that
            // the bounds are no longer empty.
            builder.include(new MarkerOptions().position(pos).getPosition());
            builderPoints++;
        }
    }

    /**
     * setListView
     * On coverage tab with/without filter category refresh the view
     *
     * @param sortCat update all or refresh category only
     */

    private void setListView(String sortCat)
    {
        // Every marker is removed, and the bounds, counters and label maps are built from scratch,
        // so nothing from the previous filter carries over.
        mMap.clear();

        builder = new LatLngBounds.Builder();
        builderPoints = 0;
        counter = new ConcurrentHashMap<>();
        txt = new HashMap<>();
        pin = new HashMap<>();

        // The five known categories start at zero, so the button checks in displayCoverage find a
        // counter even when a category has no points.
        counter.putIfAbsent("unknown", new AtomicLong(0));
        counter.putIfAbsent("2G", new AtomicLong(0));
        counter.putIfAbsent("3G", new AtomicLong(0));
        counter.putIfAbsent("4G", new AtomicLong(0));
        counter.putIfAbsent("5G", new AtomicLong(0));

        txt.put("unknown", mView.findViewById(R.id.txtNoCoverage));
        txt.put("2G", mView.findViewById(R.id.txt2G));
        txt.put("3G", mView.findViewById(R.id.txt3G));
        txt.put("4G", mView.findViewById(R.id.txt4G));
        txt.put("5G", mView.findViewById(R.id.txt5G));

        pin.put("unknown", R.drawable.pin_deadzone_unknown);
        pin.put("2G", R.drawable.pin_deadzone_2g);
        pin.put("3G", R.drawable.pin_deadzone_3g);
        pin.put("4G", R.drawable.pin_deadzone_4g);
        pin.put("5G", R.drawable.pin_deadzone_5g);

        // Labels are reset to "0" because sortingCategory only writes the labels of categories
        // that have points.
        txt.get("unknown").setText("0");
        txt.get("2G").setText("0");
        txt.get("3G").setText("0");
        txt.get("4G").setText("0");
        txt.get("5G").setText("0");

        for (LinkedHashMap<String, String> point : resultsDB) {
            // The same location filter as in displayMeasurement: missing, "null" and 0,0 positions
            // are neither shown nor counted.
            if (point.get("app_longitude") != null && point.get("app_latitude") != null && !point.get("app_longitude").equals("null") && !point.get("app_latitude").equals("null")) {
                double lat = Double.parseDouble(point.get("app_latitude"));
                double lon = Double.parseDouble(point.get("app_longitude"));
                LatLng currPoint = new LatLng(lat, lon);
                if (!(currPoint.latitude == 0.0 && currPoint.longitude == 0.0)) {
                    sortingCategory(point, currPoint, sortCat);
                }
            }
        }
    }

    //endregion

    @Override
    public void onDisplayView() {}

}
