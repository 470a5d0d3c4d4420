/*
 * Uploads coverage measurement rows that are not yet marked sent to a server in blocks, on a
 * background thread, and marks them as sent. The thread started by sendCoverage keeps querying the
 * coverage table for unsent rows. It turns each row into JSON text stored under its row id in
 * sendStringGeoservice, then calls send, which posts the whole block as a JSON array and marks
 * those ids as sent on success. When the loop ends, sent flags reported by getSent on the meta
 * table are copied back into that table.
 */
package com.priralia.moduleCoverage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priralia.moduleCommon.Database;
import com.priralia.moduleCommon.Http;
import com.priralia.moduleCommon.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CoverageAPI
{
    private Tool mTool;
    private Http mHttp;
    private Database mDatabaseMeta;
    private Database mDatabaseCoverage;

    private final Context ctx; // app context

    /**
     * Passed to each selectAll call to bound a block; because send marks delivered rows, the same
     * query then returns the following block.
     */
    private int iSendingBlockSize = 100;
    /**
     * Static, so setDebug on any instance changes it for all of them.
     */
    public static boolean DEBUG;

    /**
     * Row id to JSON text for the current block; sendCoverage fills it and send reads it, uses its
     * keys for the updates and resets it.
     */
    private HashMap<String, String> sendStringGeoservice;

    /**
     * jSendingData is the row being built; jData is the last HTTP response read by send.
     */
    private JSONObject
            jData, jSendingData;

    public CoverageAPI(Context ctx)
    {
        this.ctx = ctx;

        this.mTool = new Tool();
        this.mHttp = new Http();


        this.mDatabaseMeta = new Database(ctx, "measurements", "meta");
        this.mDatabaseCoverage = new Database(ctx, "measurements", "coverage");
    }

    /*******************
     * public function *
     *******************/

    public void setDebug(boolean debug)
    {
        DEBUG = debug;
    }

    /**
     * Returns at once; the upload and the meta update run on a new thread.
     */
    public void sendCoverage(final String defaultDbsUrl)
    {

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                // With no data in the coverage table, neither the upload loop nor the meta update
                // runs.
                if(mDatabaseCoverage.validateIfTableHasData())
                {

                    // With 250 unsent rows and a block size of 100, the blocks hold 100, 100 and
                    // 50 rows, then the empty query ends the loop.
                    while(true)
                    {

                        ArrayList<LinkedHashMap<String, String>> outputCursorGeoCoverage = mDatabaseCoverage.selectAll("sent != 'true'", "id", 0, iSendingBlockSize);

                        if(outputCursorGeoCoverage.isEmpty())
                        {
                            break;
                        }

                        // A fresh map per block keeps ids from the previous block out of this
                        // request.
                        sendStringGeoservice = new HashMap<String, String>();

                        // Create string array for the measurement json
                        for (LinkedHashMap hmGeoCoverage : outputCursorGeoCoverage)
                        {
                            jSendingData = new JSONObject(hmGeoCoverage);

                            try
                            {
                                // The id is read before it is removed, since it becomes the map
                                // key and later picks the row to mark as sent.
                                String fkey = jSendingData.getString("id");
                                jSendingData.remove("id");
                                jSendingData.remove("sent");
                                jSendingData.put("service", "703");

                                jSendingData.put("token", "YOUR_API_TOKEN");

                                // Keys whose value is JSON null are removed through the iterator,
                                // so they are left out of the payload.
                                Iterator<String> i = jSendingData.keys();
                                while (i.hasNext()) {
                                    if(jSendingData.isNull(i.next())) {
                                        i.remove();
                                    }
                                }

                                sendStringGeoservice.put(fkey, jSendingData.toString());

                            }
                            catch (Exception ex)
                            {
                                // A row that fails here is only logged and left out of the block,
                                // so its sent flag stays unchanged.
                                mTool.printTrace(ex);
                            }

                        }



                        // Send data
                        int result = send(defaultDbsUrl);
                        // On failure, the remaining rows stay unsent for a later call.
                        if (result == -1)
                        {
                            break;
                        }

                    }

                    Cursor outputCursorMeta = mDatabaseMeta.getSent();

                    ArrayList<LinkedHashMap<String, String>> setCoverage = mDatabaseMeta.convertCursor(outputCursorMeta);

                    for(LinkedHashMap sentinfo : setCoverage)
                    {
                        ContentValues updateSent = new ContentValues();
                        // Each meta row's updateSent value is written to the sent column of the
                        // meta rows with the same fkey.
                        updateSent.put("sent", (String) sentinfo.get("updateSent"));

                        mDatabaseMeta.update(updateSent, "fkey=\'" + sentinfo.get("fkey") + "\'");
                    }

                }
            }
        });
        thread.start();
    }

    /**
     * Returns -1 when the server answers with a code other than 200 or 409, or when an exception
     * is thrown (it is logged). Otherwise 0 is returned.
     */
    private int send(String defaultDbsUrl)
    {

        mTool.printHashMap(sendStringGeoservice);

        try
        {
            // Two rows {"a":1} and {"b":2} become [{"a":1},{"b":2}]; an empty map gives []. The
            // order follows the HashMap, not the row ids.
            StringBuilder sendStringGeo = new StringBuilder();

            for (String value : sendStringGeoservice.values())
            {
                sendStringGeo.append(value).append(",");
            }

            String body = "";

            // Strip the trailing comma
            if (!sendStringGeo.toString().equals(""))
            {
                body = sendStringGeo.substring(0, sendStringGeo.length() - 1);
            }
            else
            {
                body = sendStringGeo.toString();
            }

            // Add '[' and ']' for JSON format
            body = "[" + body + "]";

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            // The endpoint is appended directly, so defaultDbsUrl must already end with a path
            // separator.
            jData = mHttp.genericHTTPRequest(defaultDbsUrl + "coverage.php", "POST", headers, body);

            // A 409 response is handled like a 200, so the block's rows are marked as sent.
            if (jData.getInt("nCode") == 200 || jData.getInt("nCode") == 409)
            {


                // Update the geoservice rows
                for (String fkey : sendStringGeoservice.keySet())
                {

                    ContentValues updateSent = new ContentValues();
                    updateSent.put("sent", "true");
                    // Keys come from the id column and are parsed back to int to address the row.
                    mDatabaseCoverage.update(updateSent, Integer.parseInt(fkey));

                }

                sendStringGeoservice = new HashMap<>();
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e)
        {
            mTool.printTrace(e);
            return -1;
        }

        return 0;
    }
}
