/*
 * Holds one measurement's results as public fields preset to "-" or 0, and turns them into
 * tag/value pairs for output and upload. getResults builds one ordered pair list, picking the web,
 * app and plan groups from LibData.ApplicationType and LibData.ActivatePlans. The string, map,
 * JSON and console forms are all built from that list. postResults sends the URL-encoded pair
 * string to result.php on LibData.sDatabaseServer, while the two log methods send the shared
 * LibData.res timestamp, timezone and hash with LibData.DEBUGLIST or LibData.DEBUGTRACELIST to
 * debug.php. Each post method returns 0 once its request completes and -1 on any exception.
 */
package com.priralia.libdata;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Result data
 */

public class result {
        // ======================================
        // Settings and Data
        // ======================================

        /** Unix timestamp */
        public long timestamp = 0;
        /** Timezone */
        public int timezone = 0;
        /** Test date */
        public String date = "-";
        /** Client IP */
        public String client = "-";
        /** Client v6 IP */
        public String client_v6 = "-";
        /** Server IP */
        public String server = "-";
        /** Server v6 IP */
        public String server_v6 = "-";
        /** Server Plugin number */
        public int service = 0;
        /** Ping latency */
        public double ping_min = 0;
        /** Ping latency */
        public double ping_avg = 0;
        /** Ping latency */
        public double ping_max = 0;
        /** Ping Requests */
        public int ping_requests = 0;
        /** Ping Replies */
        public int ping_replies = 0;
        /** Ping Errors */
        public int ping_errors = 0;
        /** Ping Missing */
        public int ping_missing = 0;
        /** Ping Packetsize */
        public int ping_packetsize = 0;
        /** Ping Hops */
        public int ping_hops = 0;
        /** Downloadrate minimum bytes/sec */
        public long downloadrate_min = 0;
        /** Downloadrate bytes/sec */
        public long downloadrate_avg = 0;
        /** Downloadrate maximum bytes/sec */
        public long downloadrate_max = 0;
        /** Download data */
        public long download_data = 0;
        /** Download data total */
        public long download_data_total = 0;
        /** Download duration */
        public long download_duration = 0;
        /** Download duration total */
        public long download_duration_total = 0;
        /** Download start streams */
        public int download_streams_start = 0;
        /** Download end streams */
        public int download_streams_end = 0;
        /** Uploadrate minimum bytes/sec */
        public long uploadrate_min = 0;
        /** Uploadrate bytes/sec */
        public long uploadrate_avg = 0;
        /** Uploadrate maximum bytes/sec */
        public long uploadrate_max = 0;
        /** Upload data */
        public long upload_data = 0;
        /** Upload data total */
        public long upload_data_total = 0;
        /** Upload duration */
        public long upload_duration = 0;
        /** Upload duration total */
        public long upload_duration_total = 0;
        /** Upload start streams */
        public int upload_streams_start = 0;
        /** Upload end streams */
        public int upload_streams_end = 0;

        /** Client MAC */
        public String client_mac = "-";
        /** Client OS */
        public String client_os = "-";
        /** Client OS Version*/
        public String client_os_version = "-";
        /** Client AV Scanner */
        public int client_av_scanner = 0;
        /** Client Browser */
        public String client_browser = "-";
        /** Client Jar Version */
        public String client_jar_version = "-";
        /** Client JRE Version */
        public String client_jre_version = "-";
        /** Client Web Version */
        public String client_web_version = "-";

        /** IAD Manufacturer */
        public String iad_manufacturer = "-";
        /** IAD Manufacturer ID */
        public String iad_manufacturer_id = "-";
        /** IAD Manufacturer OEM */
        public String iad_manufacturer_oem = "-";
        /** IAD Manufacturer Hardware */
        public String iad_manufacturer_hardware = "-";
        /** IAD Manufacturer Firmware */
        public String iad_manufacturer_firmware = "-";
        /** IAD Manufacturer Lab */
        public String iad_manufacturer_lab = "-";
        /** IAD Manufacturer Version */
        public String iad_manufacturer_version = "-";

        /** IAD DNS Provider */
        public String iad_dns_provider = "-";
        /** IAD DNS Provider v6 */
        public String iad_dns_provider_v6 = "-";
        /** IAD DNS Country Code */
        public String iad_dns_country = "-";
        /** IAD DNS Country Code v6 */
        public String iad_dns_country_v6 = "-";

        /** IAD Iface Name */
        public String iad_wan_interface = "-";
        /** IAD Iface Max Speed bits/sec ↓ */
        public long iad_wan_speed_down = 0;
        /** IAD Iface Max Speed bits/sec ↑ */
        public long iad_wan_speed_up = 0;
        /** IAD Iface Downloded Data Bytes ↓ */
        public long iad_wan_download_data_down = 0;
        /** IAD Iface Downloded Data Bytes ↑ */
        public long iad_wan_download_data_up = 0;
        /** IAD Iface Uploaded Data Bytes ↓ */
        public long iad_wan_upload_data_down = 0;
        /** IAD Iface Uploaded Data Bytes ↑ */
        public long iad_wan_upload_data_up = 0;

        /** IAD Iface Name */
        public String iad_lan_interface = "-";
        /** IAD Iface Max Speed bits/sec */
        public long iad_lan_speed = 0;
        /** IAD Iface Downloded Data Bytes */
        public long iad_lan_download_data = 0;
        /** IAD Iface Uploaded Data Bytes */
        public long iad_lan_upload_data = 0;

        /** Web Zip Code */
        public String web_zip = "-";
        /** Web Country */
        public String web_country = "-";
        /** Web City */
        public String web_city = "-";
        /** Web District */
        public String web_district = "-";
        /** Web Street */
        public String web_street = "-";
        /** Web Street No */
        public String web_streetno = "-";
        /** Web Access Type */
        public String web_access = "-";
        /** Access Provider */
        public String web_provider = "-";
        /** Access Speed */
        public String web_speed = "-";
        /** Access Speed Class */
        public String web_speedclass = "-";
        /** Web Satisfaction */
        public String web_satisfaction = "-";
        /** Web Accuracy Lat Lng */
        public String web_accuracy = "-";
        /** Web Altitude */
        public String web_altitude = "-";
        /** Web Latitude */
        public String web_latitude = "-";
        /** Web Longitude */
        public String web_longitude = "-";
        /** Web OPT */
        public String web_opt = "0";
        /** Web OPT detected */
        public String web_opt_detected = "0";
        /** Web NSSD */
        public String web_nssd = "0";
        /** Web NSSD active */
        public String web_nssd_nactive = "0";
        /** Web Client Information */
        public String web_clientInfo = "-";

        /** App Measurement Name */
        public String app_meas_name = "-";
        /** App Measurement ID*/
        public String app_meas_id = "-";
        /** App Manufacturer */
        public String app_manufacturer = "-";
        /** App Manufacturer ID */
        public String app_manufacturer_id = "-";
        /** App Manufacturer Version */
        public String app_manufacturer_version = "-";
        /** App Version */
        public String app_version = "-";
        /** App Accessos Provider Net*/
        public String app_operator_net = "-";
        /** App Accessos Provider SIM*/
        public String app_operator_sim = "-";
        /** App Accessos Country Code*/
        public String app_country = "-";
        /** App CellID */
        public String app_cellid = "-";
        /** App CellPCI */
        public String app_cellpci = "-";
        /** App CellTAC */
        public String app_celltac = "-";
        /** App Latitude */
        public String app_latitude = "-";
        /** App Longitude */
        public String app_longitude = "-";
        /** App Accuracy Lat Lng */
        public String app_accuracy = "-";
        /** App Altitude */
        public String app_altitude = "-";
        /** App SINR */
        public String app_sinr = "-";
        /** App RSRP */
        public String app_rsrp = "-";
        /** App RSRQ */
        public String app_rsrq = "-";
        /** App RSSI */
        public String app_rssi = "-";
        /** App Mode */
        public String app_mode = "-";
        /** App Access */
        public String app_access = "-";
        /** App Access Preference */
        public String app_access_pref = "-";
        /** App CPU Info */
        public String app_cpu = "-";
        /** App Memory Info */
        public String app_memory = "-";
        /** App Storage Info */
        public String app_storage = "-";
        /** App Locations */
        public String app_location = "-";
        /** Measurement Speed Class */
        public String app_speedclass = "-";
        /** Provider */
        public String app_provider = "-";
        /** Satisfaction */
        public String app_satisfaction = "-";
        /** App OPT */
        public String app_opt = "0";
        /** App OPT detected */
        public String app_opt_detected = "0";
        /** App NSSD */
        public String app_nssd = "2";
        /** App NSSD Active */
        public String app_nssd_nactive = "2";
        /** Provider request */
        public String app_provider_request = "0";


        /** Plan ID */
        public String plan_id = "-";
        /** Plan Operator */
        public String plan_operator = "-";
        /** Plan Operator ID */
        public int plan_operator_id = 0;
        /** Plan Name */
        public String plan_name = "-";

        /** Plan Latency */
        public String plan_latency = "-";

        /** Plan Download Rate Maximum */
        public String plan_dl_max = "-";

        /** Plan Download Rate Normal */
        public String plan_dl_norm = "-";

        /** Plan Download Rate Minimum */
        public String plan_dl_min = "-";

        /** Plan Upload Rate Maximum */
        public String plan_ul_max = "-";

        /** Plan Upload Rate Normal */
        public String plan_ul_norm = "-";

        /** Plan Upload Rate Minimum */
        public String plan_ul_min = "-";

        /** Plan Network Provider */
        public String plan_network = "-";

        /** Plan NSSD Status */
        public String plan_nssd = "2";

        /** Plan Version */
        public String plan_db_version = "-";

        /** Plan Database Type */
        public String plan_db_type = "0";

        /** Result Hash */
        public String measurement_hash = "-";

        /** System Availability */
        public int system_availability = 0;

        /** Service Availability */
        public int service_availability = 0;

        /** Error Code */
        public int  error_code = 0;

        /** Error Message */
        public String  error_description = "-";

        // ======================================
        // Functions
        // ======================================

    public result()
    {
        // Each new result starts with a hash taken from its creation time, so it has an identifier
        // without any further call. Two results built in the same millisecond get the same hash.
        resetMeasurementHash();
    }

    /**
     * Reseting Measurement Hash
     */
    public void resetMeasurementHash()
    {
        // Any failure while hashing, such as a missing digest algorithm, lands in the catch and
        // leaves the "-" placeholder instead of throwing to the caller.
        try
        {
            // The hash input is the current time in milliseconds as a decimal string, so a call in
            // a later millisecond yields a different hash.
            String input = "" + System.currentTimeMillis();
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            // The input holds only ASCII digits, so the character count from length() equals the
            // byte count of getBytes() and the whole string is hashed.
            mDigest.update(input.getBytes(), 0, input.length());
            // Signum 1 reads the 32 digest bytes as a positive number, and toString(16) drops
            // leading zeros. A digest whose first byte is 0x0a therefore gives a hash that begins
            // with "a" and is 63 characters long, so lengths under 64 are normal.
            measurement_hash = new BigInteger(1, mDigest.digest()).toString(16);
        }
        catch (Exception e)
        {
            // Falls back to the same placeholder the field starts with, so "-" can be read as "no
            // hash".
            measurement_hash = "-";
        }
    }

    /**
     * Get Results as Values List Array
     */
    public ArrayList<result.Values> getResults() {
        // A fresh list of fresh Values objects is built on every call. Callers may change the
        // entries, as getResultsAsString does, without touching the fields. The add order here is
        // the order of every output format built from this list.
        ArrayList<result.Values> returnList = new ArrayList<>();

        returnList.add(new result.Values("timestamp", Long.toString(timestamp)));
        returnList.add(new result.Values("timezone", Integer.toString(timezone)));
        returnList.add(new result.Values("date", date));
        returnList.add(new result.Values("client", client));
        returnList.add(new result.Values("client_v6", client_v6));
        returnList.add(new result.Values("server", server));
        returnList.add(new result.Values("server_v6", server_v6));
        returnList.add(new result.Values("service", Integer.toString(service)));
        // Output order is avg, then min, then max, here and for both rates below, which differs
        // from the field declaration order.
        returnList.add(new result.Values("ping_avg", Double.toString(ping_avg)));
        returnList.add(new result.Values("ping_min", Double.toString(ping_min)));
        returnList.add(new result.Values("ping_max", Double.toString(ping_max)));
        // These int counters are formatted with Double.toString, so 4 requests appear as "4.0".
        // ping_hops below uses Integer.toString and appears as "4".
        returnList.add(new result.Values("ping_requests", Double.toString(ping_requests)));
        returnList.add(new result.Values("ping_replies", Double.toString(ping_replies)));
        returnList.add(new result.Values("ping_errors", Double.toString(ping_errors)));
        returnList.add(new result.Values("ping_missing", Double.toString(ping_missing)));
        returnList.add(new result.Values("ping_packetsize", Double.toString(ping_packetsize)));
        returnList.add(new result.Values("ping_hops", Integer.toString(ping_hops)));
        returnList.add(new result.Values("downloadrate_avg", Long.toString(downloadrate_avg)));
        returnList.add(new result.Values("downloadrate_min", Long.toString(downloadrate_min)));
        returnList.add(new result.Values("downloadrate_max", Long.toString(downloadrate_max)));
        returnList.add(new result.Values("download_data", Long.toString(download_data)));
        returnList.add(new result.Values("download_data_total", Long.toString(download_data_total)));
        returnList.add(new result.Values("download_duration", Long.toString(download_duration)));
        returnList.add(new result.Values("download_duration_total", Long.toString(download_duration_total)));
        returnList.add(new result.Values("download_streams_start", Integer.toString(download_streams_start)));
        returnList.add(new result.Values("download_streams_end", Integer.toString(download_streams_end)));
        returnList.add(new result.Values("uploadrate_avg", Long.toString(uploadrate_avg)));
        returnList.add(new result.Values("uploadrate_min", Long.toString(uploadrate_min)));
        returnList.add(new result.Values("uploadrate_max", Long.toString(uploadrate_max)));
        returnList.add(new result.Values("upload_data", Long.toString(upload_data)));
        returnList.add(new result.Values("upload_data_total", Long.toString(upload_data_total)));
        returnList.add(new result.Values("upload_duration", Long.toString(upload_duration)));
        returnList.add(new result.Values("upload_duration_total", Long.toString(upload_duration_total)));
        returnList.add(new result.Values("upload_streams_start", Integer.toString(upload_streams_start)));
        returnList.add(new result.Values("upload_streams_end", Integer.toString(upload_streams_end)));

        // client_web_version is declared with these client fields but is only emitted in the
        // Applet group below.
        returnList.add(new result.Values("client_mac", client_mac));
        returnList.add(new result.Values("client_os", client_os));
        returnList.add(new result.Values("client_os_version", client_os_version));
        returnList.add(new result.Values("client_av_scanner", Integer.toString(client_av_scanner)));
        returnList.add(new result.Values("client_browser", client_browser));
        returnList.add(new result.Values("client_jar_version", client_jar_version));
        returnList.add(new result.Values("client_jre_version", client_jre_version));

        // Manufacturer fields go out in a different order from their declaration, with the ID
        // last.
        returnList.add(new result.Values("iad_manufacturer", iad_manufacturer));
        returnList.add(new result.Values("iad_manufacturer_version", iad_manufacturer_version));
        returnList.add(new result.Values("iad_manufacturer_oem", iad_manufacturer_oem));
        returnList.add(new result.Values("iad_manufacturer_hardware", iad_manufacturer_hardware));
        returnList.add(new result.Values("iad_manufacturer_firmware", iad_manufacturer_firmware));
        returnList.add(new result.Values("iad_manufacturer_lab", iad_manufacturer_lab));
        returnList.add(new result.Values("iad_manufacturer_id", iad_manufacturer_id));

        returnList.add(new result.Values("iad_dns_provider", iad_dns_provider));
        returnList.add(new result.Values("iad_dns_provider_v6", iad_dns_provider_v6));
        returnList.add(new result.Values("iad_dns_country", iad_dns_country));
        returnList.add(new result.Values("iad_dns_country_v6", iad_dns_country_v6));

        returnList.add(new result.Values("iad_wan_interface", iad_wan_interface));
        returnList.add(new result.Values("iad_wan_speed_down", Long.toString(iad_wan_speed_down)));
        returnList.add(new result.Values("iad_wan_speed_up", Long.toString(iad_wan_speed_up)));
        returnList.add(new result.Values("iad_wan_download_data_down", Long.toString(iad_wan_download_data_down)));
        returnList.add(new result.Values("iad_wan_download_data_up", Long.toString(iad_wan_download_data_up)));
        returnList.add(new result.Values("iad_wan_upload_data_down", Long.toString(iad_wan_upload_data_down)));
        returnList.add(new result.Values("iad_wan_upload_data_up", Long.toString(iad_wan_upload_data_up)));

        returnList.add(new result.Values("iad_lan_interface", iad_lan_interface));
        returnList.add(new result.Values("iad_lan_speed", Long.toString(iad_lan_speed)));
        returnList.add(new result.Values("iad_lan_download_data", Long.toString(iad_lan_download_data)));
        returnList.add(new result.Values("iad_lan_upload_data", Long.toString(iad_lan_upload_data)));
        // ApplicationType picks the device group: "Applet" adds the web fields and "Application"
        // adds the app fields. Any other value adds neither, and the list then holds only the
        // shared, plan and trailing entries.
        if (LibData.ApplicationType.equals("Applet"))
        {
            // Location fields come first in this group, ahead of the address fields they are
            // declared after.
            returnList.add(new result.Values("web_accuracy", web_accuracy));
            returnList.add(new result.Values("web_altitude", web_altitude));
            returnList.add(new result.Values("web_latitude", web_latitude));
            returnList.add(new result.Values("web_longitude", web_longitude));

            returnList.add(new result.Values("web_zip", web_zip));
            returnList.add(new result.Values("web_country", web_country));
            returnList.add(new result.Values("web_city", web_city));
            returnList.add(new result.Values("web_district", web_district));
            returnList.add(new result.Values("web_street", web_street));
            returnList.add(new result.Values("web_streetno", web_streetno));

            returnList.add(new result.Values("web_access", web_access));
            returnList.add(new result.Values("web_provider", web_provider));
            returnList.add(new result.Values("web_speedclass", web_speedclass));
            returnList.add(new result.Values("web_speed", web_speed));
            returnList.add(new result.Values("web_satisfaction", web_satisfaction));
            returnList.add(new result.Values("web_opt", web_opt));
            returnList.add(new result.Values("web_opt_detected", web_opt_detected));
            returnList.add(new result.Values("web_nssd", web_nssd));
            returnList.add(new result.Values("web_nssd_nactive", web_nssd_nactive));
            returnList.add(new result.Values("web_clientInfo", web_clientInfo));
            // Because it sits in the web group, this field is absent from the output for every
            // type but "Applet".
            returnList.add(new result.Values("client_web_version", client_web_version));
        }
        // This is a separate if rather than an else, but the two strings differ, so at most one of
        // the two device groups is added per call.
        if (LibData.ApplicationType.equals("Application"))
        {
            returnList.add(new result.Values("app_manufacturer", app_manufacturer));
            returnList.add(new result.Values("app_manufacturer_id", app_manufacturer_id));
            returnList.add(new result.Values("app_manufacturer_version", app_manufacturer_version));
            returnList.add(new result.Values("app_version", app_version));

            returnList.add(new result.Values("app_operator_net", app_operator_net));
            returnList.add(new result.Values("app_operator_sim", app_operator_sim));
            returnList.add(new result.Values("app_country", app_country));
            returnList.add(new result.Values("app_cellid", app_cellid));
            returnList.add(new result.Values("app_cellpci", app_cellpci));
            returnList.add(new result.Values("app_celltac", app_celltac));
            returnList.add(new result.Values("app_latitude", app_latitude));
            returnList.add(new result.Values("app_longitude", app_longitude));
            returnList.add(new result.Values("app_accuracy", app_accuracy));
            returnList.add(new result.Values("app_altitude", app_altitude));
            returnList.add(new result.Values("app_sinr", app_sinr));
            returnList.add(new result.Values("app_rsrp", app_rsrp));
            returnList.add(new result.Values("app_rsrq", app_rsrq));
            returnList.add(new result.Values("app_rssi", app_rssi));

            returnList.add(new result.Values("app_mode", app_mode));
            returnList.add(new result.Values("app_access", app_access));
            returnList.add(new result.Values("app_access_pref", app_access_pref));
            returnList.add(new result.Values("app_cpu", app_cpu));
            returnList.add(new result.Values("app_memory", app_memory));
            returnList.add(new result.Values("app_storage", app_storage));
            returnList.add(new result.Values("app_location", app_location));

            returnList.add(new result.Values("app_speedclass", app_speedclass));
            returnList.add(new result.Values("app_satisfaction", app_satisfaction));
            returnList.add(new result.Values("app_opt", app_opt));
            returnList.add(new result.Values("app_opt_detected", app_opt_detected));
            // Provider and NSSD fields need both the "Application" type and ActivatePlans; with
            // plans off they are left out even though they have defaults.
            if(LibData.ActivatePlans)
            {
                returnList.add(new result.Values("app_provider", app_provider));
                returnList.add(new result.Values("app_nssd", app_nssd));
                returnList.add(new result.Values("app_nssd_nactive", app_nssd_nactive));
                returnList.add(new result.Values("app_provider_request", app_provider_request));
            }
        }
        // The plan fields depend only on ActivatePlans, so an Applet with plans active still sends
        // them.
        if(LibData.ActivatePlans)
        {
            returnList.add(new result.Values("plan_id", plan_id));
            returnList.add(new result.Values("plan_operator", plan_operator));
            returnList.add(new result.Values("plan_operator_id", Integer.toString(plan_operator_id)));
            returnList.add(new result.Values("plan_name", plan_name));
            returnList.add(new result.Values("plan_latency", plan_latency));
            returnList.add(new result.Values("plan_dl_max", plan_dl_max));
            returnList.add(new result.Values("plan_dl_norm", plan_dl_norm));
            returnList.add(new result.Values("plan_dl_min", plan_dl_min));
            returnList.add(new result.Values("plan_ul_max", plan_ul_max));
            returnList.add(new result.Values("plan_ul_norm", plan_ul_norm));
            returnList.add(new result.Values("plan_ul_min", plan_ul_min));
            returnList.add(new result.Values("plan_network", plan_network));
            returnList.add(new result.Values("plan_nssd", plan_nssd));
            returnList.add(new result.Values("plan_db_version", plan_db_version));
            returnList.add(new result.Values("plan_db_type", plan_db_type));
        }

        // These five entries are added unconditionally and always last. The list is therefore
        // never empty and always ends with error_description.
        returnList.add(new result.Values("measurement_hash", measurement_hash));
        returnList.add(new result.Values("system_availability", Integer.toString(system_availability)));
        returnList.add(new result.Values("service_availability", Integer.toString(service_availability)));
        returnList.add(new result.Values("error_code", Integer.toString(error_code)));
        returnList.add(new result.Values("error_description", error_description));

        return returnList;
    }

    /**
     * Get Results as String
     *
     * **/
    public String getResultsAsString() {
        // Builds a form string such as "timestamp=0&timezone=0&date=-" followed by the remaining
        // pairs, from the fields as they are at call time.
        ArrayList<result.Values> results = getResults();
        String resultString = "";
        int ii = 0;
        for (result.Values c : results) {
            // A null value skips encoding, and string concatenation then appends it as the four
            // letters "null".
            if(c.value != null)
            {
                try
                {
                    // URLEncoder turns spaces into "+" and escapes '&' and '=' as %26 and %3D, so
                    // a value cannot break the pair and separator layout. Tags are not encoded,
                    // and if encoding throws the raw value is kept. The Values come fresh from
                    // getResults, so this assignment changes no field.
                    c.value = URLEncoder.encode(c.value, "UTF-8");
                }
                catch(Exception e)
                {

                }

            }

            resultString += c.tag + "=" + c.value;

            // The separator follows every pair but the last, so three pairs give "a=1&b=2&c=3"
            // with no trailing "&".
            if(ii < (results.size() -1))
            {
                resultString += "&";
            }

            ii++;
        }

        return resultString;
    }

    /**
     * Get Results as HashMap
     *
     * **/
    public LinkedHashMap<String, String> getResultsAsHashMap() {
        ArrayList<result.Values> results;

        results = getResults();

        // LinkedHashMap keeps the list's insertion order. A repeated tag would replace the earlier
        // value while keeping its first position. Unlike getResultsAsString, the values here are
        // not URL-encoded.
        LinkedHashMap<String, String> results_hm = new LinkedHashMap<>();

        for (Values c : results)
        {
            results_hm.put(c.tag, c.value);
        }

        return results_hm;
    }

    /**
     * Get Results as JSON
     *
     * **/
    public String getResultsAsJSON() {
        ArrayList<result.Values> results;

        /** show the v6 address as client while building the list */
        String prevClient = this.client;
        // The default "-" marks an unset v6 address, so any value containing a hyphen, the default
        // included, leaves client as it is. Otherwise client carries the v6 address followed by
        // two HTML non-breaking-space entities.
        if(!client_v6.contains("-"))
            this.client =  client_v6 + "&nbsp;&nbsp;";

        // getResults reads the fields directly, so client must be swapped before this call for the
        // v6 text to reach the list.
        results = getResults();

        // Restoring the saved value limits the swap to this JSON output, and the field keeps its
        // earlier address afterwards.
        this.client = prevClient;

        String jsonString = "";
        jsonString += "{";

        // Every value, numbers included, is written as a JSON string, with its backslashes and
        // quotes escaped. A null value is written as "null".
        for (result.Values c : results) {
            jsonString += "\"" + c.tag + "\":\"" +  String.valueOf(c.value).replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
        }

        // Drops the comma after the last pair before closing the object. getResults always returns
        // at least its five trailing entries, so the last character is always that comma; two
        // pairs give {"a":"1","b":"2"}. Tags are written without escaping.
        jsonString = jsonString.substring(0, jsonString.length()-1) + "}";

        return jsonString;
    }


    /** Show Results **/

    public void showResults() {

        ArrayList<result.Values> results;

        // Prints one "tag = value" line per pair between two separator lines. Values are not
        // URL-encoded, and a null prints as "null".
        results = getResults();

        tool.printOutput("===============================================");

        for (result.Values c : results) {
            tool.printOutput(c.tag + " = " + c.value);
        }

        tool.printOutput("===============================================");

    }

    /** Post Results to Server **/

    public int postResults() {
        try
        {
            // The body is the same URL-encoded string that getResultsAsString builds, taken from
            // the fields at call time.
            String urlParameters  = getResultsAsString();
            // Length is counted in characters. Tags and successfully encoded values are all ASCII,
            // and writeBytes writes one byte per character, so this count matches the bytes
            // written.
            int postDataLength  = urlParameters.length();
            // The endpoint is result.php under LibData.sDatabaseServer, which is read again below
            // to choose the connection class.
            String request        = LibData.sDatabaseServer + "/result.php";
            tool.printOutput(request);
            URL url             = new URL( request );


            if(LibData.sDatabaseServer.contains("https://"))
            {
                HttpsURLConnection conn= (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-length", String.valueOf(postDataLength));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "java_client");
                // setDoOutput(true) must come before getOutputStream, which otherwise throws a
                // ProtocolException that the catch turns into -1.
                conn.setDoOutput(true);

                // The body is written before the response is requested, and closing the stream
                // marks the end of the body.
                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.close();

                // Asking for the input stream makes the request complete and throws an IOException
                // on an error status such as 404 or 500, which sends control to the catch. The
                // reply text itself is never read; the reader is only closed.
                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader rd = new BufferedReader(isr);
                rd.close();
            }
            else
            {
                // Plain HttpURLConnection counterpart, with the same headers, write and close
                // order as the https branch.
                HttpURLConnection conn= (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-length", String.valueOf(postDataLength));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "java_client");
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.close();

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader rd = new BufferedReader(isr);
                rd.close();
            }

            // 0 is returned once the request has completed without an exception, whatever the
            // reply contained.
            return 0;
        }
        catch(Exception e)
        {
            // Any failure, from a malformed server URL to a network or status error, is printed
            // through tool.printTrace and reported as -1 instead of thrown.
            tool.printTrace(e);
            return -1;
        }
    }
/** Post Debug Log to Server **/

    public int postDebugToServer() {
        // The form data comes from the shared LibData.res instance, not from this object. Calling
        // this on any result therefore sends the shared result's timestamp, timezone and hash,
        // which tie the log to that measurement.
        String timesString = "timestamp=" + LibData.res.timestamp + "&";
        timesString += "timezone=" + LibData.res.timezone + "&";
        // The tag LOG tells debug.php this upload apart from the TRACE upload, which uses the same
        // endpoint and field layout.
        timesString += "tag=LOG&";
        timesString += "hash=" + LibData.res.measurement_hash + "&";
        timesString += "debughash=" + LibData.DEBUG_HASH + "&";
        // logging must stay the last field, because the loop below appends the log text straight
        // after it.
        timesString += "logging=";

        // Each DEBUGLIST entry is followed by "<br/>", so entries "a" and "b" give
        // "logging=a<br/>b<br/>", and an empty list leaves "logging=" with no text. Neither the
        // entries nor the other values are URL-encoded.
        for (String s : LibData.DEBUGLIST)
        {
            timesString += s + "<br/>";
        }

        try
        {
            // Counted before any connection is opened, as the character length of the whole form
            // string.
            int postDataLength = timesString.length();
            // Logs go to debug.php on the same server that receives the results.
            String request = LibData.sDatabaseServer  + "/debug.php";
            tool.printOutput(request);
            URL url = new URL( request );

            if(LibData.sDatabaseServer.contains("https://"))
            {
                HttpsURLConnection conn= (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-length", String.valueOf(postDataLength));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "java_client");
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.writeBytes(timesString);
                // The stream is flushed here but closed only after the response stream has been
                // opened and closed.
                wr.flush();

                // Opening the input stream completes the request and raises an IOException on an
                // error status, which leads to -1. The reply text is not read.
                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader rd = new BufferedReader(isr);
                rd.close();
                wr.close();
            }
            else
            {
                // Plain-http counterpart, with the same headers and the same write, flush, read
                // and close order.
                HttpURLConnection conn= (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-length", String.valueOf(postDataLength));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "java_client");
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.writeBytes(timesString);
                wr.flush()
                ;

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader rd = new BufferedReader(isr);
                rd.close();
                wr.close();
            }

        }
        catch(Exception e)
        {
            // Failures are printed via tool.printTrace and turned into -1, so the log upload never
            // throws to its caller.
            tool.printTrace(e);
            return -1;
        }

        // Reached only when the try block completes in either branch.
        return 0;
    }

    /** Post Trace Log to Server **/
    public int postTraceToServer() {
        // Same form layout as postDebugToServer, again taken from the shared LibData.res rather
        // than from this object.
        String timesString = "timestamp=" + LibData.res.timestamp + "&";
        timesString += "timezone=" + LibData.res.timezone + "&";
        // TRACE tells this upload apart from the LOG upload sent to the same debug.php endpoint.
        timesString += "tag=TRACE&";
        timesString += "hash=" + LibData.res.measurement_hash + "&";
        timesString += "debughash=" + LibData.DEBUG_HASH + "&";
        timesString += "logging=";

        // Entries come from DEBUGTRACELIST and are joined the same way, each followed by "<br/>",
        // so an empty list sends "logging=" with no text.
        for (String s : LibData.DEBUGTRACELIST)
        {
            timesString += s + "<br/>";
        }

        try
        {
            int postDataLength = timesString.length();
            // Traces share the debug.php endpoint with the LOG upload.
            String request = LibData.sDatabaseServer  + "/debug.php";
            tool.printOutput(request);
            URL url = new URL( request );

            // Branch choice and request steps match postDebugToServer exactly; only the body
            // differs.
            if(LibData.sDatabaseServer.contains("https://"))
            {
                HttpsURLConnection conn= (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-length", String.valueOf(postDataLength));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "java_client");
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.writeBytes(timesString);
                wr.flush();

                // Opening the input stream completes the request, and an error status raises an
                // IOException that returns -1.
                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader rd = new BufferedReader(isr);
                rd.close();
                wr.close();
            }
            else
            {
                HttpURLConnection conn= (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-length", String.valueOf(postDataLength));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "java_client");
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.writeBytes(timesString);
                wr.flush()
                ;

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader rd = new BufferedReader(isr);
                rd.close();
                wr.close();
            }

        }
        catch(Exception e)
        {
            // Failures are printed via tool.printTrace and reported as -1, never thrown.
            tool.printTrace(e);
            return -1;
        }

        // Reached only when the try block completes in either branch.
        return 0;
    }

    /** Class for result tags and values**/
    public class Values
    {
        /**
         * Package-private and mutable: code in this package reads the fields directly, and
         * getResultsAsString overwrites value with its encoded form.
         */
        String tag, value;

        /**
         * Values is an inner, non-static class, so each instance is created through an enclosing
         * result, as getResults does, and holds a reference to it. Tag and value are stored as
         * given, with no check.
         */
        public Values(String tag, String value){
            this.tag = tag;
            this.value = value;

        }
    }
}
