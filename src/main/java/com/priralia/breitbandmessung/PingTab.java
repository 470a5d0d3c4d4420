/*
 * Ping tab that starts the measurement. On each resume it builds a new WrapperKlasse for the
 * hosting TestActivity, stores it there and starts its test.
 */
package com.priralia.breitbandmessung;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priralia.breitbandmessung.activities.TestActivity;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.WrapperKlasse;

public class PingTab extends TestFragment {
	
	private View mView;
	private Tool mTool;
	
	public PingTab() {
		mTool = new Tool();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_test_ping, container, false);
		setCurrentView(mView,76);
		init();
		mView.setKeepScreenOn(true);
		return mView;
	}
	
	public void init() {

		setupPing();
	}
	
	@Override
	public void onResume()
	{
		super.onResume ();
        // The cast fails unless the host is a TestActivity. Because this runs on every resume,
        // returning to the tab starts a fresh test suite.
        TestActivity activity = (TestActivity) this.getActivity ();
        WrapperKlasse testSuite = new WrapperKlasse(activity);
        activity.setTestSuite(testSuite);
        activity.getTestSuite().startTest();
	}

}
