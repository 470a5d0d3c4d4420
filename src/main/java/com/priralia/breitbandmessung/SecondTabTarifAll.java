/*
 * Lets the user pick either a tariff plan of the chosen operator or, when that operator's
 * plan_operator_id is not above zero, a generic speed class, as one pager step inside the parent
 * SecondTab. onCreateView only wires the back and forward buttons. onDisplayView builds the list,
 * its header with a download range seek bar and a search field, and loads data from DBBNetzA.
 * Range changes, typing and the search key each re-query plans, replace the adapter's entries and
 * call updateSelection. updateSelection maps the remembered selectedItem to a list position and
 * sets isPlanOutOfSelectedRange. The forward button checks that state before writing the choice
 * into the shared questionnaire and pushing onto SecondTab.lastTab.
 */
package com.priralia.breitbandmessung;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;
import com.priralia.breitbandmessung.adapter.StableArrayAdapter;
import com.priralia.breitbandmessung.adapter.TariffAllAdapter;
import com.priralia.breitbandmessung.fragments.SecondTab;
import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.breitbandmessung.models.SelectSpeed;
import com.priralia.breitbandmessung.models.StateListItem;
import com.priralia.breitbandmessung.util.NavigationUtil;
import com.priralia.speedtest.DBBNetzA;
import com.priralia.speedtest.WrapperKlasse;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/*
 *     SecondTabTarifAll displays all plans of a provider
 */


public class SecondTabTarifAll extends Fragment implements View.OnClickListener, FocusedFragment {

    private static final String TAG = "SecondTabTarifAll";
    /**
     * Holds a TariffAllAdapter of plans in plan mode or a StableArrayAdapter of speed classes
     * otherwise; selection code branches on its runtime type.
     */
    private BaseAdapter adapter;
    private DBBNetzA db;
    private ListView lv;
    /**
     * Survives re-filtering and later displays, so a choice stays checked when the list is
     * rebuilt; its id is compared against plan ids or adapter item ids in getAdapterItemPosition.
     */
    private StateListItem selectedItem;
    /**
     * True in plan mode; decides whether the forward button stores a plan or a speed in the
     * questionnaire.
     */
    private boolean isPlanSelectable      = false;
    /**
     * Set by updateSelection when the selected item is missing from the current filtered list, and
     * then the forward button refuses to continue.
     */
    private boolean isPlanOutOfSelectedRange = false;
    private View mView;

    /**
     * Inflated once and reused on every display, so its views keep their state between displays.
     */
    private ViewGroup listviewHeader = null;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.layout_measure_tarif_all, container, false);

        // No parent is passed because the view is attached later as a ListView header rather than
        // into a container.
        listviewHeader =  (ViewGroup)inflater.inflate(R.layout.layout_measure_tariff_all_header, null);

        mView.findViewById(R.id.forwardButtonTarif).setOnClickListener(this);

        mView.findViewById(R.id.backButtonTarif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SecondTab) getParentFragment()).getPager().setCurrentItem( SecondTab.lastTab.lastElement() );
                // The top of the stack is read as the target page first and only then popped, so
                // the stack shrinks by exactly one per back step; clearing plan and speed keeps a
                // stale choice from reaching later pages.
                SecondTab.lastTab.remove(SecondTab.lastTab.size()-1);
                ((SecondTab) getParentFragment()).getQuestionnaire().setPlan(null);
                ((SecondTab) getParentFragment()).getQuestionnaire().setSpeed(null);
            }
        });

        ((ImageView) mView.findViewById(R.id.step3)).setImageResource(R.drawable.dot_active);

        return mView;
    }

    @Override
    public void onDisplayView() {

        // Nothing can be built before onCreateView has inflated the layout.
        if (mView == null){
            return;
        }

        lv = mView.findViewById(R.id.tarifListView);

        // onDisplayView can run more than once, and the header must be added only once. It is no
        // selectable row, so a tap on it reaches neither item click handler below.
        if(lv.getHeaderViewsCount() == 0)
            lv.addHeaderView(listviewHeader, null, false);

        lv.setBackgroundResource(android.R.color.transparent);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // On the first display adapter is still null; both branches below replace it and set it
        // again.
        lv.setAdapter(adapter);
        // A new database helper, set to the "mobile" table, is created on each display and shared
        // by all listeners below.
        db = new DBBNetzA(WrapperKlasse.getCtx());
        db.setTable("mobile");



        final RangeSeekBar seekBar = listviewHeader.findViewById(R.id.rangeSeekbar);
        // Makes the listener fire during the drag, so the list filters live instead of only on
        // release.
        seekBar.setNotifyWhileDragging(true);

        EditText sv2 = mView.findViewById(R.id.searchView2);
        seekBar.setOnRangeSeekBarChangeListener((RangeSeekBar.OnRangeSeekBarChangeListener<Integer>) (bar, minValue, maxValue) -> {

            updateListViewHeaderSubtitle(minValue,maxValue);

            // The upper bound given to the query is one above the selected maximum, so a selection
            // of 0 to 50000 is passed as 0 to 50001, together with the current search text.
            LinkedHashMap<Integer, SelectPlan> plans = db.getPlanFromId(((SecondTab) getParentFragment()).getQuestionnaire().getOperator(), minValue.intValue(), maxValue.intValue() + 1, sv2.getText().toString());

            ((TariffAllAdapter) adapter).setEntries(plans);
            adapter.notifyDataSetChanged();

            // Run after the new entries are in place, so a selected plan that was filtered out now
            // sets isPlanOutOfSelectedRange.
            updateSelection();


        });

        sv2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Same query as the seek bar listener, but with the text just typed and the seek
                // bar's current range.
                LinkedHashMap<Integer, SelectPlan> plans = db.getPlanFromId(((SecondTab) getParentFragment()).getQuestionnaire().getOperator(), ((Integer) seekBar.getSelectedMinValue()).intValue(), ((Integer) seekBar.getSelectedMaxValue()).intValue() + 1, s.toString());
                ((TariffAllAdapter) adapter).setEntries(plans);
                adapter.notifyDataSetChanged();
                updateSelection();




            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sv2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Reacts to the keyboard's search action or an Enter key; event can be null for
                // editor actions, hence the null check.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {


                    // Focus is cleared and the keyboard hidden before re-querying, so the list is
                    // visible for the result.
                    sv2.clearFocus();
                    SecondTab.hideKeyboardFrom(mView.getContext(), sv2);


                    LinkedHashMap<Integer, SelectPlan> plans = db.getPlanFromId(((SecondTab) getParentFragment()).getQuestionnaire().getOperator(), ((Integer) seekBar.getSelectedMinValue()).intValue(), ((Integer) seekBar.getSelectedMaxValue()).intValue() + 1, sv2.getText().toString());
                    ((TariffAllAdapter) adapter).setEntries(plans);
                    adapter.notifyDataSetChanged();

                    updateSelection();


                    // Returning true consumes the action; any other key is left to default
                    // handling.
                    return true;
                } else {
                    return false;
                }
            }
        });

        SelectOperator operator = ((SecondTab) getParentFragment()).getQuestionnaire().getOperator();
        if (operator.plan_operator_id > 0) {
            // Unfiltered load over the whole range with no search text; its result also sizes the
            // seek bar below.
            LinkedHashMap<Integer, SelectPlan> plans = db.getPlanFromId(operator, 0, 99999999, "");

            if( plans.isEmpty() ){
                // Execution still continues with the empty map, which gives a seek bar range of 0
                // to 0.
                NavigationUtil.jumpBackToStart( getActivity() );
            }

            ((TextView) listviewHeader.findViewById(R.id.titleTarif)).setText(R.string.tarif_typ);
            ((TextView) listviewHeader.findViewById(R.id.subtitleTarif2)).setText(R.string.tarif_for_download);
            ((TextView) listviewHeader.findViewById(R.id.subtitleTarif3)).setText("");
            listviewHeader.findViewById(R.id.rangeSeekbar).setVisibility(View.VISIBLE);
            listviewHeader.findViewById(R.id.subtitleTarif).setVisibility(View.VISIBLE);
            listviewHeader.findViewById(R.id.searchView2).setVisibility(View.VISIBLE);
            sv2.setVisibility(View.VISIBLE);

            isPlanSelectable = true;

            // The seek bar's top end is the largest plan_dl_max; for plans with 16000, 50000 and
            // 100000 the range becomes 0 to 100000.
            int maxDownload = 0;

            for (Map.Entry<Integer, SelectPlan> entry : plans.entrySet()) {
                SelectPlan plan = entry.getValue();
                if( plan.plan_dl_max > maxDownload) {
                    maxDownload = plan.plan_dl_max;
                }
            }

            seekBar.setRangeValues(0, maxDownload);
            // Resetting after the new range is set discards any selection left from an earlier
            // display.
            seekBar.resetSelectedValues();

            updateListViewHeaderSubtitle((Integer) seekBar.getSelectedMinValue(), (Integer) seekBar.getSelectedMaxValue());


            adapter = new TariffAllAdapter(this, plans);

            lv.setAdapter(adapter);


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        final View view, int position, long id) {

                    // getItemAtPosition counts the header, so position here is a list position and
                    // not an adapter index.
                    final SelectPlan plan = (SelectPlan) parent.getItemAtPosition(position);
                    final StateListItem sli = new StateListItem(plan.plan_id, plan.plan_name, plan);

                    ((SecondTab) getParentFragment()).getQuestionnaire().setPlan((SelectPlan) sli.getStateListItem());

                    HashMap<String, String> params = new HashMap<>();
                    params.put("postion", position + "");
                    params.put("item.toString()", sli.toString());
                    params.put("plan.plan_id", plan.plan_id + "");
                    params.put("plan.plan_name", plan.plan_name);


                    // Only the new item is flagged here; earlier StateListItem objects are not
                    // cleared.
                    sli.isItemSelected = true;
                    selectedItem = sli;

                    updateSelection();

                    adapter.notifyDataSetChanged();
                }
            });

        } else {


            ((TextView) listviewHeader.findViewById(R.id.titleTarif)).setText(R.string.test_datatransferrate);
            ((TextView) listviewHeader.findViewById(R.id.subtitleTarif2)).setText(R.string.datatransfer_rate);
            ((TextView) listviewHeader.findViewById(R.id.subtitleTarif3)).setText(R.string.datatransfer_rate_sub);
            listviewHeader.findViewById(R.id.rangeSeekbar).setVisibility(View.GONE);
            listviewHeader.findViewById(R.id.subtitleTarif).setVisibility(View.GONE);
            listviewHeader.findViewById(R.id.searchView2).setVisibility(View.GONE);
            // the search field filters plans only
            sv2.setVisibility(View.GONE);

            isPlanSelectable = false;

            // Speed classes do not depend on the operator, unlike the plan query.
            LinkedHashMap<Integer, SelectSpeed> plans = db.selectSpeed();

            adapter = new StableArrayAdapter(mView.getContext(), R.layout.layout_measure_listitem_new2 );

            lv.setAdapter(adapter);

            // Each class is added with app_speedclass as its id and a Mbit/s label from integer
            // division by 1000 as double, so 50000 becomes "50.0 Mbit/s".
            for (Map.Entry<Integer, SelectSpeed> entry : plans.entrySet()) {
                Integer key = entry.getKey();
                SelectSpeed plan = entry.getValue();

                ((StableArrayAdapter) adapter).add(plan.app_speedclass, (double) plan.app_speedclass / 1000 + " Mbit/s", plan);
            }

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        final View view, int position, long id) {

                    // Here the list item is the StateListItem itself, so its id is already the
                    // speed class used by getAdapterItemPosition.
                    final StateListItem item = (StateListItem) parent.getItemAtPosition(position);

                    item.isItemSelected = true;
                    selectedItem = item;

                    updateSelection();

                    adapter.notifyDataSetChanged();
                }
            });
        }

        // Search text left from an earlier display is applied again to a plan list, replacing the
        // adapter with a filtered one.
        if (isPlanSelectable && !sv2.getText().toString().equals("")) {
            // Uses the seek bar's current range, so both filters apply together.
            LinkedHashMap<Integer, SelectPlan> plans = db.getPlanFromId(((SecondTab) getParentFragment()).getQuestionnaire().getOperator(), ((Integer) seekBar.getSelectedMinValue()).intValue(), ((Integer) seekBar.getSelectedMaxValue()).intValue() + 1, sv2.getText().toString());
            adapter = new TariffAllAdapter(this, plans);
            lv.setAdapter(adapter);
        }

        // A negative id counts as no selection, as in the forward button check.
        if (selectedItem != null && (int) selectedItem.id >= 0) {
            updateSelection();
            selectedItem.isItemSelected = true;
        }

        // Refreshes whichever adapter is now set, so checked states drawn by updateSelection
        // appear.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the ListView item position for a given item ID
     */
    private int getAdapterItemPosition(long itemId) {
        // Plan entries are matched by plan_id and speed entries by adapter item id; in plan mode
        // the matching row is also checked in the adapter.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter instanceof TariffAllAdapter && ((SelectPlan) adapter.getItem(i)).plan_id == itemId) {
                ((TariffAllAdapter) adapter).setChecked(i, true);
                return i + 1; // we have a list view header, so the position is increased by 1
            } else if (adapter instanceof StableArrayAdapter && adapter.getItemId(i) == itemId)
                return i + 1; // we have a list view header, so the position is increased by 1
        }

        // Zero means not found; it is never a data row because the header occupies list position
        // 0.
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Blocks forwarding with no choice, a negative id, or a plan hidden by the current range
        // or search.
        if (selectedItem == null || (int) selectedItem.id < 0 || isPlanOutOfSelectedRange){
            Toast.makeText( mView.getContext() , R.string.tab_measure_tarif_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if( isPlanSelectable ){
            ((SecondTab) getParentFragment()).getQuestionnaire().setPlan((SelectPlan) selectedItem.getStateListItem());
        }else {
            ((SecondTab) getParentFragment()).getQuestionnaire().setSpeed((SelectSpeed) selectedItem.getStateListItem());
        }


        ((SecondTab) getParentFragment()).getPager().setCurrentItem( 3 );
        // The page moves to pager item 3 and 2 is pushed, so a back step there can pop it and
        // return to item 2.
        SecondTab.lastTab.add(2);

    }



    /**
     * Updates the ListView selection properly
     */
    private void updateSelection() {
        if (selectedItem != null) {
            int position = getAdapterItemPosition(selectedItem.id);
            // A plan filtered out of the list yields position 0 and marks the selection as out of
            // range.
            isPlanOutOfSelectedRange = (position == 0);

            if (adapter instanceof TariffAllAdapter) {
                ((TariffAllAdapter) adapter).setChecked(position - 1, true);
            } else if (adapter instanceof StableArrayAdapter) {
                // ListView positions include the header, so position is used as is here, while the
                // TariffAllAdapter call above takes the adapter index position - 1.
                lv.setItemChecked(position, true);
            }

        }
    }

    private void updateListViewHeaderSubtitle(int min, int max) {
        // Uses the default locale, so the decimal separator follows the device setting.
        NumberFormat nf = NumberFormat.getNumberInstance(java.util.Locale.getDefault());
        nf.setMaximumFractionDigits(1);

        // The value divided by 1000 is shown as Mbit/s with at most one fraction digit: 1500 gives
        // 1.5 and 100000 gives 100.
        String minValue = nf.format( ((float)min / 1000) );
        String maxValue = nf.format( ((float)max / 1000) );

        String subtitle = "<b>" +  minValue + "</b> Mbit/s - <b>" + maxValue + "</b> Mbit/s";
        ((TextView) listviewHeader.findViewById(R.id.subtitleTarif)).setText( Html.fromHtml(subtitle) );

    }

}
