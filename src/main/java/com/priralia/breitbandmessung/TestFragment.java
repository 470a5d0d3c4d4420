/*
 * Draws a speedometer-like display: a layered image in the "speedo" view is shifted sideways, and
 * its bar layer is filled according to a logarithmic mapping of a value, clamped to 0..500, onto
 * pixel width. setCurrentView must run first, because it binds the views and drawables that every
 * later call uses. setTargetValue starts an ObjectAnimator that drives the "speed" property
 * (setSpeed) from the current value to the target over at most 5000 ms. Each frame reaches
 * updateAnimation through onAnimationUpdate. setLegend and setupPing swap in other layered
 * drawables, so later frames measure against the new scale.
 */
package com.priralia.breitbandmessung;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.text.DecimalFormat;

/**
 * TestFragment is the base fragment for the speedtest screens
 * implements the animation of the speedo display
 *
 */
public class TestFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

	/*
	 * Rotation Animation
	 */
	private ImageView mRotateCircle = null;

	/**
	 * Animation Controls
	 */
	private static final DecelerateInterpolator decInterpolator = new DecelerateInterpolator();
	/**
	 * Last value passed to setTargetValue; a change restarts the animation.
	 */
	private float _targetValue = 0;
	/**
	 * Kept current by the animator through setSpeed, so the next animation starts where the
	 * display stopped.
	 */
	private float _currentValue = 0;
	/**
	 * Mapped width at full scale (500), used to normalize the bar level; computed once in
	 * setCurrentView.
	 */
	private int _maxWidth = 0;
	/**
	 * Static, so the format is shared by every instance of this fragment and its subclasses.
	 */
	static DecimalFormat df = new DecimalFormat("0");

	private View _currentView;
    private ImageView _speedo;
    private TextView _textViewDisplay;
    /**
     * Pixels subtracted from the scale width in the log mapping; setCurrentView overwrites the
     * default.
     */
    private int _maulus = 76;
    /**
     * The speedo's left margin is half this width minus the mapped offset of the value.
     */
    private int _screenWidth = 0;

	private Drawable _scale;
	private Drawable _bar;
	private Drawable _legend;


	/**
	 * Replaces the static format, which affects every TestFragment, not only this one.
	 */
	public void setDecimalView(DecimalFormat dfnew) {
		df = dfnew;
	}

	private ObjectAnimator _anim;

	/**
	 * Called reflectively by the ObjectAnimator through the property name "speed", so the name
	 * must match the string passed to ofFloat.
	 */
	public void setSpeed(float speed) {
		_currentValue = speed;
	}

	public View getCurrentView() {
		return _currentView;
	}

	/**
	 * Expects the speedo drawable to be a LayerDrawable with at least three layers, and resets
	 * both values to 0 for the new view.
	 */
	public void setCurrentView(View val, int maulus) {
		_currentView = val;

		_currentValue = 0;

		_maulus = maulus;
		_targetValue = 0;
		_speedo = (ImageView) _currentView.findViewById(R.id.speedo);

		LayerDrawable ld = (LayerDrawable) _speedo.getDrawable();
		_scale = ld.getDrawable(0); //Mein Straßenstück (mit Mitte=.42 und Startpunkt=0.037)
		_bar = ld.getDrawable(1); //Gradienten Hintergrund (mit Intro und Outro)
		_bar.setLevel(0);
		_legend = ld.getDrawable(2); //Rote Linie

		int screenWidth = _scale.getIntrinsicWidth();
		// Example: scale width 1000 with maulus 76 gives 924 * log10(501)/log10(500) ≈ 924.3, so
		// 924.
		_maxWidth = getWidthByLogValue(screenWidth, 500, 500);

		_textViewDisplay = (TextView) _currentView.findViewById(R.id.textViewDisplayValue);

		// The ping screen hides the value until startAnimation shows it again.
		if (this instanceof PingTab)
		{
			TextView tv = (TextView) _currentView.findViewById(R.id.textView20);
			tv.setText(R.string.test_prepare);

			_textViewDisplay.setVisibility(View.GONE);
			_currentView.findViewById(R.id.textView19).setVisibility(View.GONE);
		}

		// Cancels a leftover animator so that it stops updating after the view is rebound.
		if (_anim != null)
		{
			if (_anim.isRunning() || _anim.isStarted()) {
				_anim.cancel();
			}
			_anim = null;
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		_screenWidth = display.getWidth(); 

		// Runs only if the layout has imageView2: a full linear turn every 3 s around its center,
		// repeating forever.
		if ((mRotateCircle = (ImageView) _currentView.findViewById(R.id.imageView2)) != null)
		{
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(3000);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());

			mRotateCircle.startAnimation(rotate);
		}
	}

	/**
	 * Setting the same value leaves any running animation untouched.
	 */
	public void setTargetValue(float val) { //Mbit/s, z.B. 88Mbit/s

		if (val != _targetValue) {
			_targetValue = val;
			startAnimation();
		}
	}

	public float getTargetValue() {
		return _targetValue;
	}

	public void startAnimation() {

		if (this instanceof PingTab) //neuer screen, anderer text
		{
			TextView tv = (TextView) getCurrentView().findViewById(R.id.textView20);
			tv.setText(R.string.test_ping);

			_textViewDisplay.setVisibility(View.VISIBLE);
			getCurrentView().findViewById(R.id.textView19).setVisibility(View.VISIBLE);
		}

		float prog = 0;

		if (_anim != null) {

			//laeuft noch?
			if (_anim.isRunning() || _anim.isStarted()) {
				// Elapsed time of the interrupted animation; the new duration is 5000 minus it, so
				// retargeting does not extend the total. Example: interrupted at 1200 ms, the new
				// animation runs 3800 ms.
				prog = (float) _anim.getCurrentPlayTime();
				_anim.cancel();
			}
			_anim = null;
		}
		float from = _currentValue;
		float ziel = _targetValue;

		// Clamps so the duration stays at least 1 ms.
		if ((prog) >= 5000)
			prog = 4999f;

		_anim = ObjectAnimator.ofFloat(this, "speed", from, ziel);

		_anim.setDuration(5000 - (int) prog);
		_anim.setInterpolator(decInterpolator);
		_anim.addUpdateListener(this);
		_anim.start();
	}

	/**
	 * Maps val to a pixel offset, fills the bar across the part of the scale after the intro, and
	 * shifts the image. Example: width 1000 gives maulus 37, xmove about 370 and xLeert about
	 * 9630; at half of _maxWidth the level is about 4815 of 10000.
	 */
	public void updateAnimation(float val) {

		int screenWidth = _scale.getIntrinsicWidth();

		int left = getWidthByLogValue(screenWidth, val, 500);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		int maulus = (int) (_scale.getIntrinsicWidth() * 0.037074148296592);
		int xmove = (int) (10000 * (1f / _scale.getIntrinsicWidth() * maulus));
		int xLeert =10000 - xmove;

		_bar.setLevel((int) ((1f / _maxWidth * left) * xLeert));

		// The image point at x = left lands at the horizontal screen center, so the scale slides
		// under a fixed center.
		rlp.setMargins(_screenWidth/2 - left, 70, 0, 0);
		_speedo.setLayoutParams(rlp);

		_speedo.invalidate();

		_textViewDisplay.setText(String.valueOf(df.format(val)));
	}

	/**
	 * Same mapping, using the maulus given to setCurrentView.
	 */
	public int getWidthByLogValue(int scrWidth, double actValue, double maxValue) {
		return getWidthByLogValue(_maulus, scrWidth, actValue, maxValue);
	}

	/**
	 * Clamps actValue to [0, maxValue], then returns (scrWidth - maulus) * log10(v + 1) /
	 * log10(maxValue). Example: 49 of 500 at width 1000 with maulus 76 gives 924 * 1.699 / 2.699 ≈
	 * 581.
	 */
	static int getWidthByLogValue(int maulus, int scrWidth, double actValue, double maxValue) {
		double leftOber = actValue;
		if (actValue > maxValue)
			leftOber = maxValue;
		else if (actValue < 0)
			leftOber = 0;		
		
		double prozent = Math.log10(leftOber + 1) / Math.log10(maxValue);
		
		double myMaulus =scrWidth - maulus;		
		return (int)(myMaulus * prozent);
	}	

	/**
	 * Null or empty input is shown as "-".
	 */
	public void setMaxMobile(String max) {

		if (max == null || max.length()<=0)
			max = "-";
		
		TextView tv = (TextView) getCurrentView().findViewById(R.id.bottomLabelMin);
		tv.setText(getResources().getString(R.string.test_label_soll_ges_max));
		tv = (TextView) getCurrentView().findViewById(R.id.bottomValueMin);
		tv.setText(max);
	}

	/**
	 * Loads test_updown and insets layer 2 from the left to posMin's position and from the right
	 * so that it ends at posMax's position. The drawable needs a fourth layer, and _speedo must
	 * already be bound. Both 0 gives a left inset of 0, since log10(1) is 0.
	 */
	public void setLegend(float posMin, float posMax) {

		LayerDrawable ld =  (LayerDrawable) this.getResources().getDrawable(R.drawable.test_updown);

		_scale = ld.getDrawable(0); //Mein Straßenstück (mit Mitte=.42 und Startpunkt=0.037)
		_bar = ld.getDrawable(1); //Gradienten Hintergrund (mit Intro und Outro)		
		_legend = ld.getDrawable(2); //Rote Linie

		// About 3.7% of the scale width, used here in place of _maulus.
		int maulus = (int)(_scale.getIntrinsicWidth() * 0.037074148296592);
		int screenWidth = _scale.getIntrinsicWidth();
		
		int startPosMin = getWidthByLogValue(maulus,screenWidth, posMin, 500);
		int startPosMax = getWidthByLogValue(maulus,screenWidth, posMax, 500);

		int absEnd = getWidthByLogValue(maulus,screenWidth, 500, 500);

		ld.setLayerInset(2, startPosMin, (int)(_scale.getIntrinsicHeight()*0.714285714285715), absEnd-startPosMax +maulus, 0);
		ld.setLayerInset(1, 0,0,0,(int)(_scale.getIntrinsicHeight()*0.42857142858));
		ld.setLayerInset(3, 0,(int)(_scale.getIntrinsicHeight()*-0.220779220779221), (int)(_scale.getIntrinsicWidth()*0.037074148296592),0);
		_speedo.setPadding(0,(int)(_scale.getIntrinsicHeight()*0.220779220779221),0,0);//missbrauch

		_speedo.setImageDrawable(ld);
		_speedo.invalidate();
	}

	/**
	 * INVISIBLE rather than GONE, so the three labels keep their layout space.
	 */
	public void removeLegend() {
		TextView tv = (TextView) getCurrentView().findViewById(R.id.bottomTitle);
		tv.setVisibility(View.INVISIBLE);
		tv = (TextView) getCurrentView().findViewById(R.id.bottomLabelMin);
		tv.setVisibility(View.INVISIBLE);
		tv = (TextView) getCurrentView().findViewById(R.id.bottomValueMin);
		tv.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Layer 2 is raised by a fraction of the scale height, and the view padding adds the same
	 * amount back on top. The left margin is half the display width, which matches value 0 in
	 * updateAnimation.
	 */
	public void setupPing() {

		LayerDrawable ld =  (LayerDrawable) this.getResources().getDrawable(R.drawable.test_ping);
		_scale = ld.getDrawable(0); //Mein Straßenstück (mit Mitte=.42 und Startpunkt=0.037)
		_bar = ld.getDrawable(1); //Gradienten Hintergrund (mit Intro und Outro)

		ld.setLayerInset(2, 0, (int)(_scale.getIntrinsicHeight()*-0.3863636363636376), (int)(_scale.getIntrinsicWidth()*0.037074148296592), 0);

		//direkt einstellen

		Display display = getActivity().getWindowManager().getDefaultDisplay();

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(display.getWidth()/2, 70, 0, 0);
        _speedo.setLayoutParams(rlp);

		_speedo.setImageDrawable(ld);
		_speedo.setPadding(0,(int)(_scale.getIntrinsicHeight()*0.3863636363636376),0,0);//missbrauch

		_speedo.invalidate();
	}

	/**
	 * The animated value is a Float because the animator was built with ofFloat.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {

		float value = (Float) animation.getAnimatedValue();
		updateAnimation(value);
	}

}
