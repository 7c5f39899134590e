/*
 * Shows a video quality spinner and export buttons and reports the chosen quality to the hosting
 * activity through ExportSettingsListener. onCreateView fills the spinner with three labels,
 * preselects the middle one and wires the free and advert buttons to pass the selected position,
 * where 0 is basic, 1 standard and 2 high. The advert button is hidden when the view is built. A
 * flag set with setAdCompleted and read with getAdCompleted is kept for the host, and the listener
 * is bound in onAttach and cleared in onDetach.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ExportSettingsFragment extends Fragment {

    private ExportSettingsListener mListener;

    private Spinner mSpinnerVideoQuality;
    private Button mButtonFreeExport;
    private Button mButtonFullExport;
    private Button mButtonAdvertExport;
    
    /**
     * Starts false on each new instance and changes only through setAdCompleted.
     */
    private boolean mAdCompleted = false;
    
    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ExportSettingsFragment.
     */
    public static ExportSettingsFragment newInstance() {
        return new ExportSettingsFragment();
    }

    
    public boolean getAdCompleted() {
		return mAdCompleted;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message, so hosting this fragment in an activity
            // without the listener fails at attach time.
            mListener = (ExportSettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	/**
	 * Label order sets the videoQuality index sent to the listener: 0 basic, 1 standard, 2 high.
	 */
	List<String> videoQualityArray = new ArrayList<String>();
	String LOW_QUALITY = "Basic (Fastest)";
	String MED_QUALITY = "Standard";
	String HI_QUALITY = "High (Slowest)";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.n0, container, false);
		
		// The list outlives the view, so a recreated view starts it again.
		videoQualityArray.clear();
		videoQualityArray.add(LOW_QUALITY);
		videoQualityArray.add(MED_QUALITY);
		videoQualityArray.add(HI_QUALITY);
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, videoQualityArray);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mSpinnerVideoQuality = (Spinner) view.findViewById(R.id.u8);
		mSpinnerVideoQuality.setAdapter(dataAdapter);
		
		// Preselects index 1 ("Standard"), so pressing an export button without touching the
		// spinner sends 1.
		mSpinnerVideoQuality.setSelection(1);
		
		mButtonFreeExport = (Button)view.findViewById(R.id.B2);
		mButtonAdvertExport = (Button)view.findViewById(R.id.A2);
		mButtonFullExport = (Button)view.findViewById(R.id.C2);
		
		mButtonFreeExport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The null check drops clicks that arrive after onDetach has cleared the listener.
				if (mListener != null){
					mListener.onFreeExportClick(mSpinnerVideoQuality.getSelectedItemPosition());
				}
			}
			
		});
	    
		// Hidden at creation, so its click handler runs only if something else makes the button
		// visible.
		mButtonAdvertExport.setVisibility(View.GONE);
	    mButtonAdvertExport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null){
					mListener.onAdvertExportClick(mSpinnerVideoQuality.getSelectedItemPosition());
				}
			}
			
		});
	    
	    mButtonFullExport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
			
		});
	    
 		return view ;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    try {
		    // Any failure, including the cast of the application to DMSApplication, is logged and
		    // not thrown, so the screen still starts.
		    AppHelper.setup((DMSApplication) getActivity().getApplication(), "Export Settings");
	    } catch(Exception e){
	    	ErrorLogger.log("ExportSettingsFragment - onStart - notifyCurrentScreen", StringUtils.getStackTraceString(e));
	    }
	}	
	
    public void setAdCompleted(boolean adCompleted) {
		this.mAdCompleted = adCompleted;
	}

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
	public interface ExportSettingsListener {
        /**
         * videoQuality is the spinner position, 0 to 2.
         */
        void onFreeExportClick(int videoQuality);
        void onAdvertExportClick(int videoQuality);
        void onUpgradeClick();
        void onFullExportClick(int videoQuality);
    }

	
}
