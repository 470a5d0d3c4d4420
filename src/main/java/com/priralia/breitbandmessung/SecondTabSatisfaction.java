/*
 * Lets the user rate satisfaction on a six-step scale, then starts the measurement. The rating
 * comes from six toggle buttons, which setSatisfaction keeps mutually exclusive, or from a list
 * whose first row, id -1, means no choice; both write selectedItem, and the last tap wins. setPage
 * picks the step indicator from SecondTab.planIdFound. onClick checks the choice and connectivity,
 * stores the rating in the parent SecondTab's questionnaire, saves the questionnaire's answers to
 * shared preferences under keys suffixed by network type, and opens TestActivity.
 */
package com.priralia.breitbandmessung;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.activities.TestActivity;
import com.priralia.breitbandmessung.adapter.StableArrayAdapter;
import com.priralia.breitbandmessung.fragments.SecondTab;
import com.priralia.breitbandmessung.models.Questionnaire;
import com.priralia.breitbandmessung.models.StateListItem;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.WrapperKlasse;

/**
 * Satisfaction view which contains a list of possibilities to choose customers satisfaction
 */
public class SecondTabSatisfaction extends Fragment implements FocusedFragment, View.OnClickListener
{
    private View mView;
    private Tool mTool = new Tool();
    /**
     * Most recent toast from onClick; it is cancelled before a new one is shown, so repeated taps
     * don't queue messages.
     */
    private Toast toast;
    private StableArrayAdapter adapter;
    /**
     * Current rating: ids 1 to 6 are accepted, while -1 or null makes onClick show an error.
     */
    private StateListItem selectedItem;
    /**
     * Toggles for the ratings 1 to 6; setSatisfaction leaves at most one of them checked.
     */
    private ToggleButton s1, s2, s3, s4, s5, s6;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.layout_measure_satisfaction, container, false);
        mView.findViewById(R.id.forwardButtonSatisfaction).setOnClickListener(this);
        mView.findViewById(R.id.backwardButtonSatisfaction)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((SecondTab) getParentFragment()).getPager().setCurrentItem(SecondTab.lastTab.lastElement());
                        // Pops the page just returned to off the shared history; the pager move
                        // above reads lastElement first, so lastTab must hold at least one entry.
                        SecondTab.lastTab.remove(SecondTab.lastTab.size() - 1);
                    }
                });

        adapter = new StableArrayAdapter(mView.getContext(), R.layout.layout_measure_listitem);
        // Prompt row; choosing it makes onClick reject the choice because its id is negative.
        adapter.add(-1, "-1", getResources().getString(R.string.tab_measure_select));
        adapter.add(1, "1", getResources().getString(R.string.tab_measure_satisfaction_I_0));
        adapter.add(2, "2", getResources().getString(R.string.tab_measure_satisfaction_I_1));
        adapter.add(3, "3", getResources().getString(R.string.tab_measure_satisfaction_I_2));
        adapter.add(4, "4", getResources().getString(R.string.tab_measure_satisfaction_I_3));
        adapter.add(5, "5", getResources().getString(R.string.tab_measure_satisfaction_I_4));
        adapter.add(6, "6", getResources().getString(R.string.tab_measure_satisfaction_I_5));
        final ListView lv = mView.findViewById(R.id.satisfactionListView);
        lv.setBackgroundResource(android.R.color.transparent);
        lv.setVerticalFadingEdgeEnabled(false);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> av, final View v, int arg2, long arg3)
            {
                final StateListItem sli = (StateListItem) av.getItemAtPosition(arg2);
                final int length = av.getAdapter().getCount();
                // Clears the flag on every row, then sets it on the tapped one, so exactly one row
                // shows as selected after notifyDataSetChanged.
                for (int i = 0; i != length; ++i)
                {
                    final StateListItem f = (StateListItem) av.getItemAtPosition(i);
                    f.isItemSelected = false;
                }
                sli.isItemSelected = true;
                selectedItem = sli;
                adapter.notifyDataSetChanged();
            }
        });

        setPage(mView);
        // Starts with a placeholder whose id is -1, so forward is refused until a toggle or list
        // row is tapped.
        selectedItem = new StateListItem(-1, "-1", "");
        s1 = mView.findViewById(R.id.satisfaction1);
        s1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each toggle replaces selectedItem with a fresh item carrying its rating; the
                // label is left empty because onClick reads only the id.
                selectedItem = new StateListItem(1, "1", "");
                setSatisfaction((ToggleButton) v);
            }
        });
        s2 = mView.findViewById(R.id.satisfaction2);
        s2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedItem = new StateListItem(2, "2", "");
                setSatisfaction((ToggleButton) v);
            }
        });
        s3 = mView.findViewById(R.id.satisfaction3);
        s3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedItem = new StateListItem(3, "3", "");
                setSatisfaction((ToggleButton) v);
            }
        });
        s4 = mView.findViewById(R.id.satisfaction4);
        s4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedItem = new StateListItem(4, "4", "");
                setSatisfaction((ToggleButton) v);
            }
        });
        s5 = mView.findViewById(R.id.satisfaction5);
        s5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedItem = new StateListItem(5, "5", "");
                setSatisfaction((ToggleButton) v);
            }
        });
        s6 = mView.findViewById(R.id.satisfaction6);
        s6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedItem = new StateListItem(6, "6", "");
                setSatisfaction((ToggleButton) v);
            }
        });

        // All toggles start unchecked, matching the -1 placeholder.
        s1.setChecked(false);
        s2.setChecked(false);
        s3.setChecked(false);
        s4.setChecked(false);
        s5.setChecked(false);
        s6.setChecked(false);
        return mView;
    }

    /**
     * Nothing to refresh here, because the list and toggles are set up once in onCreateView.
     */
    @Override
    public void onDisplayView()
    {
    }

    /**
     * When a plan id was found the flow is shorter: steps 3 to 5 are hidden and this page marks
     * step 2; otherwise it marks step 5.
     */
    private void setPage(View view)
    {
        if (SecondTab.planIdFound)
        {
            view.findViewById(R.id.step5).setVisibility(View.GONE);
            view.findViewById(R.id.step4).setVisibility(View.GONE);
            view.findViewById(R.id.step3).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.step2)).setImageResource(R.drawable.dot_active);
        }
        else
        {
            ((ImageView) view.findViewById(R.id.step5)).setImageResource(R.drawable.dot_active);
        }
    }

    /**
     * Checks only the sender and unchecks the other five. A tap on an already checked toggle flips
     * it off first, and this sets it back on, so a rating cannot be cleared by tapping it again.
     */
    private void setSatisfaction(ToggleButton sender)
    {
        s1.setChecked(sender == s1);
        s2.setChecked(sender == s2);
        s3.setChecked(sender == s3);
        s4.setChecked(sender == s4);
        s5.setChecked(sender == s5);
        s6.setChecked(sender == s6);
    }

    @Override
    public void onClick(View v)
    {
        // Stores this view's context in WrapperKlasse before anything else, because isOnline and
        // the preferences write read it back through getCtx.
        WrapperKlasse.setCtx(mView.getContext());
        WrapperKlasse.getService();
        if (toast != null)
        {
            toast.cancel();
            toast = null;
        }
        // The error toast covers both a null selection and a negative id such as the -1
        // placeholder.
        if (selectedItem != null && (int) selectedItem.id >= 0)
        {
            // With a valid rating but no network, only the network error is shown and nothing is
            // saved.
            if (!isOnline())
            {
                toast = Toast.makeText(mView.getContext(), R.string.tab_measure_network_error, Toast.LENGTH_SHORT);
                toast.show();
            }
            else
            {
                // set satisfaction value and start measurement
                final Questionnaire q = ((SecondTab) getParentFragment()).getQuestionnaire();
                q.setSatisfaction((int) selectedItem.id);
                // save preferences
                String suffix;
                // The suffix keeps mobile and fixed answers apart: with onMobile true the operator
                // is stored under oOperator_mobile, otherwise under oOperator_fixed.
                if (SecondTab.onMobile)
                {
                    suffix = "mobile";
                }
                else
                {
                    suffix = "fixed";
                }
                SharedPreferences.Editor editor = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
                // Operator, speed and plan are objects, so mTool.saveObject turns them into
                // strings; the satisfaction and step-down answers are stored as ints.
                editor.putString("oOperator_" + suffix, mTool.saveObject(q.getOperator()));
                editor.putString("oSpeed_" + suffix, mTool.saveObject(q.getSpeed()));
                editor.putString("oPlan_" + suffix, mTool.saveObject(q.getPlan()));
                editor.putInt("nSatisfaction_" + suffix, q.getSatisfaction());
                editor.putInt("nSpeedStepDown_" + suffix, q.getSpeedStepDown());
                editor.putBoolean("mobile", SecondTab.onMobile);
                // apply writes in the background, so the activity can be started right away.
                editor.apply();
                //  start measurement
                SecondTab.lastTab.add(0);
                Intent intent = new Intent(getActivity(), TestActivity.class);
                // TestActivity receives the network type as the mobile extra, the same value saved
                // under the mobile key.
                intent.putExtra("mobile", SecondTab.onMobile);
                startActivity(intent);
            }
        }
        else
        {
            toast = Toast.makeText(mView.getContext(), R.string.tab_measure_satisfaction_error, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Reports whether an active network is connected or connecting, and no active network gives
     * false. It takes its context from WrapperKlasse, so setCtx must have run first, which onClick
     * ensures.
     */
    public final boolean isOnline()
    {
        Context mCtx = WrapperKlasse.getCtx();
        ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
