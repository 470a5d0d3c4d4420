/*
 * Shows the result of a finished measurement and lets the user save it. When the tab is displayed,
 * onDisplayView reads averages and plan limits from the static WrapperKlasse state, converts them
 * to Mbit/s, and fills text fields and two gauge images. The setters all look up views in the root
 * stored by onCreateView. Wi-Fi and mobile connections get different fields. The tab may first ask
 * a yes/no question whose answer is posted through WrapperKlasse. The save button opens a name
 * dialog that stores the measurement and passes control to TestActivity.finishTest.
 */
package com.priralia.breitbandmessung;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.activities.TestActivity;
import com.priralia.moduleCommon.Database;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.WrapperKlasse;

import java.text.DecimalFormat;

public class DetailTab extends Fragment
    implements FocusedFragment, View.OnClickListener {
	/**
	 * Two fixed decimals, so 5 prints as "5.00"; shared by all instances.
	 */
	static final DecimalFormat df = new DecimalFormat("0.00");
	private View mView;
	private Tool mTool;
	private String mTrackName;
	
	public DetailTab() {
		mTool = new Tool();
	}
	
	/**
	 * Root view used by every setter below; it is null until onCreateView runs, so the setters
	 * must not be called earlier.
	 */
	private View _currentView;

	public final View getCurrentView() {
		return _currentView;
	}

	public final void setCurrentView(View value) {
		_currentView = value;
	}
	
	public void setDownload(String value) {
		((TextView) getCurrentView().findViewById(R.id.valueDownload)).setText(value);
	}
	
	public void setUpload(String value) {
		((TextView) getCurrentView().findViewById(R.id.valueUpload)).setText(value);
	}
	
	/**
	 * Fills the label from a format string with an empty argument, then the value; called only for
	 * mobile connections.
	 */
	public void setDownloadSollMaxMobile(String value){
		((TextView) getCurrentView().findViewById(R.id.lblDownloadMin)).setText(getResources().getString(R.string.result_download_ges_avg,""));
		((TextView) getCurrentView().findViewById(R.id.lblDownloadMinValue)).setText(value);
		
	}
	
	public void setDownloadSollMaxMobileRatio(String value)
	{
		((TextView) getCurrentView().findViewById(R.id.lblDownloadAvg)).setText(getResources().getString(R.string.result_download_max_ratio1));
		((TextView) getCurrentView().findViewById(R.id.lblDownloadAvgValue)).setText(value);
	}
	
	public void setUploadSollMaxMobile(String value){
		((TextView) getCurrentView().findViewById(R.id.lblUploadMin)).setText(getResources().getString(R.string.result_upload_ges_avg,""));
		((TextView) getCurrentView().findViewById(R.id.lblUploadMinValue)).setText(value);
		
	}
	
	public void setUploadSollMaxMobileRatio(String value)
	{
		((TextView) getCurrentView().findViewById(R.id.lblUploadAvg)).setText(getResources().getString(R.string.result_upload_max_ratio1));
		((TextView) getCurrentView().findViewById(R.id.lblUploadAvgValue)).setText(value);
	}
	
	public void setAnbieter(String value) {
		((TextView) getCurrentView().findViewById(R.id.valueAnbieter)).setText(value);
	}
	
	public void setTarif(String value) {
		((TextView) getCurrentView().findViewById(R.id.valueTarif)).setText(value);
	}
	
	public void setTechnologie(String value) {
		((TextView) getCurrentView().findViewById(R.id.valueTechnologie)).setText(value);
	}
	
	/**
	 * Builds a gauge from the test_updown_detail layer drawable. Layer 0 is the dial and supplies
	 * every width and height used here, layer 1 is the pointer, and layers 2 and 3 are placed by
	 * insets. All positions come from TestFragment.getWidthByLogValue with 500 as its last
	 * argument, so ist, min and max share one horizontal scale.
	 */
	public void setScala(ImageView speedo, float ist, float min, float max)
	{
		Drawable layer1 ,layer2;
		final LayerDrawable wrapperDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.test_updown_detail);
		layer1 = wrapperDrawable.getDrawable(1); //Zeiger-Layer
		layer2 = wrapperDrawable.getDrawable(0); //Tachometer-Layer
		
		// Left edge of the scale as a fixed fraction of the dial width; a 1000 px wide dial gives
		// 64.8, truncated to 64 below.
		double startingPoint = (layer2.getIntrinsicWidth() * 0.0648464163822516);

        int startingGuteVonWidth =  (int) startingPoint;
		// Positions of min and max on the scale; in mobile mode both values are 0.
		int startingSchlechtVonWidth = TestFragment.getWidthByLogValue(startingGuteVonWidth, layer2.getIntrinsicWidth(), min, 500);
		int startingSchlechtBisWidth = TestFragment.getWidthByLogValue(startingGuteVonWidth, layer2.getIntrinsicWidth(), max, 500);
		// Position of 500 minus the distance from the start to the max position; this becomes the
		// right inset of layer 2, whose left inset is the min position.
		int startingGuteBisWidth = TestFragment.getWidthByLogValue(startingGuteVonWidth, layer2.getIntrinsicWidth(), 500, 500) - (startingSchlechtBisWidth - startingGuteVonWidth);
		int startingSpeedWidth = TestFragment.getWidthByLogValue(startingGuteVonWidth, layer2.getIntrinsicWidth(), ist, 500);
		// The horizontal position for value 500, used as the full-scale divisor for the level.
		int fullScaleWidth = TestFragment.getWidthByLogValue(startingGuteVonWidth, layer2.getIntrinsicWidth(), 500, 500);
		
        wrapperDrawable.setLayerInset(1, 0, 0, 0, (int) (layer2.getIntrinsicHeight() * 0.3333333333333336) ); //Zeiger-Layer wird abgeschnitten
		wrapperDrawable.setLayerInset(2, startingSchlechtVonWidth, (int) (layer2.getIntrinsicHeight() * 0.7500000000000006), startingGuteBisWidth, 0);
		wrapperDrawable.setLayerInset(3, 0, (int) (layer2.getIntrinsicHeight() * -0.4722222222222226) , (int) (layer2.getIntrinsicWidth() * 0.0648464163822516), 0);

		// Pointer level on the 0..10000 Drawable level range: the share of the width right of the
		// start, scaled by the speed position divided by the position of 500. With a 1000 px dial,
		// start 64 gives 640, so 10000 - 640 = 9360; a speed position half that of 500 gives 4680.
		layer1.setLevel((int) (( 10000 - (int)((1.0f / (float) layer2.getIntrinsicWidth()) * startingGuteVonWidth * 10000.0f) )*( ((1.0f / (float) fullScaleWidth) * startingSpeedWidth))));
        // Pads the image by the same fraction of dial height that layer 3 is moved upward by its
        // negative top inset.
        speedo.setPadding(0, (int) (layer2.getIntrinsicHeight() * 0.4722222222222226), 0, 0);
		speedo.setImageDrawable(wrapperDrawable);
	}
	
	public void setDownloadScala(float ist, float min, float max)
	{	
		setScala((ImageView) getCurrentView().findViewById(R.id.speedoDownload), ist, min, max);
	}
	
	public void setUploadScala(float ist, float min, float max)
	{	
		setScala((ImageView) getCurrentView().findViewById(R.id.speedoUpload), ist, min, max);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_test_detail, container, false);
		mView.findViewById(R.id.btnSave).setOnClickListener(this);
		
		// Must happen before any setter runs, since they all read this view.
		setCurrentView(mView);
		return mView;
	}


	@Override
	public void onDisplayView() {

		
		
		// A user value of 0 triggers a yes/no prompt: yes sets 0, no sets 1, and any other value
		// sets 2 without asking. In each case postData runs after the setter.
		if(WrapperKlasse.getUserNssd() == 0){
			final AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d.setIcon(R.mipmap.ic_launcher);
			d.setTitle(R.string.app_ssd_title);
			d.setMessage(R.string.app_ssd_message);
			d.setPositiveButton(R.string.app_ssd_yes, (di, i) -> {WrapperKlasse.setUserNssdNactive(0);
		   		    WrapperKlasse.postData();
				});
        	d.setNegativeButton(R.string.app_ssd_no, (di, i) -> {WrapperKlasse.setUserNssdNactive(1);
		   		    WrapperKlasse.postData();
        		});
        	
        	AlertDialog  alert = d.show();
        	// Outside touches do not close the prompt. The back key can still cancel it, and then
        	// neither button listener runs.
        	alert.setCanceledOnTouchOutside(false);
        	 ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        	 //change title alignment
             int textViewId = mView.getResources().getIdentifier("alertTitle", "id", "android");

            // The id is resolved by name at runtime and may match no view, so the null check
            // guards the gravity change.
            TextView tv = alert.findViewById(textViewId);
            if(tv != null)
            {
              tv.setGravity(Gravity.START);
            }

		} else {
			WrapperKlasse.setUserNssdNactive(2);
		    WrapperKlasse.postData();
		}
	    
		// Averages are divided by 1,000,000 and plan values by 1000 to give Mbit/s. For example,
		// an average of 50,000,000 gives 50.00 and a plan string "100000" gives 100. A non-numeric
		// plan string makes parseDouble throw NumberFormatException.
		double dMbitAvgDown = ((double)WrapperKlasse.getAvgDown()) / 1000000;
		Double planDownMin = Double.parseDouble(WrapperKlasse.getPlanDownloadMin()) / 1000;
		// Plan id 0 takes the maximum from getDownloadMax, and any other id takes the plan's own
		// maximum; upload has no such fallback.
		Double planDownMax = WrapperKlasse.getPlanId() == 0 ? Double.parseDouble(WrapperKlasse.getDownloadMax()) / 1000 : Double.parseDouble(WrapperKlasse.getPlanDownloadMax()) / 1000;
		// Share of the plan maximum: 50 of 100 Mbit/s gives 50 %. A maximum of 0 yields Infinity
		// or NaN, which df formats as text without throwing.
		double dProzentWertDownload = (dMbitAvgDown * 100) / planDownMax;
		double dMbitAvgUp = ((double)WrapperKlasse.getAvgUp()) / 1000000;
		Double planUpMin = Double.parseDouble(WrapperKlasse.getPlanUploadMin()) / 1000;
		Double planUpMax = Double.parseDouble(WrapperKlasse.getPlanUploadMax()) / 1000;
		double dProzentWertUpload = (dMbitAvgUp * 100) / planUpMax;
		
		setDownload(df.format(dMbitAvgDown) + " Mbit/s");
		setUpload(df.format(dMbitAvgUp) + " Mbit/s");
		// The two checks are independent. If both were true, the mobile calls run last and the
		// gauges end with min and max of 0.
		if(mTool.isWifi(WrapperKlasse.getCtx()))
		{
			// The double-to-float-to-int casts drop the fraction, so 49.9 Mbit/s reaches the gauge
			// as 49.
			setDownloadScala( (int) (float) dMbitAvgDown, (int) planDownMin.floatValue(), (int) planDownMax.floatValue());
			setUploadScala( (int) (float) dMbitAvgUp, (int) planUpMin.floatValue(),(int) planUpMax.floatValue());
		}
		if(mTool.isMobile(WrapperKlasse.getCtx()))
		{
			setDownloadScala( (int) (float) dMbitAvgDown, 0, 0);
			setUploadScala( (int) (float) dMbitAvgUp, 0, 0);
			setDownloadSollMaxMobile(df.format(planDownMax) + " Mbit/s");
			setDownloadSollMaxMobileRatio(df.format(dProzentWertDownload) + " %");
			setUploadSollMaxMobile(df.format(planUpMax) + " Mbit/s");
			setUploadSollMaxMobileRatio(df.format(dProzentWertUpload) + " %");
		}
		
		
		// Here else-if gives Wi-Fi precedence, and the check uses the view's context instead of
		// WrapperKlasse.getCtx(). On Wi-Fi the provider and plan rows are hidden.
		if(mTool.isWifi(mView.getContext()))
		{
			setTechnologie("WIFI");
			((TextView) getCurrentView().findViewById(R.id.txtAnbieter)).setVisibility(View.GONE);
			((TextView) getCurrentView().findViewById(R.id.valueAnbieter)).setVisibility(View.GONE);
			((TextView) getCurrentView().findViewById(R.id.txtTarif)).setVisibility(View.GONE);
			((TextView) getCurrentView().findViewById(R.id.valueTarif)).setVisibility(View.GONE);
			
		} else if(mTool.isMobile(mView.getContext()))
		{
			setAnbieter(WrapperKlasse.getUserProvider());
			setTarif(WrapperKlasse.getPlanName());
			setTechnologie(WrapperKlasse.getNetType());
		}
		mView.invalidate();
	}

	@Override
	public void onClick(View v) {
		
		// The default name is the saved-name string plus one more than the count returned for
		// "speed"; with 3 stored rows it ends in " 4".
		Database db = new Database(WrapperKlasse.getCtx(), "measurements", "meta");
		mTrackName = getResources().getString(R.string.test_detail_save_name) + " " + (db.getCount("speed") + 1);
		final EditText txtName = new EditText(v.getContext());
		txtName.setText(mTrackName);

        AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
        b.setTitle(getResources().getString(R.string.test_detail_save));
        b.setIcon(R.mipmap.ic_launcher);
        b.setMessage(getResources().getString(R.string.test_detail_save_info));
        b.setView(txtName);

        b.setPositiveButton(getResources().getString(R.string.test_detail_button_save), (dialog, which) -> {
        		String name = txtName.getText().toString();
 				
 				// An empty name skips saving and finishing. Otherwise the name is set before
 				// saveData, and finishTest receives the same name. The host activity must be a
 				// TestActivity, or the cast throws ClassCastException.
 				if(!name.equals(""))
 				{
 					dialog.dismiss();
 					WrapperKlasse.setMeasName(name);
 					WrapperKlasse.saveData();
 					((TestActivity) getActivity()).finishTest(name);
 				}
         	}
          );

        AlertDialog alert = b.show();
        // Outside touches are ignored, and the builder adds no negative button.
        alert.setCanceledOnTouchOutside(false);
	}		
	
}
