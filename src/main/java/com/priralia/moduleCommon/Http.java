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
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        JSONObject jResult = request(sUrl, method, headers, body, reply, null);
        try
        {
            jResult.put("response", new String(reply.toByteArray(), StandardCharsets.UTF_8));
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
        return request(sUrl, method, headers, body, null, saveToPath);
    }

    // Sends the request and copies the reply body into text (also an error status's body) or, for a
    // successful reply, into the file saveToPath. The result holds "nCode".
    private JSONObject request(String sUrl, String method, HashMap<String, String> headers, String body, ByteArrayOutputStream text, String saveToPath)
    {
        int nCode = -1;
        HttpURLConnection conn = null;

        try
        {
            conn = (HttpURLConnection) new URL(sUrl).openConnection();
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
                try (OutputStream request = conn.getOutputStream())
                {
                    request.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int code = conn.getResponseCode();
            // An error status has its body on the error stream, which may be null
            InputStream in = code < 400 ? conn.getInputStream() : text != null ? conn.getErrorStream() : null;
            if (in != null)
            {
                try (OutputStream out = text != null ? text : new FileOutputStream(saveToPath))
                {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, n);
                    }
                }
                in.close();
            }
            nCode = code;
        }
        catch (IOException e)
        {
            Log.warning(TAG, "request: " + sUrl, e);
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
}
