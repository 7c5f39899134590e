/*
 * Shows a bitmap in a SingleFingerView, then reports the image view's final bitmap and geometry to
 * the hosting activity through DrawImageListener. The bitmap is handed in with SetImage before the
 * view is built, and onCreateView draws it at the screen size. OK, and OK in the Back confirmation
 * dialog, both send the image view's background bitmap with its left, top, rotation, width and
 * height. Cancel and the dialog's cancel send onDrawImageCancel. The listener is set in onAttach,
 * told about view creation and destruction, and cleared in onDetach.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;
import com.dalrevel.elbenix.view.singletouchimg.SingleFingerView;

import java.util.List;

public class DrawImageFragment extends Fragment implements ConfirmationDialogFragment.ConfirmationDialogListener{

	private static final String ARG_DIMENSION = "dimension";
    /**
     * Static, so every instance shares it. onCreate overwrites it only when arguments exist;
     * otherwise an earlier instance's value stays.
     */
    private static int projectDimension = 0;

	/**
	 * Static holder for the bitmap given to SetImage. onCreateView passes it to the view, so
	 * SetImage must run before the view is created for that image to show.
	 */
	private static Bitmap mImage;
	/**
	 * Static. It is set in onAttach and cleared in onDetach, and each callback checks it for null,
	 * so none fire once the fragment is detached.
	 */
	private static DrawImageListener mListener;
	private SingleFingerView mSfvImage;
	private ProgressOverlayFragment mProgressOverlayFragment;
	
	private Toolbar mDrawImageToolbar;
	private Button mOKButton, mCancelButton, mRepositionButton;
	
	public DrawImageFragment() {
	}

	/**
	 * Stores the dimension in the arguments bundle, and onCreate reads it back.
	 */
	public static DrawImageFragment newInstance(int dimension) {
		DrawImageFragment fragment = new DrawImageFragment();
		Bundle args = new Bundle();
        args.putInt(ARG_DIMENSION, dimension);
        fragment.setArguments(args);
		return fragment;
	}

	public void SetImage(Bitmap image)
	{
		mImage = image;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The root view must be focusable and focused to receive key events, so the Back handler
        // below can see the press.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Only the press of Back is handled. Returning true consumes it, so the default
                // Back action does not run. Any other key or action returns false.
                if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) )
                { 
                	try
                	{
		                FragmentManager fm = getFragmentManager();
		                ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
		                dialog.setTitleMessage("Insert Image","Insert image before leaving?");
		                // This fragment implements the dialog's listener and is set as its target
		                // with request code 1, so the answer can reach onConfirmationDialogOK or
		                // onConfirmationDialogCancel below.
		                dialog.setTargetFragment(DrawImageFragment.this, 1);
		                dialog.show(fm, "Insert Image");
                	}
                	catch (Exception e)
					{
						ErrorLogger.logException("DrawImageFragment - KEYCODE_BACK", e, true, true, true);
					}

		        	return true;
                }
                return false;
            }
        });
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement DrawImageListener fails here with a rethrown
			// ClassCastException naming the activity.
			mListener = (DrawImageListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDrawImageListener");
		}
	}

	public interface DrawImageListener {
		public void onCreateDrawImageFragment();
		public void onDestroyDrawImageFragment();
		public void onDrawImageCancel();
		public void onDrawImageFinished(Bitmap image, int left, int top, float angle, int width, int height);
	}

	@Override
	public void onConfirmationDialogCancel(String title) {
		if (mListener != null)
			mListener.onDrawImageCancel();
	}

	@Override
	public void onConfirmationDialogOK(String title, List<Object> arguments) {

		// Only the dialog titled "Insert Image", the one Back opens, is acted on.
		if ("Insert Image".equals(title) && mListener != null)
		{
			try 
			{
				// The result is the bitmap behind the image view's background. If that background
				// is not a BitmapDrawable, the cast throws, the error is logged and no result is
				// sent. Left and top are relative to the view's parent, and rotation is in
				// degrees.
				Bitmap out = ((BitmapDrawable) mSfvImage.imageView.getBackground()).getBitmap();
				mListener.onDrawImageFinished(out, mSfvImage.imageView.getLeft(),mSfvImage.imageView.getTop() ,mSfvImage.imageView.getRotation() ,mSfvImage.imageView.getWidth(), mSfvImage.imageView.getHeight());
			} catch (Exception e) {
				ErrorLogger.logException("DrawImageFragment - onConfirmationDialogOK", e, true, true, true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
            projectDimension = getArguments().getInt(ARG_DIMENSION);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.i0, container, false);

		if (mListener != null)
		{
			mListener.onCreateDrawImageFragment();
		}

		mSfvImage = (SingleFingerView) rootView.findViewById(R.id.Z7);
		// Screen size comes from the default display and sizes the image area.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
	    display.getSize(size);
	    int screenWidth = size.x;
	    int screenHeight = size.y;

        if (projectDimension == 2)
        {
        	// Make the image area as tall as the screen is wide
        	mSfvImage.getLayoutParams().height = screenWidth;
    	    // For example, on a 1080 x 1920 screen the view becomes 1080 high, and setImage below
    	    // gets 1080 x 1080.
    	    screenHeight = screenWidth;
        }

		mDrawImageToolbar = (Toolbar) rootView.findViewById(R.id.v3);
		// The tag records which parent edge the toolbar is pinned to; the reposition button reads
		// it and flips it.
		mDrawImageToolbar.setTag("ALIGN_BOTTOM");
		
		mOKButton = (Button) rootView.findViewById(R.id.X6);
		mCancelButton = (Button) rootView.findViewById(R.id.G2);
		mRepositionButton = (Button) rootView.findViewById(R.id.A7);
		
		mSfvImage.setImage(mImage,screenWidth,screenHeight);
		
		mOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
				{
					try 
					{
						Bitmap out = ((BitmapDrawable) mSfvImage.imageView.getBackground()).getBitmap();
						mListener.onDrawImageFinished(out, mSfvImage.imageView.getLeft(),mSfvImage.imageView.getTop() ,mSfvImage.imageView.getRotation() ,mSfvImage.imageView.getWidth(), mSfvImage.imageView.getHeight());
					} catch (Exception e) {
						ErrorLogger.logException("DrawImageFragment - mOKButton", e, true, true, true);
					}
				}
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDrawImageCancel();
				}
			}
		});
		
		mRepositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDrawImageToolbar.getLayoutParams();
					// Each press moves the toolbar to the opposite parent edge. addRule with 0
					// clears the current edge rule, the other edge is added, and the tag is
					// updated to match.
					if (mDrawImageToolbar.getTag() == "ALIGN_BOTTOM")
					{
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mDrawImageToolbar.setTag("ALIGN_TOP");
					}
					else
					{
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mDrawImageToolbar.setTag("ALIGN_BOTTOM");
					}
					// Setting the params again makes the layout apply the changed rules.
					mDrawImageToolbar.setLayoutParams(layoutParams);
				}
				catch (Exception e)
				{
					ErrorLogger.logException("DrawImageFragment - mRepositionButton", e, true, true, true);
				}
			}
		});
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the onCreateDrawImageFragment call in onCreateView.
		if (mListener != null)
		{
			mListener.onDestroyDrawImageFragment();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// A failure here is logged with its stack trace and does not stop the fragment from
			// starting.
			AppHelper.setup((DMSApplication)getActivity().getApplication(), "Insert Image");
		}
		catch(Exception e)
		{
			ErrorLogger.logError("DrawImageFragment - onStart - notifyCurrentScreen", StringUtils.getStackTrace(e));
		}

	}

}
