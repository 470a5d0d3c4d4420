/*
 * A TestActivity constructs the wrapper, and startTest posts arg1 0 to
 * HandlerMessage.controlHandler. startRtt and startDown end by posting arg1 2 and 3, so each phase
 * runs as its own message on that handler's thread. The ping, download and upload phases each run
 * LibData on a worker thread that runPhase polls. Progress goes to the activity's main handler as
 * numbered HandlerMessage objects, with 99 for a failure and 25 for the end. All state is static:
 * setCtx must come before initStart, and initStart before any phase. Results sit in LibData.res,
 * which fillResult completes before postData sends them and saveData stores them.
 */
package com.priralia.speedtest;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.priralia.breitbandmessung.BuildConfig;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.activities.TestActivity;
import com.priralia.libdata.LibData;
import com.priralia.libdata.result;
import com.priralia.libdata.tool;
import com.priralia.moduleCommon.Http;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Hub between the screens and the measurement library: holds the context, the LibData, the device,
 * plan and user state, runs the test phases on the control handler's thread, and posts, stores and
 * fetches what the screens need.
 */
public class WrapperKlasse
{
    private static final String TAG = "WrapperKlasse";

    // test settings: kept short, one phase takes 3 s warm-up plus the duration
    private static final int PINGS = 5;
    /**
     * Parallel streams per download and upload test.
     */
    private static final int STREAMS = 4;
    /**
     * Measured window in ms; with the 3 s warm-up above, a phase lasts about 5 s, which gives
     * about ten live updates at POLL_MS.
     */
    private static final int DURATION_MS = 2000;
    // rates reach the dials in Mbit/s
    private static final int SPEED_FACTOR = 1000000;
    // service number sent to the database server with each measurement
    private static final int SERVICE = 101;
    // how often the live values are posted
    private static final long POLL_MS = 500;

    /**
     * Read only in newLibData, so a change reaches the LibData built by the next startPre, not the
     * current one.
     */
    public static boolean DEBUG = false;

    // seconds since the epoch, set by HandlerMessage when a test starts
    public static long timestamp;
    public static Date tmpDate;
    public static String date;
    public static int uid;

    /**
     * Static and overwritten by each constructor, so progress goes to the most recently created
     * TestActivity.
     */
    public static TestActivity mainActivity;

    private static Context ctx;
    private static ArrayList<String> errorList;
    private static LibData libData;
    /**
     * Stays -1 until startPre stores the pre-test result; startRtt fails on anything but 0, so a
     * test without startPre fails at once.
     */
    private static int preStatus = -1;
    /**
     * Volatile because the control thread reads it between steps while cancelTest and setRunning
     * write it from other threads.
     */
    private static volatile boolean running = false;
    /**
     * Set through setLc to make startPre register for location again; requestLocation clears it
     * once a registration succeeds.
     */
    private static boolean lc = false;
    /**
     * Turns "true" only after postResults returns 0 on the posting thread; saveData copies it into
     * the meta row, and startPre resets it for each test.
     */
    private static volatile String sent = "false";
    private static int resultTestcase = 0;
    /**
     * Name written into the result, the speed row and the meta row; "-" until setMeasName.
     */
    private static String measName = "-";

    private static TelephonyManager telMan;
    private static WifiManager wifiMan;
    private static LocationManager locMan;
    /**
     * A single listener object, so cancelListener removes exactly the registration that
     * requestLocation made.
     */
    private static ListenerGeoLocation geoListener;

    // location
    private static double longitude = 0;
    /**
     * Stays 0 until the listener reports; fillResult then sends the text "0.0".
     */
    private static double latitude = 0;
    private static double accuracy = 0;
    private static double altitude = 0;

    // device and network
    private static String provider = "-";
    /**
     * Device facts keep these placeholders until getStatus runs the ToolWK readers, which store
     * their values through the setters below.
     */
    private static String netOp = "-";
    private static String netOpCode = "0";
    private static String country = "-";
    private static boolean simReady = false;
    private static String osVersion = "-";
    private static int apiLvl = 0;
    private static String manufacturer = "-";
    private static String manufacturerVersion = "-";
    private static String manufacturerId = "0";
    private static String bssid = "-";
    private static String name = "-";
    /**
     * Refreshed by each getStatus and sent as app_rssi.
     */
    private static int rssi = 0;
    private static int netTypeNo = 0;

    // plan, in kbit/s as text
    private static int planId = 0;
    private static String planName = "-";
    private static String planCompany = "-";
    private static int planCompanyId = 0;
    private static String planDownloadMin = "0";
    private static String planDownloadAvg = "0";
    private static String planDownloadMax = "0";
    private static String planUploadMin = "0";
    private static String planUploadAvg = "0";
    private static String planUploadMax = "0";
    /**
     * Used as plan_dl_max and userdownloadmax instead of planDownloadMax whenever planId is 0.
     */
    private static String downloadMax = "0";
    private static String planAdditionalData = "0";
    private static String planDBType = "0";
    private static String planDBVersion = "0";

    // answers of the questionnaire
    private static int userSpeed = 0;
    private static int userPlan = 0;
    private static String userProvider = "-";
    private static int userNssd = 0;
    private static int userNssdNactive = 2;
    private static int userSatisfaction = 0;

    /**
     * The test suite of a TestActivity; the activity receives the progress messages.
     */
    public WrapperKlasse(TestActivity activity)
    {
        mainActivity = activity;
    }

    /**
     * Starts a test on the control handler's thread (arg1 0: pre-tests, then ping).
     */
    public void startTest()
    {
        // Obtaining the message with the handler sets its target, so sendToTarget runs it on the
        // control thread; arg1 selects the step.
        Message msg = Message.obtain(HandlerMessage.controlHandler);
        msg.arg1 = 0;
        msg.sendToTarget();
    }

    // ======================================
    // Start-up
    // ======================================

    public static void setCtx(Context context)
    {
        ctx = context;
    }

    public static Context getCtx()
    {
        return ctx;
    }

    public static void setErrorList(ArrayList<String> list)
    {
        errorList = list;
        // Creates Error.errorList only when it is missing, whereas initStart always replaces it
        // with an empty list.
        if (Error.errorList == null)
        {
            Error.errorList = new ArrayList<Error>();
        }
    }

    /**
     * Runs on the start-up thread that owns a Looper: the control handler binds to it, so the
     * measurement never runs on the main thread.
     */
    public static void initStart()
    {
        Error.errorList = new ArrayList<Error>();

        // The looper is read only to log its thread name; controlHandler must exist before this
        // call.
        Looper controlLooper = HandlerMessage.controlHandler.getLooper();
        ToolWK.printOutput("control handler runs on " + controlLooper.getThread().getName());

        telMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The application context keeps the WifiManager from holding an activity context.
        wifiMan = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        geoListener = new ListenerGeoLocation();

        // startPre replaces this LibData before each test.
        libData = newLibData();
        requestLocation();
    }

    /**
     * Reads the device facts into the fields above.
     */
    public static void getStatus()
    {
        // Each ToolWK reader stores its result through a setter of this class.
        ToolWK.getSimProvider();
        ToolWK.getNetop();
        ToolWK.getNetOpCode();
        ToolWK.getNetOpMCC();
        ToolWK.getSimCardState();
        ToolWK.getOs();
        ToolWK.getApiLvl();
        ToolWK.getManufacturer(ctx);
        new ToolWK().getWifiInfo();
        // rssi is the only value assigned here directly.
        rssi = ToolWK.getMobilRssi(ctx);
    }

    /**
     * Fresh LibData with random upload data and the pre-tests (server check, client facts). The
     * detection data lacks "sRouterUsed", so the pre-tests run without detection.
     */
    public static void startPre()
    {
        libData = newLibData();
        libData.generateRandomData();
        // The result code is kept in preStatus, and only 0 marks the server system as available.
        preStatus = libData.preTests(false);
        if (preStatus == 0)
        {
            libData.setSystemAvailability(1);
        }
        // A new test starts unsent, so saveData cannot carry "true" over from the previous result.
        sent = "false";
        // the listener was removed when the last test screen closed
        if (lc)
        {
            requestLocation();
        }
    }

    private static LibData newLibData()
    {
        // Server and address both come from the same string resource, and the port comes from an
        // integer resource.
        LibData ld = new LibData();
        ld.setServer(ctx.getString(R.string.server_measurement));
        ld.setAddress(ctx.getString(R.string.server_measurement));
        ld.setPort(ctx.getResources().getInteger(R.integer.server_measurement_port));
        ld.setDB(ctx.getString(R.string.server_database));
        ld.setService(SERVICE);
        ld.setPing(PINGS);
        ld.setStreams(STREAMS);
        ld.setMeasurementDuration(DURATION_MS);
        ld.setSpeedFactor(SPEED_FACTOR);
        ld.setApplicationType("Application");
        ld.setActivatePlans(true);
        ld.setDebug(DEBUG);
        ld.setDebugToServer(DEBUG);
        ld.setDebugToUser(DEBUG);
        return ld;
    }

    private static void requestLocation()
    {
        // Without fine-location permission this returns silently and lc keeps its value.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        try
        {
            // GPS every 1000 ms with no minimum distance; updates go to the Looper of the calling
            // thread.
            locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, geoListener);
            // Cleared only after a successful registration, so a failed one leaves lc as it was.
            lc = false;
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            Log.warning(TAG, e);
        }
    }

    // ======================================
    // Test phases (control handler thread)
    // ======================================

    public static void setRunning(boolean run)
    {
        running = run;
    }

    public static boolean getRunning()
    {
        return running;
    }

    public static void startRtt()
    {
        // Every phase starts with this check, so a cancel between phases ends the chain before
        // another step runs.
        if (!running) return;
        // Refreshes the device facts, rssi included, just before the test.
        getStatus();
        // preStatus is -1 without startPre and non-zero after failed pre-tests; both end the test
        // with message 99.
        if (preStatus != 0)
        {
            fail("measurement server not reachable");
            return;
        }

        // Message 5 announces the ping phase, 6 is its live tick and 7 marks its end.
        sendMain(new HandlerMessage(5, null));
        runPhase(new Runnable()
        {
            @Override
            public void run()
            {
                libData.pingTest();
            }
        }, 6);

        if (!running) return;
        // Zero replies means not one ping was answered, so the chain stops before the download.
        if (LibData.res.ping_replies == 0)
        {
            fail("no ping replies from the measurement server");
            return;
        }
        sendMain(new HandlerMessage(7, null));
        // The download is posted to the control handler with arg1 2 instead of being called
        // directly, so it runs as its own message.
        sendControl(2);
    }

    public static void startDown()
    {
        if (!running) return;
        boolean wifi = new Tool().isWifi(ctx);
        // Router counters are read only on Wi-Fi; otherwise before stays null and is never used.
        long[] before = wifi ? getRouterBytes() : null;

        sendMain(new HandlerMessage(19, null));
        sendMain(new HandlerMessage(20, null));
        runPhase(new Runnable()
        {
            @Override
            public void run()
            {
                libData.downloadTest();
            }
        }, 21);

        if (!running) return;
        // Zero streams finishing the download counts as no connection.
        if (LibData.res.download_streams_end == 0)
        {
            fail("download: no connection to the measurement server");
            return;
        }
        if (wifi)
        {
            // Router traffic during the phase, e.g. rx 1,000,000 before and 26,000,000 after gives
            // 25,000,000 bytes; an unreadable counter counts as 0.
            long[] after = getRouterBytes();
            LibData.res.iad_wan_download_data_down = after[0] - before[0];
            LibData.res.iad_wan_download_data_up = after[1] - before[1];
        }
        sendMain(new HandlerMessage(8, null));
        // Hands over to the upload with arg1 3.
        sendControl(3);
    }

    public static void startUp()
    {
        if (!running) return;
        boolean wifi = new Tool().isWifi(ctx);
        long[] before = wifi ? getRouterBytes() : null;

        sendMain(new HandlerMessage(22, null));
        sendMain(new HandlerMessage(23, null));
        runPhase(new Runnable()
        {
            @Override
            public void run()
            {
                libData.uploadTest();
            }
        }, 24);

        if (!running) return;
        if (LibData.res.upload_streams_end == 0)
        {
            fail("upload: no connection to the measurement server");
            return;
        }
        if (wifi)
        {
            long[] after = getRouterBytes();
            LibData.res.iad_wan_upload_data_down = after[0] - before[0];
            LibData.res.iad_wan_upload_data_up = after[1] - before[1];
        }
        sendMain(new HandlerMessage(9, null));
        // running is cleared before message 25, so the screen handling it already sees
        // getRunning() false.
        running = false;
        sendMain(new HandlerMessage(25, null));
    }

    /**
     * Runs one phase on its own thread and posts the live value of type liveType until it ends.
     * Rates are read only inside the measured window, so the warm-up leaves min and max alone.
     */
    private static void runPhase(Runnable phase, int liveType)
    {
        // The phase runs on its own thread while the control thread polls it and stays blocked
        // until the phase ends.
        Thread worker = new Thread(phase);
        worker.start();
        while (worker.isAlive())
        {
            try
            {
                // Waits at most POLL_MS, so updates go out about every 500 ms and the loop ends as
                // soon as the worker finishes.
                worker.join(POLL_MS);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the polling without waiting, while the worker goes on.
                return;
            }
            // No update after a cancel or once the worker has just finished.
            if (!running || !worker.isAlive()) continue;

            // Type 6 is a bare tick; 21 and 24 carry the current download or upload bandwidth.
            switch (liveType)
            {
                case 6:
                    sendMain(new HandlerMessage(6, null));
                    break;
                case 21:
                    if (libData.getRunning()) sendMain(new HandlerMessage(21, null, libData.getDownloadBandwidth()));
                    break;
                case 24:
                    if (libData.getRunning()) sendMain(new HandlerMessage(24, null, libData.getUploadBandwidth()));
                    break;
            }
        }
    }

    private static void fail(String message)
    {
        // Clearing running first makes every later check stop the chain; message 99 carries the
        // text for the user.
        running = false;
        sendMain(new HandlerMessage(99, message));
    }

    private static void sendMain(HandlerMessage message)
    {
        // Each message carries a HandlerMessage in obj; mainActivity must already be set by the
        // constructor.
        Message msg = Message.obtain(mainActivity.getMainHandler());
        msg.obj = message;
        msg.sendToTarget();
    }

    private static void sendControl(int arg1)
    {
        Message msg = Message.obtain(HandlerMessage.controlHandler);
        msg.arg1 = arg1;
        msg.sendToTarget();
    }

    /**
     * Bytes the router has received and sent so far: {rx, tx}.
     */
    private static long[] getRouterBytes()
    {
        // Index 0 holds received bytes and index 1 sent bytes, each from its own request.
        return new long[] {
                toLong(ToolWK.makeSoapActionByteCounter("rx").get("NewTotalBytesReceived")),
                toLong(ToolWK.makeSoapActionByteCounter("tx").get("NewTotalBytesSent")) };
    }

    private static long toLong(Object value)
    {
        try
        {
            // A missing key gives the text "null", which fails to parse and yields 0; " 123 "
            // gives 123 after trim.
            return Long.parseLong(String.valueOf(value).trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static void cancelTest()
    {
        // running goes false first so the phase loops stop posting; then all three tests are
        // cancelled, whichever one is active.
        running = false;
        if (libData != null)
        {
            libData.cancelPingTest();
            libData.cancelDownloadTest();
            libData.cancelUploadTest();
        }
    }

    public static void cancelListener()
    {
        if (locMan != null)
        {
            // locMan is null before initStart, so an earlier call does nothing.
            locMan.removeUpdates(geoListener);
        }
    }

    public static void setLc(boolean value)
    {
        lc = value;
    }

    // ======================================
    // Results
    // ======================================

    /** Average ping in ms. */
    public static double getAvgTimeRtt()
    {
        // These getters read the static LibData.res rather than the libData field.
        return LibData.res.ping_avg;
    }

    /** Average download in bit/s. */
    public static long getAvgDown()
    {
        return LibData.res.downloadrate_avg;
    }

    /** Average upload in bit/s. */
    public static long getAvgUp()
    {
        return LibData.res.uploadrate_avg;
    }

    public static LibData getLibData()
    {
        return libData;
    }

    public static void setLibData(LibData data)
    {
        libData = data;
    }

    /**
     * Sends the result (with the router facts on Wi-Fi) to the database server on its own thread.
     */
    public static void postData()
    {
        // fillResult runs on the caller's thread, and the Wi-Fi state is captured now, so the
        // router is queried only if Wi-Fi is on at this moment.
        fillResult();
        final boolean wifi = new Tool().isWifi(ctx);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                result res = LibData.res;
                if (wifi)
                {
                    // Router values pass through String.valueOf, so a missing key is stored as the
                    // text "null".
                    HashMap box = ToolWK.makeTr64Request();
                    res.iad_manufacturer = String.valueOf(box.get("Name"));
                    res.iad_manufacturer_oem = String.valueOf(box.get("OEM"));
                    res.iad_manufacturer_hardware = String.valueOf(box.get("HW"));
                    res.iad_manufacturer_firmware = String.valueOf(box.get("Version"));
                    res.iad_manufacturer_lab = String.valueOf(box.get("Lab"));
                    res.iad_manufacturer_id = String.valueOf(box.get("Serial"));

                    HashMap wan = ToolWK.makeSoapActionWan();
                    // Line rates are parsed with toLong, and unparsable values become 0.
                    res.iad_wan_speed_down = toLong(wan.get("NewLayer1DownstreamMaxBitRate"));
                    res.iad_wan_speed_up = toLong(wan.get("NewLayer1UpstreamMaxBitRate"));
                    res.iad_wan_interface = String.valueOf(wan.get("NewWANAccessType"));

                    // The LAN lookup uses the client MAC from the result.
                    HashMap lan = ToolWK.makeSoapActionLan(res.client_mac);
                    res.iad_lan_interface = String.valueOf(lan.get("NewInterfaceType"));
                }

                // Only a return of 0 sets sent to "true"; saveData reads sent, so if it runs
                // before this thread finishes it stores "false".
                if (res.postResults() == 0)
                {
                    sent = "true";
                }
                // This checks the static LibData flag, not the DEBUG field of this class.
                if (LibData.DEBUG_TO_SERVER)
                {
                    res.postDebugToServer();
                    res.postTraceToServer();
                }
            }
        }).start();
    }

    /**
     * Copies the plan, user, device and location state into LibData.res.
     */
    private static void fillResult()
    {
        result res = LibData.res;
        boolean wifi = new Tool().isWifi(ctx);

        res.plan_id = "" + planId;
        res.plan_name = planName;
        res.plan_operator = planCompany;
        res.plan_operator_id = planCompanyId;
        res.plan_dl_min = planDownloadMin;
        res.plan_dl_norm = planDownloadAvg;
        // Without a plan (planId 0), the maximum download comes from downloadMax.
        res.plan_dl_max = planId == 0 ? downloadMax : planDownloadMax;
        res.plan_ul_min = planUploadMin;
        res.plan_ul_norm = planUploadAvg;
        res.plan_ul_max = planUploadMax;
        res.plan_db_version = planDBVersion;
        res.plan_db_type = planDBType;

        res.app_provider = userProvider;
        res.app_nssd = "" + userNssd;
        res.app_nssd_nactive = "" + userNssdNactive;
        res.app_satisfaction = "" + userSatisfaction;
        res.app_speedclass = "" + userSpeed;
        res.app_meas_name = measName;

        // netOpCode is sent as the SIM operator and netOp as the network operator.
        res.app_operator_sim = netOpCode;
        res.app_operator_net = netOp;
        res.app_country = country;
        res.app_latitude = "" + latitude;
        res.app_longitude = "" + longitude;
        // Numbers become text by concatenation, e.g. accuracy 12.5 gives "12.5".
        res.app_accuracy = "" + accuracy;
        res.app_altitude = "" + altitude;
        res.app_rssi = "" + rssi;
        res.app_mode = wifi ? "WIFI" : "WWAN";
        // On Wi-Fi the access is "WIFI"; otherwise it is the mobile category from getNetType, such
        // as "4G".
        res.app_access = wifi ? "WIFI" : getNetType();
        res.app_cpu = ToolWK.getCpuStats(1);
        // Memory and storage are each two ToolWK readings joined by "/".
        res.app_memory = ToolWK.getMemStats(1) + "/" + ToolWK.getMemStats(2);
        res.app_storage = ToolWK.getDiskStats(1) + "/" + ToolWK.getDiskStats(2);
        res.app_version = BuildConfig.VERSION_NAME;
        res.app_manufacturer = manufacturer;
        res.app_manufacturer_version = manufacturerVersion;
        res.app_manufacturer_id = manufacturerId;
        res.client_os = "Android";
        res.client_os_version = osVersion;
    }

    public static void setMeasName(String value)
    {
        measName = value;
    }

    /**
     * Stores the result in the database "measurements": the full row in speed, the list entry in
     * meta.
     */
    public static void saveData()
    {
        // Runs first, so the row holds the current plan, user and device state.
        fillResult();
        result res = LibData.res;

        LinkedHashMap<String, String> row = res.getResultsAsHashMap();
        // Keys added beyond the result's own columns.
        row.put("measName", measName);
        row.put("userprovider", userProvider);
        row.put("userplanname", planName);
        row.put("userdownloadmax", planId == 0 ? downloadMax : planDownloadMax);
        row.put("useruploadmax", planUploadMax);

        KYDatabase dbSpeed = new KYDatabase(ctx, "measurements", "speed");
        // createDB receives exactly this row's keys before the insert.
        dbSpeed.createDB(keysOf(row));
        dbSpeed.insert(row);

        LinkedHashMap<String, String> meta = new LinkedHashMap<>();
        meta.put("ftable", "speed");
        // The measurement hash links this list entry to its speed row.
        meta.put("fkey", res.measurement_hash);
        meta.put("deleted", "false");
        meta.put("sent", sent);
        meta.put("name", measName);
        // the list reads milliseconds
        meta.put("timestamp", "" + (res.timestamp * 1000));
        meta.put("download_rate_avg", "" + res.downloadrate_avg);
        meta.put("upload_rate_avg", "" + res.uploadrate_avg);
        meta.put("app_mode", res.app_mode);
        // The category column holds res.app_access, so it reads "WIFI" or a value such as "4G".
        meta.put("app_access_category", res.app_access);
        meta.put("app_provider", userProvider);
        meta.put("app_latitude", res.app_latitude);
        meta.put("app_longitude", res.app_longitude);

        KYDatabase dbMeta = new KYDatabase(ctx, "measurements", "meta");
        dbMeta.createDB(keysOf(meta));
        dbMeta.insert(meta);
    }

    private static LinkedHashMap<String, String> keysOf(LinkedHashMap<String, String> row)
    {
        // Only the column names count; every value is an empty string.
        LinkedHashMap<String, String> keys = new LinkedHashMap<>();
        for (String key : row.keySet())
        {
            keys.put(key, "");
        }
        return keys;
    }

    public static void setResultTestcase(int value)
    {
        resultTestcase = value;
    }

    public static int getResultTestcase()
    {
        return resultTestcase;
    }

    // ======================================
    // Server requests
    // ======================================

    /**
     * Asks the info endpoint for update notes, tariff database versions, config and the user id,
     * and stores them in the preferences.
     */
    public static void getInfo()
    {
        SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        try
        {
            JSONObject body = new JSONObject();
            body.put("app_version", BuildConfig.VERSION_CODE);
            // The user id is 0 until the server has assigned one.
            body.put("user", prefs.getLong("user", 0));

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            String url = "https://" + ctx.getString(R.string.server_tariff_host) + "/app_info.php";
            JSONObject reply = new Http().genericHTTPRequest(url, "POST", headers, body.toString());
            // Any status other than 200 is logged, and the preferences stay unchanged.
            if (reply.getInt("nCode") != 200)
            {
                Log.debug(TAG, "getInfo: status " + reply.getInt("nCode"));
                return;
            }

            // The body text is itself JSON and is parsed a second time.
            JSONObject info = new JSONObject(reply.getString("response"));
            SharedPreferences.Editor editor = prefs.edit();
            // Each block writes only when its key is present, so missing keys keep their earlier
            // stored values.
            if (info.has("update"))
            {
                editor.putString("update", info.getJSONObject("update").toString());
            }
            if (info.has("tariff_db_versions"))
            {
                JSONObject versions = info.getJSONObject("tariff_db_versions");
                // If "fixed" is missing, optInt stores 0 below.
                editor.putString("tariff_db_versions", versions.toString());
                // no fixed-line tariff database is fetched, so the reported one counts as current
                editor.putInt("remoteDatabaseVersion_fixed", versions.optInt("fixed"));
            }
            if (info.has("config"))
            {
                editor.putString("config", info.getJSONObject("config").toString());
            }
            if (info.has("user"))
            {
                editor.putLong("user", info.getLong("user"));
            }
            // An exception before this line skips it, so a partly read reply stores nothing.
            editor.apply();
        }
        catch (Exception e)
        {
            // Network, status and JSON errors all end here and are only logged.
            Log.warning(TAG, e);
        }
    }

    /**
     * Counts the measurement at the database server (service.php), on its own thread.
     */
    public static void getService()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on its own thread so the caller does not wait for the request.
                tool.countMeasurement();
            }
        }).start();
    }

    /**
     * Downloads the tariff database of the table and, on success, records its version.
     */
    public static void getDB(String table, int version)
    {
        // 0 means success; any other status leaves the stored version as it was.
        int status = new DBBNetzA(ctx).getDatabaseRaw(ctx.getString(R.string.server_tariff_host), table);
        if (status == 0)
        {
            SharedPreferences.Editor editor = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
            // For table T the key is remoteDatabaseVersion_T, the same pattern getInfo uses for
            // "fixed".
            editor.putInt("remoteDatabaseVersion_" + table, version);
            editor.apply();
        }
    }

    // ======================================
    // Network type and GPS
    // ======================================

    /**
     * Access category of the mobile network: 2G, 3G, 4G, 5G, or unknown (also off mobile).
     */
    public static String getNetType()
    {
        int generation = new Tool().getNetworkType(ctx);
        // E.g. 3 gives "3G", and 0 or below gives "unknown".
        return generation > 0 ? generation + "G" : "unknown";
    }

    public static void setNetTypeNo(int value)
    {
        netTypeNo = value;
    }

    public static int getNetTypeNo()
    {
        return netTypeNo;
    }

    public static boolean getActivatedGPS(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Uses the given context's LocationManager rather than locMan, so it also works before
        // initStart.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // ======================================
    // Device and network facts (set by ToolWK)
    // ======================================

    public static TelephonyManager getTelMan()
    {
        return telMan;
    }

    public static WifiManager getWifiMan()
    {
        return wifiMan;
    }

    public static void setProvider(String value)
    {
        provider = value;
    }

    public static void setNetOp(String value)
    {
        netOp = value;
    }

    public static void setNetOpCode(String value)
    {
        netOpCode = value;
    }

    public static void setCountry(String value)
    {
        country = value;
    }

    public static void setSimReady(boolean value)
    {
        simReady = value;
    }

    public static void setOsVersion(String value)
    {
        osVersion = value;
    }

    public static void setApiLvl(int value)
    {
        apiLvl = value;
    }

    public static void setManufacturer(String value)
    {
        manufacturer = value;
    }

    public static void setManufacturerVersion(String value)
    {
        manufacturerVersion = value;
    }

    public static void setManufacturerId(String value)
    {
        manufacturerId = value;
    }

    public static void setBssid(String value)
    {
        bssid = value;
    }

    /** SSID of the Wi-Fi. */
    public static void setName(String value)
    {
        name = value;
    }

    // ======================================
    // Location (set by ListenerGeoLocation)
    // ======================================

    public static void setLongitude(double value)
    {
        longitude = value;
    }

    public static void setLatitude(double value)
    {
        // Latitude and longitude go into the result and into the meta row written by saveData.
        latitude = value;
    }

    public static void setAccuracy(double value)
    {
        accuracy = value;
    }

    public static void setAltitude(double value)
    {
        altitude = value;
    }

    public static double getLatitude()
    {
        return latitude;
    }

    public static double getLongitude()
    {
        return longitude;
    }

    // ======================================
    // Plan (kbit/s as text)
    // ======================================

    public static void setPlanId(int value)
    {
        // 0 means no plan, which makes fillResult and saveData use downloadMax as the maximum
        // download.
        planId = value;
    }

    public static int getPlanId()
    {
        return planId;
    }

    public static void setPlanName(String value)
    {
        planName = value;
    }

    public static String getPlanName()
    {
        return planName;
    }

    public static void setPlanCompany(String value)
    {
        planCompany = value;
    }

    public static String getPlanCompany()
    {
        return planCompany;
    }

    public static void setPlanCompanyId(int value)
    {
        planCompanyId = value;
    }

    public static int getPlanCompanyId()
    {
        return planCompanyId;
    }

    public static void setPlanDownloadMin(String value)
    {
        planDownloadMin = value;
    }

    public static String getPlanDownloadMin()
    {
        return planDownloadMin;
    }

    public static void setPlanDownloadAvg(String value)
    {
        planDownloadAvg = value;
    }

    public static String getPlanDownloadAvg()
    {
        return planDownloadAvg;
    }

    public static void setPlanDownloadMax(String value)
    {
        planDownloadMax = value;
    }

    public static String getPlanDownloadMax()
    {
        return planDownloadMax;
    }

    public static void setPlanUploadMin(String value)
    {
        planUploadMin = value;
    }

    public static String getPlanUploadMin()
    {
        return planUploadMin;
    }

    public static void setPlanUploadAvg(String value)
    {
        planUploadAvg = value;
    }

    public static String getPlanUploadAvg()
    {
        return planUploadAvg;
    }

    public static void setPlanUploadMax(String value)
    {
        planUploadMax = value;
    }

    public static String getPlanUploadMax()
    {
        return planUploadMax;
    }

    /** Download maximum used when no plan was chosen. */
    public static void setDownloadMax(String value)
    {
        downloadMax = value;
    }

    public static String getDownloadMax()
    {
        return downloadMax;
    }

    /** "1" plan data present, "2" none. */
    public static void setPlanAdditionalData(String value)
    {
        planAdditionalData = value;
    }

    public static String getPlanAdditionalData()
    {
        return planAdditionalData;
    }

    /** "2" mobile, "1" fixed. */
    public static void setPlanDBType(String value)
    {
        planDBType = value;
    }

    public static String getPlanDBType()
    {
        return planDBType;
    }

    public static void setPlanDBVersion(String value)
    {
        planDBVersion = value;
    }

    public static String getPlanDBVersion()
    {
        return planDBVersion;
    }

    // ======================================
    // User answers
    // ======================================

    public static void setUserSpeed(int value)
    {
        // Sent as app_speedclass.
        userSpeed = value;
    }

    public static void setUserPlan(int value)
    {
        userPlan = value;
    }

    public static void setUserProvider(String value)
    {
        // The provider answer goes to app_provider, the speed row and the meta row.
        userProvider = value;
    }

    public static String getUserProvider()
    {
        return userProvider;
    }

    public static void setUserNssd(int value)
    {
        // Sent as text in app_nssd.
        userNssd = value;
    }

    public static int getUserNssd()
    {
        return userNssd;
    }

    /** Answer to the step-down follow-up: 0 yes, 1 no, 2 not asked. */
    public static void setUserNssdNactive(int value)
    {
        userNssdNactive = value;
    }

    public static void setUserSatisfaction(int value)
    {
        // Sent as text in app_satisfaction.
        userSatisfaction = value;
    }

    public static int getUserSatisfaction()
    {
        return userSatisfaction;
    }
}
