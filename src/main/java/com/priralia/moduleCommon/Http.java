package com.priralia.moduleCommon;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP(S) requests over HttpURLConnection (an https URL gives an HttpsURLConnection).
 * Both requests return a JSONObject whose "nCode" holds the HTTP status, or -1 when the request
 * failed with an I/O error; they never return null.
 */
public class Http
{
    private static final String TAG = "Http";
    private static final int TIMEOUT_MS = 10000;

    /**
     * Sends the request and reads the reply. The result holds "nCode" and "response", the reply
     * body as text ("" when there is none or the request failed).
     *
     * @param sUrl    address
     * @param method  request method, e.g. "POST"
     * @param headers request headers, may be null
     * @param body    request body, may be null
     */
    public JSONObject genericHTTPRequest(String sUrl, String method, HashMap<String, String> headers, String body)
    {
        int nCode = -1;
        String response = "";
        HttpURLConnection conn = null;

        try
        {
            conn = openConnection(sUrl, method, headers, body);
            int code = conn.getResponseCode();

            // An error status has its body on the error stream, which may be null
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                response = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            nCode = code;
        }
        catch (IOException e)
        {
            Log.warning(TAG, "genericHTTPRequest: " + sUrl, e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        JSONObject jResult = new JSONObject();
        try
        {
            jResult.put("nCode", nCode);
            jResult.put("response", response);
        }
        catch (JSONException e)
        {
            Log.warning(TAG, e);
        }
        return jResult;
    }

    /**
     * Sends the request and streams a successful reply body (status below 400) into the file
     * saveToPath. The result holds "nCode".
     *
     * @param sUrl       address
     * @param method     request method, e.g. "POST"
     * @param headers    request headers, may be null
     * @param body       request body, may be null
     * @param saveToPath file the reply body is written to
     */
    public JSONObject genericDownloadRequest(String sUrl, String method, HashMap<String, String> headers, String body, String saveToPath)
    {
        int nCode = -1;
        HttpURLConnection conn = null;

        try
        {
            conn = openConnection(sUrl, method, headers, body);
            int code = conn.getResponseCode();

            if (code < 400)
            {
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(saveToPath))
                {
                    copy(in, out);
                }
            }
            nCode = code;
        }
        catch (IOException e)
        {
            Log.warning(TAG, "genericDownloadRequest: " + sUrl, e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        JSONObject jResult = new JSONObject();
        try
        {
            jResult.put("nCode", nCode);
        }
        catch (JSONException e)
        {
            Log.warning(TAG, e);
        }
        return jResult;
    }

    // Opens the connection, sets method and headers and writes the body, if any
    private HttpURLConnection openConnection(String sUrl, String method, HashMap<String, String> headers, String body) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);

        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        if (body != null)
        {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    private void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
    }
}
