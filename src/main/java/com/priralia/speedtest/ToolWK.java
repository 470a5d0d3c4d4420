/*
 * Gathers device, network and router details for a speed test and hands most of them to
 * WrapperKlasse setters instead of returning them. The telephony, build and preference readers
 * each read one source, keep a default when the read throws, and store the result. The CPU, memory
 * and disk readers instead return a string chosen by a case number. The router helpers send HTTP
 * requests to a fixed host, flatten the XML reply into a map from element name to text, and return
 * that map with its preset defaults when the host is unreachable or the reply cannot be parsed.
 */
package com.priralia.speedtest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.interfaces.ModulesInterface;
import com.priralia.moduleCommon.listener.ListenerNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class ToolWK
{
	private static final String TAG = "ToolWK";

    /**
     * Writes a line only when WrapperKlasse.DEBUG is set, prefixed with the wall-clock time, e.g.
     * "[14:05:09]: Response: ...". The time is formatted with a German-locale formatter, which
     * does not change the HH:mm:ss digits.
     */
    public static void printOutput(String sLog)
    {
        Date date = new Date();
        if (WrapperKlasse.DEBUG) Log.debug("DEBUG", "[" + new SimpleDateFormat("HH:mm:ss", Locale.GERMAN).format(date.getTime()) + "]: " + sLog);
    }

    /**
     * Stores the SIM operator name, or an empty string if reading it throws, for example when
     * getTelMan() yields null.
     */
    public static void getSimProvider()
    {
        try { WrapperKlasse.setProvider(WrapperKlasse.getTelMan().getSimOperatorName()); }
        catch (Exception e) { e.printStackTrace(); WrapperKlasse.setProvider("");}
    }

    /**
     * The "unknown" default survives only when the lookup throws; whatever
     * getNetworkOperatorName() returns, including an empty string, replaces it.
     */
    static void getNetop()
    {
        String m_strNetOp = "unknown";
        try { m_strNetOp = WrapperKlasse.getTelMan().getNetworkOperatorName(); }
        catch (Exception e) {  }
        WrapperKlasse.setNetOp(m_strNetOp);
    }

    static void getNetOpCode()
    {
        String m_strMnc = "0";
        try
        {
            String strTmp = WrapperKlasse.getTelMan().getNetworkOperator();
            // getNetworkOperator() is MCC followed by the two- or three-digit MNC, e.g. "26201"
            // gives "01" and "310260" gives "260". A string shorter than 3 characters throws, which
            // leaves "0".
            m_strMnc = strTmp.substring(3);
        }
        catch (Exception e) {  }
        WrapperKlasse.setNetOpCode(m_strMnc);
    }

    /**
     * Maps the first three digits of the network operator code to a country name. For example,
     * "26201" parses to 262 and stores "Germany". The table only covers the codes 202 to 295.
     */
    static void getNetOpMCC()
    {
        String m_strMcc = "-";
        try
        {
            String strTmp = WrapperKlasse.getTelMan().getNetworkOperator();
            int nCountryCode = Integer.parseInt(strTmp.substring(0,3));

            // Set only after parsing succeeds, so "-" means the code could not be read or parsed,
            // while "unknown" means a valid code not found in the table.
            m_strMcc = "unknown";
            switch (nCountryCode)
            {
                case 202:m_strMcc = "Greece";break;
                case 204:m_strMcc = "Netherlands";break;
                case 206:m_strMcc = "Belgium";break;
                case 208:m_strMcc = "France";break;
                case 212:m_strMcc = "Monaco";break;
                case 213:m_strMcc = "Andorra";break;
                case 214:m_strMcc = "Spain";break;
                case 216:m_strMcc = "Hungary";break;
                case 218:m_strMcc = "Bosnia and Herzegovina";break;
                case 219:m_strMcc = "Croatia";break;
                case 220:m_strMcc = "Serbia and Montenegro";break;
                case 222:m_strMcc = "Italy";break;
                case 225:m_strMcc = "Vatican City State";break;
                case 226:m_strMcc = "Romania";break;
                case 228:m_strMcc = "Switzerland";break;
                case 230:m_strMcc = "Czech Republic";break;
                case 231:m_strMcc = "Slovak Republic";break;
                case 232:m_strMcc = "Austria";break;
                case 234:m_strMcc = "United Kingdom of Great Britain and Northern Ireland";break;
                case 235:m_strMcc = "United Kingdom of Great Britain and Northern Ireland";break;
                case 238:m_strMcc = "Denmark";break;
                case 240:m_strMcc = "Sweden";break;
                case 242:m_strMcc = "Norway";break;
                case 244:m_strMcc = "Finland";break;
                case 246:m_strMcc = "Lithuania";break;
                case 247:m_strMcc = "Latvia";break;
                case 248:m_strMcc = "Estonia";break;
                case 250:m_strMcc = "Russian Federation";break;
                case 255:m_strMcc = "Ukraine";break;
                case 257:m_strMcc = "Belarus";break;
                case 259:m_strMcc = "Moldova";break;
                case 260:m_strMcc = "Poland";break;
                case 262:m_strMcc = "Germany";break;
                case 266:m_strMcc = "Gibraltar";break;
                case 268:m_strMcc = "Portugal";break;
                case 270:m_strMcc = "Luxembourg";break;
                case 272:m_strMcc = "Ireland";break;
                case 274:m_strMcc = "Iceland";break;
                case 276:m_strMcc = "Albania";break;
                case 278:m_strMcc = "Malta";break;
                case 280:m_strMcc = "Cyprus";break;
                case 282:m_strMcc = "Georgia";break;
                case 283:m_strMcc = "Armenia";break;
                case 284:m_strMcc = "Bulgaria";break;
                case 286:m_strMcc = "Turkey";break;
                case 288:m_strMcc = "Faroe Islands";break;
                case 290:m_strMcc = "Greenland";break;
                case 292:m_strMcc = "San Marino";break;
                case 293:m_strMcc = "Slovenia";break;
                case 294:m_strMcc = "The Former Yugoslav Republic of Macedonia";break;
                case 295:m_strMcc = "Liechtenstein";break;
            }
        }
        catch (Exception e) {  }
        WrapperKlasse.setCountry(m_strMcc);
    }

    /**
     * Stores true only when the SIM state is SIM_STATE_READY; any other state, or an exception
     * while reading it, stores false.
     */
    static void getSimCardState()
    {
        boolean bSimReady = false;
        try { bSimReady = WrapperKlasse.getTelMan().getSimState() == TelephonyManager.SIM_STATE_READY ? true : false; }
        catch (Exception e) {  }
        WrapperKlasse.setSimReady(bSimReady);
    }

    static void getOs()
    {
        WrapperKlasse.setOsVersion(Build.VERSION.RELEASE);
    }

    static void getApiLvl()
    {
        WrapperKlasse.setApiLvl(Build.VERSION.SDK_INT);
    }

    /**
     * Besides the build data, reads the long stored under "user" in the private "preferences" file
     * and stores it as text, so a missing entry becomes "0".
     */
    static void getManufacturer(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Capitalises only the first character and keeps the rest as is, e.g. "samsung" becomes
        // "Samsung".
        WrapperKlasse.setManufacturer (Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1));
        WrapperKlasse.setManufacturerVersion(Build.MODEL);
        WrapperKlasse.setManufacturerId(prefs.getLong("user",0)+"");
    }

    /**
     * Returns 0 unless both coarse and fine location permissions are granted. Otherwise the value
     * comes from a ListenerNetwork whose callbacks do nothing, so only the synchronous getRssi()
     * result is used.
     */
    static int getMobilRssi(Context ctx )
    {
        int rssi = 0;
        int nPermissionCoarse = ActivityCompat.checkSelfPermission(ctx, ACCESS_COARSE_LOCATION);
        int nPermissionFine = ActivityCompat.checkSelfPermission(ctx, ACCESS_FINE_LOCATION);
        if (nPermissionCoarse == PackageManager.PERMISSION_GRANTED && nPermissionFine == PackageManager.PERMISSION_GRANTED)
        {
            ListenerNetwork listenerNetwork = new ListenerNetwork(ctx, new ModulesInterface()
            {
                @Override
                public void receiveData(JSONObject jsonObject)
                {

                }

                @Override
                public void receiveString(String result)
                {

                }
            });

            rssi = listenerNetwork.getRssi();
        }
        return rssi;
    }

    /**
     * Stores the BSSID and the SSID through two separate reads, each with its own fallback, so one
     * can fail while the other succeeds. The defaults differ: "unknown" for the BSSID and
     * "unbekannt" for the SSID.
     */
    void getWifiInfo()
    {
        //test BSSID
        String m_strBssid = "unknown";
        try { m_strBssid = WrapperKlasse.getWifiMan().getConnectionInfo().getBSSID(); }
        catch (Exception e) {  }
        WrapperKlasse.setBssid(m_strBssid);
        //test SSID
        String m_strSsid = "unbekannt";
        try { m_strSsid = WrapperKlasse.getWifiMan().getConnectionInfo().getSSID(); }
        catch (Exception e) { }
        WrapperKlasse.setName(m_strSsid);
    }

	/**
	 * Reads the first line of /proc/loadavg, e.g. "0.52 0.58 0.59 1/345 12345", which split on
	 * spaces gives "0.52", "0.58" and "0.59" for nCase 1, 2 and 3. Any other nCase returns "-". A
	 * read error returns an empty string, which callers can tell apart from "-".
	 */
	static String getCpuStats(int nCase)
	{
        String strLoad = "-";
        //Load
        //Get the load average.
        try (RandomAccessFile reader = new RandomAccessFile("/proc/loadavg", "r"))
        {
            String[] arrLoad = reader.readLine().split(" ");

            if (arrLoad.length < 2){ return "-"; }
            switch (nCase)
            {
                case 1: strLoad = arrLoad[0]; break;//loadAverage1Min
                case 2: strLoad = arrLoad[1]; break;//loadAverage5Min
                case 3: strLoad = arrLoad[2]; break;//loadAverage15Min
            }
        }
        catch (IOException e) { return "";  }
        return strLoad;
	}

	/**
	 * Asks ActivityManager for memory figures in bytes and returns them as decimal strings:
	 * available memory for nCase 1, total memory for nCase 2, and "0" for any other case. It needs
	 * WrapperKlasse.getCtx() to return a context.
	 */
	static String getMemStats(int nCase)
    {
        ActivityManager activityManager = (ActivityManager) WrapperKlasse.getCtx().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        long m_longTotMemory = memInfo.totalMem;
        long m_longAvailMemory = memInfo.availMem;

        // When the reported total is smaller than the available amount, the figures are replaced
        // by "0" for available and "1" for total.
        if (m_longTotMemory < m_longAvailMemory)
        {
            if (nCase == 1) return "0";
            if (nCase == 2) return "1";
        }

        switch (nCase)
        {
            case 1: return m_longAvailMemory + "";  // -> Verfügbare Speicherkapazität
            case 2: return m_longTotMemory + ""; // -> Maximale Speicherkapazität
        }

        return "0";
    }

	/**
	 * Reports the bytes of the data partition: usable space for nCase 1, total size for nCase 2,
	 * and "-" for any other case.
	 */
	static String getDiskStats(int nCase)
    {
        switch (nCase)
        {
            case 1: return Environment.getDataDirectory().getUsableSpace() + "";  // -> Verfügbare Speicherkapazität
            case 2: return Environment.getDataDirectory().getTotalSpace() + ""; // -> Maximale Speicherkapazität
        }
        return "-";
    }

    /**
     * Divides by nFactor and keeps two decimals, e.g. 1536000.0 with 1000000 and "Mbit/s" gives
     * "1.54 Mbit/s". The pattern uses the default locale's symbols, so a German device shows "1,54
     * Mbit/s".
     */
    public static String formatStringToGUI (Double iValue, int nFactor, String sUnit)
    {
        DecimalFormat df = new DecimalFormat("#0.00");

        return df.format(iValue / nFactor) + " " +sUnit;
    }

	static HashMap makeTr64Request()
	{
        // The six keys are preset so callers always find them. A parsed reply overwrites them and
        // adds one key for each other element name it contains.
        final HashMap mapXml = new HashMap();
        mapXml.put ("Name", "-");
        mapXml.put ("OEM", "-");
        mapXml.put ("HW", "-");
        mapXml.put ("Version", "-");
        mapXml.put ("Lab", "-");
        mapXml.put ("Serial", "-");

        try
        {
            // The request runs on its own thread, and the join below blocks the caller until that
            // thread finishes. The map is therefore complete when it is returned, and it is never
            // written after that point.
            Thread thread = new Thread()
            {
                public void run()
                {
                    //Einrichten des http-request
                    try
                    {
                        String strUrl = "http://fritz.box/jason_boxinfo.xml";
                        URL url = new URL(strUrl);
                        printOutput(strUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        //Timeout nach 3 Sekunden setzen
                        conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
                        //Einrichten des request-headers
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Content-Type", "application/xml");
                        conn.setRequestProperty("Accept", "application/xml");
                        conn.setRequestProperty("User-Agent", "java_client");
                        //Request vorbereiten
                        // No body: with output enabled, Android would send this GET as a POST.
                        conn.setDoOutput(false);

                        try
                        {
                            // Holen der Antwort
                            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String inputLine;
                            StringBuilder response = new StringBuilder();
                            // readLine drops line breaks, so the reply is parsed as one line
                            // without its newlines.
                            while ((inputLine = in.readLine()) != null) { response.append(inputLine); }

                            printOutput("Response: " + response.toString());
                            in.close();
                            //Auslesen des Response-Body
                            XmlPullParserFactory factory_WANCommon = XmlPullParserFactory.newInstance();
                            factory_WANCommon.setNamespaceAware(true);
                            XmlPullParser xpp = factory_WANCommon.newPullParser();
                            xpp.setInput(new StringReader(response.toString()));
                            int eventType = xpp.getEventType();
                            String nextTag = "";
                            while (eventType != XmlPullParser.END_DOCUMENT)
                            {
                                if (eventType == XmlPullParser.START_TAG)
                                {
                                    nextTag = xpp.getName();
                                    // Each start tag resets its key to "-", so an element with no
                                    // text stays "-". A repeated element name keeps only the last
                                    // value seen.
                                    mapXml.put(xpp.getName(), "-");
                                }
                                else if (eventType == XmlPullParser.TEXT)
                                {
                                    // Text is stored under the most recent start tag. For example,
                                    // <Name>Box</Name> first puts "Name" to "-" and then to "Box".
                                    mapXml.put(nextTag, xpp.getText());
                                }
                                eventType = xpp.next();
                            }
                        }
                        catch (Exception e)
                        {
                        	// An unresolvable host is not logged, so away from that network the
                        	// method quietly returns the defaults.
                        	if (!(e instanceof UnknownHostException))
							{
								Log.warning(TAG, e);
							}
                        }
                        conn.disconnect();
                    }
                    catch (Exception e)
					{
						if (!(e instanceof UnknownHostException))
						{
							Log.warning(TAG, e);
						}
					}
                }
            };
            thread.start();
            thread.join();
        }
        catch (Exception e) {
        	Log.warning(TAG, e);
		}
        return mapXml;
	}

	/**
	 * Sends a SOAP POST asking for the WAN common link properties and flattens the reply into a
	 * map, using the same parsing as makeTr64Request. The three preset keys keep "0" or "-" if the
	 * request or parsing fails. It runs on the calling thread and can block for up to the 3-second
	 * connect and read timeouts.
	 */
	static HashMap makeSoapActionWan()
	{
		HashMap mapXmlWan = new HashMap();
        mapXmlWan.put ("NewLayer1DownstreamMaxBitRate", "0");
        mapXmlWan.put ("NewLayer1UpstreamMaxBitRate", "0");
        mapXmlWan.put ("NewWANAccessType", "-");
		try
		{
			URL url = new URL("http://fritz.box:49000/igdupnp/control/WANCommonIFC1");
			printOutput("http://fritz.box:49000/igdupnp/control/WANCommonIFC1");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //Timeout nach 3 Sekunden setzen
            conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
            //Einrichten des request-headers
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","text/xml; charset=\"utf-8\"");
			// The SOAPAction header must name the same service and action as the body element, or
			// the device cannot dispatch the call.
			conn.setRequestProperty("SOAPAction", "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetCommonLinkProperties");
			conn.setRequestProperty("User-Agent", "java_client");
            //Request vorbereiten
			conn.setDoOutput(true);
			try
			{
			    //Erstellen des request body
				String strTmp = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetCommonLinkProperties xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetCommonLinkProperties></s:Body></s:Envelope>";
				// Opening the output stream sends the headers, so every header must be set before
				// this line.
				OutputStreamWriter outCmd = new OutputStreamWriter(conn.getOutputStream());
				outCmd.write(strTmp);
				outCmd.flush();
				
				// Holen der Antwort
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				StringBuilder response = new StringBuilder();
				while ((inputLine = in.readLine()) != null) { response.append(inputLine); }
				printOutput("Response: " + response.toString());
				in.close();
                //Auslesen des WANCommonInterfaceConfig.GetCommonLinkProperties Response-Body
				XmlPullParserFactory factory_WANCommon = XmlPullParserFactory.newInstance();
				factory_WANCommon.setNamespaceAware(true);
				XmlPullParser xpp = factory_WANCommon.newPullParser();
		        xpp.setInput(new StringReader(response.toString()));
	            int eventType = xpp.getEventType();
	            String nextTag = "";
	            // Same element-to-text flattening as in makeTr64Request: each start tag sets its
	            // key to "-", and the text that follows replaces it.
	            while (eventType != XmlPullParser.END_DOCUMENT)
	            {
		            if(eventType == XmlPullParser.START_TAG)
			        {
		            	nextTag = xpp.getName();
		            	mapXmlWan.put(xpp.getName(), "-");
			        }
		            else if(eventType == XmlPullParser.TEXT)
			        {
		            	mapXmlWan.put(nextTag, xpp.getText());
			        }
		            eventType = xpp.next();
				}
			}
			catch (Exception e)
			{
                // Failures after the connection is opened, including parser errors, are caught
                // here, so the connection below is still disconnected.
                if (!(e instanceof UnknownHostException))
                {
                    Log.warning(TAG, e);
                }
			}
			conn.disconnect();
		}
		catch (IOException e)
		{
            if (!(e instanceof UnknownHostException))
            {
                Log.warning(TAG, e);
            }
		}
        return mapXmlWan;
	}

	/**
	 * Looks up one host by MAC address through a SOAP POST. Only "NewInterfaceType" is preset to
	 * "-"; every other key exists only if the reply contained it.
	 */
	static HashMap makeSoapActionLan(String sMac)
	{
		HashMap mapXmlLan = new HashMap();
        mapXmlLan.put ("NewInterfaceType", "-");
		// sMac is placed into the body exactly as given, with no escaping, so the caller must pass
		// a plain MAC string.
		String strTmp = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetSpecificHostEntry xmlns:u=\"urn:dslforum-org:service:Hosts:1\"><NewMACAddress>"+sMac+"</NewMACAddress></u:GetSpecificHostEntry></s:Body></s:Envelope>";
		try
		{
			URL url = new URL("http://fritz.box:49000/upnp/control/hosts");
			printOutput("http://fritz.box:49000/upnp/control/hosts");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //Timeout nach 3 Sekunden setzen
            conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
            //Einrichten des request-headers
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPAction", "urn:dslforum-org:service:Hosts:1#GetSpecificHostEntry");
			conn.setRequestProperty("User-Agent", "java_client");
            //Request vorbereiten
			conn.setDoOutput(true);
			try
			{
                //Beladen des request body
				OutputStreamWriter outCmd = new OutputStreamWriter(conn.getOutputStream());
				outCmd.write(strTmp);
				outCmd.flush();
				// Holen der Antwort
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				StringBuilder response = new StringBuilder();
				while ((inputLine = in.readLine()) != null) { response.append(inputLine); }
				printOutput("Response: " + response.toString());
				in.close();
                //Auslesen des Hosts.GetSpecificHostEntry Response-Body
				XmlPullParserFactory factory_WANCommon = XmlPullParserFactory.newInstance();
				factory_WANCommon.setNamespaceAware(true);
				XmlPullParser xpp = factory_WANCommon.newPullParser();
		        xpp.setInput(new StringReader(response.toString()));
	            int eventType = xpp.getEventType();
	            String nextTag = "";
	            while (eventType != XmlPullParser.END_DOCUMENT)
	            {
                if(eventType == XmlPullParser.START_TAG)
			        {
		            	nextTag = xpp.getName();
		            	mapXmlLan.put(xpp.getName(), "-");
			        }
		            else if(eventType == XmlPullParser.TEXT)
			        {
		            	mapXmlLan.put(nextTag, xpp.getText());
			        }
		            eventType = xpp.next();

				}
			}
			catch (Exception e)
			{
				if (!(e instanceof UnknownHostException))
				{
					Log.warning(TAG, e);
				}
			}
			conn.disconnect();
		}
		catch (IOException e)
		{
			if (!(e instanceof UnknownHostException))
			{
				Log.warning(TAG, e);
			}
		}
        return mapXmlLan;
	}

	/**
	 * Requests one cumulative WAN byte counter: "rx" selects GetTotalBytesReceived and "tx"
	 * selects GetTotalBytesSent. The same action name goes into both the SOAPAction header and the
	 * body element. Both counter keys are preset to "0", so the direction that was not asked for
	 * keeps "0".
	 */
	static HashMap makeSoapActionByteCounter(String sDirection)
	{

		String strReq = "";
		if (sDirection.equals("rx")) { strReq = "GetTotalBytesReceived"; }
		if (sDirection.equals("tx")) { strReq = "GetTotalBytesSent"; }

		HashMap mapXmlWan = new HashMap();
        mapXmlWan.put ("NewTotalBytesReceived", "0");
        mapXmlWan.put ("NewTotalBytesSent", "0");
		// strReq appears as both the opening and the closing element name, so the two tags always
		// match.
		String strTmp = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"+strReq+" xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:"+strReq+"></s:Body></s:Envelope>";

		try
		{
			URL url = new URL("http://fritz.box:49000/igdupnp/control/WANCommonIFC1");
			printOutput("http://fritz.box:49000/igdupnp/control/WANCommonIFC1");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //Timeout nach 3 Sekunden setzen
            conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
            //Einrichten des request-headers
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPAction", "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#"+strReq);
			conn.setRequestProperty("User-Agent", "java_client");
            //Request vorbereiten
			conn.setDoOutput(true);
			try
			{
                //Beladen des request body
				OutputStreamWriter outCmd = new OutputStreamWriter(conn.getOutputStream());
				outCmd.write(strTmp);
				outCmd.flush();
				// Holen der Antwort
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				StringBuilder response = new StringBuilder();
				while ((inputLine = in.readLine()) != null) { response.append(inputLine); }
				printOutput("Response: " + response.toString());
				in.close();
                //Auslesen des WANCommonInterfaceConfig Byte-Counter Response-Body
				XmlPullParserFactory factory_WANCommon = XmlPullParserFactory.newInstance();
				factory_WANCommon.setNamespaceAware(true);
				XmlPullParser xpp = factory_WANCommon.newPullParser();
		        xpp.setInput(new StringReader(response.toString()));
	            int eventType = xpp.getEventType();
	            String nextTag = "";
	            while (eventType != XmlPullParser.END_DOCUMENT)
	            {
		            if(eventType == XmlPullParser.START_TAG)
			        {
		            	nextTag = xpp.getName();
		            	// Unlike the other parsers, this one resets a key to "0" at each start
		            	// tag, so a counter element with no text reads as zero rather than "-".
		            	mapXmlWan.put(xpp.getName(), "0");
			        }
		            else if(eventType == XmlPullParser.TEXT)
			        {
		            	mapXmlWan.put(nextTag, xpp.getText());
			        }
		            eventType = xpp.next();
				}
			}
			catch (Exception e)
			{
                if (!(e instanceof UnknownHostException))
                {
                    Log.warning(TAG, e);
                }
			}
			conn.disconnect();
		}
		catch (IOException e)
		{
            if (!(e instanceof UnknownHostException))
            {
                Log.warning(TAG, e);
            }
		}
        return mapXmlWan;
	}
}
