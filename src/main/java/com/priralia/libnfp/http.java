/*
 * Runs a small HTTP/1.1 exchange over an existing socket, whose streams the constructor wraps.
 * sendRequestToServer writes a request for /data.img, then parseResponse reads one reply and maps
 * its status line. A 401 leads to httpAuthorization, which resends with a SHA-256 Digest header,
 * and an HTML reply leads to an AV check through sendAVRequestToServer. sAVScanner and
 * sAuthorizationSent persist across these calls on one instance and choose parseResponse's
 * branches. Callers then write the request body through getBw.
 */
package com.priralia.libnfp;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class http {

    BufferedInputStream bis;
    BufferedWriter bw;
    /**
     * Concatenated with the server nonce and sUsername in httpAuthorization to form the response
     * hash.
     */
    String sPassword = "YOUR_PASSWORD";
    String sUsername = "YOUR_USERNAME";
    String sServerString;
    String sUserAgent = "examplecorp java client ver. 1.0";
    String sRequestString;
    /**
     * 0 until the /checkav.info request is sent, then 1 for the rest of this instance;
     * getAVScanner reports it.
     */
    int sAVScanner=0;
    /**
     * Set once the Digest request is sent, so a second 401 returns 401 instead of authorizing
     * again.
     */
    boolean sAuthorizationSent=false;

    /**
     * If the socket streams cannot be opened, bw stays null and sendRequestToServer returns -1.
     */
    public http(Socket sock, String requestString, String serverString)
    {
        sRequestString = requestString;
        sServerString = serverString;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF8"));
            bis = new BufferedInputStream(sock.getInputStream());
        } catch (IOException e) {
            toolnfp.printTrace(e);
        }
    }

    public BufferedWriter getBw(){
        return bw;
    }

    public BufferedInputStream getBis(){
        return bis;
    }

    public int getAVScanner(){
        return sAVScanner;
    }

    /**
     * Maps the status line as follows: OK gives 200 (after an AV request if sAVScanner is 1); 401
     * gives httpAuthorization's result, or 401 once the authorization was sent; 403 and 503 give
     * themselves; 100 Continue, anything unknown and a connection closed before any reply give -1.
     * Only one read of up to 1500 bytes is examined.
     */
    public int parseResponse(){

        // Only the first line of the single read is examined, so a status line split across two
        // reads is not recognized.
        byte[] buf = new byte[1500];
        int status = -1;

        try {

            int i = bis.read(buf);
            if (i == -1) {
                return status;
            }
            String recBuf  = new String(buf, 0, i);
            String[] response = recBuf.split("\r\n");

            toolnfp.printOutput("Message From Server: " + response[0]);

            switch (response[0]) {
                case "HTTP/1.1 200 OK":
                    status = 0;
                    break;
                case "HTTP/1.1 401 Unauthorized":
                    status = 1;
                    break;
                case "HTTP/1.1 403 Forbidden":
                    status = 2;
                    break;
                case "HTTP/1.1 503 Service Unavailable":
                    status = 3;
                    break;
                case "HTTP/1.1 100 Continue":
                    status = 4;
                    break;
                default:
                    status = -1;
                    break;
            }

            switch (status){

                case 0:

                    // After an AV check (sAVScanner 1), the OK branch calls sendAVRequestToServer
                    // again, which now sends the /data.img request and returns 0, and this method
                    // still reports 200.
                    if(sAVScanner == 1){
                        sendAVRequestToServer();
                    }

                    status = 200;
                    break;
                case 1:
                    status = sAuthorizationSent ? 401 : httpAuthorization(response);
                    break;
                case 2:
                    status = 403;
                    break;
                case 3:
                    status = 503;
                    break;
                case 4:
                    status = -1;
                    break;
                default:
                    // An HTML page where a status line is expected triggers the AV check. Its
                    // /checkav.info reply is parsed, and that result is returned.
                    if(response[0].contains("<!DOCTYPE html>")) {
                        toolnfp.printOutput("Authentification Error AV Scanner: trying legacy");
                        status = sendAVRequestToServer();
                     }
                    else
                     {
                        toolnfp.printOutput("Authentification Error: Could not find tag in HTML Header or Body");
                     }

                    break;
            }

        } catch (IOException e) {

            toolnfp.printTrace(e);

        }

        return status;
    }

    /**
     * A POST adds the body headers and Expect: 100-continue, so the server can answer before the
     * body. The result is parseResponse's code, or -1 when no writer exists or the write fails.
     */
    public int sendRequestToServer() {

        try {

            if(bw == null){
                return -1;
            }

            bw.write(sRequestString + " /data.img HTTP/1.1" + "\r\n");
            bw.write("Host: " + sServerString + "\r\n");
            bw.write("User-Agent: " + sUserAgent + "\r\n");
            if(sRequestString.equals("POST")){
                bw.write("Content-Type: application/octet-stream" + "\r\n");
                bw.write("Content-Length: 1073741824" + "\r\n");
                bw.write("Expect: 100-continue" + "\r\n");
            }
            bw.write("Connection: keep-alive" + "\r\n");
            bw.write("\r\n");
            bw.flush();

        } catch (IOException e) {
            toolnfp.printTrace(e);
            return  -1;
        }

        return parseResponse();
    }

    /**
     * Two modes: the first call (sAVScanner 0) sends /checkav.info and returns the parsed reply.
     * Later calls resend /data.img without reading a reply and return 0.
     */
    public int sendAVRequestToServer(){

      try {

          if(sAVScanner == 0){
            bw.write(sRequestString + " /checkav.info HTTP/1.1" + "\r\n");
            bw.write("Host: " + sServerString + "\r\n");
            bw.write("User-Agent: " + sUserAgent + "\r\n");
            bw.write("Connection: keep-alive" + "\r\n");
            bw.write("\r\n");
            bw.flush();
            sAVScanner = 1;
            return parseResponse();
        }
        bw.write(sRequestString + " /data.img HTTP/1.1" + "\r\n");
        bw.write("Host: " + sServerString + "\r\n");
        bw.write("User-Agent: " + sUserAgent + "\r\n");
        bw.write("Connection: keep-alive" + "\r\n");
        bw.write("\r\n");
        bw.flush();

        } catch (IOException e) {
            toolnfp.printTrace(e);
        }
        return 0;
    }

    /**
     * Each response line is split on ':', so only header values without a colon are read in full.
     * The value after its last space is then split on ',' and each part yields a key=value pair
     * with quotes removed. Example: Digest realm="r",nonce="n1",opaque="o" gives realm=r,
     * nonce=n1, opaque=o. A space after a comma leaves only the last parameter.
     */
    public int httpAuthorization(String[] response){

        HashMap<String,String> WWWAuthenticate = new HashMap<String,String>();
        long timestamp= System.currentTimeMillis();
        SimpleDateFormat formatDate = new SimpleDateFormat("EE dd.MM.yyyy - HH:mm:ss z");
        String sDateStr = ""+ formatDate .format(timestamp);

        for (String key : response) {

            String[] wwwauth = key.split(":");
            if (wwwauth[0].equals("WWW-Authenticate")) {

                wwwauth[1] = wwwauth[1].substring(wwwauth[1].lastIndexOf(" ") + 1, wwwauth[1].length());
                String tempstr[] = wwwauth[1].split(",");
                for (String auth_str : tempstr) {
                    if ((auth_str.replaceAll("\"", "")).split("=").length > 1) {
                        WWWAuthenticate.put((auth_str.replaceAll("\"", "")).split("=")[0], (auth_str.replaceAll("\"", "")).split("=")[1]);
                    }
                }
            }
        }

        // There are no separators between the three parts. A missing nonce enters both the hash
        // and the header as the text null, through Java string concatenation.
        String response_str = sha256(WWWAuthenticate.get("nonce") + sUsername + sPassword);
        sAuthorizationSent = true;

        try {

            bw.write(sRequestString + " /data.img HTTP/1.1" + "\r\n");
            bw.write("Host: " + sServerString + "\r\n");
            bw.write("Date: " + sDateStr + "\r\n");
            bw.write("User-Agent: za_datatest" + "\r\n");
            bw.write("Authorization: Digest ");
            bw.write("realm=" + "\"" + WWWAuthenticate.get("realm") + "\"" + ",");
            bw.write("nonce=" + "\"" + WWWAuthenticate.get("nonce") + "\"" + ",");
            bw.write("uri=" + "\"" + ("/data.img") + "\"" + ",");
            bw.write("qop=" + "\"" + ("auth") + "\"" + ",");
            bw.write("response=" + "\"" + response_str + "\"" + ",");
            bw.write("opaque=" + "\"" + WWWAuthenticate.get("opaque") + "\"" + "\r\n");

            if(sRequestString.equals("POST"))
            {
                bw.write("Content-Type: application/octet-stream" + "\r\n");
                bw.write("Content-Length: 1073741824" + "\r\n");
                bw.write("Expect: 100-continue" + "\r\n");
            }

            bw.write("Connection: keep-alive" + "\r\n\r\n");
            bw.flush();

        } catch (IOException e) {
            toolnfp.printTrace(e);
        }

        // For a POST, no reply is read here; 200 is returned so the caller starts writing the body
        // at once.
        if (sRequestString.equals("POST")){
            return 200;
        }
        return parseResponse();
    }

    /**
     * Returns 64 lowercase hex characters; each byte is padded to two digits, so 0x0a becomes "0a"
     * rather than "a".
     */
    public String sha256(String base) {

        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(UnsupportedEncodingException | NoSuchAlgorithmException ex){
            throw new RuntimeException(ex);
        }
    }
}
