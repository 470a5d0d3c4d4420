/*
 * Asks a yes-or-no question about a speed step-down, with yes as id 0 and no as id 1. onCreateView
 * only wires the buttons and creates an empty adapter. The rows, the preselection taken from the
 * parent SecondTab's questionnaire and the click handler are all set up in onDisplayView. On
 * forward, the chosen id is written back to the questionnaire, the pager moves to page 5 and 3 is
 * pushed onto SecondTab.lastTab.
 */
package com.priralia.breitbandmessung;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.adapter.StableArrayAdapter;
import com.priralia.breitbandmessung.fragments.SecondTab;
import com.priralia.breitbandmessung.models.StateListItem;
import com.priralia.breitbandmessung.util.NavigationUtil;
import com.priralia.moduleCommon.Log;

/**
 * View where customers can say if they failed there contracted download speed step down or not
 */
public class SecondTabSpeedStepDown extends Fragment implements FocusedFragment, View.OnClickListener
{
    private static final String TAG = "SecondTabSpeedStepDown";

    private View mView;
    private StableArrayAdapter adapter;
    private StateListItem selectedItem;
    private ListView lv;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // The choice is dropped on restore; onDisplayView rebuilds it from the questionnaire.
        selectedItem = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.layout_measure_speedstepdown, container, false);
        mView.findViewById(R.id.forwardButtonSpeedStepDown).setOnClickListener(this);
        mView.findViewById(R.id.backButtonSpeedStepDown).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((SecondTab) getParentFragment()).getPager().setCurrentItem(SecondTab.lastTab.lastElement());
                SecondTab.lastTab.remove(SecondTab.lastTab.size() - 1);
            }
        });
        // Left empty here, because onDisplayView fills it each time it runs.
        adapter = new StableArrayAdapter(mView.getContext(), R.layout.layout_measure_listitem_new2);
        ((ImageView) mView.findViewById(R.id.step4)).setImageResource(R.drawable.dot_active);

        return mView;
    }

    @Override
    public void onDisplayView()
    {
        // Without a view there is nothing to show, so the failure is logged and the user is sent
        // back to the start.
        if (mView == null)
        {
            Log.warning(TAG, "onDisplayView: failed (view is null)");
            NavigationUtil.jumpBackToStart(getActivity());
            return;
        }
        lv = mView.findViewById(R.id.speedstepdownListView);
        lv.setBackgroundResource(android.R.color.transparent);
        lv.setAdapter(adapter);

        // Clearing first keeps repeated onDisplayView calls from adding the two rows again.
        adapter.clear();
        adapter.add(0, getResources().getString(R.string.tab_measure_speedstepdown_yes), getResources().getString(R.string.tab_measure_speedstepdown_yes));
        adapter.add(1, getResources().getString(R.string.tab_measure_speedstepdown_no), getResources().getString(R.string.tab_measure_speedstepdown_no));

        int savedPosition = ((SecondTab) getParentFragment()).getQuestionnaire().getSpeedStepDown();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list has no header, so the saved answer doubles as the row position: 0 picks yes and
        // 1 picks no. A negative value makes getItemAtPosition return null, which leaves nothing
        // preselected.
        StateListItem sli = (StateListItem) lv.getItemAtPosition(savedPosition);
        if (sli != null)
        {
            sli.isItemSelected = true;
            selectedItem = sli;
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> av, final View v, int arg2, long arg3)
            {
                final StateListItem sli = (StateListItem) av.getItemAtPosition(arg2);
                final int length = av.getAdapter().getCount();
                // Unchecks every row and clears every flag before marking the tapped one, so only
                // one row stays selected.
                for (int i = 0; i != length; ++i)
                {
                    lv.setItemChecked(i, false);
                    final StateListItem f = (StateListItem) av.getItemAtPosition(i);
                    f.isItemSelected = false;
                }
                lv.setItemChecked(arg2, true);
                sli.isItemSelected = true;
                selectedItem = sli;
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
        // Stores the row's id, 0 or 1, as the answer; with no row chosen the speedstep_error toast
        // is shown instead.
        if (selectedItem != null && (int) selectedItem.id >= 0)
        {
            ((SecondTab) getParentFragment()).getQuestionnaire()
                    .setSpeedStepDown((int) selectedItem.id);
            ((SecondTab) getParentFragment()).getPager().setCurrentItem(5);
            // Records page 3 so that a back button on a later page can return here.
            SecondTab.lastTab.add(3);
        }
        else
            Toast.makeText(mView.getContext(), R.string.speedstep_error, Toast.LENGTH_SHORT).show();
    }
}
