/*
 * Shows coverage records from the "measurements"/"meta" database (not deleted, named, with ftable
 * 'coverage') in a list sortable by four columns. Each sort button flips its column's direction,
 * relights the arrows and calls setListView, which re-queries, swaps in a new adapter while
 * keeping the list's saved state, and only then closes the previous cursor and database.
 * ResultPage gets the current cursor, view and a callback, and any string it sends back reloads
 * the list with the last sort. onDestroyView closes whatever setListView last opened.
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

import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.adapter.ResultCursorAdapter;
import com.priralia.moduleCommon.Tool;
import com.priralia.moduleCommon.interfaces.ModulesInterface;
import com.priralia.speedtest.KYDatabase;

import java.text.DecimalFormat;

import org.json.JSONObject;

/*
 * Die Klasse beinhaltet die Logik für die Abdeckungsliste und Funktionalitäten
 */
public class ResultPageCoverage extends Fragment implements FocusedFragment {

    /**
     * One instance, reused across reloads; setListView hands it the new cursor each time, so its
     * item listeners read from the list currently shown.
     */
    private ResultPage mResultPage = new ResultPage();
    private View mView;
    Cursor cCursor = null;
    KYDatabase mtDatabase = null;
    /**
     * 1 means that column's down arrow is lit; at most one mode is 1 at a time, since each branch
     * that sets its mode to 1 zeroes the other three. Date starts at 1 to match the arrow lit and
     * the query run in onCreateView.
     */
    private int sortDateMode = 1, sortEndDateMode = 0,  sortAllCoverageMode = 0, sortNoCoverageMode = 0;
    /**
     * The ORDER BY expression and direction the list was last loaded with.
     */
    private String lastSort;
    /**
     * Paired with lastSort; both are set on every setListView call, so a callback reload repeats
     * whatever order was last applied.
     */
    private int lastAscdesc;
    private ImageView sortDateIcoDown, sortDateIcoUp, sortEndDateIcoDown, sortEndDateIcoUp, sortAllCoverageIcoDown,
            sortAllCoverageIcoUp, sortNoCoverageIcoDown, sortNoCoverageIcoUp;
    ListView listView;
    ResultCursorAdapter adapter;
    Parcelable state;
    static final DecimalFormat df = new DecimalFormat("0.00");
    private Tool mTool = new Tool();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because setListView looks up the list and the database context through
        // it, so setListView can only run after this line.
        mView = inflater.inflate(R.layout.layout_result_coverage, container, false);

        /* Setze Defaultzustand der Sortierbuttons auf Sortierung Datum absteigend */
        mView.findViewById(R.id.sortDateButton).setOnClickListener(vSortListener);
        mView.findViewById(R.id.sortEndDateButton).setOnClickListener(vSortListener);
        mView.findViewById(R.id.sortAllCoverageButton).setOnClickListener(vSortListener);
        mView.findViewById(R.id.sortNoCoverageButton).setOnClickListener(vSortListener);
        sortDateIcoDown = mView.findViewById(R.id.sortDateIcoDown);
        sortDateIcoUp = mView.findViewById(R.id.sortDateIcoUp);
        sortEndDateIcoDown = mView.findViewById(R.id.sortEndDateIcoDown);
        sortEndDateIcoUp = mView.findViewById(R.id.sortEndDateIcoUp);
        sortAllCoverageIcoDown = mView.findViewById(R.id.sortAllCoverageIcoDown);
        sortAllCoverageIcoUp = mView.findViewById(R.id.sortAllCoverageIcoUp);
        sortNoCoverageIcoDown = mView.findViewById(R.id.sortNoCoverageIcoDown);
        sortNoCoverageIcoUp = mView.findViewById(R.id.sortNoCoverageIcoUp);
        sortDateIcoDown =  mView.findViewById(R.id.sortDateIcoDown);
        // Lights the date down arrow to match sortDateMode 1, which the initial load below passes.
        sortDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));

        /* Lade Listview mit Ergebnissen */
        setListView("CAST(timestamp as INTEGER)", sortDateMode);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view queries anew in setListView.
        if (cCursor != null) cCursor.close();
        // Closed after the cursor, the same order setListView uses for the previous pair.
        if (mtDatabase != null) mtDatabase.close();
    }

    /* Lade Listview mit Ergebnissen */
    public void setListView(String sort, int ascdesc) {
        // Every re-sort and refresh goes through here. Each call runs a new query and builds a new
        // adapter; the cursor and database shown so far are closed once the new adapter has
        // replaced them.
        Cursor cOldCursor = cCursor;
        // The previous pair is held here and closed only after the new adapter is set, so the list
        // never points at a closed cursor in between.
        KYDatabase mtOldDatabase = mtDatabase;
        lastSort = sort;
        lastAscdesc = ascdesc;
        cCursor = null;

        mtDatabase = new KYDatabase(mView.getContext(), "measurements", "meta");
        // Only rows with ftable 'coverage' are listed; sort is put into the ORDER BY as given, so
        // callers pass the fixed expressions from the sort buttons or lastSort.
        cCursor = mtDatabase.selectAllCursor("ftable='coverage' AND deleted='false' AND name IS NOT NULL", sort, ascdesc);

        mResultPage.setCursor(cCursor);
        mResultPage.setView(mView);
        // requireActivity throws if the fragment is not attached, so a reload from the callback
        // must arrive while it is.
        mResultPage.setFragmentManager(requireActivity().getSupportFragmentManager());
        mResultPage.setInterfaceCallback(interfaceCallback);

        listView = mView.findViewById(R.id.listViewResults);
        adapter = new ResultCursorAdapter(getActivity(), cCursor, 2);
        /* Speichern Sie den Status der ListView */
        state = listView.onSaveInstanceState();
        /* Wiederherstellen des Status der ListView */
        listView.setAdapter(adapter);
        // The state was read before setAdapter, while the old adapter was still set, and is
        // reapplied after the swap so the new list keeps the old one's position.
        listView.onRestoreInstanceState(state);
        if (cOldCursor != null) cOldCursor.close();
        if (mtOldDatabase != null) mtOldDatabase.close();

        // The same listener objects are set again on each reload; they belong to mResultPage,
        // which now holds the new cursor.
        listView.setOnItemClickListener(mResultPage.aItemShortListener);
        listView.setOnItemLongClickListener(mResultPage.aItemLongListener);
    }

    @Override
    public void onDisplayView() {

    }

    /* Überschreibe Klasse für Sortierlogik */
    View.OnClickListener vSortListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All eight arrows go inactive first; the case below then lights exactly one, so only
            // the current column and direction stay highlighted.
            sortDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));
            sortEndDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortEndDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));
            sortAllCoverageIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortAllCoverageIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));
            sortNoCoverageIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortNoCoverageIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));

            /* Abhänngig von dem gedrückten Sortierbutton */
            switch (v.getId()) {

                case R.id.sortDateButton:

                    // A click on a column that is not descending makes it descending; a second
                    // click makes it ascending. Example: the date starts at 1, so the first date
                    // click takes the else branch, lights the up arrow, sets 0 and reloads with 0;
                    // the next date click lights the down arrow and reloads with 1.
                    if (sortDateMode == 0) {
                        /* Setze Datum absteigend */
                        sortDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortDateMode = 1;
                        sortEndDateMode = 0;
                        sortAllCoverageMode = 0;
                        sortNoCoverageMode = 0;
                    } else {
                        /* Setze Datum aufsteigend */
                        sortDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        // The other three modes need no reset here: they were zeroed when this
                        // mode became 1, the only way into this branch.
                        sortDateMode = 0;
                    }
                    /* Lade Liste neu mit neuer Sortierung */
                    setListView("CAST(timestamp as INTEGER)", sortDateMode);
                    break;

                // Sorts on the end timestamp, cast to an integer as with the start date.
                case R.id.sortEndDateButton:

                    if (sortEndDateMode == 0) {
                        /* Setze Enddatum absteigend */
                        sortEndDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortEndDateMode = 1;
                        sortDateMode = 0;
                        sortAllCoverageMode = 0;
                        sortNoCoverageMode = 0;
                    } else {
                        /* Setze Enddatum aufsteigend */
                        sortEndDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortEndDateMode = 0;
                    }
                    /* Lade Liste neu mit neuer Sortierung */
                    setListView("CAST(timestamp_end as INTEGER)", sortEndDateMode);
                    break;

                // The counts are cast to INTEGER so they order numerically even when stored as
                // text, where "10" would sort before "9".
                case R.id.sortAllCoverageButton:

                    if (sortAllCoverageMode == 0) {
                        /* Setze Gesamtanzahl absteigend */
                        sortAllCoverageIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortAllCoverageMode = 1;
                        sortDateMode = 0;
                        sortEndDateMode = 0;
                        sortNoCoverageMode = 0;
                    } else {
                        /* Setze Gesamtanzahl aufsteigend */
                        sortAllCoverageIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortAllCoverageMode = 0;
                    }
                    /* Lade Liste neu mit neuer Sortierung */
                    setListView("CAST(count_all as INTEGER)", sortAllCoverageMode);
                    break;

                // Same toggle as above, applied to the filtered count.
                case R.id.sortNoCoverageButton:

                    if (sortNoCoverageMode == 0) {
                        /* Setze gefilterte Anzahl absteigend */
                        sortNoCoverageIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortNoCoverageMode = 1;
                        sortDateMode = 0;
                        sortEndDateMode = 0;
                        sortAllCoverageMode = 0;
                    } else {
                        /* Setze gefilterte Anzahl aufsteigend */
                        sortNoCoverageIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortNoCoverageMode = 0;
                    }
                    /* Lade Liste neu mit neuer Sortierung */
                    setListView("CAST(count_filtered as INTEGER)", sortNoCoverageMode);
                    break;
            }

        }
    };

    /**
     * Any message reloads the list in the order it was last loaded with, which the arrows show.
     * The message text is not read.
     */
    private ModulesInterface interfaceCallback = new ModulesInterface() {
        // Relies on lastSort and lastAscdesc set by the initial load in onCreateView, so a message
        // before the view exists would pass a null sort.
        @Override
        public void receiveString(String mMessage) {
            /* Lade Listview mit Ergebnissen */
            setListView(lastSort, lastAscdesc);
        }

        // Data messages change nothing; only receiveString triggers a reload.
        @Override
        public void receiveData(JSONObject mObject) {

        }
    };

}
