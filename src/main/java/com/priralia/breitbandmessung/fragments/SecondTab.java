/*
 * Hosts the measurement pager and, when its view is created, picks the starting page from the
 * connection type and from the questionnaire saved for mobile use. onCreateView builds the pager
 * and adds a listener that calls onDisplayView on pages that are FocusedFragment. It then shows a
 * Wi-Fi or a mobile dialog. On mobile it restores the questionnaire from shared preferences and
 * checks its plan or operator against the "mobile" table, to land on page 1 or 4. The outcome is
 * left in static flags that other classes can read.
 */
package com.priralia.breitbandmessung.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.activities.TestActivity;
import com.priralia.breitbandmessung.adapter.SecondTabViewPageAdapter;
import com.priralia.breitbandmessung.models.Questionnaire;
import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.breitbandmessung.models.SelectSpeed;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.DBBNetzA;
import com.priralia.speedtest.WrapperKlasse;

import java.util.Vector;

/**
 * class SecondTab
 * this is the secund tab, contains a viewPage
 */
public class SecondTab extends Fragment
{
    // ***** public vars & classes *****
    public static boolean      onMobile = true;
    /**
     * These flags are static, so they outlive this instance and are shared by all instances. This
     * class only ever sets bShowUserDialog to true.
     */
    public static boolean      planIdFound = false;
    public static boolean      bShowUserDialog = false;
    public Questionnaire                    questionnaire;
    /**
     * Replaced by a new, empty vector on every state restore. Nothing in this class reads it.
     */
    public static Vector<Integer>           lastTab;
    // ***** private vars & classes ******
    private ViewPager                       mPager;
    private SecondTabViewPageAdapter        viewpageradapter;
    private View                            mView;

    private Tool mTool = new Tool();

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // onCreateView runs before this and already assigns questionnaire. This branch only
        // creates one if it was set to null through setQuestionnaire.
        if (questionnaire == null) {
            questionnaire = new Questionnaire();
        }

        lastTab = new Vector<Integer>();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.layout_measure, container, false);

        viewpageradapter = new SecondTabViewPageAdapter(this.getChildFragmentManager());

        mPager = mView.findViewById(R.id.viewpager);

        mPager.setAdapter(viewpageradapter);

        mPager.addOnPageChangeListener(listener);

        // This replaces any questionnaire passed in through setQuestionnaire before the view was
        // created.
        questionnaire = new Questionnaire();


        if (mTool.isWifi(mView.getContext())) {

            showDialogWifi(getResources().getString(R.string.wlan_title_active), getResources().getString(R.string.wlan_message_active), getString(R.string.app_plan_info_ok));
            onMobile = false;
        }

        // If both checks pass, both dialogs are shown and onMobile ends up true.
        if (mTool.isMobile(mView.getContext())) {

            showDialog(getResources().getString(R.string.mobile_title_active), getResources().getString(R.string.mobile_message_active), getString(R.string.app_plan_info_ok));
            onMobile = true;


            // Only the "_mobile" keys are read here. A missing satisfaction defaults to 0, a
            // missing step-down answer to the questionnaire's unanswered -1.
            SharedPreferences pref = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);

            // Each stored string is turned back into its model object by mTool.getObject. An
            // absent key passes an empty string to it.
            questionnaire.setOperator((SelectOperator) mTool.getObject(pref.getString("oOperator_mobile", ""), SelectOperator.class));
            questionnaire.setSpeed((SelectSpeed) mTool.getObject(pref.getString("oSpeed_mobile", ""), SelectSpeed.class));
            questionnaire.setPlan((SelectPlan) mTool.getObject(pref.getString("oPlan_mobile", ""), SelectPlan.class));
            questionnaire.setSatisfaction(pref.getInt("nSatisfaction_mobile", 0));
            questionnaire.setSpeedStepDown(pref.getInt("nSpeedStepDown_mobile", -1));

            SelectOperator selectOperator = questionnaire.getOperator();
            SelectSpeed selectSpeed = questionnaire.getSpeed();
            SelectPlan selectPlan = questionnaire.getPlan();


            // Plan and operator ids are checked against the "mobile" table only.
            DBBNetzA DBfinal_mobile = new DBBNetzA(WrapperKlasse.getCtx());
            DBfinal_mobile.setTable("mobile");
            // Example: with an operator saved, a plan whose id is found sets planIdFound,
            // bShowUserDialog and page 4. An unknown plan id gives page 1. With an operator but
            // neither a plan nor a speed saved, the page is not changed.
            if (selectOperator == null) {
                mPager.setCurrentItem(1);
            } else {

                if (selectPlan != null) {

                    if (DBfinal_mobile.checkPlanId(selectPlan.plan_id)) {
                        planIdFound = true;
                        bShowUserDialog = true;
                        mPager.setCurrentItem(4);
                    } else {
                        planIdFound = false;
                        mPager.setCurrentItem(1);
                    }

                }

                // This check runs after the plan check and overrides it. For example, if the plan
                // is found (page 4) but a speed is saved and the operator id is not found, the
                // result is page 1 with planIdFound false.
                if (selectSpeed != null) {

                    if (DBfinal_mobile.checkOperatorId(selectOperator.id)) {
                        planIdFound = false;
                        bShowUserDialog = true;
                        mPager.setCurrentItem(4);
                    } else {
                        planIdFound = false;
                        mPager.setCurrentItem(1);
                    }
                }
            }
        }
        return mView;
    }

    public void setQuestionnaire(Questionnaire questionnaire) {
        this.questionnaire = questionnaire;
    }

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }


    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
        @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
        @Override public void onPageScrollStateChanged(int arg0) {}
        @Override
        public void onPageSelected(int pageNumber) {

            // *** onDisplayView
            Fragment mFragment = viewpageradapter.getItem(pageNumber);

            if (mFragment instanceof FocusedFragment) {
                ((FocusedFragment) mFragment).onDisplayView();
            }


        }
    };

    public ViewPager getPager()
    {
        return mPager;
    }

    private void showDialog(String sTitle, String sMessage, String sButton)
    {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mView.getContext());
        dlgAlert.setTitle(sTitle);
        dlgAlert.setMessage(sMessage);
        // With a null listener the button only dismisses the dialog.
        dlgAlert.setPositiveButton(sButton, null);

        AlertDialog mDialog = dlgAlert.show();

        // The message and title views exist only once the dialog is shown, so they are looked up
        // after show().
        TextView messageText = mDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);

        // The title view is found by its platform id name, which may not resolve, hence the null
        // check. setCanceledOnTouchOutside(false) below keeps outside taps from dismissing the
        // dialog.
        TextView titleText = mDialog.findViewById(mView.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        if (titleText != null) {

            titleText.setGravity(Gravity.CENTER);
        }
        mDialog.setCanceledOnTouchOutside(false);
    }

    private void showDialogWifi(String sTitle, String sMessage, String sButton) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mView.getContext());
        dlgAlert.setTitle(sTitle);
        dlgAlert.setMessage(sMessage);

        // onMobile is read when the button is tapped, not when the dialog is built. After the
        // connection checks in onCreateView it is false for Wi-Fi only, and true if the mobile
        // check also passed.
        dlgAlert.setPositiveButton(sButton, (dialog, which) -> {
            Intent mIntent = new Intent(mView.getContext(), TestActivity.class);
            mIntent.putExtra("mobile", onMobile);
            startActivity(mIntent);
        });




        AlertDialog mDialog = dlgAlert.show();

        TextView messageText = mDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);

        TextView titleText = mDialog.findViewById(mView.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        if (titleText != null) {

            titleText.setGravity(Gravity.CENTER);
        }
        mDialog.setCanceledOnTouchOutside(false);
    }

}
