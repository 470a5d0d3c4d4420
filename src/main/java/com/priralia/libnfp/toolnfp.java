/*
 * Static helpers for a network-probing library: debug logging to standard output and to lists held
 * on LibNFP, parsing of key=value strings, socket binding, and discovery of the local router.
 * browsIPs lists non-loopback interface addresses and turns each short address into the first host
 * address of its subnet, which gives the candidate list determineRouter expects. determineRouter
 * fetches each candidate's root page over HTTP on port 80 and classifies it by markers in the
 * response. The map it returns carries the router address and a numeric type code, and
 * getAliceRate can then read up and down rates from a router's web interface at that address.
 */
package com.priralia.libnfp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class toolnfp {

	/**
	 * Prefixes the message with the current time as HH:mm:ss and emits it only when LibNFP.DEBUG
	 * is set; the two further flags choose standard output, the DEBUGLIST collection, both, or
	 * neither.
	 */
	public static void printOutput(String szOutput) {
		Date date = new Date();
		
		if (LibNFP.DEBUG) {
			String output = "DEBUG ["+(new SimpleDateFormat("HH:mm:ss")).format(date.getTime())+"]: "+szOutput;

			if (LibNFP.DEBUG_TO_USER) {
				System.out.println(output);
			}
			
			if (LibNFP.DEBUG_TO_SERVER) {
				LibNFP.DEBUGLIST.add(output);
			}
		}
	}
	
	/**
	 * Entries print between separator lines in HashMap iteration order, which is not insertion
	 * order.
	 */
	public static void printHashMap(HashMap<String, String> map) {
		printOutput("===============================================");

		for (Map.Entry<String, String> entry : map.entrySet()) {
			printOutput(entry.getKey()+" = "+entry.getValue());
		}

		printOutput("===============================================");
	}

	/**
	 * The console trace depends on DEBUG, but the queued copy depends only on DEBUG_TO_SERVER, so
	 * with DEBUG off a trace can still be stored as text in DEBUGTRACELIST.
	 */
	public static void printTrace(Exception e) {

		if (LibNFP.DEBUG) {
			e.printStackTrace();
		}

		if (LibNFP.DEBUG_TO_SERVER) {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			LibNFP.DEBUGTRACELIST.add(writer.toString());
		}
	}

	/**
	 * Splits on '&' and then on '=' with no URL decoding; "a=1&b=2" gives {a=1, b=2}, and a
	 * repeated key keeps its last value.
	 */
	public static HashMap<String, String> parseValue(String szStream) {
		HashMap<String, String> hmPairs = new HashMap<String, String>();

		String arrPairs[] = szStream.split("&");
		
		for (String pair : arrPairs) {
			String arrPair[] = pair.split("=");
			hmPairs.put(arrPair[0], arrPair[1]);
		}

		return hmPairs;
	}

	/**
	 * Binds the caller's socket to the given local address and port and returns the same object; a
	 * bind failure is only logged, so the returned socket may still be unbound.
	 */
	public static Socket bindSocket(String sSourceIp,int sSourcePort,Socket oSocket,int sTimeout) {
	
		InetSocketAddress mSocketAddress = new InetSocketAddress(sSourceIp, sSourcePort);
			
		try 
		{
			oSocket.bind(mSocketAddress);		
		}
		catch (IOException e) {
			printTrace(e);
		}
		
		return oSocket;
	}

	/**
	 * Datagram counterpart of bindSocket: a failure is logged and the socket comes back as it was
	 * passed.
	 */
	public static DatagramSocket bindDgramSocket(String sSourceIp,int sSourcePort,DatagramSocket oSocket) {
	
		InetSocketAddress mSocketAddress = new InetSocketAddress(sSourceIp,sSourcePort);
		
			
		try 
		{
			oSocket.bind(mSocketAddress);
		}
		catch (IOException e) {
			printTrace(e);
		}
		
		return oSocket;
	}

	/**
	 * Walks the network interfaces, storing each interface address's prefix length in one list and
	 * each InetAddress as text, with its leading slash removed, in another.
	 */
	public static ArrayList<String> browsIPs() {
		Enumeration en = null;
		ArrayList<String> retIPs = new ArrayList<String>();
		ArrayList<String> IPs = new ArrayList<String>();
		ArrayList<Short> prefixes = new ArrayList<Short>();

		try {
			en = NetworkInterface.getNetworkInterfaces();

			while (en.hasMoreElements()) {
				NetworkInterface i = (NetworkInterface) en.nextElement();
				
				// Any interface whose name contains "lo" anywhere is skipped, not only one named
				// exactly that.
				if (!i.getName().contains("lo")) {
					List<InterfaceAddress> networkinterfaces = i.getInterfaceAddresses();
					for (int u=0;u<networkinterfaces.size();u++) {
						prefixes.add(networkinterfaces.get(u).getNetworkPrefixLength());
					}
					for (Enumeration en2 = i.getInetAddresses(); en2.hasMoreElements();) {
						InetAddress addr = (InetAddress) en2.nextElement();
						IPs.add(addr.toString().substring(1));
					}
				} else {
					continue;
				}
			}
		} catch (SocketException e) {
			printTrace(e);
		}

		// Prefix i is paired with address i purely by list position.
		for (int i=0;i<IPs.size();i++) {
			
			String ip = IPs.get(i); 			
			
			// Strings of 16 or more characters are dropped, since a dotted IPv4 address is at most
			// 15 characters; empty results from prefixes buildIP has no case for are dropped as
			// well.
			if (ip.length()<16) {
				ip = buildIP(ip,prefixes.get(i));
				if (!ip.isEmpty()) {
					retIPs.add(ip);
				}
			}
		}

		return retIPs;
	}

	private static String buildIP(String ip,short prefix) {
		int ln = ip.lastIndexOf(".")+1;
		int oct = 0;
		
		try {
			// If the tail is not a number, oct stays 0, so prefix 28 gives an address ending in
			// .1.
			oct = Integer.parseInt(ip.substring(ln));
		} catch (NumberFormatException e){
			printTrace(e); 
		}
		String retIP = "";
		
		switch (prefix) {
		case 31:retIP = ip.substring(0,ln)+((oct/2)*2+1);break;
		case 30:retIP = ip.substring(0,ln)+((oct/4)*4+1);break;
		case 29:retIP = ip.substring(0,ln)+((oct/8)*8+1);break;
		case 28:retIP = ip.substring(0,ln)+((oct/16)*16+1);break;
		case 27:retIP = ip.substring(0,ln)+((oct/32)*32+1);break;
		case 26:retIP = ip.substring(0,ln)+((oct/64)*64+1);break;
		case 25:retIP = ip.substring(0,ln)+((oct/128)*128+1);break;
		case 24:retIP = ip.substring(0,ln)+("1");break;
		}
		
		return retIP;
	}

	/**
	 * Sends a minimal HTTP/1.1 GET for / to port 80 of each address in turn, with 3-second connect
	 * and read timeouts, and collects the response lines of every host into one shared list.
	 */
	public static HashMap<String, String> determineRouter(ArrayList<String> aipaddr) {
		
		BufferedWriter writer = null;
		BufferedReader reader = null;
		ArrayList<String> RouterResp = new ArrayList<String>();
		ArrayList<String> request = new ArrayList<String>();
		HashMap<String, String> hmIadInfo = new HashMap<String, String>();
		
		// Type code, 0 until a marker is seen: 1 to 4 for specific vendor pages, 100 for an
		// authentication or HTTPS-only answer, 101 for another firmware marker. Within one line a
		// later check overrides an earlier one, but once the code is non-zero no further lines or
		// hosts are checked.
		int sRouterType = 0;

		for(String ip : aipaddr) 
		{
			Socket mSock = null;
			// The request is rebuilt for each host because its Host header carries that host's
			// address.
			request.clear();
			try {
				printOutput("Requesting ["+ip+"] -> GET / HTTP/1.1");
				mSock = new Socket();
				mSock.connect(new InetSocketAddress(ip, 80),3000);
				mSock.setSoLinger(false, 0);
				mSock.setSoTimeout(3000);
				mSock.setTcpNoDelay(true);
				
				request.add("GET / HTTP/1.1"+"\r\n");
				request.add("Host: "+ip+"\r\n");
				// Connection: Close lets the server end the stream, which ends the readLine loop;
				// otherwise reading stops on the 3-second timeout and control goes to the catch.
				request.add("Connection: Close"+"\r\n");
				request.add("\r\n");
			
				writer = new BufferedWriter(new OutputStreamWriter(mSock.getOutputStream(), "UTF8"));
				reader = new BufferedReader(new InputStreamReader(mSock.getInputStream(), "UTF8"));
			
				for (String req : request) {
					writer.write(req);
				}
				writer.flush();
			
				String line;
				while ((line = reader.readLine()) != null) {
					RouterResp.add(line);
						
					if (sRouterType == 0) {
						if (line.contains("FRITZ") || line.contains("Fritz") || line.contains("fritz")) {
							sRouterType = 1;
						}
						if (line.contains("EasyBox") || line.contains("Easy Box")) {
							sRouterType = 2;
						}
						if (line.contains("speedport")) {
							sRouterType = 3;
						}
						if (line.contains("src=\"web.cgi\" name=\"main_frame\"")) {
							sRouterType = 4;
						}
						if (line.contains("401 Unauthorized")) {
							sRouterType = 100;
						}
						if (line.contains("HTTPS Access")) {
							sRouterType = 100;
						}
						if (line.contains("DD-WRT")) {
							sRouterType = 101;
						}			
						// Because this sits inside the zero test, sRouterIp is written once, for
						// the first host that matched.
						if (sRouterType != 0)  {
							hmIadInfo.put("sRouterIp",ip);
						}
					}

				}
				
				mSock.close();
				writer.close();
				reader.close();
			} 
			catch (Exception e) {
				printOutput("Router ["+ip+"] not responding");
				try {
					mSock.close();
				} catch (IOException e2) {
					printTrace(e2);
				}
			}
		}

		hmIadInfo.put("sRouterType",String.valueOf(sRouterType));

		printOutput("Detected RouterType: " + String.valueOf(sRouterType));
		
		//Analysing Router response 
		switch(sRouterType) {
			// Type 2 takes values from script variable lines, using the text between the first
			// pair of double quotes; a later matching line overwrites an earlier one.
			case 2:
				for (String str : RouterResp) {
					if (str.contains("var PM=")) {
						try {
							hmIadInfo.put("iad_manufacturer_version",str.split("\"")[1]);
						} catch (PatternSyntaxException e){
							printTrace(e); 
							hmIadInfo.put("iad_manufacturer_version","Easybox");
						}
					}
					if (str.contains("var company=")) {
						try {
							hmIadInfo.put("iad_manufacturer",str.split("\"")[1]);
						} catch (PatternSyntaxException e){
							printTrace(e); 
							hmIadInfo.put("iad_manufacturer","Vodafone");
						}
					}
					// A runtime code version line first sets a default version, then replaces it
					// with any single-quoted segment containing that model tag.
					if (str.contains("var sRuntimeCodeVersion")) {
						try {
							hmIadInfo.put("iad_manufacturer_version","AT904");
							String tmp[] = str.split("'");
							for (String t : tmp) {
								if (t.contains("AT904")) {
									hmIadInfo.put("iad_manufacturer_version",t);
								}
							}
						} catch (PatternSyntaxException e){
							printTrace(e); 
						}
					}			
				}
				hmIadInfo.put("iad_manufacturer_id","0");
				break;
			// Type 3 reads the product name between double quotes and sets a fixed manufacturer.
			case 3:				
				for (String str : RouterResp) {
					if (str.contains("var prodname=")) {
						try {
							hmIadInfo.put("iad_manufacturer_version",str.split("\"")[1]);
							hmIadInfo.put("iad_manufacturer","Telekom");
						} catch (PatternSyntaxException e){
							printTrace(e); 
							hmIadInfo.put("iad_manufacturer_version","Speedport");
							hmIadInfo.put("iad_manufacturer","Telekom");
						}
					}
				}
				hmIadInfo.put("iad_manufacturer_id","0");
				break;
			// Types 4 and 1 add nothing beyond the address and type code.
			case 4:
			case 1:
				break;
			case 100:
				// For type 100, any line containing realm= is split at the first space of the
				// quoted value: realm="Acme X100" gives manufacturer Acme and version X100, and a
				// value without spaces gives manufacturer unknown.
				for (String str : RouterResp) {
					if (str.contains("realm=")) {
						try {
							String div[] = str.split("\"");
							if (div.length>1)
							{
								String div2 = div[1];
								if (div2.contains(" "))
								{
									hmIadInfo.put("iad_manufacturer",div2.split(" ")[0]);
									hmIadInfo.put("iad_manufacturer_version",div2.substring(hmIadInfo.get("iad_manufacturer").length()+1));
									hmIadInfo.put("iad_manufacturer_id","0");
								}
								else
								{
									hmIadInfo.put("iad_manufacturer","unknown");
									hmIadInfo.put("iad_manufacturer_version",div2);
									hmIadInfo.put("iad_manufacturer_id","0");
								}
							}
							else
							{
								hmIadInfo.put("iad_manufacturer","-");
								hmIadInfo.put("iad_manufacturer_version","-");
								hmIadInfo.put("iad_manufacturer_id","-");
								// A realm line with no quoted value returns at once with
								// placeholder fields.
								return hmIadInfo;
							}
						} catch (PatternSyntaxException e){
							printTrace(e); 
							hmIadInfo.put("iad_manufacturer","-");
						}
					}							
				}
				break;
			case 101:
				break;
			// Reached when no marker was found, type 0, and fills every field with a placeholder.
			default:
				hmIadInfo.put("iad_manufacturer","-");
				hmIadInfo.put("iad_manufacturer_version","-");
				hmIadInfo.put("iad_manufacturer_id","-");
		}
		
		return hmIadInfo;
	}

	/**
	 * Opens a TCP connection to port 80 of the target and reports the local address the system
	 * picked to reach it; any failure, including no listener on that port, yields the empty
	 * string.
	 */
	public static String getLocalHostIp(String sTargetIp) {
		String sLocalIp = "";
		
		try {
			
			Socket oSocket = new Socket(sTargetIp, 80);
			oSocket.setSoLinger(true, 1);
			oSocket.setSoTimeout(1);
			oSocket.setTcpNoDelay(true);
				
			InetAddress oLocalInet = oSocket.getLocalAddress();
			sLocalIp =	oLocalInet.getHostAddress();
			
			oSocket.close();
		} catch (Exception e) {
			sLocalIp = "";
		} 
		
		return sLocalIp;
	}

	
	/**
	 * Both rates start as "0". Two GETs go to the same status URL: the first only obtains a
	 * session_id cookie, and the second sends it back and scans the HTML.
	 */
	public static HashMap<String, String> getAliceRate(String mRouterIp) {
		HashMap<String, String> mRate = new HashMap<String,String>();
		mRate.put("down", "0");
		mRate.put("up", "0");
		
		try {
			URL mUrl = new URL("http://"+mRouterIp+"/web.cgi?controller=System&action=IndexInfoDsl");
			HttpURLConnection mHttpCon = null;
			mHttpCon = (HttpURLConnection) mUrl.openConnection();
			mHttpCon.setConnectTimeout(3000);
			mHttpCon.setReadTimeout(3000);
			mHttpCon.setRequestMethod("GET");
			mHttpCon.setRequestProperty("Host", mRouterIp);
			mHttpCon.setRequestProperty("Accept", "*/*");
			mHttpCon.setInstanceFollowRedirects(false);
			
			String sSessionId = "";
			
			try {
				// Takes the text from the last "session_id" up to the first ";", so
				// "session_id=abc; path=/" gives "session_id=abc". A missing header, or one whose
				// semicolon comes first, returns the zero rates.
				sSessionId = mHttpCon.getHeaderField("Set-Cookie").substring(mHttpCon.getHeaderField("Set-Cookie").lastIndexOf("session_id"), mHttpCon.getHeaderField("Set-Cookie").indexOf(";") );
			}
			catch (NullPointerException e1)
			{
				printTrace(e1);
				return mRate ;
			}
			catch (IndexOutOfBoundsException e2)
			{				
				printTrace(e2);
				return mRate ;
			}

			mUrl = new URL("http://"+mRouterIp+"/web.cgi?controller=System&action=IndexInfoDsl");
			mHttpCon = null;
			mHttpCon = (HttpURLConnection) mUrl.openConnection();
			mHttpCon.setConnectTimeout(3000);
			mHttpCon.setReadTimeout(3000);
			mHttpCon.setRequestMethod("GET");
			mHttpCon.setRequestProperty("Host", mRouterIp);
			mHttpCon.setRequestProperty("Accept", "*/*");
			mHttpCon.setRequestProperty("Cookie", sSessionId);
			mHttpCon.setInstanceFollowRedirects(false);
			
			BufferedReader mRdBuf = new BufferedReader(new InputStreamReader(mHttpCon.getInputStream()));
			String inputLine;

			while ((inputLine = mRdBuf.readLine()) != null)
			{
				// After a label line the next five lines are read; the third and fifth hold the
				// down and up cells, so "16000 kbit/s</td>" yields "16000".
				if ((!inputLine.isEmpty()) && (inputLine.contains("Max. Datenrate"))) {
					String tString = "";
					for (int y=0;y<5;y++)
					{
						inputLine = mRdBuf.readLine();
						if (y == 2)
						{
							tString = inputLine.substring(0, inputLine.indexOf("</td>"));							
						    mRate.put("down", tString.substring(0, tString.indexOf(" kbit/s")));
						}
						
						if (y == 4)
						{
							tString = inputLine.substring(0, inputLine.indexOf("</td>"));
							mRate.put("up", tString.substring(0, tString.indexOf(" kbit/s")));
						}
					}					
				}
			}

		
			mRdBuf.close();
			mHttpCon.disconnect();
			
		}
		catch (MalformedURLException e) {
			printTrace(e);
		}
		catch (IOException e) {
			printTrace(e);
		}
		catch (NullPointerException | IndexOutOfBoundsException e) {
			printTrace(e);
		}

		return mRate;
	}

}
