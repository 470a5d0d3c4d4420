/*
 * Once started with the page's extras, onStartCommand opens the coverage and meta tables with
 * every column typed TEXT, writes this track's meta row, registers mLocationListener for GPS and
 * posts mStatusCheck on the main looper. Each fix updates bAccuracyReached, and accurate fixes go
 * through storePoint into the table and, as JSON, to the data handler. checkStatus runs after
 * every fix and every lMinTime ms and forwards only changed warnings to the info handler. A page
 * reaches the service through LocalBinder and connects with setHandler, setClass and
 * resetThreadCounter. onStopCommand, which onDestroy also runs, removes the listener, the status
 * check and the foreground state.
 */
package com.priralia.moduleCoverage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.priralia.moduleCommon.Database;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that records a coverage track. Every GPS fix within the minimum accuracy
 * becomes a row in measurements.coverage, tagged with the mobile access technology of that moment,
 * and is passed to the bound page. A status check tells the page whether airplane mode, GPS or
 * Wi-Fi spoil the measurement.
 */
public class Coverage extends Service
{
    private static final String TAG = "Coverage";
    /**
     * Channel id shared by the channel created on Android O and later and by the notification
     * builder.
     */
    private static final String CHANNEL_ID = "coverage";

    // Names of TelephonyManager.NETWORK_TYPE_* 0..20, stored as app_access
    private static final String[] ACCESS_NAMES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};

    /**
     * Column layout of measurements.coverage; storePoint fills every column except "id" and always
     * stores "sent" as "false".
     */
    private static final String[] COVERAGE_COLUMNS = {"id", "track_id", "app_geo_timestamp", "app_access_id", "app_mode", "app_access_category", "app_operator_sim_mnc", "app_latitude", "app_longitude", "app_accuracy", "app_access", "app_version", "client_os", "client_os_version", "app_manufacturer", "app_manufacturer_version", "timestamp", "sent"};
    /**
     * Column layout of measurements.meta; the row written by onStartCommand fills every column
     * except "id" and "name".
     */
    private static final String[] META_COLUMNS = {"id", "ftable", "fkey", "sent", "deleted", "name", "timestamp", "app_mode", "timestamp_end", "count_all", "count_filtered"};

    private final IBinder mBinder = new LocalBinder();
    /**
     * Bound to the main looper, so mStatusCheck runs on the main thread whichever thread posts it.
     */
    private final Handler mStatusHandler = new Handler(Looper.getMainLooper());

    private LocationManager mLocationManager;
    private TelephonyManager mTelephonyManager;
    private Database mDatabaseCoverage;
    /**
     * Both handlers stay null until setHandler; storePoint and sendInfo send nothing while they
     * are null.
     */
    private Handler mHandlerData;
    private Handler mHandlerInfo;
    /**
     * When null, buildNotification falls back to the "app_intent_class" extra.
     */
    private Class<?> mClass;

    /**
     * Written as fkey of the meta row and as track_id of every coverage row, which links the two
     * tables.
     */
    private String mTrackID = "";
    private String sAppVersion = "";
    /**
     * The empty value equals none of the four warnings, so the first check after a start or reset
     * always sends one.
     */
    private String sLastWarning = "";
    /**
     * Largest accepted fix accuracy in metres, from "min_accuracy" (default 50).
     */
    private int iMinAccuracy;
    /**
     * Serves both as the GPS minimum interval and as the period of mStatusCheck.
     */
    private long lMinTime;
    /**
     * Only the value 0 matters: the point that finds it sends the "info" message.
     */
    private int iThreadCounter = 0;
    /**
     * False until the first accurate fix, so checkStatus reports "gps" until then.
     */
    private boolean bAccuracyReached = false;
    /**
     * Guards stopForeground so it runs once per track.
     */
    private boolean bRunning = false;

    /**
     * Binder handed to the page; it gives direct access to this service.
     */
    public class LocalBinder extends Binder
    {
        public Coverage getService()
        {
            return Coverage.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Starts a track from the page's extras: notification, meta row, GPS updates and status check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getStringExtra yields null for a missing extra, and that null becomes the key of this
        // track.
        mTrackID = intent.getStringExtra("app_track_id");
        sAppVersion = intent.getStringExtra("app_version");
        lMinTime = intent.getIntExtra("min_time", 1000);
        iMinAccuracy = intent.getIntExtra("min_accuracy", 50);
        int iMinDistance = intent.getIntExtra("min_distance", 1);

        // buildNotification reads mClass, so setClass must run before this start for the
        // notification to open that class.
        startForeground(intent.getIntExtra("service", 102), buildNotification(intent));

        // COVERAGE TABLE AND META ROW OF THIS TRACK
        mDatabaseCoverage = new Database(this, "measurements", "coverage");
        // Typed columns, so "track_id=<number>" and "app_access_id=0" match the text values stored
        mDatabaseCoverage.createDB(columns(COVERAGE_COLUMNS));

        Database mDatabaseMeta = new Database(this, "measurements", "meta");
        mDatabaseMeta.createDB(columns(META_COLUMNS));

        // No name yet: the result list shows the track only after the page saves it with a name
        String sNow = "" + System.currentTimeMillis();
        LinkedHashMap<String, String> meta = new LinkedHashMap<>();
        meta.put("ftable", "coverage");
        meta.put("fkey", mTrackID);
        meta.put("sent", "false");
        meta.put("deleted", "false");
        meta.put("timestamp", sNow);
        meta.put("app_mode", "WWAN");
        meta.put("timestamp_end", sNow);
        meta.put("count_all", "0");
        meta.put("count_filtered", "0");
        mDatabaseMeta.insert(meta);

        // Per-track reset: otherwise a restart inherits the last track's accuracy flag and
        // warning, and the changed-warning test could hold back the first warning.
        bAccuracyReached = false;
        sLastWarning = "";
        bRunning = true;

        // Updates arrive at most every lMinTime ms and after iMinDistance metres; onStartCommand
        // runs on the main thread, so callbacks arrive on the main looper.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, lMinTime, iMinDistance, mLocationListener);
        // Posted at once, so the page learns the state right after the start; mStatusCheck then
        // reschedules itself.
        mStatusHandler.post(mStatusCheck);

        // A killed service is not recreated, so a track starts only from an explicit start
        // carrying its extras.
        return START_NOT_STICKY;
    }

    /**
     * Ends the track: no more GPS updates or status checks, and the notification goes.
     */
    public void onStopCommand()
    {
        mStatusHandler.removeCallbacks(mStatusCheck);
        mLocationManager.removeUpdates(mLocationListener);
        // A second call, such as onDestroy after an explicit stop, skips stopForeground but still
        // repeats the removals.
        if (bRunning)
        {
            stopForeground(true);
        }
        bRunning = false;
    }

    @Override
    public void onDestroy()
    {
        onStopCommand();
        super.onDestroy();
    }

    /**
     * A newly bound page starts from scratch: it gets the current warning and the "info" message
     * again.
     */
    public void resetThreadCounter()
    {
        // The next stored point finds 0 and sends "info"; the empty warning makes the next
        // checkStatus resend the current one.
        iThreadCounter = 0;
        sLastWarning = "";
    }

    public void setHandler(Handler data, Handler info)
    {
        mHandlerData = data;
        mHandlerInfo = info;
    }

    /**
     * Activity the notification opens.
     */
    public void setClass(Class<?> cls)
    {
        mClass = cls;
    }

    public String getTrackID()
    {
        return mTrackID;
    }

    public boolean isRunning()
    {
        return bRunning;
    }

    /*
     *	GPS FIXES
     */
    private final LocationListener mLocationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // With the default limit 50, a fix of 35 m is stored, while one of 60 m is dropped and
            // sets the flag false.
            bAccuracyReached = location.getAccuracy() <= iMinAccuracy;
            if (bAccuracyReached)
            {
                storePoint(location);
            }
            // Runs on every fix, including a dropped one, so an accuracy change shows at once
            // rather than at the next periodic check.
            checkStatus();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            checkStatus();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            checkStatus();
        }
    };

    /**
     * Writes one coverage row and sends its position and category to the page.
     */
    private void storePoint(Location location)
    {
        // Read once per point, so the type, its category and its name in the row come from the
        // same reading.
        int iType = getAccessType();
        String sCategory = getAccessCategory(iType);
        String sMnc = getSimMnc();

        LinkedHashMap<String, String> row = new LinkedHashMap<>();
        row.put("track_id", mTrackID);
        row.put("app_geo_timestamp", "" + location.getTime());
        row.put("app_access_id", "" + iType);
        // Wi-Fi is sampled per point, so one track can mix "WIFI" and "WWAN" rows.
        row.put("app_mode", new Tool().isWifi(this) ? "WIFI" : "WWAN");
        row.put("app_access_category", sCategory);
        row.put("app_operator_sim_mnc", sMnc);
        row.put("app_latitude", "" + location.getLatitude());
        row.put("app_longitude", "" + location.getLongitude());
        row.put("app_accuracy", "" + location.getAccuracy());
        // Range check before indexing: 13 gives "LTE", 20 gives "NR", and any value outside 0..20
        // gives "UNKNOWN" instead of an exception.
        row.put("app_access", iType >= 0 && iType < ACCESS_NAMES.length ? ACCESS_NAMES[iType] : "UNKNOWN");
        row.put("app_version", sAppVersion);
        row.put("client_os", "Android");
        row.put("client_os_version", Build.VERSION.RELEASE);
        row.put("app_manufacturer", Build.MANUFACTURER);
        row.put("app_manufacturer_version", Build.MODEL);
        row.put("timestamp", "" + System.currentTimeMillis());
        row.put("sent", "false");
        mDatabaseCoverage.insert(row);

        // The first point for a page closes its start-up info dialog
        if (iThreadCounter++ == 0)
        {
            sendInfo("info", false);
        }

        try
        {
            JSONObject obj = new JSONObject();
            obj.put("app_latitude", location.getLatitude());
            obj.put("app_longitude", location.getLongitude());
            obj.put("app_access_category", sCategory);
            obj.put("app_operator_sim_mnc", sMnc);
            // The handler gets what 0 with the JSON as obj; without a handler the point is stored
            // but not shown.
            if (mHandlerData != null)
            {
                mHandlerData.obtainMessage(0, obj).sendToTarget();
            }
        }
        catch (JSONException e)
        {
            Log.warning(TAG, e);
        }
    }

    /*
     *	STATUS CHECK, REPEATED EVERY min_time MS WHILE RUNNING
     */
    private final Runnable mStatusCheck = new Runnable()
    {
        @Override
        public void run()
        {
            // Checks first, then schedules the next run; only removeCallbacks in onStopCommand
            // ends the chain.
            checkStatus();
            mStatusHandler.postDelayed(this, lMinTime);
        }
    };

    /**
     * Sends the warning that applies now, if it differs from the last one sent.
     */
    private void checkStatus()
    {
        String sWarning;
        // The order sets priority: with airplane mode and Wi-Fi both on, only "airplane" is sent.
        if (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
        {
            sWarning = "airplane";
        }
        else if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !bAccuracyReached)
        {
            sWarning = "gps";
        }
        else if (new Tool().isWifi(this))
        {
            sWarning = "wifi";
        }
        else
        {
            sWarning = "no";
        }

        // "no" is sent with show false, so the page can hide the previous warning.
        if (!sWarning.equals(sLastWarning))
        {
            sLastWarning = sWarning;
            sendInfo(sWarning, !sWarning.equals("no"));
        }
    }

    private void sendInfo(String warning, boolean show)
    {
        // checkStatus has already stored the warning when nothing is sent here; resetThreadCounter
        // clears it so a newly bound page still receives it.
        if (mHandlerInfo == null)
        {
            return;
        }
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("warning", warning);
            obj.put("show", show);
            mHandlerInfo.obtainMessage(0, obj).sendToTarget();
        }
        catch (JSONException e)
        {
            Log.warning(TAG, e);
        }
    }

    /**
     * Data network type (TelephonyManager.NETWORK_TYPE_*); unknown without READ_PHONE_STATE.
     */
    private int getAccessType()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return mTelephonyManager.getDataNetworkType();
            return mTelephonyManager.getNetworkType();
        }
        catch (SecurityException e)
        {
            Log.warning(TAG, e);
            // A denied permission becomes type 0, which storePoint turns into "UNKNOWN".
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    private static String getAccessCategory(int type)
    {
        int generation = new Tool().getGeneration(type);
        // Generation 0 becomes "unknown"; any other n becomes "nG", e.g. 4 gives "4G".
        return generation == 0 ? "unknown" : generation + "G";
    }

    /**
     * MNC part of the SIM operator (MCC + MNC), e.g. "26201" gives "01"; "0" without a SIM.
     */
    private String getSimMnc()
    {
        String sOperator = mTelephonyManager.getSimOperator();
        // The first three digits are the MCC, so null or three characters or fewer leave no MNC.
        if (sOperator == null || sOperator.length() <= 3)
        {
            return "0";
        }
        return sOperator.substring(3);
    }

    /**
     * Ongoing notification; a tap or its action opens the app on the coverage page.
     */
    private android.app.Notification buildNotification(Intent intent)
    {
        CharSequence sLabel = getApplicationInfo().loadLabel(getPackageManager());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance keeps the notification silent; creating an existing channel again
            // changes nothing, so this can run on every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, sLabel, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Intent open = new Intent();
        if (mClass != null)
            open.setClass(this, mClass);
        else
            open.setClassName(this, intent.getStringExtra("app_intent_class"));
        open.putExtra("app_action_fragment", intent.getIntExtra("app_action_fragment", 1));
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int iFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            iFlags |= PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT: a later start replaces the extras of the
        // earlier pending intent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, iFlags);

        // The tap and the action button share one pending intent, and both icons default to the
        // app icon.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(intent.getIntExtra("app_icon", getApplicationInfo().icon))
                .setContentTitle(sLabel)
                .setContentIntent(pending)
                .setOngoing(true)
                .addAction(intent.getIntExtra("app_action_icon", getApplicationInfo().icon), intent.getStringExtra("app_action_text"), pending)
                .build();
    }

    /**
     * Every value, numbers included, is stored as text.
     */
    private static LinkedHashMap<String, String> columns(String[] names)
    {
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        for (String name : names)
        {
            cols.put(name, "TEXT");
        }
        return cols;
    }
}
