package com.priralia.speedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.breitbandmessung.models.SelectSpeed;
import com.priralia.moduleCommon.Http;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the tariff files tariff_<table>.db in the app's databases folder. A file is copied from
 * assets on first use or downloaded later. Every query prefixes its table names with DB_TABLES.
 */
public class DBBNetzA extends SQLiteOpenHelper
{
    private static final String TAG = "DBBNetzA";
    private final Context ctx; // context

    // The Android's default system path of your application database.
    private static String DATABASE_PATH; //normal path: /data/data/<package_name>/databases/
    private static String FILES_PATH; //normal path: /data/data/<package_name>/files/

    /*** -mobile.db ***/
    private static final String DATABASE_NAME = "tariff";
    private static final int DATABASE_VERSION = 1;
    private static final String DB_TABLES_MOBILE = "_mobile.db";
    private static String DB_TABLES = "mobile";

    private SQLiteDatabase db; // the database

    Tool mTool = new Tool();

    public DBBNetzA(Context context)
    {
        // Create or open the database
        super(context, null, null, DATABASE_VERSION);
        this.ctx = context;
        // The parent folder of the "measurements" database is the app's databases folder. The
        // trailing slash lets file names be appended. Both paths are static and are reset by every
        // constructor.
        DATABASE_PATH = context.getDatabasePath("measurements").getParentFile() + "/";
        FILES_PATH = context.getFilesDir() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Copies the bundled asset only when tariff_mobile.db is missing or will not open read-only.
     * An IOException is logged, not thrown.
     */
    public void checkDataBase()
    {
        boolean dbExist = checkDataBase(DB_TABLES_MOBILE);
        if (!dbExist)
        {
            try
            {
                // create empty database
                this.getReadableDatabase();
                // copy database
                copyDataBase();
                // Close the database
                close();
            }
            catch (IOException e)
            {
                Log.warning(TAG, e);
            }
        }
    }

    /**
     * Copies the database from the local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDataBase() throws IOException
    {
        // get the pre packaged database in the assets folder
        String assetsDatabasesPath = "database/tariff_mobile.db";
        InputStream myInput = ctx.getAssets().open(assetsDatabasesPath);

        // Path to the just created empty db
        String outFileName = DATABASE_PATH + "tariff_mobile.db";

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read() returns -1 at end of stream, so the loop stops there. The file is copied in
        // 1024-byte chunks.
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }

        Log.info(TAG, "copyDataBase: Database copied from assets");

        // Extract database version for later update checks
        SharedPreferences myPrefs = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor myPreferencesEditor = myPrefs.edit();
        myPreferencesEditor.putInt("remoteDatabaseVersion_mobile", getTariffDatabaseVersion("mobile"));
        myPreferencesEditor.apply();

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Get the tariff database version.
     * @param sTable the table prefix of the tariff database
     * @return the version stored in the first row of the version table, or -1 if unavailable
     */
    private int getTariffDatabaseVersion(String sTable)
    {
        SQLiteDatabase dbMem = null;
        int dbVer = -1;
        // the database file to check
        String dbFile = DATABASE_PATH + "tariff_" + sTable + ".db";

        Log.debug(TAG, "getTariffDatabaseVersion: " + dbFile);

        // check if the database is available
        if(new File(dbFile).exists())
        {
            // open the database
            try
            {
                dbMem = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
            }
            catch (SQLiteException e)
            {
                HashMap<String, String> errorInfo = new HashMap<>();
                errorInfo.put("dbPath", dbFile);

                Log.warning(TAG, "getTariffDatabaseVersion: " + sTable + " database failed to open", errorInfo, e);

                dbMem = null;
            }

            if (dbMem != null)
            {
                // get the current available version
                try
                {
                    String strSQL = "SELECT [id] AS id, [version] AS version FROM [" + sTable + "version] ORDER BY [id] COLLATE NOCASE ASC;";
                    Cursor mCursor = dbMem.rawQuery(strSQL, null);

                    if (mCursor.moveToNext())
                    {
                        dbVer = mCursor.getInt(mCursor.getColumnIndex("version"));
                    }
                    mCursor.close();
                }
                catch (SQLiteException e)
                {
                    Log.warning(TAG, "getTariffDatabaseVersion: version fetch failed", e);
                }

                // close the opened memory connectioin
                dbMem.close();
            }
        }

        Log.debug(TAG, "getTariffDatabaseVersion: " + sTable + " (" + dbVer + ")");

        return dbVer;
    }

    /**
     * A database opened before is closed first. If opening fails, db is null, so the query methods
     * return empty results. The log records the size and access rights of the file.
     */
    private void openDataBase(String sDatabase) throws SQLException
    {
        //Open the database
        String myPath = DATABASE_PATH + "tariff_" + sDatabase + ".db";

        if(db != null)
        {
            db.close();
        }
        try
        {
            Log.debug(TAG, "openDataBase: " + myPath);
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (SQLiteException e)
        {
            db = null;
            HashMap<String, String> errorInfo = new HashMap<>();

            File mBackendFile = ctx.getDatabasePath("tariff_" + sDatabase + ".db");
            errorInfo.put("dbPath", myPath);
            errorInfo.put("dbSize", mBackendFile.length() + "");
            errorInfo.put("dbSizeIsReadable", mBackendFile.canRead() + "");
            errorInfo.put("dbSizeIsWriteable", mBackendFile.canWrite() + "");

            Log.warning(TAG, "Database open error", errorInfo, e);
        }
    }

    /**
     * db must be open, since close() is called on it directly. Afterwards db is null, so the query
     * methods return empty results.
     */
    public void closeDatabase()
    {
        db.close();
        db = null;
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if database exists, false if database doesn't exists
     */
    private boolean checkDataBase(String sTable) throws SQLException
    {
        return checkDataBase(DATABASE_PATH, DATABASE_NAME, sTable);
    }

    /**
     * The path is plain concatenation, for example DATABASE_PATH + "tariff" + "_mobile.db".
     * Returns true only if the file exists and opens read-only.
     */
    private boolean checkDataBase(String sDbsPath, String sDbsName, String sTable) throws SQLException
    {
        //Open the database
        String myPath = sDbsPath + sDbsName + sTable;
        Log.debug(TAG, "checkDataBase: " + myPath);

        // check if the database doesn't exist
        if(!new File(myPath).exists())
        {
            return false;
        }

        // try to open the database to verify it is usable
        SQLiteDatabase checkDB = null;
        try
        {
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e)
        {
            HashMap<String, String> errorInfo = new HashMap<>();
            errorInfo.put("dbPath", myPath);
            Log.warning(TAG, "checkDataBase: " + sTable + " failed", errorInfo, e);
        }

        if(checkDB != null)
        {
            checkDB.close();
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * DB_TABLES is static and prefixes every table name, for example "mobile" gives
     * "mobileoperator" and "mobileplans". This also opens tariff_<name>.db.
     */
    public void setTable(String sDbName)
    {
        DB_TABLES = sDbName;
        openDataBase(sDbName); //Forces database to be opened
    }

    public String getTable()
    {
        return DB_TABLES;
    }

    /**
     * Keyed by operator name in name order. A duplicate name replaces the earlier object but keeps
     * the earlier position. Empty if no database is open or the query fails.
     */
    public LinkedHashMap<String, SelectOperator> selectOperator()
    {
        LinkedHashMap<String, SelectOperator> linkedHashMapOperator = new LinkedHashMap<>();

        SelectOperator fillOperator;

        if(db == null)
        {
            return linkedHashMapOperator;
        }

        // Define the SQL query
        String myQuery = "SELECT [id] AS id, [operator] AS app_provider, [company] AS plan_operator, [operator_id] AS plan_operator_id FROM [" + DB_TABLES + "operator] ORDER BY [operator] COLLATE NOCASE ASC;";

        Cursor mCursor;

        // Execute the query and acquire the result set
        try
        {
            mCursor = db.rawQuery(myQuery, null);

            Log.debug(TAG, "Query[selectOperator]: " + myQuery);

            // Start from the top of the result set
            while (mCursor.moveToNext())
            {
                fillOperator = new SelectOperator();
                fillOperator.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                fillOperator.app_provider = mCursor.getString(mCursor.getColumnIndex("app_provider"));
                fillOperator.plan_operator = mCursor.getString(mCursor.getColumnIndex("plan_operator"));
                fillOperator.plan_operator_id = mCursor.getInt(mCursor.getColumnIndex("plan_operator_id"));

                linkedHashMapOperator.put(mCursor.getString(mCursor.getColumnIndex("app_provider")), fillOperator);
            }
            mCursor.close();
        }
        catch (SQLiteException e)
        {
            Log.warning(TAG, "selectOperator: failed", e);
        }

        return linkedHashMapOperator;
    }

    public LinkedHashMap<String, SelectOperator> selectOperator(String sOperatorSearch)
    {

        LinkedHashMap<String, SelectOperator> linkedHashMapOperator = new LinkedHashMap<>();

        SelectOperator fillOperator;

        if(db == null)
        {
            return linkedHashMapOperator;
        }

        // Doubling single quotes keeps the term inside the quoted LIKE literal, for example O'Neil
        // becomes O''Neil. % and _ in the term still act as wildcards.
        sOperatorSearch = sOperatorSearch.replaceAll("'", "''");

        // Define the SQL query
        String myQuery = "SELECT [id] AS id, [operator] AS app_provider, [company] AS plan_operator, [operator_id] AS plan_operator_id FROM [" + DB_TABLES + "operator] where operator like '%" + sOperatorSearch + "%' ORDER BY [operator] COLLATE NOCASE ASC;";

        Cursor mCursor;

        // Execute the query and acquire the result set
        try
        {
            mCursor = db.rawQuery(myQuery, null);

            Log.debug(TAG, "selectOperator: Query[selectOperator(" + sOperatorSearch + ")]: " + myQuery);

            // Start from the top of the result set
            while (mCursor.moveToNext())
            {
                fillOperator = new SelectOperator();
                fillOperator.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                fillOperator.app_provider = mCursor.getString(mCursor.getColumnIndex("app_provider"));
                fillOperator.plan_operator = mCursor.getString(mCursor.getColumnIndex("plan_operator"));
                fillOperator.plan_operator_id = mCursor.getInt(mCursor.getColumnIndex("plan_operator_id"));

                linkedHashMapOperator.put(mCursor.getString(mCursor.getColumnIndex("app_provider")), fillOperator);
            }

            mCursor.close();
        }
        catch (SQLiteException e)
        {
            Log.warning(TAG, "selectOperator(searchQuery): failed", e);
        }

        return linkedHashMapOperator;
    }

    /**
     * Sorted by speed as a number, keyed by row id. Unlike selectOperator, a SQLiteException here
     * reaches the caller.
     */
    public LinkedHashMap<Integer, SelectSpeed> selectSpeed()
    {

        LinkedHashMap<Integer, SelectSpeed> linkedHashMapSpeed = new LinkedHashMap<>();

        // Define the SQL query
        String myQuery = "SELECT [id] AS id, [speed] AS app_speedclass FROM [" + DB_TABLES + "speed] ORDER BY CAST([speed] AS INTEGER) ASC;";

        Cursor mCursor;
        SelectSpeed fillSpeed;

        if(db == null)
        {
            return linkedHashMapSpeed;
        }

        // Execute the query and acquire the result set
        mCursor = db.rawQuery(myQuery, null);

        Log.debug(TAG, "selectSpeed: " + myQuery);

        // Start from the top of the result set
        while (mCursor.moveToNext())
        {
            fillSpeed = new SelectSpeed();
            fillSpeed.id = mCursor.getInt(mCursor.getColumnIndex("id"));
            fillSpeed.app_speedclass = mCursor.getInt(mCursor.getColumnIndex("app_speedclass"));

            linkedHashMapSpeed.put(fillSpeed.id, fillSpeed);

        }

        mCursor.close();
        return linkedHashMapSpeed;
    }

    /**
     * Keys are 0-based positions in name order, not plan ids.
     */
    public LinkedHashMap<Integer, SelectPlan> getPlanFromId(int sOperator){

        LinkedHashMap<Integer, SelectPlan> linkedHashMapPlan = new LinkedHashMap<>();

        // Define the SQL query
        String myQuery = "SELECT DISTINCT [id] AS plan_id, [company] AS plan_operator, [operator_id] AS plan_operator_id, " +
                "[name] AS plan_name, [download_min] AS plan_dl_min, [download_norm] AS plan_dl_norm, [download_max] AS plan_dl_max, [upload_min] AS plan_ul_min, " +
                "[upload_norm] AS plan_ul_norm, [upload_max] AS plan_ul_max, [download_max_pub] AS app_speedclass FROM [" + DB_TABLES + "plans] WHERE [operator_id] = " + sOperator + " ORDER BY [name] COLLATE NOCASE ASC;";

        Cursor mCursor;
        SelectPlan fillPlan;

        if(db == null)
        {
            return linkedHashMapPlan;
        }

        // Execute the query and acquire the result set
        mCursor = db.rawQuery(myQuery, null);

        Log.debug(TAG, "getPlanFromId: " + myQuery);

        int i = 0;

        // Start from the top of the result set
        while (mCursor.moveToNext())
        {
            fillPlan = new SelectPlan();
            fillPlan.plan_id = mCursor.getInt(mCursor.getColumnIndex("plan_id"));
            fillPlan.plan_operator = mCursor.getString(mCursor.getColumnIndex("plan_operator"));
            fillPlan.plan_operator_id = mCursor.getInt(mCursor.getColumnIndex("plan_operator_id"));
            fillPlan.plan_name = mCursor.getString(mCursor.getColumnIndex("plan_name"));
            fillPlan.plan_dl_min = mCursor.getInt(mCursor.getColumnIndex("plan_dl_min"));
            fillPlan.plan_dl_norm = mCursor.getInt(mCursor.getColumnIndex("plan_dl_norm"));
            fillPlan.plan_dl_max = mCursor.getInt(mCursor.getColumnIndex("plan_dl_max"));
            fillPlan.plan_ul_min = mCursor.getInt(mCursor.getColumnIndex("plan_ul_min"));
            fillPlan.plan_ul_norm = mCursor.getInt(mCursor.getColumnIndex("plan_ul_norm"));
            fillPlan.plan_ul_max = mCursor.getInt(mCursor.getColumnIndex("plan_ul_max"));
            fillPlan.app_speedclass = mCursor.getInt(mCursor.getColumnIndex("app_speedclass"));

            linkedHashMapPlan.put(i, fillPlan);

            i++;
        }

        mCursor.close();
        return linkedHashMapPlan;
    }

    public LinkedHashMap<Integer, SelectPlan> getPlanFromId(SelectOperator sOperator, int sSpeed, int sDLMax, String searchQuery){

        LinkedHashMap<Integer, SelectPlan> linkedHashMapPlan = new LinkedHashMap<>();

        searchQuery = searchQuery.replaceAll("'", "''");

        // Define the SQL query
        String myQuery = "SELECT DISTINCT [id] AS plan_id, [company] AS plan_operator, [operator_id] AS plan_operator_id, " +
                "[name] AS plan_name, [download_min] AS plan_dl_min, [download_norm] AS plan_dl_norm, [download_max] AS plan_dl_max, [upload_min] AS plan_ul_min, " +
                "[upload_norm] AS plan_ul_norm, [upload_max] AS plan_ul_max, [download_max_pub] AS app_speedclass FROM [" + DB_TABLES + "plans] WHERE cast(" + DB_TABLES + "plans.download_max as int) >= " + String.valueOf(sSpeed) + " and cast(" + DB_TABLES + "plans.download_max as int) <= " + String.valueOf(sDLMax) + " and  [operator_id] = " + sOperator.plan_operator_id + " and name like '%" + searchQuery + "%'  ORDER BY [name] COLLATE NOCASE ASC;";

        Cursor mCursor;
        SelectPlan fillPlan;

        if(db == null)
        {
            return linkedHashMapPlan;
        }

        // Execute the query and acquire the result set
        mCursor = db.rawQuery(myQuery, null);

        int i = 0;

        // Start from the top of the result set
        while (mCursor.moveToNext())
        {
            fillPlan = new SelectPlan();
            fillPlan.plan_id = mCursor.getInt(mCursor.getColumnIndex("plan_id"));
            fillPlan.plan_operator = mCursor.getString(mCursor.getColumnIndex("plan_operator"));
            fillPlan.plan_operator_id = mCursor.getInt(mCursor.getColumnIndex("plan_operator_id"));
            fillPlan.plan_name = mCursor.getString(mCursor.getColumnIndex("plan_name"));
            fillPlan.plan_dl_min = mCursor.getInt(mCursor.getColumnIndex("plan_dl_min"));
            fillPlan.plan_dl_norm = mCursor.getInt(mCursor.getColumnIndex("plan_dl_norm"));
            fillPlan.plan_dl_max = mCursor.getInt(mCursor.getColumnIndex("plan_dl_max"));
            fillPlan.plan_ul_min = mCursor.getInt(mCursor.getColumnIndex("plan_ul_min"));
            fillPlan.plan_ul_norm = mCursor.getInt(mCursor.getColumnIndex("plan_ul_norm"));
            fillPlan.plan_ul_max = mCursor.getInt(mCursor.getColumnIndex("plan_ul_max"));
            fillPlan.app_speedclass = mCursor.getInt(mCursor.getColumnIndex("app_speedclass"));

            linkedHashMapPlan.put(i, fillPlan);

            i++;
        }

        mCursor.close();
        return linkedHashMapPlan;
    }

    /**
     * True only when exactly one row matches. Zero or several matches give false.
     */
    public boolean checkOperatorId(int aId){

        // Define the SQL query
        String myQuery = "SELECT * FROM [" + DB_TABLES + "operator] WHERE [id] = " + aId;

        Cursor mCursor;
        boolean dataFound = false;

        if(db == null)
        {
            return dataFound;
        }

        // Execute the query and acquire the result set
        mCursor = db.rawQuery(myQuery, null);

        if(mCursor.getCount()==1){
            dataFound = true;
        }

        mCursor.close();
        return dataFound;
    }

    public boolean checkPlanId(int aId){

        // Define the SQL query
        String myQuery = "SELECT * FROM [" + DB_TABLES + "plans] WHERE [id] = " + aId;

        Cursor mCursor;
        boolean dataFound = false;

        if(db == null)
        {
            return dataFound;
        }

        // Execute the query and acquire the result set
        mCursor = db.rawQuery(myQuery, null);

        if(mCursor.getCount()==1){
            dataFound = true;
        }

        mCursor.close();
        return dataFound;
    }


    /**
     * Returns 0 only when the server answers 200, the downloaded file opens as a database and the
     * rename succeeds. Otherwise it returns -1. The file is downloaded into the files folder
     * first, so the installed copy is replaced only by a file that opened.
     */
    public int getDatabaseRaw(String sReqURI, String table)
    {
        int iStatus = -1;

        Http myHttp = new Http();

        String myDBPath = FILES_PATH + "tariff_" + table + ".db";


        int iNetworkInfo = mTool.getNetworkType(ctx);
        // Network types below 3 are skipped unless on Wi-Fi. The caller then sees -1, as for a
        // failure.
        if (iNetworkInfo < 3 && !mTool.isWifi(ctx))
        {
            HashMap<String, String> myMap = new HashMap<>();
            myMap.put("table", table);
            Log.info(TAG, "getDatabaseRaw: database update postponed due to bad network", myMap, null);
            return iStatus;
        }

        String sCMD;
        JSONObject jData;

        try
        {
            JSONObject mJSObj = new JSONObject();
            mJSObj.put("token", "YOUR_API_TOKEN");
            mJSObj.put("type", table);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            sCMD = "https://" + sReqURI + "/get_tariff_db.php";
            jData = myHttp.genericDownloadRequest(sCMD, "POST", headers, mJSObj.toString(), myDBPath);
            if (jData.getInt("nCode") == 200)
            {
                // Verify the downloaded file opens as a database, then move it into the databases folder
                if(checkDataBase(FILES_PATH, DATABASE_NAME + "_", table + ".db") && new File(myDBPath).renameTo(ctx.getDatabasePath(DATABASE_NAME + "_" + table + ".db")))
                {
                    iStatus = 0;
                }
                else
                {
                    iStatus = -1;
                }
            }
        }
        catch (JSONException e)
        {
            Log.warning(TAG, e);
        }

        return iStatus;
    }

}
