package com.priralia.breitbandmessung.fragments;

import android.database.Cursor;
import android.net.Uri;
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
import java.util.Objects;

import org.json.JSONObject;

/*
 * Die Klasse beinhaltet die Logik für die Übersicht der Ergebnisliste und Funktionalitäten
 */
public class ResultPageAll extends Fragment implements FocusedFragment {

    /**
     * Lists every stored result that is not marked deleted and has a name. Each sort mode holds 1
     * for descending and 0 for ascending.
     */
    private ResultPage mResultPage = new ResultPage();
    private View mView;
    private Cursor cCursor = null, cCursorMeasurement = null, cCursorDeadzone = null;
    private KYDatabase mtDatabase = null, mtDatabaseTMP = null;
    /**
     * The start state is date descending, which matches the active down arrow set in onCreateView.
     */
    private int sortDateMode = 1, sortTypMode = 0;
    /**
     * The ORDER BY expression and direction the list was last loaded with.
     */
    private String lastSortBy;
    private int lastAscDesc;
    private ImageView sortDateIcoDown, sortDateIcoUp, sortTypIcoDown, sortTypIcoUp;
    private ListView listView;
    private ResultCursorAdapter adapter;
    private Parcelable state;
    static final DecimalFormat df = new DecimalFormat("0.00");
    private static final Uri CONTENT_URI = null;
    private Tool mTool = new Tool();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView is assigned before setListView runs, because setListView reads its context and
        // finds the list inside it.
        mView = inflater.inflate(R.layout.layout_result_all, container, false);

        /* Setze Defaultzustand der Sortierbuttons auf Sortierung Datum absteigend */
        mView.findViewById(R.id.sortDateButton).setOnClickListener(vSortListener);
        mView.findViewById(R.id.sortTypButton).setOnClickListener(vSortListener);
        sortDateIcoDown = mView.findViewById(R.id.sortDateIcoDown);
        sortDateIcoUp = mView.findViewById(R.id.sortDateIcoUp);
        sortTypIcoDown = mView.findViewById(R.id.sortTypIcoDown);
        sortTypIcoUp = mView.findViewById(R.id.sortTypIcoUp);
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
        if (mtDatabase != null) mtDatabase.close();
    }

    /* Lade Listview mit Ergebnissen */
    public void setListView(String sortBy, int ascDesc) {
        // Every re-sort and refresh comes through here. Each call runs a new query with the given
        // ORDER BY expression and builds a new adapter; the cursor and database shown so far are
        // closed once the new adapter has replaced them.
        Cursor cOldCursor = cCursor;
        KYDatabase mtOldDatabase = mtDatabase;
        lastSortBy = sortBy;
        lastAscDesc = ascDesc;
        cCursorMeasurement = null;
        cCursorDeadzone = null;
        cCursor = null;
        mtDatabase = null;
        mtDatabaseTMP = null;

        mtDatabase = new KYDatabase(mView.getContext(), "measurements", "meta");
        // deleted is compared with the text 'false', so only rows that store that flag as this
        // text are listed.
        cCursor = mtDatabase.selectAllCursor("deleted='false' AND name IS NOT NULL", sortBy, ascDesc);

        mResultPage.setCursor(cCursor);
        mResultPage.setView(mView);
        FragmentActivity activity = getActivity();
        // Throws a NullPointerException when the fragment is not attached, before the fragment
        // manager is read.
        Objects.requireNonNull(activity);
        mResultPage.setFragmentManager(activity.getSupportFragmentManager());
        mResultPage.setInterfaceCallback(interfaceCallback);

        listView = mView.findViewById(R.id.listViewResults);
        adapter = new ResultCursorAdapter(getActivity(), cCursor, 0);
        /* Speichern Sie den Status der ListView */
        state = listView.onSaveInstanceState();
        /* Wiederherstellen des Status der ListView */
        listView.setAdapter(adapter);
        // The state is taken before setAdapter and restored after it, because a new adapter resets
        // the scroll position. Reversing the order loses the position on every re-sort.
        listView.onRestoreInstanceState(state);
        if (cOldCursor != null) cOldCursor.close();
        if (mtOldDatabase != null) mtOldDatabase.close();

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
            // All four arrows go inactive first, so only the one set in the switch below shows as
            // active.
            sortDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));
            sortTypIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null));
            sortTypIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null));

            /* Abhänngig von dem gedrückten Sortierbutton */
            switch (v.getId()) {
                case R.id.sortDateButton:

                    // A click from mode 0 sorts descending and clears the other key's mode, so a
                    // newly chosen key always starts descending. A repeat click on the same key
                    // flips it to ascending.
                    if (sortDateMode == 0) {
                        /* Setze Datum absteigend */
                        sortDateIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortDateMode = 1;
                        sortTypMode = 0;
                    } else {
                        /* Setze Datum aufsteigend */
                        sortDateIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortDateMode = 0;
                    }
                    /* Lade Liste neu mit neuer Sortierung */
                    setListView("CAST(timestamp as INTEGER)", sortDateMode);

                    break;

                case R.id.sortTypButton:

                    if (sortTypMode == 0) {
                        /* Setze Typ absteigend */
                        sortTypIcoDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_active, null));
                        sortDateMode = 0;
                        sortTypMode = 1;
                    } else {
                        /* Setze Typ aufsteigend */
                        sortTypIcoUp.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up_active, null));
                        sortTypMode = 0;
                    }
                    /* Lade Liste neu mit neuer Sortierung */
                    setListView("ftable", sortTypMode);

                    break;
            }
        }

    };

    /**
     * Any message reloads the list in the order it was last loaded with, which the arrows show.
     * The message text is not read.
     */
    private ModulesInterface interfaceCallback = new ModulesInterface() {
        @Override
        public void receiveString(String mMessage) {
            /* Lade Listview mit Ergebnissen */
            setListView(lastSortBy, lastAscDesc);
        }

        @Override
        public void receiveData(JSONObject mObject) {

        }
    };

}
