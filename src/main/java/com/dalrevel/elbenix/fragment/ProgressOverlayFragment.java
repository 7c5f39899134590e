/*
 * Reports cancel and timeout to the host activity through ProgressOverlayListener. newInstance
 * puts the ad flag, timeout, export mode and back-cancel permission into the arguments, and
 * onCreate reads them. onCreateView wires the stop and minimize buttons, which act only in export
 * mode, and builds the timeout runnable. Each onStart then posts that runnable with a fresh delay.
 * onActivityCreated gives the overlay focus so it receives the back key. updateStatusLabel may be
 * called from any thread, because it moves the text change onto the UI thread.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

/**
 * Provides a progress overlay fragment that appears on existing activities. Allows the current
 * operation to be cancelled.
 */
public class ProgressOverlayFragment extends Fragment {
	public interface ProgressOverlayListener {

		/**
		 * Called when the user cancels the current operation, either with the back button (if
		 * allowed) or with the stop button while exporting.
		 */
		void onProgressOverlayCancel(ProgressOverlayFragment fragment);

		/**
		 * Called when the timeout given to the fragment has elapsed.
		 */
		void onProgressOverlayTimeout(ProgressOverlayFragment fragment);
	}

	/**
	 * Argument keys shared by newInstance and onCreate.
	 */
	private static final String SHOW_AD = "showAd";
	private static final String MAX_TIMEOUT = "maxTimeout";
	private static final String IS_EXPORTING = "isExporting";
	private static final String ALLOW_BACK_CANCEL = "allowBackCancel";

	private Handler destroyOverlayHandler;
	private Runnable destroyOverlayRunnable;
	private ProgressOverlayListener mListener;
	private boolean mShowAd = false;
	/**
	 * -1 keeps the timeout off when no arguments are given, since onStart posts only for positive
	 * values.
	 */
	private int mMaxTimeout = -1;
	private TextView mLabelConvStatus;
	private boolean mIsExporting = false;
	private boolean mAllowBackCancel = false;
	/**
	 * Made visible only in export mode; otherwise they keep the visibility set by the layout.
	 */
	private Button mStopExport;
	private Button mMinimizeExport;

	/**
	 * Create a new instance of ProgressOverlayFragment, with a timeout after which the listener
	 * is notified.
	 * @param showAd show-ad flag stored in the arguments
	 * @param maxTimeout timeout in milliseconds after which the listener is notified; 0 or less
	 * disables it
	 * @return ProgressOverlayFragment ready to attach to an activity
	 */
	public static ProgressOverlayFragment newInstance(boolean showAd, int maxTimeout, boolean isExporting, boolean allowBackCancel) {
		ProgressOverlayFragment fragment = new ProgressOverlayFragment();

		Bundle args = new Bundle();
		args.putBoolean(SHOW_AD, showAd);
		args.putInt(MAX_TIMEOUT, maxTimeout);
		args.putBoolean(IS_EXPORTING, isExporting);
		args.putBoolean(ALLOW_BACK_CANCEL, allowBackCancel);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Getter for mIsExporting.
	 * @return the mIsExporting
	 */
	public boolean getIsExporting() {
		// Holds the argument value until setIsExporting changes it; the stop and minimize taps
		// read it when they happen.
		return mIsExporting;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The view has to be focusable and focused for its OnKeyListener to receive key events.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				try {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode ) {
							// Back is consumed on key-down even when cancelling is not allowed, so
							// it neither closes the overlay nor leaves the activity.
							case KeyEvent.KEYCODE_BACK:
								if (mAllowBackCancel && mListener != null)
									mListener.onProgressOverlayCancel(ProgressOverlayFragment.this);

								return true;
							default:
								break;
						}
					}
				}
				catch (Exception e) {
					ErrorLogger.logException("ProgressOverlayFragment - onKey", e, true, true, true);
				}

				// Other keys and back key-up events are not consumed and go on to normal handling.
				return false;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ProgressOverlayListener) activity;
		}
		catch (ClassCastException e) {
			// The host must implement ProgressOverlayListener; otherwise attaching fails with this
			// ClassCastException.
			throw new ClassCastException(activity.toString() + " must implement OnProgressOverlayInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mShowAd = getArguments().getBoolean(SHOW_AD);
			// Milliseconds; 0 or less disables the timeout in onStart.
			mMaxTimeout = getArguments().getInt(MAX_TIMEOUT);
			mIsExporting = getArguments().getBoolean(IS_EXPORTING);
			mAllowBackCancel = getArguments().getBoolean(ALLOW_BACK_CANCEL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.u0, container, false);

		mLabelConvStatus = (TextView) view.findViewById(R.id.e6);
		mStopExport = (Button)view.findViewById(R.id.H8);
		mMinimizeExport = (Button)view.findViewById(R.id.C6);

		mStopExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (mIsExporting && mListener != null)
						mListener.onProgressOverlayCancel(ProgressOverlayFragment.this);
				}
				catch (Exception e) {
					ErrorLogger.logException("ProgressOverlayFragment - onKey", e, true, true, true);
				}
			}
		});

		mMinimizeExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// moveTaskToBack(true) sends the whole task to the background without
					// finishing the activity.
					if (mIsExporting && getActivity() != null)
						getActivity().moveTaskToBack(true);
				}
				catch (Exception e) {
					ErrorLogger.logException("ProgressOverlayFragment - onKey", e, true, true, true);
				}
			}
		});

		// Visibility is set only here, so a later setIsExporting does not show or hide the
		// buttons.
		if (mIsExporting) {
			mStopExport.setVisibility(View.VISIBLE);
			mMinimizeExport.setVisibility(View.VISIBLE);
		}

		// Built here and posted in onStart, which runs after onCreateView, so it is set before any
		// post.
		destroyOverlayRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// mListener is null after onDetach, so a callback that fires late does
					// nothing.
					if (mListener != null)
						mListener.onProgressOverlayTimeout(ProgressOverlayFragment.this);
				}
				catch (Exception e) {}
			}
		};

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			// Needs a listener and a positive timeout; e.g. 30000 posts the timeout callback 30 s
			// after this start.
			if (mListener != null && mMaxTimeout > 0) {
				// Removes any callback still pending from an earlier start, so the delay restarts
				// from zero and at most one callback is queued.
				if (destroyOverlayHandler != null) {
					destroyOverlayHandler.removeCallbacks(destroyOverlayRunnable);
		        	destroyOverlayHandler = null;
				}

				// A Handler built with no arguments uses the calling thread's looper, here the
				// main thread that runs onStart.
				destroyOverlayHandler = new Handler();
				destroyOverlayHandler.postDelayed(destroyOverlayRunnable, mMaxTimeout);
			}
		}
		catch (Exception e) {
			ErrorLogger.logException("ProgressOverlayFragment - onStart", e, true, true, true);
		}
	}

	public void setIsExporting(boolean newVal) {
		mIsExporting = newVal;
	}

	public void updateStatusLabel(final String status) {
		try {
			// The label is null before the view exists and the activity is null once detached; in
			// either case the update is dropped.
			if (mLabelConvStatus != null && getActivity() != null) {
				// Lets background threads update the label; on the UI thread the runnable runs at
				// once.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLabelConvStatus.setText(status);
						mLabelConvStatus.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		catch (Exception e) {
			ErrorLogger.logMessage("ProgressOverlayFragment - updateStatusLabel", StringUtils.stackTraceToString(e));
		}
	}
}
