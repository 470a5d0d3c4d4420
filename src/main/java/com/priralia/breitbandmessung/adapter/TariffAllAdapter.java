/*
 * Lists tariff plans as rows with a name plus maximum, normal and minimum download and upload
 * rates, and tracks one checked row by position. Plans come in a LinkedHashMap keyed by Integer,
 * and getItem uses the position as the key, so keys are expected to run 0 to n-1. The constructor
 * and setEntries build a first-letter index and sorted section letters from the plan names. When
 * SecondTab.onMobile is set, rows hide the normal and minimum rates and relabel the maximum.
 * setChecked only records a position, so the list must be redrawn for a checkbox to change.
 */
package com.priralia.breitbandmessung.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.fragments.SecondTab;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.moduleCommon.Tool;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TariffAllAdapter extends BaseAdapter {

    private LinkedHashMap<Integer, SelectPlan> entries;
    /**
     * Maps the upper-cased first letter of each plan name to the key of the last plan, in map
     * order, that starts with it.
     */
    private HashMap<String, Integer> mapIndex;
    private Fragment context;
    /**
     * Distinct section letters in String order; names starting b, A, a give ["A", "B"].
     */
    private String[] sections;

    private Tool mTool = new Tool();

    /**
     * Position of the checked row, or -1 when none is checked.
     */
    private int iChecked = -1;

    public TariffAllAdapter(Fragment mContext, LinkedHashMap<Integer, SelectPlan> mEntries) {
        super();
        context = mContext;
        entries = mEntries;

        mapIndex = new HashMap<>();

        for (Map.Entry<Integer, SelectPlan> entry : entries.entrySet()) {
            Integer key = entry.getKey();
            SelectPlan value = entry.getValue();
            // Plan names must be non-empty or substring throws.
            String index = value.plan_name.substring(0, 1).toUpperCase(Locale.US);
            mapIndex.put(index, key);
        }

        // get indices from hashmap
        Set<String> sectionLetters = mapIndex.keySet();

        // create list from indexes
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

        Collections.sort(sectionList);

        // convert to array
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public SelectPlan getItem(int position) {
        // Returns null when no plan has this position as its key.
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        // A new row is inflated on every call and convertView is ignored, so checkbox and
        // visibility state never carry over from another row.
        LayoutInflater inflater = (LayoutInflater) context.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_measure_tariffall_listitem, null);

        // Details start hidden, and the imageView6 listener toggles them between GONE and VISIBLE
        // for this row only.
        view.findViewById(R.id.addInfo).setVisibility(View.GONE);

        CheckBox chkChecked = view.findViewById(R.id.checkBox2);

        View imgAdd = view.findViewById(R.id.imageView6);

        // toggles the additional plan details
        imgAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(view.findViewById(R.id.addInfo).getVisibility() == View.GONE) {
                    view.findViewById(R.id.addInfo).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.addInfo).setVisibility(View.GONE);
                }
            }
        });

        SelectPlan plan = getItem(position);

        TextView txtDlMax = view.findViewById(R.id.txtDownloadMax);
        txtDlMax.setText(getValue(plan.plan_dl_max));

        TextView txtDlMaxTitle = view.findViewById(R.id.textView12);
        // The header shows the same maximum download value as txtDlMax.
        txtDlMaxTitle.setText(getValue(plan.plan_dl_max));

        TextView txtDlNorm = view.findViewById(R.id.txtDownloadNorm);
        txtDlNorm.setText(getValue(plan.plan_dl_norm));

        TextView txtDlMin = view.findViewById(R.id.txtDownloadMin);
        txtDlMin.setText(getValue(plan.plan_dl_min));

        TextView txtUlMax = view.findViewById(R.id.txtUploadMax);
        txtUlMax.setText(getValue(plan.plan_ul_max));

        TextView txtUlNorm = view.findViewById(R.id.txtUploadNorm);
        txtUlNorm.setText(getValue(plan.plan_ul_norm));

        TextView txtUlMin = view.findViewById(R.id.txtUploadMin);
        txtUlMin.setText(getValue(plan.plan_ul_min));

        TextView txtTariffName = view.findViewById(R.id.textView6);
        txtTariffName.setText(plan.plan_name);

        // The checkbox is display-only: it is disabled, checked when this position equals
        // iChecked, and tagged with its plan.
        chkChecked.setChecked(iChecked == position);
        chkChecked.setTag(plan);
        chkChecked.setEnabled(false);

        // Mobile plans show only the maximum rates, with labels for mobile.
        if (SecondTab.onMobile) {
            view.findViewById(R.id.textView15).setVisibility(View.GONE);
            view.findViewById(R.id.txtDownloadNorm).setVisibility(View.GONE);

            view.findViewById(R.id.txtUploadNorm).setVisibility(View.GONE);

            view.findViewById(R.id.textView16).setVisibility(View.GONE);
            view.findViewById(R.id.txtDownloadMin).setVisibility(View.GONE);

            view.findViewById(R.id.txtUploadMin).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.textView17)).setText(R.string.user_max_mobile);
            ((TextView) view.findViewById(R.id.textView11)).setText(R.string.user_max_mobile_title);
        }


        return view;
    }

    /**
     * Checking a position replaces any earlier one. Unchecking clears the selection only for the
     * current position, so unchecking any other position does nothing.
     */
    public void setChecked(int pos, boolean isChecked) {
        if(isChecked) {
            iChecked = pos;
        } else {
            if (iChecked == pos) {
                iChecked = -1;
            }
        }
    }

    /**
     * Treats the input as kbit/s: 1,000,000 or more shows Gbit/s, 1000 or more shows Mbit/s,
     * anything lower kbit/s. At most one decimal is shown in the default locale, e.g. 16000 gives
     * "16 Mbit/s" and 2500000 gives "2.5 Gbit/s".
     */
    private String getValue(int send) {
        double res = 0;

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(1);

        if(send >= 1000000) {
            res = (float)send/1000/1000;
            return String.valueOf(nf.format(res) + " Gbit/s");
        } else if(send >= 1000) {
            res = (float)send/1000;
            return String.valueOf(nf.format(res) + " Mbit/s");
        } else {
            return String.valueOf(nf.format(send) + " kbit/s");
        }
    }

    /**
     * Replaces the plans and rebuilds the index and sections the same way the constructor does. It
     * neither resets iChecked nor tells the list to refresh.
     */
    public void setEntries(LinkedHashMap<Integer, SelectPlan> mEntries) {
        entries = mEntries;

        mapIndex = new HashMap<>();

        for (Map.Entry<Integer, SelectPlan> entry : entries.entrySet()) {
            Integer key = entry.getKey();
            SelectPlan value = entry.getValue();
            String index = value.plan_name.substring(0, 1).toUpperCase(Locale.US);
            mapIndex.put(index, key);
        }

        // get indices from hashmap
        Set<String> sectionLetters = mapIndex.keySet();

        // create list from indexes
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

        Collections.sort(sectionList);

        // convert to array
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

}
