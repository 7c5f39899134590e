/*
 * Runs the home screen: a RecyclerView of saved projects, a label shown when there are none, and a
 * floating button that asks the host activity to start a new project and then requests an ad. The
 * project list comes from outside through setProjectItemList and is read when the view is created.
 * Later changes need refreshProjectList to update the empty label. Each time the view is created,
 * a one-button compatibility notice is shown until its OK reaches onConfirmationDialogOK, which
 * sets a flag in the "DMS" preferences. The host activity is expected to implement
 * NewProjectListener.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnykov.fab.FloatingActionButton;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.ProjectListAdapter;
import com.dalrevel.elbenix.caramel.AdScheduler;
import com.dalrevel.elbenix.util.ErrorLogger;

import app.data.ProjectItem;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements ConfirmationDialogFragment.ConfirmationDialogListener {
	/**
	 * Callback to the host activity, taken from the activity in onAttach and called when the
	 * new-project button is tapped.
	 */
	public static interface NewProjectListener {
		public void onNewProjectClick();
	}

	private FloatingActionButton fabNewProject;
	private LinearLayout noSavedProjects;
	/**
	 * Starts empty, so a view created before setProjectItemList is called shows the empty label.
	 */
	private List<ProjectItem> projectItemList = new ArrayList<ProjectItem>();
	private ProjectListAdapter projectListAdapter;
	private RecyclerView projectListView;

	private NewProjectListener listClickListener;

    /**
	 * Method to destroy this class and free up any extra resources allocated to members of the
	 * class.
	 */
	public void disposeHomeFragment() {
		try {
			// If onCreateView never ran, the adapter is null, this call throws, the catch swallows
			// it and none of the fields below are cleared.
			projectListAdapter.disposeProjectListAdapter();
			projectListView = null;
			projectListAdapter = null;
			fabNewProject = null;
			projectItemList = null;
			noSavedProjects = null;
			listClickListener = null;
		}
		catch (Exception e) {}
	}

	/**
	 * @return the projectItemList
	 */
	public List<ProjectItem> getProjectItemList() {
		return projectItemList;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement the interface, the cast failure is logged and the
			// listener stays null, so the button click skips the callback.
			listClickListener = (NewProjectListener) activity;
		}
		catch (ClassCastException e) {
			ErrorLogger.logException("HomeFragment - onAttach", e, true, true, true);
		}
	}

	@Override
	public void onConfirmationDialogCancel(String tag) {
		// Nothing to do
	}

	@Override
	public void onConfirmationDialogOK(String tag, List<Object> list) {
		try {
			// Only the compatibility notice's tag is handled; other confirmation dialogs that
			// target this fragment are ignored.
			if ("Preview Alert".equals(tag)) {
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DMS", Context.MODE_PRIVATE);
				boolean compatAlertMsg = sharedPreferences.getBoolean("compat_alert_shown", false);

				// Skips the write when the flag is already true; once set, onCreateView no longer
				// shows the notice.
				if (!compatAlertMsg) {
					sharedPreferences.edit().putBoolean("compat_alert_shown", true).apply();
				}
			}
		}
		catch (Exception e) {
			ErrorLogger.logException("DrawingPreviewFragment - onConfirmationDialogOK", e, true, true, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager adds the returned view to
		// the container.
		final View view = inflater.inflate(R.layout.q0, container, false);
		try {
			// Same preferences file and key that onConfirmationDialogOK writes.
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DMS", Context.MODE_PRIVATE);
			boolean compatAlertMsg = sharedPreferences.getBoolean("compat_alert_shown", false);

			// The notice comes back on every view creation until its OK is pressed, because only
			// onConfirmationDialogOK sets the flag; one still showing (restored after a rotation)
			// is not shown twice.
			if (!compatAlertMsg && getFragmentManager().findFragmentByTag("Preview Alert") == null) {
				final String compatWarning = "There are thousands of different Android devices out there. We try our best to support as many as we can. If you experience any issues or bugs, please email support@app.example with a description of the problem and your mobile device details. We will do our best to fix it.";
				SpannableString mPreviewMessage = new SpannableString(compatWarning);

				// Makes web addresses, email addresses and phone numbers in the notice text
				// tappable.
				Linkify.addLinks(mPreviewMessage, Linkify.ALL);

				ConfirmationDialogFragment preview = new ConfirmationDialogFragment();
				preview.setTitleMessageSpannable("Important", mPreviewMessage);
				// With the cancel and negative buttons hidden, the only way to answer the notice
				// is its positive button.
				preview.setCancelButtonVisibility(false);
				preview.setNegativeButtonVisibility(false);
				preview.setPositiveButtonText("Got It");
				// Makes this fragment the dialog's target; this class implements the dialog's
				// listener interface for the OK and cancel results.
				preview.setTargetFragment(this, 0);

				preview.show(getFragmentManager(), "Preview Alert");
			}
		}
		catch (Exception e) {
			// A failure here only loses the notice; the rest of the view is still set up below.
			ErrorLogger.logException("HomeFragment - sharedPreferences - COMPAT_ALERT_MSG", e, true, true, true);
		}

		noSavedProjects = (LinearLayout) view.findViewById(R.id.Q6);
		projectListView = (RecyclerView) view.findViewById(R.id.r7);

		// Built from whatever list the field holds now, so setProjectItemList must be called
		// before the view is created.
		projectListAdapter = new ProjectListAdapter(HomeFragment.this.getActivity(), projectItemList);
		projectListView.setAdapter(projectListAdapter);
		projectListView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Empty label: hidden when there is at least one project, shown for zero.
		if (projectItemList.size() > 0)
			noSavedProjects.setVisibility(View.GONE);
		else
			noSavedProjects.setVisibility(View.VISIBLE);

		fabNewProject = (FloatingActionButton) view.findViewById(R.id.s4);
		fabNewProject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Null when the host does not implement the interface or after onDetach; the ad
				// request below runs either way.
				if (listClickListener != null)
					listClickListener.onNewProjectClick();

                AdScheduler.showAd();
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the departing activity, so a later button click skips the
		// callback.
		listClickListener = null;
	}

	/**
	 * Sets the visibility state of the "Project list empty" label, according to whether or not
	 * the project list is empty.
	 */
	public void refreshProjectList() {
		try {
			// Only updates the empty label from the list's current size; it does not tell the
			// adapter that the list changed.
			if (projectItemList.size() > 0)
				noSavedProjects.setVisibility(View.GONE);
			else
				noSavedProjects.setVisibility(View.VISIBLE);
		}
		catch (ClassCastException e) {
			ErrorLogger.logException("HomeFragment - refreshProjectList", e, true, true, true);
		}
	}

	/**
	 * Set the list of projects found on the device.
	 * @param list the project list
	 */
	public void setProjectItemList(List<ProjectItem> list) {
		// Replaces only the field; the adapter and the empty label are left as they are.
		projectItemList = list;
	}
}
