/*
 * Shows a running speed test across four pager tabs (ping, download, upload, details) and a header
 * with the three results. Messages delivered to mainHandler, identified by an integer type, drive
 * the screen: they switch tabs, hand number formats and live samples to the tab fragments, collect
 * download and upload samples into history lists and write final averages into the header.
 * onResume rebuilds the stored questionnaire on the mobile path, or clears the stored fixed-path
 * answers, and pushes plan or speed-class data into WrapperKlasse's static setters. Pausing
 * cancels the test and finishes the activity, and message type 99 posts an error result and shows
 * a dialog that also finishes it.
 */
package com.priralia.breitbandmessung.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.priralia.breitbandmessung.DetailTab;
import com.priralia.breitbandmessung.DownloadTab;
import com.priralia.breitbandmessung.FocusedFragment;
import com.priralia.breitbandmessung.PingTab;
import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.UploadTab;
import com.priralia.breitbandmessung.adapter.GenericPageAdapter;
import com.priralia.breitbandmessung.models.Questionnaire;
import com.priralia.breitbandmessung.models.SelectOperator;
import com.priralia.breitbandmessung.models.SelectPlan;
import com.priralia.breitbandmessung.models.SelectSpeed;
import com.priralia.libdata.LibData;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.HandlerMessage;
import com.priralia.speedtest.WrapperKlasse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TestActivity extends FragmentActivity implements View.OnClickListener
{
	private static final String      TAG                   = "TestActivity";

	/**
	 * Throughput shows two decimals, e.g. 12.3 becomes "12.30"; ping shows none, e.g. 23.6 becomes
	 * "24".
	 */
	private static final DecimalFormat df                      = new DecimalFormat("0.00");
	private static final DecimalFormat dfPing                  = new DecimalFormat("0");

	public static final int    ANIMATION_DURATION = 2000;

	private WrapperKlasse _TestSuite;

	private TextView TextViewPing;
	private TextView TextViewDownload;
	private TextView TextViewUpload;

	private Tool mTool = new Tool();


	private GenericPageAdapter viewpageradapter;
	private ViewPager mPager;

	private PingTab     pingFrag;
	private DownloadTab downloadFrag;
	private UploadTab   uploadFrag;


	/**
	 * Raised only by message type 25 and cleared on every resume; while it is false the back key
	 * does nothing.
	 */
	private boolean activate_back_button;

	/**
	 * Stays null until message type 19 assigns a fresh list, so samples can only be added after
	 * that message.
	 */
	private List<Double> _downloadHistory;

	public List<Double> getDownloadHistory()
	{
		return _downloadHistory;
	}

	public void setDownloadHistory(final List<Double> val)
	{
		_downloadHistory = val;
	}

	public void addToDownloadHistory(final double val)
	{
		getDownloadHistory().add( val );
	}


	private List<Double> _uploadHistory;

	public List<Double> getUploadHistory()
	{
		return _uploadHistory;
	}

	public void setUploadHistory(final List<Double> val)
	{
		_uploadHistory = val;
	}

	public void addToUploadHistory(final double val)
	{
		getUploadHistory().add( val );
	}

	public WrapperKlasse getTestSuite()
	{
		return _TestSuite;
	}

	public void setTestSuite(final WrapperKlasse val)
	{
		_TestSuite = val;
	}

	public void setPing(final double val)
	{

		// Zero or negative values show "-", which onCreate relies on to blank the header before
		// any result arrives.
		if (val > 0)
		{
			TextViewPing.setText(getResources().getString(R.string.tab_ping_title, dfPing.format(val)));
		}
		else
		{
			TextViewPing.setText("-");
		}

	}

	public void setDownload(final double val)
	{

		if (val > 0)
		{
			TextViewDownload.setText(getResources().getString(R.string.tab_download_title, df.format(val)));
		}
		else
		{
			TextViewDownload.setText("-");
		}

	}

	public void setUpload(final double val)
	{

		if (val > 0)
		{
			TextViewUpload.setText(getResources().getString(R.string.tab_upload_title, df.format(val)));
		}
		else
		{
			TextViewUpload.setText("-");
		}

	}

	/**
	 * Highlights the tab at the given position
	 *
	 * @param val tab position (0 ping, 1 download, 2 upload, 3 details)
	 */
	private void highlight(int val)
	{

		LinearLayout pingWrap     = findViewById(R.id.pingWrap);
		LinearLayout downloadWrap = findViewById(R.id.downloadWrap);
		LinearLayout uploadWrap   = findViewById(R.id.uploadWrap);
		LinearLayout detailWrap   = findViewById(R.id.detailWrap);

		// Clearing all four first leaves at most one tab coloured; a value outside 0 to 3 leaves
		// all four transparent.
		pingWrap.setBackgroundColor(Color.TRANSPARENT);
		downloadWrap.setBackgroundColor(Color.TRANSPARENT);
		uploadWrap.setBackgroundColor(Color.TRANSPARENT);
		detailWrap.setBackgroundColor(Color.TRANSPARENT);

		switch (val)
		{
			case 0:
				pingWrap.setBackgroundColor(
						ContextCompat.getColor(getApplicationContext(), R.color.breitbandmessung_tabColorActive));
				break;
			case 1:
				downloadWrap.setBackgroundColor(
						ContextCompat.getColor(getApplicationContext(), R.color.breitbandmessung_tabColorActive));
				break;
			case 2:
				uploadWrap.setBackgroundColor(
						ContextCompat.getColor(getApplicationContext(), R.color.breitbandmessung_tabColorActive));
				break;
			case 3:
				detailWrap.setBackgroundColor(
						ContextCompat.getColor(getApplicationContext(), R.color.breitbandmessung_tabColorActive));
				break;

		}

	}

	/**
	 * Provides the message handler
	 *
	 * @return a message handler
	 */
	public Handler getMainHandler()
	{
		return mainHandler;
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * messages are handled on that thread and may touch views.
	 */
	private Handler mainHandler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{

			// Every message must carry a HandlerMessage in obj; the cast fails otherwise.
			HandlerMessage message = (HandlerMessage) msg.obj;

			// Builds the pager if needed, then takes the first three fragments by position, so the
			// casts depend on the order set in initTest.
			if (viewpageradapter == null)
			{
				initTest();
			}

			if (pingFrag == null)
			{
				pingFrag = (PingTab) viewpageradapter.getItem(0);
			}

			if (downloadFrag == null)
			{
				downloadFrag = (DownloadTab) viewpageradapter.getItem(1);
			}

			if (uploadFrag == null)
			{
				uploadFrag = (UploadTab) viewpageradapter.getItem(2);
			}

			// Types 5, 20 and 23 set number formats, 6 shows the running ping, 7, 8 and 9 write
			// final averages, 19 and 22 start a new phase, 21 and 24 carry live samples, 25
			// enables the back key and 99 reports an error.
			switch (message.type)
			{
				case 5:
					pingFrag.setDecimalView(dfPing);
					break;
				case 6:
					if (pingFrag != null)
					{
						double val = WrapperKlasse.getAvgTimeRtt();
						pingFrag.setTargetValue((float) val);
						highlight(0);
					}
					break;
				case 7:
					double fPingMs = WrapperKlasse.getAvgTimeRtt();
					setPing(fPingMs);
					break;
				case 8:
					// The average is divided by 1,000,000 before display, e.g. 48,500,000 becomes
					// 48.5 and shows as "48.50".
					setDownload(((double) WrapperKlasse.getAvgDown()) / 1000000);
					break;
				case 9:
					setUpload(((double) WrapperKlasse.getAvgUp()) / 1000000);
					// The upload result closes the run, so the pager moves on to the details tab.
					mPager.setCurrentItem(3);
					highlight(3);
					break;
				case 19 :
					// Each download phase replaces the history with an empty list, dropping
					// samples from any earlier phase.
					setDownloadHistory( new ArrayList<Double>() );
					mPager.setCurrentItem(1);
					highlight(1);
					break;
				case 20:
					downloadFrag.setDecimalView(df);
					break;
				case 21:
					if (downloadFrag != null)
					{
						// The live sample is both recorded in the history and handed to the tab as
						// its new target value.
						double val = message.doubVal;
						addToDownloadHistory( val );
						downloadFrag.setTargetValue((float) val);
					}
					break;
				case 22 :
					setUploadHistory( new ArrayList<Double>() );
					mPager.setCurrentItem(2);
					highlight(2);
					break;
				case 23:
					uploadFrag.setDecimalView(df);
					break;
				case 24:
					if (uploadFrag != null)
					{
						double val = message.doubVal;
						addToUploadHistory( val );
						uploadFrag.setTargetValue((float) val);
					}
					break;
				case 25:
					activate_back_button = true;
					break;

				case 99:

					// Marks the result as unavailable with error code 7 on the static LibData.res
					// before posting it, then stops the test and its listener.
					LibData libData = WrapperKlasse.getLibData();
					LibData.res.system_availability = 0;
					LibData.res.error_code = 7;
					WrapperKlasse.setLibData( libData );

					WrapperKlasse.postData();

					WrapperKlasse.cancelTest();
					WrapperKlasse.cancelListener();

					AlertDialog.Builder builder1 = new AlertDialog.Builder(TestActivity.this);
					// The dialog's only button closes it and finishes the activity, ending the
					// run.
					builder1.setMessage(getResources().getString(R.string.test_error, message.message))
							.setTitle("Breitbandmessung - Error").setIcon(R.mipmap.ic_launcher).setPositiveButton("Ok",
							new DialogInterface.OnClickListener()
							{
								@Override public void onClick(
										DialogInterface dialog,
										int id){
									dialog.cancel();
									finish();
								}
							});

					AlertDialog alert1 = builder1.create();
					alert1.show();

					break;

			}
		}
	};


	@Override public void onBackPressed()
	{

		// Opens the home screen only once message type 25 has arrived; this activity is not
		// finished here, but onPause finishes it when the home screen covers it.
		if( activate_back_button )
		{

			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);

		}


	}


	@Override public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_test);

		// initTest must come before setPing and the others, since it assigns the header text views
		// they write to.
		initTest();

		setPing(0);
		setDownload(0);
		setUpload(0);


	}


	@Override protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, such as another activity opening or the screen turning off, cancels the test
		// and closes the screen, so a run never resumes.
		WrapperKlasse.cancelTest();
		WrapperKlasse.cancelListener();
		WrapperKlasse.setLc(true);
		finish();
	}


	@Override protected void onResume()
	{

		// Set first because the preferences below are read through WrapperKlasse.getCtx.
		WrapperKlasse.setCtx(this);

		activate_back_button = false;

		Intent intent = getIntent();

		if (intent != null)
		{
			SharedPreferences sharedPrefs = WrapperKlasse.getCtx().getSharedPreferences("preferences", MODE_PRIVATE);
			// Defaults to the mobile path when the extra is absent.
			boolean           useMobile   = intent.getBooleanExtra("mobile", true);

			Questionnaire objQuestionnaire = new Questionnaire();
			SelectPlan    objPlan          = null;

			if (useMobile)
			{

				// Operator, speed and plan are stored as strings under the mobile keys and rebuilt
				// by mTool.getObject; a missing key is passed as "".
				objQuestionnaire.setOperator((SelectOperator) mTool
						.getObject(sharedPrefs.getString("oOperator_mobile", ""), SelectOperator.class));
				objQuestionnaire.setSpeed((SelectSpeed) mTool
						.getObject(sharedPrefs.getString("oSpeed_mobile", ""), SelectSpeed.class));
				objQuestionnaire.setPlan(
						(SelectPlan) mTool.getObject(sharedPrefs.getString("oPlan_mobile", ""), SelectPlan.class));
				objQuestionnaire.setSatisfaction(sharedPrefs.getInt("nSatisfaction_mobile", 0));
				objQuestionnaire.setSpeedStepDown(sharedPrefs.getInt("nSpeedStepDown_mobile", 0));
				objPlan = objQuestionnaire.getPlan();

			}
			else
			{
				// On the fixed path the stored answers are removed and objPlan stays null, so the
				// no-plan branch below runs with a fresh questionnaire.
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.remove("oOperator_fixed");
				editor.remove("oSpeed_fixed");
				editor.remove("oPlan_fixed");
				editor.remove("nSatisfaction_fixed");
				editor.remove("nSpeedStepDown_fixed");
				editor.apply();
			}

			// With a plan, its numbers are turned into strings by concatenation and
			// PlanAdditionalData is "1"; without one, placeholders are used and it is "2".
			if (objPlan != null)
			{
				WrapperKlasse.setPlanId(objPlan.plan_id);
				WrapperKlasse.setPlanName(objPlan.plan_name);
				WrapperKlasse.setPlanCompany(objPlan.plan_operator);
				WrapperKlasse.setPlanCompanyId(objPlan.plan_operator_id);
				WrapperKlasse.setPlanDownloadMin(objPlan.plan_dl_min + "");
				WrapperKlasse.setPlanDownloadAvg(objPlan.plan_dl_norm + "");
				WrapperKlasse.setPlanDownloadMax(objPlan.plan_dl_max + "");
				WrapperKlasse.setPlanUploadMin(objPlan.plan_ul_min + "");
				WrapperKlasse.setPlanUploadAvg(objPlan.plan_ul_norm + "");
				WrapperKlasse.setPlanUploadMax(objPlan.plan_ul_max + "");
				WrapperKlasse.setPlanAdditionalData("1");

				// The user speed is taken from the plan's download maximum.
				WrapperKlasse.setUserSpeed(objPlan.plan_dl_max);
				WrapperKlasse.setUserPlan(objPlan.plan_id);
				// Assumes a stored plan comes with a stored operator, unlike the no-plan branch,
				// which checks for null.
				WrapperKlasse.setUserProvider(objQuestionnaire.getOperator().app_provider);
				WrapperKlasse.setUserNssd(objQuestionnaire.getSpeedStepDown());
				WrapperKlasse.setUserSatisfaction(objQuestionnaire.getSatisfaction());
			}
			else
			{
				WrapperKlasse.setPlanId(0);
				WrapperKlasse.setPlanName("-");
				WrapperKlasse.setPlanCompany("-");
				WrapperKlasse.setPlanCompanyId(0);
				WrapperKlasse.setPlanDownloadMin("0");
				WrapperKlasse.setPlanDownloadAvg("0");
				WrapperKlasse.setPlanDownloadMax("0");
				WrapperKlasse.setPlanUploadMin("0");
				WrapperKlasse.setPlanUploadAvg("0");
				WrapperKlasse.setPlanUploadMax("0");
				WrapperKlasse.setPlanAdditionalData("2");
				// A speed class chosen instead of a plan is the download maximum and the user speed.
				SelectSpeed objSpeed = objQuestionnaire.getSpeed();
				WrapperKlasse.setDownloadMax(objSpeed != null ? objSpeed.app_speedclass + "" : "0");

				WrapperKlasse.setUserSpeed(objSpeed != null ? objSpeed.app_speedclass : 0);
				WrapperKlasse.setUserPlan(0);
				WrapperKlasse.setUserProvider(objQuestionnaire.getOperator() != null ? objQuestionnaire.getOperator().app_provider : "-");
				// On the fixed path the questionnaire was never filled, so these are its defaults.
				WrapperKlasse.setUserNssd(objQuestionnaire.getSpeedStepDown());
				WrapperKlasse.setUserSatisfaction(objQuestionnaire.getSatisfaction());
			}

			// Type is "2" for mobile and "1" for fixed; the version falls back to -1, so a
			// never-stored mobile version is sent as "-1".
			WrapperKlasse.setPlanDBType(useMobile ? "2" : "1");
			WrapperKlasse.setPlanDBVersion(
					sharedPrefs.getInt("remoteDatabaseVersion_" + (useMobile ? "mobile" : "fixed"), -1) + "");

			mTool.printOutput("===============================================");
			mTool.printOutput("getPlanId:                " + WrapperKlasse.getPlanId());
			mTool.printOutput("getPlanName:              " + WrapperKlasse.getPlanName());
			mTool.printOutput("getPlanCompany:           " + WrapperKlasse.getPlanCompany());
			mTool.printOutput("getPlanCompanyId:         " + WrapperKlasse.getPlanCompanyId());
			mTool.printOutput("getPlanDownloadMin:       " + WrapperKlasse.getPlanDownloadMin());
			mTool.printOutput("getPlanDownloadAvg:       " + WrapperKlasse.getPlanDownloadAvg());
			mTool.printOutput("getPlanDownloadMax:       " + WrapperKlasse.getPlanDownloadMax());
			mTool.printOutput("getPlanUploadMin:         " + WrapperKlasse.getPlanUploadMin());
			mTool.printOutput("getPlanUploadAvg:         " + WrapperKlasse.getPlanUploadAvg());
			mTool.printOutput("getPlanUploadMax:         " + WrapperKlasse.getPlanUploadMax());
			mTool.printOutput("getPlanAdditionalData:    " + WrapperKlasse.getPlanAdditionalData());
			mTool.printOutput("===============================================");
			mTool.printOutput("getPlanDBVersion:         " + WrapperKlasse.getPlanDBVersion());
			mTool.printOutput("getPlanDBType:            " + WrapperKlasse.getPlanDBType());
			mTool.printOutput("getUserProvider:          " + WrapperKlasse.getUserProvider());
			// Logs the plan's download maximum when a plan id is set, otherwise the speed-class
			// maximum set in the no-plan branch.
			mTool.printOutput("getSpeed:                 " + (WrapperKlasse.getPlanId() != 0
					? WrapperKlasse.getPlanDownloadMax()
					: WrapperKlasse.getDownloadMax()));
			mTool.printOutput("getUserNssd:              " + WrapperKlasse.getUserNssd());
			mTool.printOutput("getUserSatisfaction:      " + WrapperKlasse.getUserSatisfaction());
			mTool.printOutput(
					"getMobile:                " + useMobile + " " + (useMobile ? "(mobile)" : "(fixed)"));
			mTool.printOutput("===============================================");
		}

		// The base onResume runs only after all test parameters are set up.
		super.onResume();
	}

	/**
	 * Initialise the test with the view pager and fragments
	 */
	public void initTest()
	{

		// The list order fixes the pager positions that the handler's casts, setCurrentItem calls
		// and highlight indices rely on.
		ArrayList<Fragment> mFragments = new ArrayList<>();
		mFragments.add(new PingTab());
		mFragments.add(new DownloadTab());
		mFragments.add(new UploadTab());
		mFragments.add(new DetailTab());

		mPager = findViewById(R.id.viewpager);

		FragmentManager mFm = getSupportFragmentManager();

		ArrayList<String> pageTitles = new ArrayList<>();
		pageTitles.add(getString(R.string.accessibility_page_ping));
		pageTitles.add(getString(R.string.accessibility_page_download));
		pageTitles.add(getString(R.string.accessibility_page_upload));
		pageTitles.add(getString(R.string.accessibility_page_details));

		viewpageradapter = new GenericPageAdapter(mFm, mFragments, pageTitles);
		mPager.setAdapter(viewpageradapter);
		mPager.setCurrentItem(0);

		TextViewPing = findViewById(R.id.valPing);
		TextViewDownload = findViewById(R.id.valDownload);
		TextViewUpload = findViewById(R.id.valUpload);

		// The listener field is initialised when the activity is constructed, so it is already
		// non-null here.
		mPager.addOnPageChangeListener(listener);

	}

	private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
	{

		@Override public void onPageScrolled(int i, float v, int i1)
		{

		}

		@Override public void onPageScrollStateChanged(int i)
		{

		}

		@Override public void onPageSelected(int pageNumber)
		{
			Fragment view = viewpageradapter.getItem(pageNumber);

			// Fragments implementing FocusedFragment are told each time their page is selected.
			if (view instanceof FocusedFragment)
			{
				((FocusedFragment) view).onDisplayView();
			}

			AccessibilityManager
					mAccessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

			// When accessibility is on, the selected page's title is announced, since a page
			// change gives no spoken cue otherwise.
			if (mAccessibilityManager.isEnabled())
			{
				AccessibilityEvent event = AccessibilityEvent.obtain();
				event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
				event.getText().add(viewpageradapter.getPageTitle(pageNumber));
				mAccessibilityManager.sendAccessibilityEvent(event);
			}

		}
	};

	/**
	 * Called after the test is complete, returns to the home view
	 */
	public void finishTest(String id)
	{


		// The extra fromTest set to 1 tells HomeActivity the user is returning from a test; this
		// screen then finishes so back does not reach it.
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("com.priralia.breitbandmessung.fromTest", 1);
		startActivity(intent);
		finish();

	}


	@Override public void onClick(View v)
	{

	}

}
