package com.priralia.moduleCommon.listener;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.interfaces.ModulesInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the mobile signal strength and keeps the latest RSSI in dBm (0 until the first
 * report). Each report is also handed to the callback as {"rssi": dBm}. It must be created on a
 * thread with a Looper, since the reports arrive on that thread.
 */
public class ListenerNetwork extends PhoneStateListener
{
    private static final String TAG = "ListenerNetwork";

    private final ModulesInterface callback;
    private volatile int rssi = 0;

    public ListenerNetwork(Context ctx, ModulesInterface callback)
    {
        super();
        this.callback = callback;

        TelephonyManager telMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        telMan.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public int getRssi()
    {
        return rssi;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        super.onSignalStrengthsChanged(signalStrength);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // First cell that reports a level
            for (CellSignalStrength cell : signalStrength.getCellSignalStrengths())
            {
                if (cell.getDbm() != CellInfo.UNAVAILABLE)
                {
                    rssi = cell.getDbm();
                    break;
                }
            }
        }
        else
        {
            // GSM asu 0..31 maps to -113..-51 dBm; 99 means unknown
            int asu = signalStrength.getGsmSignalStrength();
            if (asu != 99)
            {
                rssi = 2 * asu - 113;
            }
        }

        try
        {
            JSONObject data = new JSONObject();
            data.put("rssi", rssi);
            callback.receiveData(data);
        }
        catch (JSONException e)
        {
            Log.warning(TAG, e);
        }
    }
}
