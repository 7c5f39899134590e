/*
 * Runs a five-slide AppIntro2 introduction and, when Done is pressed, records in the database that
 * the intro was completed before closing. Back presses are ignored, so Done is the only control
 * that leaves the screen.
 */
package com.dalrevel.elbenix.activity;

import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.fragment.SampleSlide;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

public class MainIntroActivity extends AppIntro2 {
	private DBAdapter dbAdapter;

	@Override
	public void init(Bundle savedInstanceState) {
		try {
			addSlide(SampleSlide.newInstance(R.layout.b0));
			addSlide(SampleSlide.newInstance(R.layout.c0));
			addSlide(SampleSlide.newInstance(R.layout.d0));
			addSlide(SampleSlide.newInstance(R.layout.e0));
			addSlide(SampleSlide.newInstance(R.layout.f0));
			showDoneButton(true);
			setFlowAnimation();
		} catch(Exception ex){
			try {
				ErrorLogger.logException("MainIntroActivity - init", ex, true, true, true);
			} catch(Exception ex2){
				ErrorLogger.logError("MainIntroActivity - init", StringUtils.getStackTrace(ex2));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dbAdapter is only created once Done has been pressed; otherwise close() meets a null
		// field and the empty catch absorbs the exception.
		try {
			dbAdapter.close();
		} catch(Exception ex){}
	}

	@Override
	public void onDonePressed() {
        //Record that the intro was completed.
		try {
			dbAdapter = new DBAdapter();
			// When the update returns zero or less, a new application data row is inserted with
			// the completed flag set instead.
			if (dbAdapter.updateApplicationIntroCompleted(true) <= 0) {
				dbAdapter.insertApplicationData(true);
			}
		} catch(Exception ex){
			ErrorLogger.logError("MainIntroActivity - onDonePressed", StringUtils.getStackTrace(ex));
		}
        // finish() runs even when the database write failed, so the intro still closes.
        finish();
    }

	@Override
	public void onNextPressed() {}

	@Override
	public void onSlideChanged() {}

	@Override
	public void onBackPressed() {}
}
