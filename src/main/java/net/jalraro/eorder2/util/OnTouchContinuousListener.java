package net.jalraro.eorder2.util;

import android.view.MotionEvent;
import android.view.View;

/*
 * OnTouchContinuousListener
 * 
 * A wrapper for listening OnTouch event continuously, to detect constant pressing.
 * While the view stays pressed, onTouchRepeat is called repeatedly with a slowly
 * shrinking delay; once it is released the delay is reset.
 */

public abstract class OnTouchContinuousListener implements View.OnTouchListener {

	private View mView;
	private final int mInitialRepeatDelay;
	private final int mNormalRepeatDelay;
	private int mIncreasingDelay;

	/**
	 * Initializing default "continuous press" delays in milliseconds:
	 */
	public OnTouchContinuousListener() {
		// Fires 500 ms after the first press, then every 200 ms, shrinking each time.
		mInitialRepeatDelay = 500; 		// at first time wait for half second
		mNormalRepeatDelay = 200;		// after that frequency to counts
		mIncreasingDelay = mNormalRepeatDelay;
	}

	/**
	 * Initializing predetermined "continuous press" delays
	 * 
	 * @param initialRepeatDelay
	 *            First time delay until it begins to repeat (In milliseconds)
	 * @param normalRepeatDelay
	 *            Repeat delay after repeatListener has started (In
	 *            milliseconds)
	 */
	public OnTouchContinuousListener(int initialRepeatDelay, int normalRepeatDelay) {
		this.mInitialRepeatDelay = initialRepeatDelay;
		this.mNormalRepeatDelay = normalRepeatDelay;
		this.mIncreasingDelay = normalRepeatDelay;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			mView = view;
			// Fires once immediately on press, then starts repeating after the initial delay.
			onTouchRepeat(view);
			mView.postDelayed(repeatRunnable, mInitialRepeatDelay);
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			// The delay is reset on release. A cancelled gesture is also stopped, because the
			// runnable finds the view no longer pressed.
			mIncreasingDelay = mNormalRepeatDelay;
			if (mView != null){
				mView.removeCallbacks(repeatRunnable);
			}
		}
		// Returns false so the view still handles the touch and keeps its pressed state, which the
		// runnable checks.
		return false;
	}

	private final Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if (mView.isPressed()) {
				onTouchRepeat(mView);
				// Each repeat cuts the delay by a tenth using integer division, for example 200 →
				// 180 → 162 → 146. Below 10 the cut is 0, so the delay stops shrinking.
				mIncreasingDelay -= mIncreasingDelay / 10;
				mView.postDelayed(repeatRunnable, mIncreasingDelay);
			} else {
				mIncreasingDelay = mNormalRepeatDelay;
			}

		}
	};

	public abstract void onTouchRepeat(View view);
}
