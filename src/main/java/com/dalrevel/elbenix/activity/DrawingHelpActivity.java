/*
 * Shows a one-slide help screen through the AppIntro2 flow: init adds the slide, the Done button
 * and the flow animation, and Done is the only control that finishes the screen, because back and
 * next presses are left empty.
 */
package com.dalrevel.elbenix.activity;

import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.fragment.SampleSlide;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

public class DrawingHelpActivity extends AppIntro2 {
	@Override
	public void init(Bundle savedInstanceState) {
		try {
			addSlide(SampleSlide.newInstance(R.layout.k0));
			showDoneButton(true);
			setFlowAnimation();
		} catch(Exception ex){
			// Logging the failure can itself throw, so a second catch falls back to plain error
			// logging with the stack trace.
			try {
				ErrorLogger.logException("DrawingHelpActivity - init", ex, true, true, true);
			} catch(Exception ex2){
				ErrorLogger.logError("DrawingHelpActivity - init", StringUtils.getStackTrace(ex2));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDonePressed() {
		finish();
    }

	@Override
	public void onNextPressed() {}

	@Override
	public void onSlideChanged() {}

	@Override
	public void onBackPressed() {}
}
