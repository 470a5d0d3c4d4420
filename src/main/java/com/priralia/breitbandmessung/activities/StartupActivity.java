/*
 * Shows a splash layout and, on the first resume, starts a worker thread that sets up shared
 * WrapperKlasse state, runs its start-up calls, then leaves for the home screen. While the worker
 * runs, the UI thread animates the second layer of the preloader image from level 0 toward 9900
 * over 2000 ms. The static pressedBack flag, raised by the back key, makes goHome finish without
 * opening HomeActivity.
 */
package com.priralia.breitbandmessung.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.nineoldandroids.animation.ValueAnimator;
import com.priralia.breitbandmessung.R;
import com.priralia.speedtest.WrapperKlasse;

import java.util.ArrayList;

public class StartupActivity extends FragmentActivity implements Runnable
{

	public ImageView progressView;
	private Drawable progressBar;
	private LayerDrawable progresslayers;
	private ValueAnimator progressAnim;
	private Thread thread;
	/**
	 * Static, so every instance shares it; onResume clears it and goHome reads it from the worker
	 * thread.
	 */
	public static boolean pressedBack = false;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_startup);
	}

	@Override protected void onResume()
	{
		super.onResume();
		pressedBack = false;
		// The initialisation runs once per splash; a later resume finds it running or done.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override public void onBackPressed()
	{
		pressedBack = true;
		finish();
	}

	@Override public void run()
	{

		// Gives the worker thread its own message queue so code on it that needs a Looper can run;
		// Looper.loop at the end then blocks and serves that queue.
		Looper.prepare();

		WrapperKlasse.setCtx(getApplicationContext());
		WrapperKlasse.setErrorList(new ArrayList<String>());

		// The animation touches views, so it is posted to the UI thread instead of being started
		// from the worker.
		runOnUiThread(new Runnable()
		{

			@Override public void run()
			{
				animateProgressFromTo(0, 99, 2000);
			}

		});

		WrapperKlasse.uid = android.os.Process.myUid();

		WrapperKlasse.initStart();
		WrapperKlasse.getStatus();
		WrapperKlasse.startPre();

		goHome();

		Looper.loop();

	}

	public void animateProgressFromTo(int valFrom, final int valTo, int valDuration)
	{
		if (progressView == null)
		{
			progressView = findViewById(R.id.preloader);
		}

		if (progresslayers == null)
		{
			progresslayers = (LayerDrawable) progressView.getDrawable();
		}

		if (progressBar == null)
		{
			progressBar = progresslayers.getDrawable(1);
		}

		// Drawable levels span 0 to 10000, so percentages are scaled by 100: 99 becomes 9900.
		progressBar.setLevel(valFrom * 100);

		if (progressAnim == null)
		{
			progressAnim = ValueAnimator.ofInt(valFrom * 100, valTo * 100);
			progressAnim.setDuration(valDuration);
			progressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{

				@Override public void onAnimationUpdate(ValueAnimator animation)
				{
					Integer nValue = (Integer) animation.getAnimatedValue();
					progressBar.setLevel(nValue);
				}
			});
		}
		else
		{
			// A reused animator only gets a new end value, scaled like the first, and continues
			// from where it stands.
			progressAnim.setIntValues(valTo * 100);
		}

		if (!progressAnim.isStarted())
		{
			progressAnim.start();
		}

	}

	public void goHome()
	{
		if (!pressedBack)
		{
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			finish();
		}
	}
}
