/*
 * Collects a project name and, for a new project, a page dimension, then hands them to the hosting
 * activity through DrawingPropertiesListener. newInstance stores the project ID and name as
 * arguments, onCreate reads them back, and onCreateView builds the dimension spinner; when a name
 * was passed it hides the dimension row and prefills the name field. Save is forwarded only when
 * the name field is non-empty, carrying the spinner position, the stored project ID and whatever
 * list setCustomData last stored. The listener is taken from the activity in onAttach and cleared
 * in onDetach, so clicks after detaching do nothing.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawingPropertiesFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them;
     * renaming one without the other loses the arguments.
     */
    private static final String EXISTING_PROJECT_ID = "existingProjectID";
    private static final String EXISTING_PROJECT_NAME = "existingProjectName";
	
    private DrawingPropertiesListener mListener;

    private ImageButton mSaveDrawingProperties;
    private ImageButton mCancelDrawingProperties;
    private Spinner mSpinnerDimension;
    private EditText mEditProjectName;
    private LinearLayout mProjectDimensionLayout;

    /**
     * Stays -1 only when the fragment has no arguments bundle; otherwise it holds the passed ID,
     * which is sent back unchanged on save.
     */
    private int existingProjectID = -1;
    private String existingProjectName = "";
    private List<String> dimensionArray = new ArrayList<>();
    /**
     * Null until setCustomData is called; it is passed as-is to onSaveDrawingProperties, so a host
     * that wants it delivered must set it before save is pressed.
     */
    private List<Object> customData;
    
    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of fragment DrawingPropertiesFragment.
     */
    public static DrawingPropertiesFragment newInstance(int existingProjectID, String existingProjectName) {
        // Values go through the arguments bundle rather than fields because the framework restores
        // arguments when it recreates the fragment.
        DrawingPropertiesFragment fragment = new DrawingPropertiesFragment();
        Bundle args = new Bundle();
        args.putInt(EXISTING_PROJECT_ID, existingProjectID);
        args.putString(EXISTING_PROJECT_NAME, existingProjectName);
        fragment.setArguments(args);
        return fragment;
    }
	
	public void hideKeyboard(View view) {
	    // Needs an attached fragment, since getActivity() supplies the system service; the window
	    // token comes from the view that lost focus.
	    InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message, so attaching to an activity without the
            // listener fails at once rather than on the first click.
            mListener = (DrawingPropertiesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

	public void onCancelDrawingPropertiesPressed() {
		if (mListener != null) {
			mListener.onCancelDrawingProperties();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built without newInstance; the defaults -1 and "" then stay
        // and the view opens for a new project.
        if (getArguments() != null) {
        	existingProjectID = getArguments().getInt(EXISTING_PROJECT_ID);
        	existingProjectName = getArguments().getString(EXISTING_PROJECT_NAME);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.m0, container, false);
		
		// Order fixes the dimensionIndex sent on save: 0 Portrait, 1 Landscape, 2 Instagram. The
		// list outlives the view, so a recreated view starts it again.
		dimensionArray.clear();
		dimensionArray.add("Portrait");
		dimensionArray.add("Landscape");
		dimensionArray.add("Instagram");
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.F1, dimensionArray);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerDimension = (Spinner) view.findViewById(R.id.o8);
		mSpinnerDimension.setAdapter(dataAdapter);
		
		// A new drawable is built from the background's constant state and tinted with R.color.l2
		// using SRC_ATOP before it is set as the spinner background.
		Drawable spinnerDrawable = mSpinnerDimension.getBackground().getConstantState().newDrawable();
		spinnerDrawable.setColorFilter(getResources().getColor(R.color.l2), PorterDuff.Mode.SRC_ATOP);

		// setBackground exists from API 16 (JELLY_BEAN); older versions take setBackgroundDrawable
		// instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {  
		    mSpinnerDimension.setBackground(spinnerDrawable);
		} else {
		    mSpinnerDimension.setBackgroundDrawable(spinnerDrawable);
		} 
		
		// Handle spinner selection events
		mSpinnerDimension.setOnItemSelectedListener(new OnItemSelectedListener() {  
			  @Override
			  public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			  }

			  @Override
			  public void onNothingSelected(AdapterView<?> adapterView) {
			  }
		});
		
		// The selection is not tracked here; it is read with getSelectedItemPosition only when
		// save is pressed.
		mEditProjectName = (EditText) view.findViewById(R.id.a4);
	    mEditProjectName.setOnFocusChangeListener(new OnFocusChangeListener() {
	        @Override
            public void onFocusChange(View view, boolean hasFocus) {
	            // Hides the soft keyboard only when the name field loses focus, using that field's
	            // window token.
	            if (!hasFocus) {
	                hideKeyboard(view);
	            }
	        }
	    }); 
		
		mProjectDimensionLayout = (LinearLayout) view.findViewById(R.id.v7);
	    
	    // Edit mode: the dimension row is hidden but the spinner keeps its position (0, Portrait,
	    // unless changed earlier), and that position is still sent on save.
	    if (!StringUtils.isNullOrEmpty(existingProjectName)){
	    	//hide dimension layout
	    	mProjectDimensionLayout.setVisibility(View.GONE);
	    	mEditProjectName.setText(existingProjectName);
	    }
	    
	    mSaveDrawingProperties = (ImageButton) view.findViewById(R.id.J7);
		mCancelDrawingProperties = (ImageButton) view.findViewById(R.id.D2);
		
		mSaveDrawingProperties.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//make sure project name has been added
				if (!StringUtils.isNullOrEmpty(mEditProjectName.getText().toString())){
					onSaveDrawingPropertiesPressed();
				} else {
					ErrorLogger.showMessage("Please enter a project name");
				}
			}
		});
		mCancelDrawingProperties.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancelDrawingPropertiesPressed();
			}
		});
	    
 		return view ;
	}	

	@Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the null checks in the save and cancel handlers drop clicks arriving
        // after the fragment leaves its activity.
        mListener = null;
    }

	
	/**
	 * Reads the live view state, so it must only run after onCreateView has set mEditProjectName
	 * and mSpinnerDimension.
	 */
	public void onSaveDrawingPropertiesPressed() {
		if (mListener != null) {
			mListener.onSaveDrawingProperties(mEditProjectName.getText().toString(), mSpinnerDimension.getSelectedItemPosition(), existingProjectID, customData);
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	    try {
		    // Any failure here, including the cast of the application to DMSApplication, is logged
		    // rather than thrown, so the screen still starts.
		    DMSApplication app = (DMSApplication) getActivity().getApplication();
		    AppHelper.setup(app, "Drawing Properties");
	    } catch(Exception e){
	    	ErrorLogger.log("DrawingPropertiesFragment - onStart - notifyCurrentScreen", StringUtils.getStackTraceString(e));
	    }
	}		
	
    public void setCustomData(List<Object> customData) {
		this.customData = customData;
	}

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
    public interface DrawingPropertiesListener {
        /**
         * dimensionIndex is the spinner position 0 to 2, and existingProjectID is -1 for a new
         * project built without arguments.
         */
        void onSaveDrawingProperties(String projectName, int dimensionIndex, int existingProjectID, List<Object> customData);
		void onCancelDrawingProperties();
    }


}
