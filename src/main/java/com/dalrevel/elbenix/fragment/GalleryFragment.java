/*
 * Loads a list of video entries over HTTP and shows them in a RecyclerView with an empty-state
 * view. onCreateView binds GalleryListAdapter to galleryItemList, sets the empty view, then
 * populateGalleryItems clears the list and starts LoadVideosTask. The task adds a progress overlay
 * on the UI thread, fetches and parses a JSON response into its own list on a background thread,
 * and back on the UI thread copies that list into galleryItemList, refreshes the adapter and
 * removes the overlay. The shown list is only changed on the UI thread, with clear and addAll
 * rather than reassignment.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Metadata;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.GalleryListAdapter;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryFragment extends Fragment {
	
    private GalleryFragmentListener mListener;

    /**
     * Handed to the adapter in onCreateView and then changed in place by clear and addAll;
     * refreshGalleryList notifies the adapter after each fill.
     */
    private List<Metadata> galleryItemList = new ArrayList<Metadata>();
    private DMSApplication mAppContext;
    private LinearLayout noPublicClipsFound;

    private RecyclerView galleryListView;
	private GalleryListAdapter galleryListAdapter;
	
	/**
	 * Non-null only while a load is running: onPreExecute adds an overlay only when none exists,
	 * and onPostExecute removes it and sets it back to null.
	 */
	private ProgressOverlayFragment mProgressOverlayFragment;

    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (GalleryFragmentListener) activity;
        } catch (ClassCastException e) {
        	// The failed cast is logged rather than thrown, so mListener stays null and the
        	// fragment still attaches.
        	ErrorLogger.logException("GalleryFragment - onAttach", e, true, true, true);
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.p0, container, false);
		
	    mAppContext = (DMSApplication) getActivity().getApplication();

		noPublicClipsFound = (LinearLayout) view.findViewById(R.id.P6);
    	galleryListView = (RecyclerView) view.findViewById(R.id.H4);
		
		galleryListAdapter = new GalleryListAdapter(getActivity(), galleryItemList);
		galleryListView.setAdapter(galleryListAdapter); 
	    galleryListView.setLayoutManager(new LinearLayoutManager(getActivity()));
	   
	    // Sets the empty view from the list as it stands; populateGalleryItems then clears the
	    // list, and the view is set again when the load ends.
	    if (galleryItemList.size() > 0){
	    	noPublicClipsFound.setVisibility(View.GONE);
	    } else {
	    	noPublicClipsFound.setVisibility(View.VISIBLE);
	    }	   
	    
	    // Each call to onCreateView starts a new load, so a recreated view fetches the entries
	    // again.
	    populateGalleryItems();
	    
 		return view ;
	}	
	
	@Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
	
	private void populateGalleryItems() {
		try {
			// Cleared on the UI thread before the task starts; the task fills it again on the UI
			// thread once its load ends.
			galleryItemList.clear();
			new LoadVideosTask().execute();
			
		} catch (Exception e){
			ErrorLogger.logException("GalleryFragment - populateGalleryItems", e, true, true, true);
		}
	}
	
	public void refreshGalleryList() {
		try {
			// Called from onPostExecute on the UI thread after the list has been refilled; the
			// empty view is shown only when the list ends up with no entries.
			galleryListAdapter.notifyDataSetChanged();
			if (galleryItemList.size() > 0){
				noPublicClipsFound.setVisibility(View.GONE);
			} else {
				noPublicClipsFound.setVisibility(View.VISIBLE);
			}
			
		} catch (ClassCastException e){
			ErrorLogger.logException("GalleryFragment - refreshGalleryList", e, true, true, true);
		}

	}
	  
    /**
     * Returns the list itself, not a copy, so changes made by a caller show in the adapter after
     * the next refresh.
     */
    public List<Metadata> getGalleryItemList() {
		return galleryItemList;
	}	

	public void setGalleryItemList(List<Metadata> galleryItemList) {
		this.galleryItemList = galleryItemList;
	}	
	
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface GalleryFragmentListener {
    }
    
    class LoadVideosTask extends AsyncTask<Void, Void, Void> {
		// Filled on the background thread; only onPostExecute hands it to the shown list.
		private final List<Metadata> loadedItems = new ArrayList<Metadata>();
		
		@Override
		protected void onPreExecute() {
			try {
				if (mProgressOverlayFragment == null){
					// The overlay goes into container R.id.K4 of the activity's fragment manager;
					// commitAllowingStateLoss lets the commit run even after the activity state
					// has been saved.
					mProgressOverlayFragment = ProgressOverlayFragment.newInstance(false, 15000, false, true);		
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.add(R.id.K4, mProgressOverlayFragment);
					ft.commitAllowingStateLoss();
				}
			} catch (Exception e) {
	        	ErrorLogger.logException("GalleryFragment - GetYoutubeVideosTask - onPreExecute", e, true, true, true);
			}
	        
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
		    	// Any failure is logged and the method returns normally, so onPostExecute still
		    	// runs with whatever entries were added before the failure.
		    	GetInstagramVideos(loadedItems);
		    	
			} catch (Exception e) {
	        	ErrorLogger.logException("GalleryFragment - GetYoutubeVideosTask - doInBackground", e, true, true, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// The swap happens on the UI thread: with 3 loaded video entries the list holds 3
				// and the empty view is hidden; with none it is emptied and the empty view shows.
				galleryItemList.clear();
				galleryItemList.addAll(loadedItems);
				refreshGalleryList();
	        	
			} catch (Exception e) {
	        	ErrorLogger.logException("GalleryFragment - GetYoutubeVideosTask - onPostExecute", e, true, true, true);
			} finally {
				// Runs even when the refresh fails, so the overlay is taken down after every load;
				// a failure here is logged only.
				try {
					if (mProgressOverlayFragment != null){
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.remove(mProgressOverlayFragment);
						ft.commitAllowingStateLoss();
						mProgressOverlayFragment = null;
					}
				} catch (Exception e) {
					ErrorLogger.log("GalleryFragment - GetYoutubeVideosTask - onPostExecute - overlay", StringUtils.getStackTraceString(e));
				}
			}
		}		
	}	
    
    /**
     * Runs on the background thread and appends to the given list, not to the shown
     * galleryItemList. Only entries of type "video" are added; all entries are logged.
     */
    private void GetInstagramVideos(List<Metadata> loadedItems) {

		BufferedReader reader = null;
		try {
	        URL url = new URL("");
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        conn.setDoOutput(false);

	        conn.connect();

	        // The body is read line by line and joined without separators, then parsed as a single
	        // JSON object.
	        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        StringBuilder sb = new StringBuilder();
	        String line = null;

	        // Read Server Response
	        while((line = reader.readLine()) != null)
	        {
	            // Append server response in string
	            sb.append(line);
	        }
			String html = sb.toString();		
	        JSONObject mainObject = new JSONObject(html);
	        // optJSONArray returns null when "data" is missing or not an array; array.length()
	        // then throws, the outer catch logs it and nothing is added.
	        JSONArray array = mainObject.optJSONArray("data");
            int i;
            String id;
            String title;
            String type;
			String link;
			String imageURL;
			for (i = 0; i < array.length(); i++) {
        		// Each entry has its own try, so an entry without a "caption", "images" or
        		// "low_resolution" object throws in getJSONObject and is skipped while the loop
        		// continues.
        		try {
        			JSONObject dataObj = array.getJSONObject(i);
		        
        			type = dataObj.optString("type");
        			id = dataObj.optString("id");
        			link = dataObj.optString("link");
        			title = dataObj.getJSONObject("caption").optString("text");
					// Titles over 100 characters are cut: a 150-character caption becomes its
					// first 99 characters plus "...", 102 in all.
					if (title.length() > 100) {
						title = title.substring(0, 99) + "...";
					}

					imageURL = dataObj.getJSONObject("images").getJSONObject("low_resolution").optString("url");

					// type comes from optString, so an entry without a type reads as "" and is
					// left out.
					if (type.equals("video")) {
						loadedItems.add(new Metadata(id, title, link, imageURL));
					}

					ErrorLogger.log("INSTAGRAM","\n-------------------------------------------------------------\n");
					ErrorLogger.log("INSTAGRAM"," id: " + id);
					ErrorLogger.log("INSTAGRAM"," type: " + type);
					ErrorLogger.log("INSTAGRAM"," title: " + title);
					ErrorLogger.log("INSTAGRAM"," url: " + link);
					ErrorLogger.log("INSTAGRAM"," imageURL: " + imageURL);
					ErrorLogger.log("INSTAGRAM","\n-------------------------------------------------------------\n");

				} catch (Exception e) {
        			ErrorLogger.logException("GalleryFragment - GetInstagramVideos - in loop", e, true, true, true);
				
        		}
			}	
        	
		} catch (Exception e) {
			ErrorLogger.logException("GalleryFragment - GetInstagramVideos", e, true, true, true);
		} finally {
			try {
				// Any exception thrown while closing the reader is ignored.
				reader.close();
			} catch (Exception e) {}
		}
    	
    }


}
