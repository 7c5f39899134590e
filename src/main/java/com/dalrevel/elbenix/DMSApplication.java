package com.dalrevel.elbenix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.dalrevel.elbenix.caramel.AdScheduler;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

/**
 * Application singleton that also watches every activity's lifecycle, so the single ad scheduler
 * can be pointed at whichever activity is currently starting, and a destroyed one's pending ad
 * show taken off.
 */
public class DMSApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
	private static DMSApplication instance;
	private boolean mIABIsSetup = false;

	private String mSKUUnit = "unlock_full_version";
	private boolean first = true;
	private AdScheduler caramelIntegration;


	public static DMSApplication getInstance() {
		return instance;
	}
	public boolean getIABIsSetup() {
		return mIABIsSetup;
	}
	public String getSKUUnit() {
		return this.mSKUUnit;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
		// Set only here, so getInstance returns null until the application's onCreate has run.
		instance = this;
		try{	
			ErrorLogger.initLogRoller();
		} catch(Exception ex){
			ErrorLogger.logError("DMSApplication - onCreate - initLogRoller", StringUtils.getStackTrace(ex));
		}
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
		// Set up the integration once, with the first created activity.
		if(first){
			caramelIntegration = new AdScheduler(activity);
			// Later activities reuse this scheduler and only swap its context in
			// onActivityStarted. An activity's onCreate always precedes its onStart, so the
			// scheduler exists before the first setContext call.
			first = false;
		}
	}

	@Override
	public void onActivityStarted(@NonNull Activity activity) {
		caramelIntegration.setContext(activity);
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {

	}

	@Override
	public void onActivityPaused(@NonNull Activity activity) {

	}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(@NonNull Activity activity) {
		caramelIntegration.release(activity);
	}
}
