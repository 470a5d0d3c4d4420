/*
 * Download tab of a running test. On creation it inflates its layout and registers the view with
 * TestFragment. It then shows the legend and plan maximum on mobile, or removes the legend on
 * Wi-Fi. Finally it moves the gauge image and keeps the screen on while the view is shown.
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
import com.priralia.speedtest.WrapperKlasse;

public class DownloadTab extends TestFragment
    implements FocusedFragment {
	
	private View mView;
	private Tool mTool;
	
	public DownloadTab() {
		mTool = new Tool();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.layout_test_download, container, false);
		setCurrentView(mView,76);
		init();
		mView.setKeepScreenOn(true);
		return mView;
	}
	
	public void init() {

        
		// Plan id 0 uses getDownloadMax and any other id the plan maximum, divided by 1000 to give
		// Mbit/s; the result is shown only on mobile connections.
		String planDownloadMax = WrapperKlasse.getPlanId() == 0 ?
				mTool.formatStringToGUI(Double.parseDouble(WrapperKlasse.getDownloadMax()) / 1000, 1,"Mbit/s") :
				mTool.formatStringToGUI(Double.parseDouble(WrapperKlasse.getPlanDownloadMax()) / 1000, 1,"Mbit/s");
		
		if(mTool.isWifi(WrapperKlasse.getCtx()))
		{
			removeLegend();
		}
		if(mTool.isMobile(WrapperKlasse.getCtx()))
		{
			setLegend(0, 0);	
			setMaxMobile(planDownloadMax);
		}

		ImageView speedo;
        Display display;
        int customWidthX; //relative Position on X-Axis
        RelativeLayout.LayoutParams params;
        
        speedo = (ImageView) getCurrentView().findViewById(R.id.speedo);
		
        display = getActivity().getWindowManager().getDefaultDisplay();

        params = new RelativeLayout.LayoutParams(
        		                 RelativeLayout.LayoutParams.WRAP_CONTENT, 
        		                 RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The left margin is half the display width in pixels, so the image starts at the screen's
        // horizontal centre.
        customWidthX = display.getWidth() / 2;

        params.setMargins(customWidthX, 70, 0, 0);
        speedo.setLayoutParams(params);
	}
	
	@Override
	public void onDisplayView() {
			
	}
}
