/*
 * Plays a project's rendered video and lets the user save it into a Videos folder under the movies
 * directory, then share it through the system chooser. newInstance stores the project id, name and
 * video path as arguments, and onCreate reads them back. onCreateView inflates the layout and
 * finds the help panel, and onActivityCreated wires up the back key, the toolbar menu and the
 * VideoView. Saving copies the video to a file named from the project id and name, broadcasts a
 * media scan, and can then share that file through a MediaStore content URI. The media controller
 * is anchored and shown one second after each start and resume.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.ImageAdapter;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.FileCopier;
import com.dalrevel.elbenix.util.FileUtils;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.StringUtils;

import java.io.File;

public class VideoShareFragment extends Fragment {
	
	/**
	 * Argument keys shared by newInstance and onCreate; changing one without the other loses the
	 * value.
	 */
	private static final String ARG_PROJ_ID = "projectID";
	private static final String ARG_PROJ_NAME = "projectName";
	private static final String ARG_VIDEO_PATH = "videoPath";

	private int projectID;
	private String projectName;
    /**
     * Starts empty so onActivityCreated can fall back to the default output path; onCreate
     * overwrites it whenever arguments exist.
     */
    private String videoPath = "";

	private VideoShareFragmentListener mListener;
	
	private VideoView videoView;
	private MediaPlayer mPlayer = null;
	private MediaController mediaController;
	/**
	 * View the media controller is anchored to when the delayed runnables in onStart and onResume
	 * run.
	 */
	private View viewControlsAnchor;
	private Toolbar mToolbarVideoAudio;
	/**
	 * Help overlay; its visibility decides whether Back hides it or asks to leave the screen.
	 */
	private RelativeLayout mPanelVideoHelp;

	public VideoShareFragment() {
	}

    /**
     * Looks up the MediaStore video row whose DATA column equals the file's absolute path and
     * returns its content URI; for example, id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
     * When no row matches, an existing file is inserted as a new row and that URI is returned, and
     * a missing file gives null.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            // The cursor is closed before the URI is built, and the else branch closes it as well,
            // so neither path leaves it open.
            cursor.close();
            Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                // Only the DATA path goes into the new row, and the URI returned by the insert is
                // passed back unchanged.
                return context.getContentResolver().insert(
                		MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
    
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param projectID
	 * @param projectName
	 * @param videoPath
	 * @return A new instance of fragment VideoShareFragment.
	 */
	public static VideoShareFragment newInstance(int projectID, String projectName, String videoPath) {
		VideoShareFragment fragment = new VideoShareFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_PROJ_ID, projectID);
		args.putString(ARG_PROJ_NAME, projectName);
		args.putString(ARG_VIDEO_PATH, videoPath);
		fragment.setArguments(args);

		return fragment;
	}

    /**
     * The work is posted to the looper of the calling thread, which for a menu click is the main
     * thread, and it runs there later. thenShare chains shareVideo only after the copy and scan
     * succeed.
     */
    private void saveVideo(boolean thenShare) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The target is the Videos subfolder of the movies directory; the copy
					// proceeds if the folder already exists or mkdirs creates it.
					File moviesDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + "Videos");
					boolean dirAvailable = true;
					if (!moviesDir.exists()) {
						dirAvailable = moviesDir.mkdirs();
					}
					if (dirAvailable) {
						// The file name joins the id and the name; for example, project 7 named
						// "Cat" gives "7 - Cat.mp4". shareVideo builds the same path, so the two
						// must change together.
						File moviesFile = new File(Constants.getMoviesDirectory(getContext()) + File.separator + "Videos" + File.separator + projectID + " - " + projectName + ".mp4");
						// Any earlier copy with this name is deleted before the new copy is
						// written.
						FileUtils.deleteFile(moviesFile);
						FileCopier.copyFile(videoPath, Constants.getMoviesDirectory(getContext()) + File.separator + "Videos" + File.separator + projectID + " - " + projectName + ".mp4");
						// The scan broadcast lets the gallery pick up the new file.
						scanMedia(Constants.getMoviesDirectory(getContext()) + File.separator + "Videos" + File.separator + projectID + " - " + projectName + ".mp4");
						ErrorLogger.showMessage("Video saved to gallery");
						if (thenShare) {
							shareVideo();
						}
					}
				} catch (Exception e) {
					// A failure in the directory, delete, copy or scan step lands here and skips
					// sharing.
					ErrorLogger.logError("VideoShareFragment - saveVideo", e, true, true, true);
					ErrorLogger.showMessage("Video could not be saved to gallery");
				}
			}
		});
    }

	private void scanMedia(String fileName) {
		// Fires a media scanner broadcast for the saved file
		try {
			File file = new File(fileName);
			Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
			getActivity().sendBroadcast(scanFileIntent);
		} catch (Exception e1) {
			ErrorLogger.logError("VideoShareFragment - scanMedia", e1, true, true, true);
		}
	}

    private void shareVideo() {
        try {
            // The URI is resolved from the saved copy rather than from videoPath, so sharing
            // relies on saveVideo having written that file; it is null if the file is missing.
            Uri uriMp4 = getVideoContentUri(getActivity(), new File(Constants.getMoviesDirectory(getContext()) + File.separator + "Videos" + File.separator + projectID + " - " + projectName + ".mp4"));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The same text goes into subject, title and body, e.g. "Cat #elbenix".
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "" + projectName + " #elbenix");
            shareIntent.putExtra(Intent.EXTRA_TITLE, "" + projectName + " #elbenix");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "" + projectName + " #elbenix");
            // The video MIME type and EXTRA_STREAM tell receiving apps that a video is attached,
            // and the chooser title comes from a string resource.
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriMp4);
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.X2)));
        } catch (Exception e) {
            ErrorLogger.logError("VideoShareFragment - shareVideo", e, true, true, true);
        }
    }

	public int getProjectID() {
		return projectID;
	}

	public String getProjectName() {
		return projectName;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Intercept back button to close the help panel or confirm leaving the screen
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener( new View.OnKeyListener() {
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event ) {
					try {
						// Only the key-down of Back is consumed; its key-up and every other key
						// return false and pass on.
						if( event.getAction() == KeyEvent.ACTION_DOWN ){
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								// A Back press closes the help panel if it is showing; otherwise
								// Back shows a confirmation dialog instead of leaving directly.
								if (mPanelVideoHelp.getVisibility() == View.VISIBLE) {
									mPanelVideoHelp.setVisibility(View.GONE);
								} else {
									try {
										FragmentManager fm = getActivity().getSupportFragmentManager();
										ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
										confirmationDialog.setTitleMessage("Leave Video View", "Are you sure you want to leave the video view screen?");
										// The confirmation dialog is shown without its cancel
										// button, and its fragment tag matches its title.
										confirmationDialog.setCancelButtonVisibility(false);
										confirmationDialog.show(fm, "Leave Video View");
									} catch (Exception e1) {
										ErrorLogger.logError("VideoShareFragment - onKey - ConfirmationDialogFragment", e1, true, true, true);
									}
								}
								return true;
							}
						}
					} catch (Exception e) {
						ErrorLogger.logError("VideoShareFragment - onKey", e, true, true, true);
					}
					return false;
				}
			} );
			mToolbarVideoAudio = (Toolbar) getView().findViewById(R.id.n9);
			// The menu is inflated into the toolbar itself, so item clicks arrive only through the
			// listener below.
			mToolbarVideoAudio.inflateMenu(R.menu.d);
			mToolbarVideoAudio.setOnMenuItemClickListener( new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						int itemID = item.getItemId();
						// Two items save the video, and one of them shares it afterwards; the
						// others open a leave confirmation or the help pager.
						if (itemID == R.id.B0) {
							saveVideo(true);
							return true;
						} else if (itemID == R.id.A0) {
							saveVideo(false);
							return true;
						} else if (itemID == R.id.G0) {
							FragmentManager fm = null;
							try {
								fm = getActivity().getSupportFragmentManager();
								ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
								confirmationDialog.setTitleMessage("Back to Home", "Are you sure you want to leave the video view screen?");
								confirmationDialog.setCancelButtonVisibility(false);
								confirmationDialog.show(fm, "Back to Home");
							} catch (Exception e1) {
								ErrorLogger.logError("VideoShareFragment - action_video_home - ConfirmationDialogFragment", e1, true, true, true);
							}
							return true;
						} else if (itemID == R.id.E0) {
							FragmentManager fm = null;
							try {
								fm = getActivity().getSupportFragmentManager();
								ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
								confirmationDialog.setTitleMessage("Leave Video View", "Are you sure you want to leave the video view screen?");
								confirmationDialog.setCancelButtonVisibility(false);
								confirmationDialog.show(fm, "Leave Video View");
							} catch (Exception e1) {
								ErrorLogger.logError("VideoShareFragment - action_video_back - ConfirmationDialogFragment", e1, true, true, true);
							}
							return true;
						} else if (itemID == R.id.F0) {
							try {
								// The panel is shown first, and the pager is then looked up in the
								// activity's view rather than in this fragment's view.
								mPanelVideoHelp.setVisibility(View.VISIBLE);
								ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.qf);
								ImageAdapter adapter = new ImageAdapter(getActivity(), new int[] { R.drawable.Hb });
								viewPager.setAdapter(adapter);
								viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

									@Override
									public void onPageScrollStateChanged(int state) {
									}

									@Override
									public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
										// i is the one-based number of the page being scrolled.
										// With an adapter count of 3, reaching position 2 gives i
										// = 3 and schedules the panel to hide one second later.
										// Because this fires on every scroll frame, several hide
										// runnables can queue up, and each one just sets GONE
										// again.
										final int i = position + 1;
										try {
											// Hide the help panel once the last page is reached
											if (i >= adapter.getCount()) {
												Handler handler = new Handler();
												Runnable runnable = new Runnable() {
													@Override
													public void run() {
														mPanelVideoHelp.setVisibility(View.GONE);
													}
												};
												handler.postDelayed(runnable, 1000);
											}
										} catch (Exception e1) {
											ErrorLogger.logError("VideoShareFragment - action_video_help - onPageScrolled", e1, true, true, true);
										}
									}

									@Override
									public void onPageSelected(int position) {
									}
								});
								
							} catch (Exception e1) {
								ErrorLogger.logError("VideoShareFragment - action_video_help - onClick", e1, true, true, true);
							}
						}
						// Every item id, matched or not, reports the click as handled.
						return true;
					} catch (Exception e) {
						ErrorLogger.logError("VideoShareFragment - onMenuItemClick", e, true, true, true);
					}
					return true;
				}
			});
			videoView = (VideoView) getView().findViewById(R.id.if__2);
			// An empty path falls back to out.mp4 in the .video folder under the project's id in
			// the movies directory; for example, project 7 gives .../7/.video/out.mp4.
			if (videoPath.length() <= 0) {
				videoPath = Constants.getMoviesDirectory(getContext()) + File.separator + projectID + File.separator + ".video" + File.separator + "out.mp4";
			}
			videoView.setVideoPath(videoPath);
			viewControlsAnchor = getView().findViewById(R.id.mf);
			mediaController = new MediaController(getActivity());
			// Playback is not started here; the controller appears through the delayed calls in
			// onStart and onResume.
			videoView.setMediaController(mediaController);
		} catch (Exception e) {
			ErrorLogger.logError("VideoShareFragment - onActivityCreated", e, true, true, true);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement the listener; otherwise attaching fails with a
			// ClassCastException that names the activity.
			mListener = (VideoShareFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVideoShareFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			projectID = getArguments().getInt(ARG_PROJ_ID);
			projectName = getArguments().getString(ARG_PROJ_NAME);
			// Argument values replace the field defaults, including the empty videoPath.
			videoPath = getArguments().getString(ARG_VIDEO_PATH);
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.v0, container, false );
		mPanelVideoHelp = (RelativeLayout) view.findViewById(R.id.i7);

		if (mListener != null) {
			// The host is told on each onCreateView, paired with onDestroyVideoShareFragment in
			// onDestroyView.
			mListener.onCreateVideoShareFragment();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mListener != null) {
			mListener.onDestroyVideoShareFragment();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The null checks before each listener call rely on this once the fragment is detached.
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the field after release stops a later pause from releasing the player twice.
		if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			if (getActivity() != null) {
				NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification with id 0; any failure is ignored so the resume
				// continues.
				nm.cancel(0);
			}
		} catch (Exception e1) {}

		try {
			if (mediaController != null) {
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
                        try {
                            // Anchoring waits one second after resume, and show(0) keeps the
                            // controller visible until hide is called.
                            mediaController.setAnchorView(viewControlsAnchor);
                            mediaController.show(0);
                        } catch (Exception e1) {}
					}
				};
				handler.postDelayed(runnable, 1000);
			}
		} catch (Exception e) {
			ErrorLogger.logError("VideoShareFragment - onStart", e, true, true, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			DMSApplication application = (DMSApplication)getActivity().getApplication();
			// Registers this screen as "Video Share" with AppHelper; a failure is only logged, so
			// the controller setup below still runs.
			AppHelper.setup(application, "Video Share");
		} catch (Exception e1) {
			ErrorLogger.log("VideoShareFragment - onStart - notifyCurrentScreen", StringUtils.getStackTrace(e1));
		}
		try {
			// mediaController is created in onActivityCreated, which runs before the first
			// onStart. onResume queues the same runnable, so both can run after one start.
			if (mediaController != null) {
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
                        try {
                            mediaController.setAnchorView(viewControlsAnchor);
                            mediaController.show(0);
                        } catch (Exception e1) {}
					}
				};
				handler.postDelayed(runnable, 1000);
			}
		} catch (Exception e) {
			ErrorLogger.logError("VideoShareFragment - onStart", e, true, true, true);
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface VideoShareFragmentListener {
		void onCreateVideoShareFragment();
		void onDestroyVideoShareFragment();
		void onVideoHomeClick();
		void onVideoBackClick();
	}

}
