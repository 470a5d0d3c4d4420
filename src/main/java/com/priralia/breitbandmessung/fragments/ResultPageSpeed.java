/*
 * Shows the stored speed measurements as a sortable list, and reloads it when a sort button is
 * tapped or the result page reports back. onCreateView wires the four sort buttons and their arrow
 * icons, then loads the list by timestamp. setListView opens a fresh database and cursor for each
 * load and hands them to a ResultPage helper and a cursor adapter. It closes the previous pair
 * only after the swap. The sort listener flips per-column modes and arrows before calling
 * setListView, and the last expression and mode are kept so the callback can repeat the same load.
 */
package com.priralia.breitbandmessung.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.adapter.ResultCursorAdapter;
import com.priralia.moduleCommon.Tool;
import com.priralia.moduleCommon.interfaces.ModulesInterface;
import com.priralia.speedtest.KYDatabase;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * class ResultPageSpeed
 * loads the ListView for the history...
 */
public class ResultPageSpeed extends Fragment implements FocusedFragment {

    final static DecimalFormat df = new DecimalFormat("0.00");

    // ***** private vars & classes ******
    private     View                mView;
    private     Cursor              cCursor;
    private     KYDatabase          mtDatabase;
    private     ListView            listView;
    private     Tool                mTool = new Tool();
    private     ResultCursorAdapter adapter;
    private     Parcelable          state;
    private     ResultPage          mResultPage = new ResultPage();

    /**
     * sort modes and the arrow icons of the sort buttons
     */
    private int                 sortDateMode      = 1;
    /**
     * At most one of the four modes is 1 at a time: a column that switches to 1 resets the other
     * three to 0. Any column other than the active one therefore starts at 1 (down arrow) when
     * first tapped.
     */
    private int                 sortDownloadMode  = 0;
    private int                 sortUploadMode    = 0;
    private int                 sortTechnologyMode= 0;
    private ImageView           sortDateIcoDown;
    private ImageView           sortDateIcoUp;
    private ImageView           sortDownloadIcoDown;
    private ImageView           sortDownloadIcoUp;
    private ImageView           sortUploadIcoDown;
    private ImageView           sortUploadIcoUp;
    private ImageView           sortTechnologyIcoDown;
    private ImageView           sortTechnologyIcoUp;
    /**
     * The ORDER BY expression and direction the list was last loaded with.
     */
    private String              lastSortBy;
    private int                 lastAscDesc;

    /**
     * onCreateView kinda "init ()" function
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.layout_result_speed, container, false);

        // All four buttons share one listener, which tells them apart by view id.
        mView.findViewById(R.id.sortDateButton).setOnClickListener(vSortListener);
        mView.findViewById(R.id.sortDownloadButton).setOnClickListener(vSortListener);
        mView.findViewById(R.id.sortUploadButton).setOnClickListener(vSortListener);
        mView.findViewById(R.id.sortTechnologyButton).setOnClickListener(vSortListener);

        sortDateIcoDown = mView.findViewById(R.id.sortDateIcoDown);
        sortDateIcoUp = mView.findViewById(R.id.sortDateIcoUp);
        sortDownloadIcoDown = mView.findViewById(R.id.sortDownloadIcoDown);
        sortDownloadIcoUp = mView.findViewById(R.id.sortDownloadIcoUp);
        sortUploadIcoDown = mView.findViewById(R.id.sortUploadIcoDown);
        sortUploadIcoUp = mView.findViewById(R.id.sortUploadIcoUp);
        sortTechnologyIcoDown = mView.findViewById(R.id.sortTechnologyIcoDown);
        sortTechnologyIcoUp = mView.findViewById(R.id.sortTechnologyIcoUp);

        // This is the same view as sortDateIcoDown. Marking it active makes the arrows match the
        // initial load below, which uses sortDateMode = 1, the mode that pairs with the down
        // arrow.
        ImageView imageView = mView.findViewById(R.id.sortDateIcoDown);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));

        // setListView needs mView, so it can only run after the inflate above. The first load is
        // by date with mode 1.
        setListView  ("CAST(timestamp as INTEGER)", sortDateMode);

        return mView;
    }

    /**
     * onDestroyView() overrided method
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view queries anew in setListView.
        if (cCursor != null) cCursor.close();
        if (mtDatabase != null) mtDatabase.close();
    }

    /**
     * setListView() / method to set all data, all interfaces and more to the listView
     */
    public void setListView(String sortBy, int ascDesc)
    {
        // The cursor and database shown so far are closed once the new adapter has replaced them.
        Cursor cOldCursor = cCursor;
        KYDatabase mtOldDatabase = mtDatabase;
        // Recorded before the query, so the result page callback repeats exactly this load.
        lastSortBy = sortBy;
        lastAscDesc = ascDesc;
        cCursor = null;
        // Each load gets its own database object. It is closed either on the next load or in
        // onDestroyView.
        mtDatabase = new KYDatabase(mView.getContext() , "measurements" , "meta");

        // Only speed measurements that are not flagged deleted and have a name are listed.
        cCursor = mtDatabase.selectAllCursor("ftable='speed' AND deleted='false' AND name IS NOT NULL", sortBy, ascDesc);

        mResultPage.setCursor(cCursor);
        mResultPage.setView(mView);
        // getActivity() is dereferenced here, so this must only be called while the fragment is
        // attached.
        mResultPage.setFragmentManager(getActivity().getSupportFragmentManager());
        mResultPage.setInterfaceCallback(interfaceCallback);

        listView = mView.findViewById(R.id.listViewResults);
        adapter = new ResultCursorAdapter(getActivity(), cCursor, 1);

        // The scroll position is captured before the adapter swap and restored after it, so
        // re-sorting does not jump back to the top of the list.
        state = listView.onSaveInstanceState();

        listView.setAdapter(adapter);

        listView.onRestoreInstanceState(state);
        // Until setAdapter above ran, the list still read rows from the old cursor. Closing it
        // earlier would leave the visible list bound to a closed cursor.
        if (cOldCursor != null) cOldCursor.close();
        if (mtOldDatabase != null) mtOldDatabase.close();

        // mResultPage received the new cursor above, before these listeners are attached.
        listView.setOnItemClickListener(mResultPage.aItemShortListener);
        listView.setOnItemLongClickListener(mResultPage.aItemLongListener);
    }

    /**
     * Each tap first greys out every arrow, then updates only the tapped column's mode and arrow,
     * and reloads the list with that column and mode.
     */
    View.OnClickListener vSortListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // All eight arrows are reset so that, after the switch, exactly one arrow is shown
            // active.
            sortDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));
            sortDownloadIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortDownloadIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));
            sortUploadIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortUploadIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));
            sortTechnologyIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortTechnologyIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));

            // Example from the initial state (date mode 1): tapping Date sets date to 0 with the
            // up arrow active. Tapping Download then sets download to 1 with its down arrow
            // active, and resets date to 0.
            switch (v.getId()) {
                case R.id.sortDateButton:
                    if (sortDateMode == 0) {
                        sortDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortDateMode = 1;
                        sortDownloadMode = 0;
                        sortUploadMode = 0;
                        sortTechnologyMode = 0;
                    } else {
                        sortDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortDateMode = 0;
                    }
                    setListView("CAST(timestamp as INTEGER)", sortDateMode);
                    break;

                case R.id.sortDownloadButton:
                    if (sortDownloadMode == 0) {
                        sortDownloadIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortDownloadMode = 1;
                        sortDateMode = 0;
                        sortUploadMode = 0;
                        sortTechnologyMode = 0;
                    } else {
                        sortDownloadIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortDownloadMode = 0;
                    }
                    // Casting to INTEGER makes the order numeric, whatever type the stored values
                    // have. The same applies to the date and upload sorts.
                    setListView("CAST(download_rate_avg as INTEGER)", sortDownloadMode);
                    break;

                case R.id.sortUploadButton:
                    if (sortUploadMode == 0) {
                        sortUploadIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortUploadMode = 1;
                        sortDateMode = 0;
                        sortDownloadMode = 0;
                        sortTechnologyMode = 0;
                    } else {
                        sortUploadIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortUploadMode = 0;
                    }
                    setListView("CAST(upload_rate_avg as INTEGER)", sortUploadMode);
                    break;

                case R.id.sortTechnologyButton:
                    if (sortTechnologyMode == 0) {
                        sortTechnologyIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortTechnologyMode = 1;
                        sortDateMode = 0;
                        sortDownloadMode = 0;
                        sortUploadMode = 0;
                    } else {
                        sortTechnologyIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortTechnologyMode = 0;
                    }
                    // Unlike the other three columns, app_mode is sorted as stored, without a
                    // cast.
                    setListView("app_mode", sortTechnologyMode);
                    break;
            }

        }
    };

    /**
     * callback from the result page, reloads the list in its current order
     */
    private ModulesInterface interfaceCallback = new ModulesInterface()
    {
        // The message is ignored. The list reloads in the order it was last loaded with, which the
        // arrows show.
        public void receiveString(String message)
        {
            setListView(lastSortBy, lastAscDesc);
        }

        // JSON payloads from the result page have no effect on this list.
        public void receiveData(JSONObject jObject)
        {
        }
    };

    /**
     * Showing this page triggers no reload. The list only reloads on a sort tap or a receiveString
     * callback.
     */
    public void onDisplayView()
    {

    }
}
