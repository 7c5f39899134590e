/*
 * Lets the user type text, style it with a color and a font, and show it in a
 * SingleFingerViewText, then reports it to the hosting activity through DrawTextListener. The
 * screen switches between two modes. Edit mode shows the edit layout. Preview mode shows the text
 * view and the toolbar. Edit, Finish, Cancel-edit and Back move between them. curText holds the
 * last text taken from the edit field and decides what Back and Cancel-edit do. OK, or OK in the
 * Back confirmation dialog, sends the text with its position, size, rotation, color and font. The
 * color and font are set through drawTextSetColor and drawTextSetFont.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.FontLoader;
import com.dalrevel.elbenix.util.StringUtils;
import com.dalrevel.elbenix.view.singletouchimg.SingleFingerViewText;

import java.util.List;

public class DrawTextFragment extends Fragment implements ConfirmationDialogFragment.ConfirmationDialogListener{

    private static final String ARG_COLOR = "color";
    private static final String ARG_DIMENSION = "dimension";
    /**
     * Last text taken from the edit field by Finish. It stays empty until then, and Back and
     * Cancel-edit test it.
     */
    private String curText = "";
    /**
     * Starts black. onCreate replaces it with the color argument, and drawTextSetColor changes it
     * later.
     */
    private int mColor = Color.BLACK;
    /**
     * Font name passed to FontLoader. It stays empty until drawTextSetFont runs, and it is sent as
     * is with the result.
     */
    private String mTextFont = "";
    private Button mRepositionButton;
    private SingleFingerViewText mSfvText;
    private Button mOKButton, mEditButton, mCancelButton;
    private Button chooseColor, chooseFont;
    private Toolbar mDrawTextToolbar;

    /**
     * Screen size saved in onCreateView so that Finish can call setViewToAttr again with the same
     * values.
     */
    private int mScreenWidth, mScreenHeight;
    private LinearLayout mEditTextLayout;
    private EditText mEditDrawingText;
    private Button mFinishEditText, mCancelEditText;

    private DrawTextListener mListener;
    private AssetManager mAssetManager;
    /**
     * Read from the arguments in onCreate. When it is 2, the text area's height is set to the
     * screen width.
     */
    private int projectDimension = 0;

    public DrawTextFragment() {
    }

    /**
     * Stores the initial text color and the dimension in the arguments bundle.
     */
    public static DrawTextFragment newInstance(int color, int dimension) {
        DrawTextFragment fragment = new DrawTextFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLOR, color);
        args.putInt(ARG_DIMENSION, dimension);
        fragment.setArguments(args);
        return fragment;
    }

    public void drawTextSetColor(int color)
    {
    	try
    	{
	    	// The field is set first. If the views do not exist yet, the failing view calls are
	    	// logged, but the new color is still kept and sent with the result.
	    	mColor = color;
			chooseColor.setBackgroundColor(mColor);
			mSfvText.textView.setTextColor(mColor);
    	}
    	catch (Exception e)
    	{
    		ErrorLogger.logException("DrawTextFragment - drawTextSetColor", e, true, true, true);
    	}
    }
    
    public void drawTextSetFont(String font)
    {
    	try
    	{
	    	mTextFont = font;
			// Loads the typeface by name from the app's assets. On failure the error is logged and
			// the view keeps its old typeface, although mTextFont already holds the new name.
			Typeface fontTypeface = FontLoader.loadTypeface(mTextFont, mAssetManager);
			mSfvText.textView.setTypeface(fontTypeface);
    	}
    	catch (Exception e)
    	{
    		ErrorLogger.logException("DrawTextFragment - drawTextSetFont", e, true, true, true);
    	}
    }
    
    public void hideKeyboard(View view) {
	    
    	try
    	{
	    	InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		    // Hides the soft keyboard for the window that the given view belongs to.
		    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}catch(Exception e)
		{
			ErrorLogger.logError("DrawTextFragment - hideKeyboard", StringUtils.getStackTrace(e));
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {		
		
		// All setup sits in a try, so a failure here is logged rather than thrown.
		try
		{
	        super.onActivityCreated(savedInstanceState);

	        getView().setFocusableInTouchMode(true);
	        getView().requestFocus();
	        getView().setOnKeyListener( new View.OnKeyListener()
	        {
	            @Override
	            public boolean onKey( View v, int keyCode, KeyEvent event )
	            {
	            	try
	            	{
		                if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) )
		                { 
		                	// Back is consumed in every branch below. With blank text (none finished
		                	// yet, or only white space), it cancels.
		                	if (StringUtils.isBlank(curText))
		                	{
		                		if (mListener != null)
		                		{
		                			mListener.onDrawTextCancel();
		                		}
		                	}
		                	else if (mDrawTextToolbar.getVisibility() == View.VISIBLE)
		                	{
			                	FragmentManager fm = getFragmentManager();
			                	ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
			                	dialog.setTitleMessage("Insert Text","Insert text before leaving?");
			                	dialog.setCancelButtonVisibility(false);
			                	dialog.setTargetFragment(DrawTextFragment.this, 1);
			                	dialog.show(fm, "Insert Text");
		                	}
		                	else
		                	{
		                		mSfvText.setVisibility(View.VISIBLE);
		                		mDrawTextToolbar.setVisibility(View.VISIBLE);
		                		mEditTextLayout.setVisibility(View.GONE);
		                	}

				        	return true;
		                }
	            	}
	            	catch(Exception e)
					{
						ErrorLogger.logException("DrawTextFragment - KEYCODE_BACK", e, true, true, true);
					}

	                // Reached for other keys, for key-up events and after an exception, so Back is
	                // not consumed when handling fails.
	                return false;
	            }
	        });
		}
		catch(Exception e)
		{
			ErrorLogger.logException("DrawTextFragment - onActivityCreated", e, true, true, true);
		}
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // If the host does not implement DrawTextListener, the error is logged and mListener
            // stays null, so the null-checked callbacks are skipped.
            mListener = (DrawTextListener) activity;
        } catch (ClassCastException e) {
        	ErrorLogger.logException("DrawTextFragment - onAttach", e, true, true, true);
        }
    }

    public interface DrawTextListener {
        public void onCreateDrawTextFragment();
        public void onDestroyDrawTextFragment();
        public void onDrawTextCancel();
        public void onDrawTextFinished(String text, int xModifier, int yModifier, float textSize, float angle, int width, int height, int color, String font);
        public void onFontDialogLoading();
    }

	@Override
	public void onConfirmationDialogCancel(String title) {
		if (mListener != null)
			mListener.onDrawTextCancel();
	}

	@Override
	public void onConfirmationDialogOK(String title, List<Object> arguments) {
		
		try
		{
			// Only the "Insert Text" dialog opened by Back is acted on.
			if ("Insert Text".equals(title) && mListener != null)
			{
				// The text view's background is cleared before its values are read, as the OK
				// button also does. The result carries the text, left and top relative to the
				// parent, text size in pixels, rotation in degrees, width, height, the chosen
				// color and the font name.
				mSfvText.textView.setBackground(null);
				mListener.onDrawTextFinished(mSfvText.textView.getText().toString(), mSfvText.textView.getLeft(), mSfvText.textView.getTop(), mSfvText.textView.getTextSize(), mSfvText.textView.getRotation(), mSfvText.textView.getWidth(), mSfvText.textView.getHeight(), mColor, mTextFont);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException("DrawTextFragment - onConfirmationDialogOK", e, true, true, true);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        	  // The color argument replaces the black default. With no arguments, both fields keep
        	  // their defaults.
        	  mColor = getArguments().getInt(ARG_COLOR);
        	  projectDimension = getArguments().getInt(ARG_DIMENSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.j0, container, false);
        
        // Kept for drawTextSetFont, which loads typefaces from these assets.
        mAssetManager = getResources().getAssets();
        
        if (mListener != null)
        {
        	mListener.onCreateDrawTextFragment();
        }

        mSfvText = (SingleFingerViewText) rootView.findViewById(R.id.a8);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
	    display.getSize(size);
	    mScreenWidth = size.x;
	    mScreenHeight = size.y;

	    // The view is first set up with the full screen size, before any height change. For
	    // example, on 1080 x 1920 it gets 1080 x 1920, and with dimension 2 its height then
	    // becomes 1080.
	    mSfvText.setViewToAttr(mScreenWidth, mScreenHeight);
	    
	    if (projectDimension == 2)
        {
        	// Make the text area as tall as the screen is wide
        	mSfvText.getLayoutParams().height = mScreenWidth;
        }
        
        mDrawTextToolbar = (Toolbar) rootView.findViewById(R.id.S3);
		// The tag tracks the toolbar's pinned edge for the reposition button.
		mDrawTextToolbar.setTag("ALIGN_BOTTOM");
        
		mOKButton = (Button) rootView.findViewById(R.id.X6);
        mEditButton = (Button) rootView.findViewById(R.id.c4);
        mCancelButton = (Button) rootView.findViewById(R.id.G2);
        mEditTextLayout = (LinearLayout) rootView.findViewById(R.id.b4);
        mEditDrawingText = (EditText) rootView.findViewById(R.id.Z3);
        mFinishEditText = (Button) rootView.findViewById(R.id.x4);
        mCancelEditText = (Button) rootView.findViewById(R.id.E2);
        mRepositionButton = (Button) rootView.findViewById(R.id.A7);
        
        mEditDrawingText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
        	@Override
            public void onFocusChange(View v, boolean hasFocus) 
            {
                // Losing focus hides the keyboard, using the edit field's window.
                if (!hasFocus) 
                {
                    hideKeyboard(v);
                }
            }
        });
        
        //Set up button to select color
        mSfvText.textView.setTextColor(mColor);
		chooseColor = (Button) rootView.findViewById(R.id.N2);
		chooseColor.setBackgroundColor(mColor);
		chooseColor.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try
				{
	                // The picker starts at the current color and is shown through the activity's
	                // platform fragment manager with a dialog style. No result handler is set up
	                // here.
	                final ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(2, "Choose text color", null, mColor, true);
	                                    
	                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.p3);
	
	                dialog.show(getActivity().getFragmentManager(), "d");
				}
				catch (Exception e)
				{
					ErrorLogger.logException("DrawTextFragment - ColorPickerDialogFragment", e, true, true, true);
				}
			}
		});
		
		//Set up button to select font
		chooseFont = (Button) rootView.findViewById(R.id.O2);
		chooseFont.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Posting to a Handler made on the UI thread runs this after the click handler
				// returns. The listener hears onFontDialogLoading before the font dialog is shown.
				Handler h = new Handler();
				h.post(new Runnable() {
					public void run()
					{
						try 
						{
							if (mListener != null)
								mListener.onFontDialogLoading();
							    
							FontPickerDialogFragment dialog = new FontPickerDialogFragment();
			
							dialog.show(getActivity().getFragmentManager(), "Font Picker");
						}
						catch (Exception e)
						{
							ErrorLogger.logException("DrawTextFragment - onStart", e, true, true, true);
						}
					}
				} );
			}
		});
		
		mOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					try
					{
						// Same result path as the Back dialog's OK.
						mSfvText.textView.setBackground(null);
						mListener.onDrawTextFinished(mSfvText.textView.getText().toString(), mSfvText.textView.getLeft(), mSfvText.textView.getTop(), mSfvText.textView.getTextSize(), mSfvText.textView.getRotation(), mSfvText.textView.getWidth(), mSfvText.textView.getHeight(), mColor, mTextFont);
					}
					catch (Exception e)
					{
						ErrorLogger.logException("DrawTextFragment - mOKButton", e, true, true, true);
					}
				}
			}
		});
		
		mEditButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {	
				try
				{
					// Editing starts from curText, not from the text view, and switches to edit
					// mode.
					mEditDrawingText.setText(curText);
					
					mSfvText.setVisibility(View.GONE);
					mDrawTextToolbar.setVisibility(View.GONE);
					mEditTextLayout.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
					ErrorLogger.logException("DrawTextFragment - mEditButton", e, true, true, true);
				}
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try
				{
					if (mListener != null)
						mListener.onDrawTextCancel();
				}
				catch (Exception e)
				{
					ErrorLogger.logException("DrawTextFragment - mCancelButton", e, true, true, true);
				}
			}
		});
        
        mRepositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDrawTextToolbar.getLayoutParams();
					// Each press flips the toolbar between the top and bottom edges. addRule with
					// 0 clears the current edge, the other edge is added, and the tag follows.
					if (mDrawTextToolbar.getTag() == "ALIGN_BOTTOM")
					{
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mDrawTextToolbar.setTag("ALIGN_TOP");
					}
					else
					{
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mDrawTextToolbar.setTag("ALIGN_BOTTOM");
					}
					// Reassigning the params makes the layout apply the new rules.
					mDrawTextToolbar.setLayoutParams(layoutParams);
				}
				catch (Exception e)
				{
					ErrorLogger.logException("DrawTextFragment - mRepositionButton", e, true, true, true);
				}
			}
		});
        
        mFinishEditText.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try
				{
					// curText is assigned before the blank check. For example, an entry of three
					// spaces is rejected with a message and the view stays in edit mode, yet
					// curText now holds three spaces.
					curText = mEditDrawingText.getText().toString();
	
					if (!StringUtils.isBlank(curText))
					{
						mSfvText.textView.setText(curText);
						mSfvText.textView.setTextColor(mColor);
						
						mSfvText.setVisibility(View.VISIBLE);
						// The view is set up again with the saved screen size after its text
						// changes.
						mSfvText.setViewToAttr(mScreenWidth, mScreenHeight);
						mDrawTextToolbar.setVisibility(View.VISIBLE);
						mEditTextLayout.setVisibility(View.GONE);
					}
					else
					{
						ErrorLogger.showMessage("Please enter some text first");
					}
				}
				catch (Exception e)
				{
					ErrorLogger.logException("DrawTextFragment - mFinishEditText", e, true, true, true);
				}
			}
		});
        
        mCancelEditText.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try
				{
					// This tests isEmpty, not isBlank. Only an empty curText cancels the whole
					// fragment. Any other value returns to preview with the text view unchanged.
					if (StringUtils.isEmpty(curText))
					{
						mListener.onDrawTextCancel();
					}
					else
					{
						mSfvText.setVisibility(View.VISIBLE);
						mDrawTextToolbar.setVisibility(View.VISIBLE);
						mEditTextLayout.setVisibility(View.GONE);
					}
				}
				catch (Exception e)
				{
					ErrorLogger.logException("DrawTextFragment - mCancelEditText", e, true, true, true);
				}
			}
		});

        return rootView;
    }

    @Override
    public void onDestroyView() {
    	
	    try
	    {
	        super.onDestroyView();
	        
	        // Pairs with the onCreateDrawTextFragment call in onCreateView. super runs first,
	        // inside the same try.
	        if (mListener != null)
			{
				mListener.onDestroyDrawTextFragment();
			}
	    }
	    catch(Exception e)
		{
			ErrorLogger.logException("DrawTextFragment - onDestroyView", e, true, true, true);
		}
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // After detach, the null-checked paths send no more callbacks.
        mListener = null;
    }
    
    @Override
	public void onStart()
	{
		super.onStart();

		try
		{
			// A failure is logged with its stack trace and does not stop the fragment from
			// starting.
			AppHelper.setup((DMSApplication)getActivity().getApplication(), "Insert Text");
		}
		catch(Exception e)
		{
			ErrorLogger.logError("DrawTextFragment - onStart - notifyCurrentScreen", StringUtils.getStackTrace(e));
		}
	}

}
