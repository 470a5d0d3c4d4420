/*
 * Shows the plan or speed class chosen earlier as the first pager step of SecondTab, reading it
 * from the questionnaire that SecondTab holds. The summary is filled only when
 * SecondTab.bShowUserDialog is set. It uses the plan's download and upload rows when a plan
 * exists, and otherwise the operator and speed class. Three buttons lead on: back swaps the whole
 * tab for FirstTab, forward records this step on SecondTab.lastTab and jumps ahead, and button3
 * discards the stored answers to start the questions again. Rates are formatted by getValue.
 */
package com.priralia.breitbandmessung;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.fragments.FirstTab;
import com.priralia.breitbandmessung.fragments.SecondTab;
import com.priralia.breitbandmessung.models.Questionnaire;
import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.breitbandmessung.models.SelectSpeed;

import java.text.NumberFormat;
import java.util.Locale;

/*
 *     SecondTabUser shows the previously selected plan or speed class
 */
public class SecondTabUser extends Fragment implements FocusedFragment {
	private View mView;
	/**
	 * Read once in onCreateView; button3 replaces the parent's questionnaire without updating this
	 * field.
	 */
	private Questionnaire questionnaire;

	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
   }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_measure_user, container, false);

        mView.findViewById(R.id.backButtonProvider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Replaces the fragment in frame_container rather than moving the pager, and adds
				// the change to the back stack so system back can return here.
				FirstTab fragment2 = new FirstTab();
                requireActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container, fragment2, "firstTab")
						.addToBackStack(null)
						.commit();
            }
        });

        mView.findViewById(R.id.forwardButtonProvider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is pushed before moving, so the back handler on pager item 5 can pop 4
                // and return here.
                SecondTab.lastTab.add(4);
                ((SecondTab) getParentFragment()).getPager().setCurrentItem( 5 );
            }
        });

		mView.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both flags are cleared and a fresh Questionnaire set before moving to pager item
				// 1, so no earlier answer is shown or reused.
				SecondTab.planIdFound = false;
				SecondTab.bShowUserDialog = false;
				((SecondTab) getParentFragment()).setQuestionnaire(new Questionnaire());
				((SecondTab) getParentFragment()).getPager().setCurrentItem( 1 );
			}
		});

        ((ImageView) mView.findViewById(R.id.step1)).setImageResource(R.drawable.dot_active);

		questionnaire = ((SecondTab) getParentFragment()).getQuestionnaire();

		// Without this flag the layout is shown as inflated, with no values filled in.
		if( SecondTab.bShowUserDialog ) {

			if (questionnaire.getPlan() != null) {

				SelectPlan plan = questionnaire.getPlan();
				int SSD = questionnaire.getSpeedStepDown();


				// A step-down value of 0 shows the "yes" text; any other value shows "no".
				if (SSD == 0) {
					((TextView) mView.findViewById(R.id.ssd)).setText(getString(R.string.app_ssd_yes));
				} else {
					((TextView) mView.findViewById(R.id.ssd)).setText(getString(R.string.app_ssd_no));
				}
				((TextView) mView.findViewById(R.id.provider)).setText(plan.plan_operator);
				((TextView) mView.findViewById(R.id.provider11)).setText(plan.plan_name);

				((TextView) mView.findViewById(R.id.provider7)).setText(getValue(plan.plan_dl_max));
				((TextView) mView.findViewById(R.id.provider8)).setText(getValue(plan.plan_dl_norm));
				((TextView) mView.findViewById(R.id.provider13)).setText(getValue(plan.plan_dl_min));

				((TextView) mView.findViewById(R.id.provider9)).setText(getValue(plan.plan_ul_max));
				((TextView) mView.findViewById(R.id.provider10)).setText(getValue(plan.plan_ul_norm));
				((TextView) mView.findViewById(R.id.provider14)).setText(getValue(plan.plan_ul_min));


			} else {
				// Without a plan only the provider, the speed class as maximum download and the
				// step-down answer are filled.
				SelectOperator operator = questionnaire.getOperator();
				SelectSpeed speed = questionnaire.getSpeed();
				int SSD = questionnaire.getSpeedStepDown();


				((TextView) mView.findViewById(R.id.provider7)).setText(getValue(speed.app_speedclass));

				((TextView) mView.findViewById(R.id.provider)).setText(operator.app_provider);

				if (SSD == 0) {
					((TextView) mView.findViewById(R.id.ssd)).setText(getString(R.string.app_ssd_yes));
				} else {
					((TextView) mView.findViewById(R.id.ssd)).setText(getString(R.string.app_ssd_no));
				}

			}


			// On mobile the maximum label changes and the rows for normal and minimum rates are
			// hidden.
			if (SecondTab.onMobile) {
				((TextView) mView.findViewById(R.id.provider5)).setText(R.string.user_max_mobile);

				mView.findViewById(R.id.provider6).setVisibility(View.GONE);
				mView.findViewById(R.id.provider8).setVisibility(View.GONE);
				mView.findViewById(R.id.provider10).setVisibility(View.GONE);
				mView.findViewById(R.id.provider12).setVisibility(View.GONE);
				mView.findViewById(R.id.provider13).setVisibility(View.GONE);
				mView.findViewById(R.id.provider14).setVisibility(View.GONE);
			}
		}

		return mView;
	}

	@Override
	public void onDisplayView() {}

	private String getValue(int val) {
		// Formats with the default locale and at most one fraction digit.
		NumberFormat format = NumberFormat.getNumberInstance( Locale.getDefault() );

		format.setMaximumFractionDigits( 1 );

		// Thresholds pick the unit: 1500000 gives "1.5 Gbit/s", 250000 gives "250 Mbit/s", and 500
		// stays "500 kbit/s".
		if (val >= 1000000){
			return format.format((float) val/ 1000 / 1000) + " Gbit/s";
		}else if (val >= 1000){
			return format.format((float) val / 1000) + " Mbit/s";
		}else{
			return format.format((double) val) + " kbit/s";
		}
	}
}
