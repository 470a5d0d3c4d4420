package com.priralia.moduleCommon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens and modules: debug output, network and SIM state, files,
 * the installation id, storing plain model objects as JSON text, and display formatting.
 */
public class Tool
{
    private static final String TAG = "Tool";

    /*************
     * logging   *
     *************/

    public void printOutput(String sLog)
    {
        android.util.Log.d(TAG, sLog);
    }

    public void printTrace(Exception e)
    {
        android.util.Log.w(TAG, e);
    }

    public void printHashMap(HashMap<String, String> map)
    {
        android.util.Log.d(TAG, String.valueOf(map));
    }

    public void printJSONObject(JSONObject obj)
    {
        android.util.Log.d(TAG, String.valueOf(obj));
    }

    /*************
     * network   *
     *************/

    /**
     * true when the active network is a connected Wi-Fi network
     */
    public boolean isWifi(Context ctx)
    {
        NetworkInfo info = getActiveNetwork(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * true when the active network is a connected mobile network
     */
    public boolean isMobile(Context ctx)
    {
        NetworkInfo info = getActiveNetwork(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Generation of the active mobile connection: 2 (2G), 3 (3G), 4 (4G) or 5 (5G).
     * 0 when the active network is not mobile (e.g. Wi-Fi or none) or its type is unknown.
     */
    public int getNetworkType(Context ctx)
    {
        if (!isMobile(ctx))
        {
            return 0;
        }

        return getGeneration(getActiveNetwork(ctx).getSubtype());
    }

    /**
     * Mobile generation of a TelephonyManager network type: 2, 3, 4 or 5, 0 when unknown.
     */
    public int getGeneration(int networkType)
    {
        switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE_CA, hidden in the SDK
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * SIM state as TelephonyManager.getSimState() reports it, e.g. SIM_STATE_READY
     */
    public int isSimReady(Context ctx)
    {
        TelephonyManager telMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan.getSimState();
    }

    private NetworkInfo getActiveNetwork(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /*************
     * files, id *
     *************/

    /**
     * true when a file exists at the full path sPath
     */
    public boolean existsFile(Context ctx, String sPath)
    {
        return new File(sPath).exists();
    }

    /**
     * a new random id (UUID text)
     */
    public String generateInstallationId()
    {
        return UUID.randomUUID().toString();
    }

    /*************
     * objects   *
     *************/

    /**
     * Rebuilds an object of class cls from the JSON text written by saveObject: each public field
     * gets the value stored under its name. null or "" gives null, as does text that cannot be
     * read back.
     */
    public Object getObject(String sJson, Class<?> cls)
    {
        if (sJson == null || sJson.equals(""))
        {
            return null;
        }

        try
        {
            JSONObject json = new JSONObject(sJson);
            Object obj = cls.getDeclaredConstructor().newInstance();

            for (Field field : cls.getFields())
            {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || !json.has(name))
                {
                    continue;
                }

                Class<?> type = field.getType();
                if (json.isNull(name))
                {
                    if (!type.isPrimitive())
                    {
                        field.set(obj, null);
                    }
                }
                else if (type == int.class)
                {
                    field.setInt(obj, json.getInt(name));
                }
                else if (type == long.class)
                {
                    field.setLong(obj, json.getLong(name));
                }
                else if (type == double.class)
                {
                    field.setDouble(obj, json.getDouble(name));
                }
                else if (type == boolean.class)
                {
                    field.setBoolean(obj, json.getBoolean(name));
                }
                else if (type == String.class)
                {
                    field.set(obj, json.getString(name));
                }
            }
            return obj;
        }
        catch (JSONException | ReflectiveOperationException e)
        {
            Log.warning(TAG, "getObject: " + cls.getName(), e);
            return null;
        }
    }

    /**
     * Writes the public fields of obj as JSON text, e.g. {"id":3,"app_speedclass":2,
     * "isSelected":false}. null gives "", which getObject turns back into null.
     */
    public String saveObject(Object obj)
    {
        if (obj == null)
        {
            return "";
        }

        JSONObject json = new JSONObject();
        try
        {
            for (Field field : obj.getClass().getFields())
            {
                if (!Modifier.isStatic(field.getModifiers()))
                {
                    Object value = field.get(obj);
                    json.put(field.getName(), value == null ? JSONObject.NULL : value);
                }
            }
        }
        catch (JSONException | IllegalAccessException e)
        {
            Log.warning(TAG, "saveObject: " + obj.getClass().getName(), e);
        }
        return json.toString();
    }

    /*************
     * display   *
     *************/

    /**
     * Operator name for a German mobile network code (MNC), e.g. "01" gives "Telekom".
     * An unknown code is returned as it is; null gives "-".
     */
    public String mappingProvider(String sMnc)
    {
        if (sMnc == null)
        {
            return "-";
        }

        switch (sMnc)
        {
            case "01":
            case "06":
                return "Telekom";
            case "02":
            case "04":
            case "09":
                return "Vodafone";
            case "03":
            case "05":
            case "07":
            case "08":
            case "11":
            case "77":
                return "O2";
            case "23":
                return "1&1";
            default:
                return sMnc;
        }
    }

    /**
     * Divides by nFactor and keeps two decimals, e.g. 50.0, 1, "Mbit/s" gives "50.00 Mbit/s".
     * The decimal separator follows the default locale.
     */
    public String formatStringToGUI(double dValue, int nFactor, String sUnit)
    {
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(dValue / nFactor) + " " + sUnit;
    }
}
