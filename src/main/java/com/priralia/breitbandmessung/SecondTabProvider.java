/*
 * Shows the operators read from the mobile table of DBBNetzA as a single-choice list under a
 * linkified header. A search field narrows the list, and the tapped row is recorded in
 * selectedItem. onCreateView wires the buttons, builds the adapter and calls onDisplayView.
 * onDisplayView refills the list and re-checks selectedItem by id, and fillAdapter is the one path
 * by which rows enter the adapter, both for the full list and for every search. The forward button
 * hands the chosen operator to the parent SecondTab's questionnaire, moves its pager to page 2 and
 * pushes 1 onto SecondTab.lastTab, the page history that back buttons pop.
 */
package com.priralia.breitbandmessung;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.adapter.StableArrayAdapter;
import com.priralia.breitbandmessung.fragments.FirstTab;
import com.priralia.breitbandmessung.fragments.SecondTab;
import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.StateListItem;
import com.priralia.breitbandmessung.util.NavigationUtil;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.DBBNetzA;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provider view which contains the list of all provider
 */
public class SecondTabProvider extends Fragment implements FocusedFragment, View.OnClickListener
{
    /**
     * Root of the inflated layout; it stays null until onCreateView runs, and onDisplayView
     * returns at once while it is null.
     */
    private View mView;
    private ListView lv;
    private ViewGroup listViewHeader;
    /**
     * Created once in onCreateView and reused across onDisplayView calls; fillAdapter replaces its
     * rows wholesale.
     */
    private StableArrayAdapter adapter;
    /**
     * Last tapped operator row. It outlives refills of the adapter, so onDisplayView can re-check
     * it by id, and onClick accepts it only when its id is 0 or more.
     */
    private StateListItem selectedItem;
    private Tool mTool = new Tool();

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Resets the static flag held in SecondTab each time this view is created.
        SecondTab.bShowUserDialog = false;
        mView = inflater.inflate(R.layout.layout_measure_provider, container, false);
        mView.findViewById(R.id.forwardButtonProvider).setOnClickListener(this);
        mView.findViewById(R.id.backButtonProvider).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Going back swaps the frame_container content for a new FirstTab instead of
                // moving the pager, and the back stack entry lets system back return here.
                FirstTab firstTab = new FirstTab();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, firstTab, "firstTab")
                        .addToBackStack(null)
                        .commit();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tab_measure_title));
            }
        });
        // The adapter must exist before onDisplayView runs, because that method attaches and fills
        // it.
        adapter = new StableArrayAdapter(mView.getContext(), R.layout.layout_measure_listitem_new2);

        //set indicator
        ((ImageView) mView.findViewById(R.id.step2)).setImageResource(R.drawable.dot_active);
        onDisplayView();

        return mView;
    }

    @Override
    public void onDisplayView()
    {
        if (mView == null)
        {
            return;
        }

        lv = mView.findViewById(R.id.providerListView);

        LayoutInflater inflater = (LayoutInflater) mView.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because addHeaderView below attaches it to the list.
        listViewHeader = (ViewGroup) inflater.inflate(R.layout.layout_measure_provider_listview_header, null);

        TextView measure_provider_headline = listViewHeader.findViewById(R.id.providermissing);
        measure_provider_headline.setLinkTextColor(ContextCompat.getColor(mView.getContext(), R.color.breitbandmessung_link));
        Linkify.addLinks(measure_provider_headline, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        // onDisplayView can run more than once on the same list. The header is attached only the
        // first time, so it appears once. It shifts every adapter row down by one list position,
        // and is no selectable row: a tap on it reaches no item click.
        if (lv.getHeaderViewsCount() == 0)
        {
            lv.addHeaderView(listViewHeader, null, false);
        }

        lv.setBackgroundResource(android.R.color.transparent);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        //open DB and return all provider
        DBBNetzA c = new DBBNetzA(mView.getContext());
        // The table is chosen before any query, so both the full list and the searches read
        // operators from the mobile table.
        c.setTable("mobile");
        final LinkedHashMap<String, SelectOperator> data = c.selectOperator();
        // An empty result sends the user back to the start screen; execution still continues into
        // fillAdapter, which then leaves the list without rows.
        if (data.isEmpty())
        {
            NavigationUtil.jumpBackToStart(getActivity());
        }
        fillAdapter(lv, data);

        //implement search
        final EditText sv2 = mView.findViewById(R.id.searchView2);
        sv2.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count)
            {
                // Requeries on every keystroke with the current text and replaces all rows;
                // fillAdapter drops the checked position, but selectedItem keeps its value.
                LinkedHashMap<String, SelectOperator> data2 = c.selectOperator(str.toString());
                fillAdapter(lv, data2);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        sv2.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event)
            {

                // Reacts both to the keyboard's search action and to the Enter key; returning true
                // consumes the event, and false lets other actions pass.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    sv2.clearFocus();
                    SecondTab.hideKeyboardFrom(mView.getContext(), sv2);
                    lv.clearChoices();
                    LinkedHashMap<String, SelectOperator> data2 = c.selectOperator(sv2.getText().toString());
                    fillAdapter(lv, data2);
                    adapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> av, final View v, int arg2, long arg3)
            {
                // arg2 is a list position that counts the header, so the list's getItemAtPosition
                // is used, which skips the header: with the header at 0, the first operator is at
                // position 1.
                final StateListItem sli = (StateListItem) av.getItemAtPosition(arg2);
                sv2.clearFocus();
                SecondTab.hideKeyboardFrom(mView.getContext(), sv2);
                // Single choice: earlier checks are cleared before the tapped row is checked.
                lv.clearChoices();
                lv.setItemChecked(arg2, true);
                sli.isItemSelected = true;
                selectedItem = sli;
                adapter.notifyDataSetChanged();
            }
        });

        // refill adapter if search field is not empty
        if (!sv2.getText().toString().equals(""))
        {
            // When onDisplayView runs again with text still in the search field, the full list
            // loaded above is replaced by the filtered one, so the rows match the visible query.
            LinkedHashMap<String, SelectOperator> data2 = c.selectOperator(sv2.getText().toString());
            fillAdapter(lv, data2);
        }

        // Restores the check mark for an earlier choice; the row is found by id because the
        // adapter was just refilled and positions may have shifted.
        if (selectedItem != null && (int) selectedItem.id >= 0)
        {
            int position = getAdapterItemPosition(selectedItem.id);
            lv.setItemChecked(position, true);
            selectedItem.isItemSelected = true;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Turns an operator id into a list position by scanning the adapter and adding one for the
     * header. Example: a match at adapter index 2 returns position 3. With no match it returns 0,
     * which is the header's position.
     */
    private int getAdapterItemPosition(long id)
    {
        int position = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItemId(i) == id)
            {
                return i + 1;
            }
        }
        return position;
    }

    /**
     * Replaces all rows with the map's entries in insertion order, adding each with the operator's
     * id, its key as the label and the operator object. Choices are cleared first so that no
     * checked position points at a row that has changed.
     */
    private void fillAdapter(ListView lv, LinkedHashMap<String, SelectOperator> data)
    {
        lv.clearChoices();
        adapter.clear();
        for (Map.Entry<String, SelectOperator> temp : data.entrySet())
        {
            final String key = temp.getKey();
            final SelectOperator value = temp.getValue();
            adapter.add(value.id, key, value);
        }
        adapter.notifyDataSetChanged();
    }

    //if clicked on forward button go to the next page
    @Override
    public void onClick(View v)
    {
        // A row with a negative id counts as no choice, the same as null, and shows the error
        // toast instead of advancing.
        if (selectedItem != null && (int) selectedItem.id >= 0)
        {
            ((SecondTab) getParentFragment()).getQuestionnaire()
                    .setOperator((SelectOperator) selectedItem.getStateListItem());
            ((SecondTab) getParentFragment()).getPager().setCurrentItem(2);
            // Records this page, 1, so that a back button on a later page can return here by
            // popping it.
            SecondTab.lastTab.add(1);
        }
        else
        {
            Toast.makeText(mView.getContext(), R.string.tab_measure_provider_error, Toast.LENGTH_SHORT).show();
        }
    }
}
