/*
 * Turns rows of a results cursor into list items for speed tests and coverage runs. Each bindView
 * reads every column as a string into fields and builds display strings from the row's ftable
 * value and the filter mode. It then calls one of three view methods, which copy those strings
 * into the TextViews looked up for that row. The text and view fields are shared and overwritten
 * on each bind, so they only describe the row being bound. Mode 0 mixes both kinds of rows, while
 * modes 1 and 2 use a header-less layout.
 */
package com.priralia.breitbandmessung.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.priralia.breitbandmessung.R;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ResultCursorAdapter extends CursorAdapter {

    private static final String TAG = "ResultCursorAdapter";

    /**
     * Chooses the layout and which strings are built: 0 all, 1 speed, 2 coverage. Any other value
     * falls back to the layout with header and binds no text.
     */
    int iFilterMode = 0;

    Tool mTool = new Tool();

    private TextView txtTitle;
    private TextView txtDate;
    private TextView txtDownloadName;
    private TextView txtDownload;
    private TextView txtUploadName;
    private TextView txtUpload;
    private TextView txtTypName;
    private TextView txtTyp;
    private LinearLayout txtSendStatus;
    private TextView txtSendStatusName;
    private ImageView txtSendStatusIco;

    private View mView;

    /**
     * Display strings for the current row. A branch below that does not set one leaves the value
     * from an earlier bind.
     */
    private String sTxtTitle = "";
    private String sTxtDate = "";
    private String sTxtDownloadName = "";
    private String sTxtDownload = "";
    private String sTxtUploadName = "";
    private String sTxtUpload = "";
    private String sTxtTypName = "";
    private String sTxtTyp = "";

    /**
     * Raw column values of the current row, each "-" when the column is missing, null or
     * unreadable (see getFromCursor).
     */
    private String sName = "";
    private String sProvider = "";
    private String sDatabase = "";
    private String sTimestamp = "";
    private String sStartTimestamp = "";
    private String sEndTimestamp = "";
    private String sDownload = "";
    private String sUpload = "";
    private String sMode = "";
    private String sAccess = "";
    private String sSent = "";
    private String sAll = "";
    private String sFiltered = "";

    /**
     * Formats Mbit/s values with two decimals, using the default locale's decimal separator.
     */
    final DecimalFormat dfTab = new DecimalFormat("0.00");
    final DecimalFormat dfTabPing = new DecimalFormat("0");

    /**
     * Standard constructor.
     *
     * @param context    The context
     * @param cursor     The cursor from which to get the data.
     * @param filterMode The list mode (0 all, 1 speed, 2 coverage)
     */

    public ResultCursorAdapter(Context context, Cursor cursor, int filterMode) {
        super(context, cursor, 0);
        iFilterMode = filterMode;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Modes 1 and 2 share the header-less layout; 0 and unknown modes use the layout with
        // header.
        switch(iFilterMode) {
            case 0:
                mView = LayoutInflater.from(context).inflate(R.layout.layout_results_listitem_withheader, parent, false);
                break;
            case 1:
                mView = LayoutInflater.from(context).inflate(R.layout.layout_results_listitem_withoutheader, parent, false);
                break;
            case 2:
                mView = LayoutInflater.from(context).inflate(R.layout.layout_results_listitem_withoutheader, parent, false);
                break;
            default:
                mView = LayoutInflater.from(context).inflate(R.layout.layout_results_listitem_withheader, parent, false);
                break;
        }

        return mView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cCursor) {

        // Views are looked up again on every bind because the row may be recycled. The results go
        // into shared fields that the view methods read.
        txtTitle = view.findViewById(R.id.txtTitle);
        txtDate = view.findViewById(R.id.txtDate);

        txtDownloadName = view.findViewById(R.id.txtDownloadName);
        txtDownload = view.findViewById(R.id.txtDownload);

        txtUploadName = view.findViewById(R.id.txtUploadName);
        txtUpload = view.findViewById(R.id.txtUpload);

        txtTypName = view.findViewById(R.id.txtTypName);
        txtTyp = view.findViewById(R.id.txtTyp);

        txtSendStatusName = view.findViewById(R.id.sendStatusName);
        txtSendStatus = view.findViewById(R.id.sendStatus);
        txtSendStatusIco = view.findViewById(R.id.sendStatusIco);

        // sTimestamp and sStartTimestamp both come from the timestamp column. Speed rows format
        // the first and coverage rows the second.
        sName = getFromCursor(cCursor,"name");
        sProvider = getFromCursor(cCursor,"app_provider");
        sDatabase = getFromCursor(cCursor,"ftable");
        sTimestamp = getFromCursor(cCursor,"timestamp");
        sStartTimestamp = getFromCursor(cCursor,"timestamp");
        sEndTimestamp = getFromCursor(cCursor,"timestamp_end");
        sDownload = getFromCursor(cCursor,"download_rate_avg");
        sUpload = getFromCursor(cCursor,"upload_rate_avg");
        sMode = getFromCursor(cCursor,"app_mode");
        sAccess = getFromCursor(cCursor,"app_access_category");
        sSent = getFromCursor(cCursor,"sent");
        sAll = getFromCursor(cCursor,"count_all");
        sFiltered = getFromCursor(cCursor,"count_filtered");

        // ftable tells which table the row came from. Speed rows show rates, coverage rows show
        // point counts, and any other value leaves all display strings unchanged.
        switch(sDatabase) {
            case "speed":
                // Timestamps are parsed as epoch milliseconds. A "-" placeholder from a missing
                // column makes Long.parseLong throw NumberFormatException, which is not caught
                // here.
                sTxtDate = getDateHumanReadable(view).format(new Date(Long.parseLong(sTimestamp))) + "\n" +
                        getTimeHumanReadable(view).format(new Date(Long.parseLong(sTimestamp))) + " Uhr";

                // "-" is also the fallback for a null provider, and in that case the title is just
                // the name.
                if (sProvider.equals("-")) {
                    sTxtTitle = sName;
                } else {
                    sTxtTitle = sName + " (" + sProvider + ")";
                }

                sTxtDownloadName = "Download";
                try {
                    // Averages are in bit/s, and dividing by 1,000,000 gives Mbit/s, e.g. 25340000
                    // gives "25.34 Mbit/s". A non-numeric value such as "-" lands in the catch and
                    // shows "-".
                    sTxtDownload = dfTab.format(Double.parseDouble(sDownload)/1000000) + " Mbit/s";
                } catch(Exception e) {
                    sTxtDownload = "-";
                }

                sTxtUploadName = "Upload";
                try {
                    sTxtUpload = dfTab.format(Double.parseDouble(sUpload)/1000000) + " Mbit/s";
                } catch(Exception e) {
                    sTxtUpload = "-";
                }

                // Mode 0 labels the row by its kind. Mode 1 shows the access category instead, or
                // WiFi when app_mode is WIFI.
                if(iFilterMode == 0) {
                    sTxtTypName = "Typ";
                    sTxtTyp = "Breitbandmessung";
                }

                if(iFilterMode == 1) {
                    sTxtTypName = "Technologie";
                    sTxtTyp = sMode.contentEquals("WIFI")?"WiFi":sAccess;
                }
                break;
            case "coverage":
                sTxtDate = getDateHumanReadable(view).format(new Date(Long.parseLong(sStartTimestamp))) + "\n" +
                        getTimeHumanReadable(view).format(new Date(Long.parseLong(sStartTimestamp))) + " Uhr";
                sTxtTitle = sName;
                // In mode 0 the download and upload slots are relabelled to hold the total number
                // of measurement points and the number of points without network.
                if(iFilterMode == 0) {
                    sTxtDownloadName = "Gesamtanzahl\nMesspunkte:";
                    sTxtDownload = sAll;
                    sTxtUploadName = "Messpunkte\nkein Netz:";
                    sTxtUpload = sFiltered;
                    sTxtTypName = "Typ";
                    sTxtTyp = "Netzverfügbarkeit";
                }
                // Mode 2 fills the slots differently: the download slot gets the end time, upload
                // the total points and type the no-network count. Labels are not set here, because
                // viewCoverage never writes them.
                if(iFilterMode == 2) {
                    sTxtDownload = getDateHumanReadable(view).format(new Date(Long.parseLong(sEndTimestamp))) + "\n" +
                            getTimeHumanReadable(view).format(new Date(Long.parseLong(sEndTimestamp))) + " Uhr";
                    sTxtUpload = sAll;
                    sTxtTyp = sFiltered;
                }
                break;
            default:
                break;
        }

        // viewSpeed and viewCoverage leave the label TextViews untouched; only viewAll writes
        // them.
        switch(iFilterMode) {
            case 0: viewAll(); break;
            case 1: viewSpeed(); break;
            case 2: viewCoverage(view); break;
            default: break;
        }
    }

    private void viewAll() {
        txtTitle.setText(sTxtTitle);
        txtDate.setText(sTxtDate);

        txtDownloadName.setText(sTxtDownloadName);
        txtDownload.setText(sTxtDownload);

        txtUploadName.setText(sTxtUploadName);
        txtUpload.setText(sTxtUpload);

        txtTypName.setText(sTxtTypName);
        txtTyp.setText(sTxtTyp);
    }
    private void viewSpeed() {
        txtTitle.setText(sTxtTitle);
        txtDate.setText(sTxtDate);

        txtDownload.setText(sTxtDownload);

        txtUpload.setText(sTxtUpload);

        txtTyp.setText(sTxtTyp);
    }
    /**
     * Besides the values, shows the send-status row, which the other view methods never touch.
     * Only a sent value of exactly "true" gets the transmitted text, colour and icon; anything
     * else, including "-", gets the pending look.
     */
    private void viewCoverage(View view) {
        txtTitle.setText(sTxtTitle);
        txtDate.setText(sTxtDate);

        txtDownload.setText(sTxtDownload);

        txtUpload.setText(sTxtUpload);

        txtTyp.setText(sTxtTyp);

        txtSendStatus.setVisibility(LinearLayout.VISIBLE);
        if(sSent.equals("true")) {
            txtSendStatusName.setText(view.getResources().getString(R.string.result_cursor_transmitted));
            txtSendStatusName.setTextColor(ContextCompat.getColor(view.getContext(),R.color.breitbandmessung_blue));
            txtSendStatusIco.setImageDrawable(ResourcesCompat.getDrawable(view.getResources(),R.drawable.availability_transmitted,null));
        } else {
            txtSendStatusName.setText(view.getResources().getString(R.string.result_cursor_pending));
            txtSendStatusName.setTextColor(ContextCompat.getColor(view.getContext(),R.color.breitbandmessung_g1));
            txtSendStatusIco.setImageDrawable(ResourcesCompat.getDrawable(view.getResources(),R.drawable.availability_pending,null));
        }
    }

    /**
     * German UI locales get a 24-hour pattern, and every other language gets a 12-hour pattern
     * with AM/PM. A new formatter is built on each call.
     */
    private SimpleDateFormat getTimeHumanReadable(View view) {
        Locale current = view.getContext().getResources().getConfiguration().locale;
        SimpleDateFormat simpleDateFormat;

        if(current.getLanguage().equalsIgnoreCase("de")) {
            simpleDateFormat = new SimpleDateFormat("H:mm", Locale.GERMAN);
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        }

        return simpleDateFormat;
    }

    /**
     * German gets weekday plus day.month.year; other languages get an English weekday plus
     * month/day/year.
     */
    private SimpleDateFormat getDateHumanReadable(View view) {
        Locale current = view.getContext().getResources().getConfiguration().locale;
        SimpleDateFormat simpleDateFormat;

        if(current.getLanguage().equalsIgnoreCase("de")) {
            simpleDateFormat = new SimpleDateFormat("EEE dd.MM.yyyy", Locale.GERMAN);
        } else {
            simpleDateFormat = new SimpleDateFormat("EEE, M/d/yyyy", Locale.ENGLISH);
        }

        return simpleDateFormat;
    }

    /**
     * Returns "-" when the value is null or the lookup throws, for example
     * IllegalArgumentException from getColumnIndexOrThrow for a missing column. The exception is
     * logged, not rethrown.
     */
    private String getFromCursor(Cursor c,String s) {
        String res = "-";

        try {
            String ref = c.getString(c.getColumnIndexOrThrow(s));
            if(ref != null) {
                res = ref;
            }
        } catch (Exception e) {
            Log.warning(TAG, e);
        }

        return res;
    }
}
