/*
 * Static helpers for a measurement client that read and write the shared static state in LibData.
 * Debug text flows through printOutput and printTrace to the console or to LibData's debug lists,
 * and every other helper reports through them. getSRVPool resolves the measurement host, probes
 * its status.info page through mServerRequest, and records server and client addresses in
 * LibData.res; loadControl retries it until it succeeds or gives up. getUserAgent and
 * countMeasurement POST form data to LibData.sDatabaseServer, choosing HTTPS or HTTP from that
 * URL, so it must be set before either is called.
 */
package com.priralia.libdata;

import com.priralia.libnfp.toolnfp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every member is static and the class declares no fields, so all state lives in LibData.
 */
public class tool extends toolnfp {

    /***** @PrintOutput ****/
    public static void printOutput(String message) {
        // Nothing is printed or recorded unless DEBUG is on; the two targets are then independent,
        // so a message can reach the console, DEBUGLIST, both or neither.
        Date currentTime = new Date();
        if (LibData.DEBUG) {
            message = "DEBUG [" + new SimpleDateFormat("HH:mm:ss").format(currentTime.getTime()) + "]: " + message;
            if (LibData.DEBUG_TO_USER) System.out.println(message);
            if (LibData.DEBUG_TO_SERVER) LibData.DEBUGLIST.add(message);
        }
    }
    /**
     * Prints one "key = value" line per entry between two rule lines, in HashMap's unspecified
     * order; output goes through printOutput, so it needs DEBUG.
     */
    public static void printHashMap(HashMap<String, String> hashMap) {
        printOutput("===============================================");
        for (Map.Entry<String, String> entry : hashMap.entrySet())  printOutput(entry.getKey() + " = " + entry.getValue());
        printOutput("===============================================");

    }
    /**
     * Unlike printOutput, the server copy does not depend on DEBUG: with DEBUG_TO_SERVER set, the
     * stack trace text is captured through a StringWriter and appended to DEBUGTRACELIST even when
     * DEBUG is off.
     */
    public static void printTrace(Exception e) {
        if (LibData.DEBUG) e.printStackTrace();
        if (LibData.DEBUG_TO_SERVER){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            LibData.DEBUGTRACELIST.add(sw.toString());
        }
    }

    /***** @Tools ****/
    public static void getRandomData(){
        // Appends 1,000,001 values (i runs 0 to 1000000 inclusive), each 0 to 254 because
        // nextInt's bound is exclusive, without clearing what vRandomData already holds.
        Random random = new Random();
        for(int i=0;i<=1000000;i++) LibData.vRandomData.add(random.nextInt(255));
    }
    /**
     * For sBuildVersion "1.2" this returns "v1.2-x86-0-1.670"; replaceAll acts on the constant
     * "0", so that segment is always "0".
     */
    public static String getJarVersion(String sBuildVersion){
        return "v" + sBuildVersion + "-x86-" + "0".replaceAll("\\.", "") + "-1.670";
    }
    /**
     * Splits on "&" then "=", turning "+" into spaces but doing no percent-decoding; "x=1&y=a+b&z"
     * gives {x=1, y=a b}. Only the text up to the second "=" is kept ("k=a=b" maps k to "a"), a
     * repeated key keeps its last value, and an empty string gives an empty map.
     */
    public static HashMap<String, String> parseValue(String data){
        HashMap<String, String> map  = new HashMap<>();
        String[] pairs = data.split("&");
        for(String pair : pairs){
            final String[] keyValue = pair.split("=");
            // skip pairs without a value
            if (keyValue.length > 1) map.put(keyValue[0],keyValue[1].replaceAll("\\+"," "));
        }
        return map;
    }

    /**
     * The message is printed in every case; types 1 to 3 also zero
     * LibData.res.system_availability, while any other type, such as the 0 the HTTP helpers pass,
     * only prints.
     */
    public static void errorLogging(int type, int error_code, String message, long exit_time) {

        printOutput(message);

        switch (type) {
            case 1:
                LibData.res.system_availability = 0;
                break;
            case 2:
                LibData.res.system_availability = 0;
                break;
            case 3:
                LibData.res.system_availability = 0;
                break;
        }
    }
    public static boolean isIP(String ip) {
        Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.find();
    }
    /**
     * Formats each hardware address as colon-separated uppercase hex pairs. Interfaces whose name
     * contains "lo" anywhere or that report no address are skipped, and one listed address string
     * is ignored; each match overwrites sMacAddress, so the last qualifying interface wins, and
     * "-" comes back if none qualifies or enumeration fails.
     */
    public static String getClientMac() {
        String sMacAddress = "-";
        try {
            for (Enumeration<NetworkInterface> networkInterfaceList=NetworkInterface.getNetworkInterfaces(); networkInterfaceList.hasMoreElements(); ) {
                NetworkInterface networkInterface=networkInterfaceList.nextElement();
                if(!(networkInterface.getName()).contains("lo") && (networkInterface.getHardwareAddress() != null) ){
                    byte [] byteMacAddressList = networkInterface.getHardwareAddress();
                    StringBuilder macAddress = new StringBuilder();
                    for (int indexer = 0; indexer < byteMacAddressList.length; indexer++) { macAddress.append(String.format("%02X%s", byteMacAddressList[indexer], (indexer < byteMacAddressList.length - 1) ? ":" : "")); }
                    if(!macAddress.toString().equals("00:00:00:00:00:00:00:E0")) sMacAddress = macAddress.toString();
                }
            }
        }catch (Exception ex){
            printTrace(ex);
        }
        return sMacAddress;
    }
    /**
     * Returns the last two labels of the reverse-DNS name: "host.example.net" is cut after the
     * second-to-last dot, giving "example.net". When no name is found the address text comes back,
     * which the ":" and isIP checks turn into "-"; an UnknownHostException leaves "" to be
     * returned, and a name with one dot or none is returned whole.
     */
    public static String getProvider(String ip){
        if(ip.equals("-")) return "-";
        String sHostname = "";
        try{ sHostname = InetAddress.getByName(ip).getHostName(); }catch (UnknownHostException ex){}
        if (sHostname.contains(":")) return "-";
        else if(isIP(sHostname)) return "-";
        else if(sHostname.length() > 0 && sHostname.contains("."))return sHostname.substring(sHostname.substring(0, sHostname.lastIndexOf(".")).lastIndexOf(".")+1);
        else return sHostname;
    }
    /**
     * Returns the text after the last dot, e.g. "host.example.de" gives "de"; IPv4 text and "-"
     * give "-", and a dotless name is returned whole since lastIndexOf gives -1.
     */
    public static String getCountry(String ip) {
        return (!isIP(ip) && !ip.equals("-")) ? ip.substring(ip.lastIndexOf(".") + 1) : "-";
    }
    /**
     * POSTs param, URL-encoded as the field "browser", to browser.php and returns the reply's last
     * line, or "-" if the reply is empty or any I/O step fails. The two branches differ only in
     * connection class; connect and read each time out after 3 seconds.
     */
    public static String getUserAgent(String param) {
        String sBrowser = "-";
        String data = "browser=";
        try {
            data += URLEncoder.encode(param, "UTF-8");
            final String url_host = LibData.sDatabaseServer + "/browser.php";
            final URL url = new URL(url_host);
            printOutput(url_host);
            if (LibData.sDatabaseServer.contains("https://")) {
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                // param is URL-encoded, so the body is ASCII and its character count is its byte
                // count.
                con.setRequestProperty("Content-Length", "" + data.length());
                con.setRequestProperty("User-Agent", "java_client");
                con.setDoOutput(true);
                BufferedReader reader;
                try(OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream())){
                    writer.write(data);
                    writer.flush();
                    // Opening the response stream completes the request and throws IOException on
                    // connection failure or an HTTP error status, so sBrowser stays "-".
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));


                    // Each line overwrites sBrowser, so only the final one is returned.
                    String response;
                    while (null != (response = reader.readLine())) sBrowser = response;
                }
                // The try block closes only the writer, so the reader is closed here; a throw
                // inside the block skips straight to the catch, so reader is always assigned when
                // this line runs.
                reader.close();
                con.disconnect();
            }
            else {
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", "" + data.length());
                con.setRequestProperty("User-Agent", "java_client");
                con.setDoOutput(true);
                BufferedReader reader;
                try(OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream())){
                    writer.write(data);
                    writer.flush();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));


                    String response;
                    while (null != (response = reader.readLine())) sBrowser = response;
                }
                reader.close();
                con.disconnect();
            }
        }catch (IOException ex){
            printTrace(ex);
            // Type 0 makes errorLogging only print, so a failure here never changes
            // system_availability.
            errorLogging(0,30,"Error obtaining the Browsername " + ex.getMessage(),System.currentTimeMillis());
        }
        return sBrowser;
    }
    /**
     * Sends LibData.res.service and measurement_hash, concatenated as they are, by POST to
     * service.php, choosing HTTPS or HTTP as getUserAgent does; the reply body is never read and
     * failures are only traced and printed.
     */
    public static void countMeasurement(){
        String data = "service="+ LibData.res.service +"&measurement_hash="+ LibData.res.measurement_hash;
        try {
            final String url_host = LibData.sDatabaseServer + "/service.php";
            final URL url = new URL(url_host);
            printOutput(url_host);
            if (LibData.sDatabaseServer.contains("https://")) {
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", "" + data.length());
                con.setRequestProperty("User-Agent", "java_client");
                con.setDoOutput(true);
                BufferedReader reader;
                try(OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream())){
                    writer.write(data);
                    writer.flush();
                    // Opening the input stream sends the buffered body and waits for the reply; an
                    // HTTP error status surfaces here as an IOException.
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                }
                reader.close();
                con.disconnect();
            }
            else {
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", "" + data.length());
                con.setRequestProperty("User-Agent", "java_client");
                con.setDoOutput(true);
                BufferedReader reader;
                try(OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream())){
                    writer.write(data);
                    writer.flush();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                }
                reader.close();
                con.disconnect();
            }
        }catch (IOException ex){
            printTrace(ex);
            errorLogging(0,30,"Error obtaining the Browsername " + ex.getMessage(),System.currentTimeMillis());
        }
    }

    /***** @Status ****/
    public static int loadControl(){
        // Returns 0 once getSRVPool reports 200. Each third failure raises iServerchange and
        // resets iLoopCounter, and the third raise returns -1, so nine failures end the loop after
        // eight 3-second sleeps; host and port never change between attempts.
        int iLoopCounter = 0, iServerchange = 0;
        do {
            if (getSRVPool(LibData.sMeasurementHostname, LibData.sMeasurementPort) == 200) { break; }else iLoopCounter++;
            if(iLoopCounter == 3){ iServerchange++; iLoopCounter = 0; }if(iServerchange == 3) {return -1;}
            try { Thread.sleep(3000L); } catch (InterruptedException ex) { printTrace(ex); }
        } while (true);
        return 0;
    }
    /**
     * Resolves the host, keeps its first IPv4 and IPv6 address, and probes status.info by name and
     * then by IPv4 address. The second result replaces the first only on success, so 200 comes
     * back if either probe succeeds and 503 only if both fail. A missing address family makes the
     * getter return null, and the resulting exception is caught, leaving "-".
     */
    public static int getSRVPool(final String sDefaultServer, int iPort) {
        int iStatus = 200;
        String sIPv4 = "-";
        try{
            final InetAddress[] serverAddresses = InetAddress.getAllByName(sDefaultServer);
            sIPv4 = getIPv4Addresses(serverAddresses).getHostAddress();
            printOutput("sServerName (" + sDefaultServer + ", IPv4): " + sIPv4);
        }catch(Exception ex){  printTrace(ex); }
        String sIPv6 = "-";
        try{
            final InetAddress[] serverAddresses = InetAddress.getAllByName(sDefaultServer);
            sIPv6 = getIPv6Addresses(serverAddresses).getHostAddress();
            printOutput("sServerName (" + sDefaultServer + ", IPv6): " + sIPv6);
        }catch(Exception ex){  printTrace(ex); }
        try{ iStatus = mServerRequest(sDefaultServer, iPort); }catch (Exception ex){ printTrace(ex); iStatus = 503; }
        // Without an IPv4 address this probes the host "-", which fails and keeps the first
        // probe's status.
        try{ iStatus = mServerRequest(sIPv4, iPort); }catch (Exception ex){ printTrace(ex); }
        // Values are stored only if they look like their family, so "-" never overwrites an
        // earlier address in LibData.res.
        if (sIPv4.contains(".")) LibData.res.server = sIPv4;
        if (sIPv6.contains(":")) LibData.res.server_v6 = sIPv6;
        // Falls back to the host name only when no measurement server has been set.
        if (LibData.sMeasurementServer.equals("-")) LibData.sMeasurementServer = LibData.sMeasurementHostname;
        printOutput("Client IPv4: " + LibData.res.client);
        printOutput("Client IPv6: " + LibData.res.client_v6);
        printOutput("Server IPv4: " + LibData.res.server);
        printOutput("Server IPv6: " + LibData.res.server_v6);
        return iStatus;
    }
    /**
     * Returns the first IPv6 entry in array order, or null if none; the IPv4 getter below works
     * the same way.
     */
    public static Inet6Address getIPv6Addresses(InetAddress[] inetAddressList) { for(InetAddress inetAddress : inetAddressList) if(inetAddress instanceof Inet6Address) return (Inet6Address)inetAddress; return null; }
    public static Inet4Address getIPv4Addresses(InetAddress[] inetAddressList) { for(InetAddress inetAddress : inetAddressList) if(inetAddress instanceof Inet4Address) return (Inet4Address)inetAddress; return null; }
    /**
     * GETs /status.info over plain HTTP and returns 200 whenever the body can be read; connection
     * failures and HTTP error statuses throw to the caller instead. A Via response header, if
     * present, also sets the client's public address.
     */
    public static int mServerRequest(String Hostname, int Port) throws Exception {
        final String url_host = "http://" + Hostname + ":" + Port + "/status.info";
        final URL url = new URL(url_host);

        printOutput("Request [" + url + "]");

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(3000);
        con.setReadTimeout(3000);
        con.setRequestMethod("GET");
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

        // Lines are joined without separators, only for the debug print.
        String sLine;
        String sResponse = "";
        while (null != (sLine = reader.readLine())) sResponse += sLine;

        printOutput("Response [" + Hostname + ":" + Port + "] -> " + sResponse);


        for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet())
            if (header.getKey() != null) {
                if (header.getKey().equals("Via")) {
                    // getValue() is a List, so adding "" gives its toString, which wraps the
                    // values in brackets joined by ", "; cutting from the first "[" to the last
                    // "]" keeps the text inside those outer brackets, so a single value "1.1 x"
                    // yields "1.1 x".
                    String sSearchIP = header.getValue() + "";
                    String sPublicIP = sSearchIP.substring(sSearchIP.indexOf("[") + 1, sSearchIP.lastIndexOf("]"));
                    // Text with a dot is stored as the IPv4 client and text with a colon as the
                    // IPv6 one; text holding both sets both.
                    if (sPublicIP.contains(".")) LibData.res.client = sPublicIP;
                    if (sPublicIP.contains(":")) LibData.res.client_v6 = sPublicIP;
                }
            }

        reader.close();
        con.disconnect();

        return 200;
    }

}
