/*
 * Upload speedtest screen: inflates its layout, binds it to the TestFragment display with maulus
 * 76, sets up the legend for the network type and the plan's upload maximum, and places the speedo
 * so that value 0 sits at the screen center.
 */
package com.priralia.breitbandmessung;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.ToolWK;
import com.priralia.speedtest.WrapperKlasse;

/**
 * UploadTab is the fragment for the speedtest upload screen
 *
 */
public class UploadTab extends TestFragment implements FocusedFragment {

	private Tool mTool = new Tool();
	private View mView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.layout_test_upload, container, false);

		// Must run before init, which reads getCurrentView, and before setLegend, which uses the
		// bound speedo.
		super.setCurrentView(mView,76);

		init();
		// Keeps the screen awake while this view is shown.
		mView.setKeepScreenOn(true);

		return mView;
	}

	public void init() {
        // Stays "-" when plan id is 0.
        String planMax = "-";

		if(WrapperKlasse.getPlanId() != 0)
        {

            // Divides the plan upload maximum by 1000 and formats it with one decimal and
            // "Mbit/s"; parseDouble throws on a null or non-numeric string.
            planMax = ToolWK.formatStringToGUI(Double.valueOf(Double.parseDouble(WrapperKlasse.getPlanUploadMax()) / 1000), 1, "Mbit/s");
        }

		// The two checks are independent, so neither or both can apply.
		if (mTool.isWifi(WrapperKlasse.getCtx())) {
			super.removeLegend();
		}

		if (mTool.isMobile(WrapperKlasse.getCtx())) {

			// Both legend ends map to position 0.
			super.setLegend(0,0 );
			super.setMaxMobile(planMax);
		}

		ImageView speedo = (ImageView) getCurrentView().findViewById(R.id.speedo);
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A margin of half the display width matches updateAnimation at value 0, where left is 0.
		rlp.setMargins(display.getWidth()/2, 70, 0, 0);
		speedo.setLayoutParams(rlp);
	}

	/**
	 * Nothing to do when this tab gains focus.
	 */
	@Override
	public void onDisplayView() {

	}

}
