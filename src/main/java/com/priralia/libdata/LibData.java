/*
 * Central state and control point for a network measurement. Setters write the server, port,
 * stream count, duration and flags, and preTests, pingTest, downloadTest and uploadTest then run
 * the steps. Nearly all fields are static, so every instance shares one set of values, and the
 * download class reads LibData.res, READY and RUNNING directly. The constructor resets the result
 * and the flags, so it must run before the tests.
 */
package com.priralia.libdata;

import com.priralia.libnfp.LibNFP;
import com.priralia.libnfp.detection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public final class LibData
{
    // general paramters
    public static String sMeasurementServer    = "-";
    public static String sMeasurementHostname  = "-";
    public static String sMeasurementHostnameV4= "-";

    public static String sDatabaseServer = "";

    public static int sMeasurementPort    = 0;
    static         boolean MEASURE            = false;
    /**
     * Flags shared with the measurement classes: download sets READY while its streams should keep
     * reading and derives SUCCESS from READY and INTERRUPTED after the timed run. Its cancel
     * clears READY and SUCCESS.
     */
    static         boolean READY              = false;
    static         boolean SUCCESS            = false;
    static         boolean INTERRUPTED        = false;
    static         boolean REPEAT             = false;

    public static boolean RUNAPPLET           = true;
    /**
     * While true, download adds received bytes to the measured amount and takes the bandwidth
     * clock up to now instead of up to the stop time.
     */
    static         boolean RUNNING            = false;

    public static String  ApplicationType= "-";
    public static boolean ActivatePlans  = false;

    static         String  userAgent;

    /**
     * Divisor applied to the bit rate that download.getContentBandwidth returns; for example, 1000
     * turns 8,000,000 bits per second into 8000.
     */
    public static int speedFactor;

    // classes
    static LibNFP libnfp;

    static detection   measurementDetection;
    static ping        measurementPing;
    static download    measurementDownload;
    static upload      measurementUpload;

    /**
     * Single shared result record; the constructor replaces it, so values stored before a new
     * LibData is created are lost.
     */
    public static result res;

    static ArrayList<Error>          errorList;
    public static boolean DEBUG                               = false;
    public static boolean DEBUG_TO_SERVER                     = false;
    public static boolean DEBUG_TO_USER                       = false;
    public static String  DEBUG_HASH                          = "";
    public static ArrayList<String>  DEBUGLIST;
    public static ArrayList<String>  DEBUGTRACELIST;

    /**
     * Null until generateRandomData replaces it with an empty list.
     */
    public static ArrayList<Integer> vRandomData              = null;

    public HashMap<String, String> hParameterWebsite;

    /**
     * Creating an instance replaces the static result, error and debug lists and clears SUCCESS,
     * INTERRUPTED and REPEAT for every other instance too. READY and RUNNING are left as they
     * were.
     */
    public LibData()
    {
        res = new result();
        errorList = new ArrayList<>();
        DEBUGLIST = new ArrayList<>();
        DEBUGTRACELIST = new ArrayList<>();
        SUCCESS = false;
        INTERRUPTED = false;
        REPEAT = false;
    }

    public boolean getRunning()
    {
        return RUNNING;
    }

    public double getPing()
    {
        // These getters read static members of the measurement classes, not fields of this
        // instance.
        return ping.getPing();
    }

    public long getDownloadSize()
    {
        return download.getContentSize();
    }

    public double getDownloadBandwidth()
    {
        return download.getContentBandwidth();
    }

    public long getUploadSize()
    {
        return upload.getContentSize();
    }

    public double getUploadBandwidth()
    {
        return upload.getContentBandwidth();
    }

    public int getStreams()
    {
        return nStreams;
    }

    /**
     * Instance settings read by the measurement classes; download takes nStreams as its connection
     * count and nDuration as the timer length.
     */
    int	nPings	;
    int	nStreams;
    int	nDuration;

    /**
     * Filled from the detection result in preTests when detection is enabled.
     */
    String sRouterIp;
    int sRouterUsed;

    /**
     * Set by download to the timer that bounds its run; volatile, so a thread calling
     * cancelDownload sees the latest assignment.
     */
    volatile timer timer;

    public void setAddress(String address)
    {
        sMeasurementHostname = address;
    }

    public void setServer(String server)
    {
        sMeasurementServer = server;
    }

    public void setPort(int port)
    {
        sMeasurementPort = port;
    }

    public void setDB(String db){
        sDatabaseServer = db;
    }

    public void setPing(int pings)
    {
        nPings = pings;
    }

    public void setStreams(int streams)
    {
        nStreams = streams;
    }

    public void setMeasurementDuration(int duration)
    {
        nDuration = duration;
    }

    public void setSpeedFactor(int factor)
    {
        speedFactor = factor;
    }

    public void setSystemAvailability(int system_availability)
    {
        res.system_availability = system_availability;
    }

    public void setServiceAvailability(int service_availability)
    {
        res.service_availability = service_availability;
    }

    public void setDebug(boolean debug)
    {
        DEBUG = debug;
    }

    public void setDebugHash(String debug_hash)
    {
        DEBUG_HASH = debug_hash;
    }

    public void setDebugToServer(boolean debug_to_server)
    {
        DEBUG_TO_SERVER = debug_to_server;
    }

    public void setDebugToUser(boolean debug_to_user)
    {
        DEBUG_TO_USER = debug_to_user;
    }

    public void setService(int service)
    {
        res.service = service;
    }

    public void setApplicationType(String applicationType)
    {
        // Assigns a static field through this, so the value is shared by all instances.
        this.ApplicationType = applicationType;
    }

    public void setActivatePlans(boolean activatePlans)
    {
        this.ActivatePlans = activatePlans;
    }

    public void cancelPingTest()
    {
        measurementPing.cancelPing();
    }

    public void cancelDownloadTest()
    {
        // cancelDownload is static, so this call acts on the shared download state even while
        // measurementDownload is still null.
        measurementDownload.cancelDownload();
    }

    public void cancelUploadTest()
    {
        measurementUpload.cancelUpload();
    }

    /**
     * Clears the hash in the result and sets all four address fields back to the dash placeholder.
     */
    public void resetMeasurementHash()
    {
        res.resetMeasurementHash();
        res.client = "-";
        res.client_v6 = "-";
        res.server = "-";
        res.server_v6 = "-";
    }

    public int preTests()
    {
        return preTests(true);
    }

    /**
     * Returns 0, or -1 as soon as tool.loadControl reports -1; in that case the MAC, provider,
     * country and detection steps are skipped.
     */
    public int preTests(boolean withDetection)
    {
        //add manual stuff
        res.client_jar_version = tool.getJarVersion("2.00");
        // Environment data comes from JVM system properties.
        res.client_jre_version = System.getProperty("java.version");
        res.client_os          = System.getProperty("os.name");
        res.client_os_version  = System.getProperty("os.version");

        // Built from the static debug settings, so setDebug and the other debug setters must be
        // called before preTests to take effect.
        libnfp = new LibNFP(DEBUG,DEBUG_TO_SERVER, DEBUG_TO_USER, DEBUG_HASH, DEBUGLIST, DEBUGTRACELIST);

        if(tool.loadControl() == -1) return -1;

        // get client MAC
        res.client_mac = tool.getClientMac();

        // translate ip to provider and country iso
        res.iad_dns_provider     = tool.getProvider(res.client);
        // The provider is looked up from the stored client addresses and the country from the
        // provider, so these lookups must stay in this order.
        res.iad_dns_provider_v6  = tool.getProvider(res.client_v6);

        res.iad_dns_country      = tool.getCountry(res.iad_dns_provider);
        res.iad_dns_country_v6   = tool.getCountry(res.iad_dns_provider_v6);

        res.client_browser = tool.getUserAgent(res.web_clientInfo);

        tool.countMeasurement();

        if(withDetection)
        {
            String key;

            measurementDetection = new detection();
            HashMap<String, String> resultd = measurementDetection.getData();

            res.iad_manufacturer        = resultd.get("iad_manufacturer");
            res.iad_manufacturer_id     = resultd.get("iad_manufacturer_id");
            res.iad_manufacturer_version= resultd.get("iad_manufacturer_version");

            res.iad_wan_interface       = resultd.get("iad_wan_interface");

            try{
                // Long.parseLong throws NumberFormatException for null as well as for non-numeric
                // text, so a missing or bad value becomes 0.
                res.iad_wan_speed_down = Long.parseLong(resultd.get("iad_wan_speed_down"));
            }catch(NumberFormatException e){
                res.iad_wan_speed_down = 0;
            }

            try{
                res.iad_wan_speed_up   = Long.parseLong(resultd.get("iad_wan_speed_up"));
            }catch(NumberFormatException e){
                res.iad_wan_speed_up = 0;
            }

            res.iad_lan_interface = resultd.get("iad_lan_interface");
            key = "iad_lan_speed";

            // A missing LAN speed is written into the map itself as "0", so printHashMap below
            // also shows the 0.
            if(resultd.get(key) == null) resultd.put(key, "0");
            try{
                res.iad_lan_speed = Long.parseLong(resultd.get(key));
            }catch(NumberFormatException e){
                res.iad_lan_speed = 0;
            }

            // A LAN interface whose text contains 802.11 or WLAN sets web_opt_detected to "0";
            // otherwise that field keeps its earlier value.
            if(res.iad_lan_interface != null && (res.iad_lan_interface.contains("802.11") || res.iad_lan_interface.contains("WLAN")))
            {
                res.web_opt_detected = "0";
            }

            // The detection map must hold an integer string under this key; unlike the speed
            // fields, there is no fallback, so a NumberFormatException would leave preTests.
            sRouterUsed = Integer.parseInt(resultd.get("sRouterUsed"));
            sRouterIp   = resultd.get("sRouterIp");

            tool.printHashMap(resultd);
        }

        return 0;
    }

    public int generateRandomData()
    {
        vRandomData      = new ArrayList<>();
        tool.getRandomData();
        return 0;
    }

    public int pingTest()
    {
        res.timestamp       = System.currentTimeMillis();
        // Offset of the default zone in seconds at that instant, daylight saving included; for
        // example, UTC+1 gives 3600000 / 1000 = 3600.
        res.timezone        = (TimeZone.getDefault().getOffset(res.timestamp))/1000;
        SimpleDateFormat   formater        = new SimpleDateFormat("EE dd.MM.yyyy - HH:mm:ss z");
        // Formatted while timestamp is still in milliseconds; the next line converts it to
        // seconds, so swapping the two would date the result near 1970.
        res.date            = formater.format(res.timestamp);
        res.timestamp       = res.timestamp/1000;

        measurementPing = new ping(this);

        return 0;
    }


    public int downloadTest()
    {
        // The download constructor runs the whole timed test, so this returns only after the
        // download has finished or failed.
        measurementDownload = new download(this);

        return 0;
    }


    public int uploadTest()
    {
        measurementUpload = new upload(this);

        return 0;
    }
}
