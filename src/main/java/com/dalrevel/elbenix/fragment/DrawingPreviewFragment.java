/*
 * Replays a sorted list of draw commands onto a MainDrawingPreview canvas, one command per timer
 * tick, with optional cropped music and a voice-over track kept in step with the drawing clock.
 * Before the view is created, the host hands in commands, scene pauses, backgrounds, music,
 * recording and speed through setPreviewData. onCreateView then builds the panels and the spinners
 * from that data. Play starts a Timer whose ticks are posted to the main-thread handler and call
 * drawFrame. Seeking and the scene and action spinners call redrawToFrame, which rebuilds the
 * canvas and recomputes elapsed time. Edits to pauses, music, speed and voice-over are tracked by
 * dirty flags and returned to the host through DrawingPreviewListener when a confirmation dialog
 * is accepted.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.melnykov.fab.FloatingActionButton;
import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.ImageAdapter;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.BitmapUtils;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.FileCopier;
import com.dalrevel.elbenix.util.FileUtils;
import com.dalrevel.elbenix.util.FontLoader;
import com.dalrevel.elbenix.util.StringUtils;
import com.dalrevel.elbenix.util.audiorecorder.AudioRecorder;
import com.dalrevel.elbenix.view.MainDrawingPreview;

import app.data.DrawCommand;
import app.data.SceneData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every confirmation dialog shown here targets this fragment. The tag string passed to show()
 * decides which branch of onConfirmationDialogOK or onConfirmationDialogCancel handles the answer,
 * so a tag must match in both places.
 */
public class DrawingPreviewFragment extends Fragment implements ConfirmationDialogFragment.ConfirmationDialogListener {

	/**
	 * A Timer runs its task on its own thread. Each tick is posted through this handler so that
	 * drawing and view updates run on the Looper of the thread that initialises the class.
	 */
	private static final Handler handler = new Handler();

	/**
	 * Set from the host activity in onAttach and cleared in onDetach and onDestroy. Every use
	 * checks it for null, except inside the recording copy runnable.
	 */
	private DrawingPreviewListener mListener;

	private FloatingActionButton fabHideToolbars;
	private Button mDrawPreviewBack, mDrawPreviewPlay, mDrawPreviewPause, mDrawPreviewStop, mDrawPreviewChangeMusic, mDrawPreviewCropMusic, mDrawPreviewRemoveMusic;
	private ImageButton mDrawPreviewPauseIntervals, mDrawPreviewMusic, mDrawPreviewMic, mDrawPreviewExport, mDrawPreviewHelp;
	private TextView mDrawPreviewElapsedTime;
	private LinearLayout mDrawPreviewPanel, mPanelTop, mPanelPauseIntervals, mPanelMusic, mPanelRecording, mPreviewToolbar, mPreviewToolbarRecord;
	private RelativeLayout mPanelDrawingPreviewHelp;
	private Button mDrawPreviewRecordBack, mDrawPreviewRecordDone, mDrawPreviewRecordHelp, mDrawPreviewRecordStart, mDrawPreviewRecordPause, mDrawPreviewRecordClear;
	/**
	 * A new TimerTask is built on each startTimer call, because a cancelled TimerTask cannot be
	 * scheduled again.
	 */
	private TimerTask timerTask;
	private ImageView imageViewDot;

	private MainDrawingPreview mMainDrawingPreview;
	private SurfaceHolder sHolder;
	/**
	 * lstSceneData holds every scene's pause and drives playback timing. lstChangedSceneData holds
	 * only the scenes whose pause was edited here. Both go to the listener on save.
	 */
	private List<SceneData> lstSceneData, lstChangedSceneData;
	/**
	 * Sorted copy of the commands. curActionInd and the seekbar progress are both indexes into it.
	 */
	private List<DrawCommand> lstDrawData;
	private Spinner spinnerSceneAction, spinnerSceneNo, spinnerActionNo, spinnerPauseInterval, spinnerMusicVolume, spinnerPlaybackSpeed;
	private TextView lblMusicName;

	private Timer timer;
	/**
	 * Both arrays are indexed by sceneNo - 1, so scene numbers start at 1 and each array needs one
	 * entry per scene.
	 */
	private String[] bgBitmaps;
	private int[] bgColors;
	/** The scene's background as drawn, which an erased stroke paints back. */
	private Bitmap sceneBackground;
	/**
	 * curActionInd is the index of the next command to draw. curTimeToNextDraw is the milliseconds
	 * still to wait before drawing it. curMilliSecondsElapsed is the playback clock. curSceneNo is
	 * the scene whose background is on the canvas; 0 makes the next drawFrame paint a background.
	 */
	private int curActionInd = 0, curSceneNo = 0, curTimeToNextDraw = 0, curMilliSecondsElapsed = 0;
	/**
	 * Set while drawFrame or redrawToFrame paints. Either method does nothing if it finds the flag
	 * already set.
	 */
	private boolean canvasLocked = false;
	/**
	 * The first onItemSelected after a spinner gets its adapter only sets its flag. This keeps the
	 * initial programmatic selection from counting as a user edit.
	 */
	private boolean spinnerSceneNoInstantiated = false, spinnerActionNoInstantiated = false,
			spinnerPauseIntervalInstantiated = false, spinnerMusicVolumeInstantiated = false, spinnerPlaybackSpeedInstantiated = false;
	private SeekBar mDrawPreviewSeek;
	/**
	 * An empty musicFile means no music. An empty recordingFile means no voice-over, and "-1"
	 * marks a voice-over removed in this session. PlayPreview skips both empty and "-1".
	 */
	private String musicFile = "", recordingFile = "", projectDir;
	/**
	 * Crop span of the music in seconds; -1 means no span has been chosen.
	 */
	private float musicStart = -1, musicEnd = -1;
	/**
	 * musicVolume is a percentage in steps of ten. playbackSpeed divides the 40 ms tick and must
	 * be non-zero. A projectDimension of 2 gives the canvas a square height.
	 */
	private int musicVolume = 100, recordingVolume = 100, playbackSpeed = 1, projectDimension = 0;
	private AudioRecorder recorder;

	/**
	 * Built in SetupSpinners. sceneNoArray and groupNoArray hold each distinct scene and group
	 * number in first-seen order. actionNoArray holds the labels 1..n, parallel to groupNoArray.
	 */
	private List<Integer> sceneNoArray = new ArrayList<>(), actionNoArray = new ArrayList<>(), groupNoArray = new ArrayList<>();
	private List<String> sceneActionArray = new ArrayList<>();
	/**
	 * pauseIntervalArray is 0..99, so a pause value equals its spinner position. musicVolumeArray
	 * is 100 down to 0 in steps of ten. playbackSpeedArray is 1, 2, 4, 8.
	 */
	private List<Integer> pauseIntervalArray = new ArrayList<>(), musicVolumeArray = new ArrayList<>(), playbackSpeedArray = new ArrayList<>();

	/**
	 * Any of these being true makes Back and the back key ask to save before leaving.
	 */
	private boolean pauseIntervalsChanged = false, musicChanged = false, recordingChanged = false, playbackSpeedChanged = false;

	/**
	 * mp plays the music and mpRec plays the voice-over. Both are released in stopTimerTask and
	 * again before each play, then rebuilt at the current elapsed time.
	 */
	private MediaPlayer mp, mpRec;
	/**
	 * stopMusicPlaying is posted on stopMusicHandler to fire when playback reaches the end of the
	 * music crop span.
	 */
	private Handler stopMusicHandler;
	private Runnable stopMusicPlaying;

	private AssetManager mAssetManager;

	/**
	 * recordingStarted is set once the recorder reports a started take, and makes leaving record
	 * mode ask to keep it. playFinished is checked by every tick, so ticks already queued when
	 * playback stops do nothing.
	 */
	private boolean recordingStarted = false, playFinished = true;

	/**
	 * Lists start empty so the view setup and playback methods can run even if setPreviewData was
	 * never called.
	 */
	public DrawingPreviewFragment() {
		lstDrawData = new ArrayList<>();
		lstSceneData = new ArrayList<>();
		lstChangedSceneData = new ArrayList<>();
	}

	/**
	 * Play preview from current point
	 */
	private void PlayPreview() {
		// Plays from curActionInd and curMilliSecondsElapsed, which Pause keeps intact. That lets
		// Play resume where playback stopped, and after Stop or Reset it starts from the
		// beginning.
		try {
			if (lstDrawData.size() > 0) {
				// Without a canvas, ResetPreview is run first to zero the frame counters and the
				// spinner selections.
				if (mMainDrawingPreview.canvas == null) {
					ResetPreview();
				}

				// Players from an earlier play are stopped and released, so each play starts fresh
				// from curMilliSecondsElapsed.
				try {
					// Errors from stopping a player in a bad state are ignored so the rebuild can
					// still go ahead.
					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
					}
				} catch (Exception ex) {
					//ignore
				}

				try {
					if (mpRec != null) {
						mpRec.stop();
						mpRec.release();
						mpRec = null;
					}
				} catch (Exception ex) {
					//ignore
				}

				// In record mode neither music nor voice-over is played, and only the drawing
				// timer runs. Players are first created, seeked and paused, then started in a
				// second pass, so the two start close together.
				if (mPreviewToolbarRecord.getVisibility() != View.VISIBLE) {
					//create music mediaPlayer
					if (!StringUtils.isEmpty(musicFile)) {
						try {
							// Music plays only while elapsed time lies inside the crop span. For
							// example, with musicStart 10 and musicEnd 40 the span is 30000 ms; at
							// 12000 ms elapsed the player seeks to 22000 ms.
							if (curMilliSecondsElapsed < (musicEnd - musicStart) * 1000) {
								mp = MediaPlayer.create(getActivity(), Uri.fromFile(new File(musicFile)));
								mp.seekTo((int) (musicStart * 1000) + curMilliSecondsElapsed);
								mp.start();
								// Starting and pausing at once leaves the player prepared at the
								// seek position, ready for the later start.
								mp.pause();

								// Percent to the 0..1 range MediaPlayer takes; 70 gives 0.7 on
								// both channels.
								float volume = musicVolume / 100f;
								mp.setVolume(volume, volume);
							}
						} catch (Exception e) {
							ErrorLogger.logError("DrawingPreviewFragment - PlayPreview - mp start", e, true, true, true);
						}
					}

					//create recording mediaPlayer
					if (!StringUtils.isEmpty(recordingFile) && !recordingFile.equals("-1")) {
						try {
							mpRec = MediaPlayer.create(getActivity(), Uri.fromFile(new File(recordingFile)));
							// The voice-over starts at the drawing's elapsed time, since a take
							// begins together with playback from the start.
							mpRec.seekTo(curMilliSecondsElapsed);
							mpRec.start();
							mpRec.pause();

							mpRec.setVolume(1.0f, 1.0f);
						} catch (Exception e) {
							ErrorLogger.logError("DrawingPreviewFragment - PlayPreview - mpRec start", e, true, true, true);
						}
					}

					//play music mediaPlayer
					if (!StringUtils.isEmpty(musicFile)) {
						try {
							if (curMilliSecondsElapsed < (musicEnd - musicStart) * 1000) {
								//set Runnable to stop music after music end time has elapsed time
								if (stopMusicHandler != null) {
									// A stop callback left from an earlier play is removed, so it
									// cannot cut this play short.
									stopMusicHandler.removeCallbacks(stopMusicPlaying);
									stopMusicHandler = null;
								}

								stopMusicHandler = new Handler();
								// The delay is the music left in the span. With start 10, end 40
								// and 12000 ms elapsed: 40000 - (10000 + 12000) = 18000 ms.
								stopMusicHandler.postDelayed(stopMusicPlaying, (int) (musicEnd * 1000 - (musicStart * 1000 + curMilliSecondsElapsed)));

								mp.start();
							}
						} catch (Exception e) {
							ErrorLogger.logError("DrawingPreviewFragment - PlayPreview - mp sync start", e, true, true, true);
						}
					}

					//play recording mediaPlayer
					if (!StringUtils.isEmpty(recordingFile) && !recordingFile.equals("-1")) {
						try {
							mpRec.start();
						} catch (Exception e) {
							ErrorLogger.logError("DrawingPreviewFragment - PlayPreview - mpRec sync start", e, true, true, true);
						}
					}
				}

				//redraw canvas to show draw actions output according to timer scheduled
				startTimer();
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - PlayPreview", e, true, true, true);
		}
	}

	/**
	 * Reset preview playback frame
	 */
	private void ResetPreview() {
		// Rewinds the preview to its first frame. It is used by the Stop button, at the end of
		// playback, on a speed change, on entering record mode and after a recording dialog.
		try {
			//stop timer
			stopTimerTask();

			//stop and finish recording
			try {
				// In record mode, a running take is finished when the preview ends or is reset.
				if (mPreviewToolbarRecord.getVisibility() == View.VISIBLE) {
					if (recorder != null && recorder.isRecording()) {
						// Pause is hidden at once so the take cannot be stopped a second time
						// while the delayed stop waits.
						mDrawPreviewRecordPause.setVisibility(View.GONE);

						// The stop runs one second later, so the take keeps recording for that
						// second after the reset.
						new Handler().postDelayed(new Runnable() {

							public void run() {
								try {
									recorder.stop(new AudioRecorder.RecordingStopListener() {

										@Override
										public void onRecordingStopped(String message) {
											try {
												mDrawPreviewRecordStart.setVisibility(View.VISIBLE);
												mDrawPreviewRecordPause.setVisibility(View.GONE);
												mPanelRecording.setVisibility(View.GONE);
												mDrawPreviewRecordBack.setVisibility(View.VISIBLE);
												mDrawPreviewRecordDone.setVisibility(View.VISIBLE);
												mDrawPreviewRecordHelp.setVisibility(View.VISIBLE);
												mDrawPreviewRecordClear.setVisibility(View.VISIBLE);

												// After the take stops, the record buttons come back
												// and the user is asked to keep it. The "Completed
												// Recording" tag is handled with "Save Recording" in
												// both dialog callbacks.
												FragmentManager fm = getFragmentManager();
												ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
												alertDialogFragment.setTitleMessage("Completed Recording", "Do you want to save and preview this new recording?");
												alertDialogFragment.setCancelButtonVisibility(false);
												alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
												alertDialogFragment.show(fm, "Completed Recording");
											} catch (Exception e) {
												ErrorLogger.logError("DrawingPreviewFragment - ResetPreview - mPreviewToolbarRecord - onPaused - error", e, true, true, true);
											}
										}

										@Override
										public void onRecordingError(final Exception e) {
											// On a stop error the same UI restore and dialog are
											// shown, so the screen leaves the recording state
											// either way.
											ErrorLogger.logError("DrawingPreviewFragment - ResetPreview - mPreviewToolbarRecord - onException", e, true, true, true);

											try {
												mDrawPreviewRecordStart.setVisibility(View.VISIBLE);
												mDrawPreviewRecordPause.setVisibility(View.GONE);
												mPanelRecording.setVisibility(View.GONE);
												mDrawPreviewRecordBack.setVisibility(View.VISIBLE);
												mDrawPreviewRecordDone.setVisibility(View.VISIBLE);
												mDrawPreviewRecordHelp.setVisibility(View.VISIBLE);
												mDrawPreviewRecordClear.setVisibility(View.VISIBLE);

												FragmentManager fm = getFragmentManager();
												ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
												alertDialogFragment.setTitleMessage("Completed Recording", "Do you want to save and preview this new recording?");
												alertDialogFragment.setCancelButtonVisibility(false);
												alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
												alertDialogFragment.show(fm, "Completed Recording");
											} catch (Exception ex) {
												ErrorLogger.logError("DrawingPreviewFragment - ResetPreview - mPreviewToolbarRecord - onException - error", e, true, true, true);
											}
										}
									});
								} catch (Exception e) {
									ErrorLogger.logError("DrawingPreviewFragment - ResetPreview - mPreviewToolbarRecord - postDelayed", e, true, true, true);
								}
							}
						}, 1000);
					}
				}
			} catch (Exception e) {
				ErrorLogger.logError("DrawingPreviewFragment - ResetPreview - mPreviewToolbarRecord", e, true, true, true);
			}

			//reset preview frame data
			curActionInd = 0;
			// curSceneNo 0 forces the next drawFrame to paint the first scene's background. A seek
			// progress of 0 does not redraw, because the seekbar listener acts only when a touch
			// ends.
			curMilliSecondsElapsed = 0;
			curTimeToNextDraw = 0;
			curSceneNo = 0;
			mDrawPreviewSeek.setProgress(0);

			//clear canvas
			mMainDrawingPreview.canvas.drawColor(Color.WHITE);
			// The canvas stays plain white until the first frame is drawn.
			mMainDrawingPreview.refresh();

			if (sceneNoArray.size() > 0) {
				// The tag is set to the same index before setSelection. The listener then sees tag
				// == position and treats the change as programmatic, so it does not redraw.
				spinnerSceneNo.setTag(0);
				spinnerSceneNo.setSelection(0);
			}

			if (actionNoArray.size() > 0) {
				spinnerActionNo.setTag(0);
				spinnerActionNo.setSelection(0);
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - ResetPreview", e, true, true, true);
		}
	}

	/**
	 * Set spinner index from group no value
	 */
	private void SetSelectedIndexSpinnerActionNo(int value) {
		try {
			// Finds the first spinner position whose group number equals value. If none matches,
			// the selection is left unchanged. The tag is matched first so the listener does not
			// redraw.
			for (int i = 0; i < groupNoArray.size(); i++) {
				if (groupNoArray.get(i) == value) {
					spinnerActionNo.setTag(i);
					spinnerActionNo.setSelection(i);

					break;
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logMessage("DrawingPreviewFragment - SetSelectedIndexSpinnerActionNo", StringUtils.getStackTrace(ex));
		}
	}

	/**
	 * Set spinner index from scene number value
	 */
	private void SetSelectedIndexSpinnerSceneNo(int value) {
		try {
			// Same lookup as for actions, over sceneNoArray. It keeps the scene spinner following
			// playback without triggering a redraw.
			for (int i = 0; i < sceneNoArray.size(); i++) {
				if (sceneNoArray.get(i) == value) {
					spinnerSceneNo.setTag(i);
					spinnerSceneNo.setSelection(i);

					break;
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logMessage("DrawingPreviewFragment - SetSelectedIndexSpinnerSceneNo", StringUtils.getStackTrace(ex));
		}
	}

	/**
	 * Setup panels and buttons
	 */
	private void SetupPanelsAndButtons(View v) {
		// Binds every control in the layout and sets its listener. It must run after
		// setPreviewData, because the seekbar's maximum comes from lstDrawData, and before
		// SetMusic, which writes lblMusicName.
		try {
			//get preview panels
			mDrawPreviewPanel = (LinearLayout) v.findViewById(R.id.D3);

			fabHideToolbars = (FloatingActionButton) v.findViewById(R.id.r4);
			// Only hides the toolbars. The canvas click listener in onCreateView shows them again.
			fabHideToolbars.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//hide and show panel
					if (mDrawPreviewPanel.getVisibility() == View.VISIBLE) {
						mDrawPreviewPanel.setVisibility(View.GONE);
						fabHideToolbars.setVisibility(View.GONE);

						mPanelTop.setVisibility(View.GONE);
					}
				}
			});

			mPanelTop = (LinearLayout) v.findViewById(R.id.R3);
			mPanelPauseIntervals = (LinearLayout) v.findViewById(R.id.f7);
			mPanelMusic = (LinearLayout) v.findViewById(R.id.e7);
			mPanelRecording = (LinearLayout) v.findViewById(R.id.h7);
			mPanelDrawingPreviewHelp = (RelativeLayout) v.findViewById(R.id.c7);
			mPreviewToolbar = (LinearLayout) v.findViewById(R.id.n7);
			mPreviewToolbarRecord = (LinearLayout) v.findViewById(R.id.o7);

			//get seekbar
			mDrawPreviewSeek = (SeekBar) v.findViewById(R.id.O3);
			// With max = size - 1, the progress is a command index; an empty list gives -1.
			mDrawPreviewSeek.setMax(lstDrawData.size() - 1);
			mDrawPreviewSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeking is ignored in record mode, where the seekbar is also disabled.
					if (mPreviewToolbarRecord.getVisibility() != View.VISIBLE) {
						stopTimerTask();

						curTimeToNextDraw = 0;
						// After a drop at 25, commands up to 25 of that scene are drawn and
						// curActionInd becomes 26. With curTimeToNextDraw at 0, resumed playback
						// draws 26 on its first tick.
						curActionInd = seekBar.getProgress();

						mMainDrawingPreview.canvas.drawColor(Color.WHITE);
						mMainDrawingPreview.refresh();
						redrawToFrame(curActionInd);

						curActionInd = curActionInd + 1; //increment to next frame
					}
				}
			});

			//get buttons
			mDrawPreviewElapsedTime = (TextView) v.findViewById(R.id.z3);
			mDrawPreviewBack = (Button) v.findViewById(R.id.w3);
			mDrawPreviewBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopTimerTask();

					// Unsaved edits ask "Save Changes". Yes saves through
					// onDrawingPreviewSaveChangesOK and No leaves through
					// onDrawingPreviewSaveChangesCancel. With no edits it leaves at once.
					if (pauseIntervalsChanged || musicChanged || recordingChanged || playbackSpeedChanged) {
						FragmentManager fm = getFragmentManager();
						ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
						alertDialogFragment.setTitleMessage("Save Changes", "Do you want to save your changes before leaving preview?");
						alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
						alertDialogFragment.show(fm, "Save Changes");
					} else {
						if (mListener != null) {
							mListener.onDrawingPreviewSaveChangesCancel();
						}
					}
				}
			});

			// Export always asks. Yes hands all current data to
			// onDrawingPreviewSaveChangesExportOK.
			mDrawPreviewExport = (ImageButton) v.findViewById(R.id.Q3);
			mDrawPreviewExport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopTimerTask();

					FragmentManager fm = getFragmentManager();
					ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
					alertDialogFragment.setTitleMessage("Save & Export", "Do you want to save your changes and export this video?");
					alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
					alertDialogFragment.show(fm, "Save & Export");
				}
			});

			mDrawPreviewPlay = (Button) v.findViewById(R.id.G3);
			mDrawPreviewPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlayPreview();
				}
			});

			mDrawPreviewPause = (Button) v.findViewById(R.id.E3);
			mDrawPreviewPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pause stops the timer and releases the players but keeps the frame position
					// and elapsed time, so Play resumes from there.
					stopTimerTask();
				}
			});

			mDrawPreviewStop = (Button) v.findViewById(R.id.P3);
			mDrawPreviewStop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ResetPreview();
				}
			});

			mDrawPreviewPauseIntervals = (ImageButton) v.findViewById(R.id.F3);
			mDrawPreviewPauseIntervals.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						//switch buttons color
						mDrawPreviewPauseIntervals.setBackgroundColor(Color.TRANSPARENT);
						// Both tab buttons are cleared first, and only the one whose panel ends up
						// shown is highlighted again.
						mDrawPreviewMusic.setBackgroundColor(Color.TRANSPARENT);

						//toggle visibility of panel
						if (mPanelTop.getVisibility() == View.GONE || mPanelPauseIntervals.getVisibility() == View.GONE) {//show panel
							// A click shows this panel if it or the top panel is hidden, otherwise
							// it hides both. The pause and music panels share mPanelTop and are
							// never shown together.
							mDrawPreviewPauseIntervals.setBackgroundColor(Constants.DEFAULT_COLOR);
							mPanelTop.setVisibility(View.VISIBLE);
							mPanelPauseIntervals.setVisibility(View.VISIBLE);
							mPanelMusic.setVisibility(View.GONE);
						} else if (mPanelTop.getVisibility() == View.VISIBLE && mPanelPauseIntervals.getVisibility() == View.VISIBLE) {//hide panel
							mPanelTop.setVisibility(View.GONE);
							mPanelPauseIntervals.setVisibility(View.GONE);
							mPanelMusic.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewPauseIntervals", ex, true, true, true);
					}
				}
			});

			//setup initial state to pause intervals panel
			mDrawPreviewPauseIntervals.setBackgroundColor(Constants.DEFAULT_COLOR);
			// The preview opens with the pause intervals panel showing.
			mPanelTop.setVisibility(View.VISIBLE);
			mPanelPauseIntervals.setVisibility(View.VISIBLE);

			mDrawPreviewMusic = (ImageButton) v.findViewById(R.id.C3);
			mDrawPreviewMusic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						//switch buttons color
						mDrawPreviewPauseIntervals.setBackgroundColor(Color.TRANSPARENT);
						mDrawPreviewMusic.setBackgroundColor(Color.TRANSPARENT);

						//toggle visibility of panel
						if (mPanelTop.getVisibility() == View.GONE || mPanelMusic.getVisibility() == View.GONE) {//show panel
							mDrawPreviewMusic.setBackgroundColor(Constants.DEFAULT_COLOR);
							mPanelTop.setVisibility(View.VISIBLE);
							mPanelMusic.setVisibility(View.VISIBLE);
							mPanelPauseIntervals.setVisibility(View.GONE);
						} else if (mPanelTop.getVisibility() == View.VISIBLE && mPanelMusic.getVisibility() == View.VISIBLE) {//hide panel
							mPanelTop.setVisibility(View.GONE);
							mPanelMusic.setVisibility(View.GONE);
							mPanelPauseIntervals.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewPauseIntervals", ex, true, true, true);
					}
				}
			});

			mDrawPreviewMic = (ImageButton) v.findViewById(R.id.B3);
			mDrawPreviewMic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// An error from AppHelper.setup is only logged and does not stop entering
						// record mode.
						AppHelper.setup(((DMSApplication) getActivity().getApplication()), "Record Voice");
					} catch (Exception e) {
						ErrorLogger.logMessage("DrawingPreview - mDrawPreviewMic - notifyCurrentScreen", StringUtils.getStackTrace(e));
					}

					try {
						// Entering record mode rewinds to the start and locks seeking and speed,
						// so the take lines up with the drawing's clock from zero.
						ResetPreview();
						mDrawPreviewSeek.setEnabled(false);
						spinnerPlaybackSpeed.setEnabled(false);

						mDrawPreviewPauseIntervals.setBackgroundColor(Color.TRANSPARENT);
						mDrawPreviewMusic.setBackgroundColor(Color.TRANSPARENT);
						mPreviewToolbar.setVisibility(View.GONE);
						mPreviewToolbarRecord.setVisibility(View.VISIBLE);
						fabHideToolbars.setVisibility(View.GONE);
						mPanelTop.setVisibility(View.GONE);
						mPanelMusic.setVisibility(View.GONE);
						mPanelPauseIntervals.setVisibility(View.GONE);

						//delete files from recording preview dir
						boolean dirExists = true;
						// The .recording_preview folder holds the take being made. Old .3gp files
						// are cleared so each record session starts empty.
						File f = new File(projectDir + File.separator + ".recording_preview");
						if (!f.exists()) {
							dirExists = f.mkdirs();
						}

						if (dirExists) {
							//delete files with .3gp extension
							try {
								FileUtils.deleteFilesWithExtension(new File(projectDir + File.separator + ".recording_preview"), "3gp");
							} catch (IOException e) {
								ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewMic - delete recording_preview", e, true, true, true);
							}
						}

						// The recorder is created once per fragment with a fixed output path. If
						// the folder could not be made it stays null, and Start then does nothing.
						if (recorder == null) {
							if (dirExists) {
								recorder = AudioRecorder.create(getActivity(), projectDir
										+ File.separator + ".recording_preview" + File.separator
										+ "recording.3gp");
								mDrawPreviewRecordStart.setVisibility(View.VISIBLE);
								mDrawPreviewRecordPause.setVisibility(View.GONE);
								mPanelRecording.setVisibility(View.GONE);
							}
						} else {
							mDrawPreviewRecordStart.setVisibility(View.VISIBLE);
							mDrawPreviewRecordPause.setVisibility(View.GONE);
							mPanelRecording.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewMic", ex, true, true, true);
					}
				}
			});

			imageViewDot = (ImageView) v.findViewById(R.id.E5);

			mDrawPreviewHelp = (ImageButton) v.findViewById(R.id.A3);
			mDrawPreviewHelp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						mPanelDrawingPreviewHelp.setVisibility(View.VISIBLE);

						// The help pager is looked up in the activity's view tree, not in this
						// fragment's view.
						ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pf);

						//ready images array
						final int[] resId;
						// The help pages depend on which top panel is open: a common page plus one
						// for that panel.
						if (mPanelPauseIntervals.getVisibility() == View.VISIBLE) {
							resId = new int[]{
									R.drawable.W3,
									R.drawable.U3
							};
						} else if (mPanelMusic.getVisibility() == View.VISIBLE) {
							resId = new int[]{
									R.drawable.W3,
									R.drawable.T3
							};
						} else {
							resId = new int[]{
									R.drawable.W3
							};
						}

						final ImageAdapter adapter = new ImageAdapter(getActivity(), resId);

						pager.setAdapter(adapter);

						//display indicator only if more hints are available
						if (mPanelMusic.getVisibility() == View.GONE && mPanelPauseIntervals.getVisibility() == View.GONE) {
							// The dot indicator is hidden when only one help page exists.
							imageViewDot.setVisibility(View.GONE);
						} else {
							imageViewDot.setVisibility(View.VISIBLE);
						}

						pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageScrollStateChanged(int state) {
							}

							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								try {
									// dotResIds is indexed by pager position and read only for
									// pages before the last. When a scroll reaches the last page,
									// the help panel closes one second later.
									if (position + 1 < adapter.getCount()) {
										//update page indicator
										int[] dotResIds = {R.drawable.d8, R.drawable.e8, R.drawable.d8};
										imageViewDot.setImageResource(dotResIds[position]);
									} else {
										new Handler().postDelayed(new Runnable() {

											public void run() {
												mPanelDrawingPreviewHelp.setVisibility(View.GONE);
											}
										}, 1000);
									}
								} catch (Exception e) {
									ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewHelp - onPageScrolled", e, true, true, true);
								}
							}

							@Override
							public void onPageSelected(int position) {
							}
						});
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewHelp", ex, true, true, true);
					}
				}
			});

			mDrawPreviewRecordBack = (Button) v.findViewById(R.id.H3);
			mDrawPreviewRecordBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A started take asks "Save Recording", which has no cancel button; No
						// discards the take. Without a take, the button just returns to the normal
						// toolbar.
						if (recordingStarted && recorder != null) {
							FragmentManager fm = getFragmentManager();
							ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
							alertDialogFragment.setTitleMessage("Save Recording", "Do you want to save and preview this new recording?");
							alertDialogFragment.setCancelButtonVisibility(false);
							alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
							alertDialogFragment.show(fm, "Save Recording");
						} else {
							mPreviewToolbar.setVisibility(View.VISIBLE);
							mPreviewToolbarRecord.setVisibility(View.GONE);

							mPanelRecording.setVisibility(View.GONE);

							fabHideToolbars.setVisibility(View.VISIBLE);

							mDrawPreviewSeek.setEnabled(true);
							spinnerPlaybackSpeed.setEnabled(true);
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordBack", ex, true, true, true);
					}
				}
			});

			mDrawPreviewRecordDone = (Button) v.findViewById(R.id.J3);
			mDrawPreviewRecordDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Same behaviour as the record Back button.
						if (recordingStarted && recorder != null) {
							FragmentManager fm = getFragmentManager();
							ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
							alertDialogFragment.setTitleMessage("Save Recording", "Do you want to save and preview this new recording?");
							alertDialogFragment.setCancelButtonVisibility(false);
							alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
							alertDialogFragment.show(fm, "Save Recording");
						} else {
							mPreviewToolbar.setVisibility(View.VISIBLE);
							mPreviewToolbarRecord.setVisibility(View.GONE);

							mPanelRecording.setVisibility(View.GONE);

							fabHideToolbars.setVisibility(View.VISIBLE);

							mDrawPreviewSeek.setEnabled(true);
							spinnerPlaybackSpeed.setEnabled(true);
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordDone", ex, true, true, true);
					}
				}
			});

			mDrawPreviewRecordHelp = (Button) v.findViewById(R.id.K3);
			mDrawPreviewRecordHelp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Record-mode help has a single page, so the indicator is hidden and
						// reaching the page closes the panel a second later.
						mPanelDrawingPreviewHelp.setVisibility(View.VISIBLE);

						ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pf);

						//ready images array
						final int[] resId = new int[]{
								R.drawable.V3
						};

						final ImageAdapter adapter = new ImageAdapter(getActivity(), resId);

						pager.setAdapter(adapter);

						//hide indicator only
						imageViewDot.setVisibility(View.GONE);

						pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageScrollStateChanged(int state) {
							}

							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								try {
									if (position + 1 >= adapter.getCount()) {
										new Handler().postDelayed(new Runnable() {

											public void run() {
												mPanelDrawingPreviewHelp.setVisibility(View.GONE);
											}
										}, 1000);
									}
								} catch (Exception e) {
									ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordHelp - onPageScrolled", e, true, true, true);
								}
							}

							@Override
							public void onPageSelected(int position) {
							}
						});
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordHelp", ex, true, true, true);
					}
				}
			});

			mDrawPreviewRecordStart = (Button) v.findViewById(R.id.M3);
			mDrawPreviewRecordStart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// All other record buttons are hidden while a take runs, so Pause is the
						// only way out.
						if (recorder != null) {
							mDrawPreviewRecordStart.setVisibility(View.GONE);
							mDrawPreviewRecordBack.setVisibility(View.GONE);
							mDrawPreviewRecordDone.setVisibility(View.GONE);
							mDrawPreviewRecordHelp.setVisibility(View.GONE);
							mDrawPreviewRecordClear.setVisibility(View.GONE);

							recorder.start(new AudioRecorder.RecordingStartListener() {

								@Override
								public void onRecordingStarted() {
									// Playback starts only after the recorder confirms, so the
									// drawing and the microphone begin together. PlayPreview plays
									// no audio in record mode.
									recordingStarted = true;
									mDrawPreviewRecordPause.setVisibility(View.VISIBLE);
									mDrawPreviewRecordStart.setVisibility(View.GONE);
									mPanelRecording.setVisibility(View.VISIBLE);

									PlayPreview();
								}

								@Override
								public void onRecordingError(Exception e) {
									ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordStart - onException", e, true, true, true);
								}
							});
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordStart", ex, true, true, true);
					}
				}
			});

			mDrawPreviewRecordPause = (Button) v.findViewById(R.id.L3);
			mDrawPreviewRecordPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (recorder != null) {
							mDrawPreviewRecordPause.setVisibility(View.GONE);
							// Pausing stops both the drawing timer and the take. A later Start
							// records again and resumes drawing from curActionInd.
							stopTimerTask();

							if (recorder.isRecording()) {
								recorder.stop(new AudioRecorder.RecordingStopListener() {

									@Override
									public void onRecordingStopped(String message) {
										mDrawPreviewRecordStart.setVisibility(View.VISIBLE);
										mDrawPreviewRecordPause.setVisibility(View.GONE);
										mPanelRecording.setVisibility(View.GONE);
										mDrawPreviewRecordBack.setVisibility(View.VISIBLE);
										mDrawPreviewRecordDone.setVisibility(View.VISIBLE);
										mDrawPreviewRecordHelp.setVisibility(View.VISIBLE);
										mDrawPreviewRecordClear.setVisibility(View.VISIBLE);
									}

									@Override
									public void onRecordingError(final Exception e) {
										ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordPause - onException", e, true, true, true);

										mDrawPreviewRecordStart.setVisibility(View.VISIBLE);
										mDrawPreviewRecordPause.setVisibility(View.GONE);
										mPanelRecording.setVisibility(View.GONE);
										mDrawPreviewRecordBack.setVisibility(View.VISIBLE);
										mDrawPreviewRecordDone.setVisibility(View.VISIBLE);
										mDrawPreviewRecordHelp.setVisibility(View.VISIBLE);
										mDrawPreviewRecordClear.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordPause", ex, true, true, true);
					}
				}
			});

			mDrawPreviewRecordClear = (Button) v.findViewById(R.id.I3);
			mDrawPreviewRecordClear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// "Remove Voice-over" OK marks the recording removed and deletes its
						// files; either answer leaves record mode.
						FragmentManager fm = getFragmentManager();
						ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
						alertDialogFragment.setTitleMessage("Remove Voice-over", "Do you want to remove this voice-over?");
						alertDialogFragment.setCancelButtonVisibility(false);
						alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
						alertDialogFragment.show(fm, "Remove Voice-over");
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRecordClear", ex, true, true, true);
					}
				}
			});

			mDrawPreviewCropMusic = (Button) v.findViewById(R.id.y3);
			mDrawPreviewCropMusic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Cropping needs a chosen file with a valid span; otherwise a warning is
						// shown.
						if (mListener != null && musicFile != "" && musicStart > -1 && musicEnd > -1) {
							mListener.onDrawingPreviewCropMusic(musicFile, musicStart, musicEnd);
						} else {
							ErrorLogger.showWarning("Choose music first");
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewCropMusic", ex, true, true, true);
					}
				}
			});

			lblMusicName = (TextView) v.findViewById(R.id.i6);
			lblMusicName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						AppHelper.setup(((DMSApplication) getActivity().getApplication()), "Choose Music");
					} catch (Exception e) {
						ErrorLogger.logMessage("DrawingPreview - mDrawPreviewChangeMusic - notifyCurrentScreen", StringUtils.getStackTrace(e));
					}

					try {
						// The picker is started from the activity with request code 1, so its
						// result goes to the activity, not to this fragment.
						Intent intent = new Intent();
						intent.setType("audio/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);

						getActivity().startActivityForResult(intent, 1);
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - lblMusicName", ex, true, true, true);
					}
				}
			});

			mDrawPreviewChangeMusic = (Button) v.findViewById(R.id.x3);
			mDrawPreviewChangeMusic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Same picker as the music label.
						AppHelper.setup(((DMSApplication) getActivity().getApplication()), "Choose Music");
					} catch (Exception e) {
						ErrorLogger.logMessage("DrawingPreview - mDrawPreviewChangeMusic - notifyCurrentScreen", StringUtils.getStackTrace(e));
					}

					try {
						Intent intent = new Intent();
						intent.setType("audio/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);

						getActivity().startActivityForResult(intent, 1);
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewChangeMusic", ex, true, true, true);
					}
				}
			});

			mDrawPreviewRemoveMusic = (Button) v.findViewById(R.id.N3);
			mDrawPreviewRemoveMusic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// "Remove Music" OK clears the music fields and sets musicChanged.
						FragmentManager fm = getFragmentManager();
						ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
						alertDialogFragment.setTitleMessage("Remove Music", "Do you want to remove chosen music?");
						alertDialogFragment.setCancelButtonVisibility(false);
						alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
						alertDialogFragment.show(fm, "Remove Music");
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - mDrawPreviewRemoveMusic", ex, true, true, true);
					}
				}
			});
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - SetupPanelsAndButtons", e, true, true, true);
		}
	}

	/**
	 * Setup spinners
	 */
	private void SetupSpinners(View v) {
		// Fills the spinner data lists and binds the six spinners. It must run after
		// setPreviewData, because the scene and action lists are built from lstDrawData.
		try {
			int i;

			//setup playback speed spinner
			playbackSpeedArray.add(1);
			// These four values are the speed factors the 40 ms tick can be divided by: 40, 20, 10
			// and 5 ms.
			playbackSpeedArray.add(2);
			playbackSpeedArray.add(4);
			playbackSpeedArray.add(8);

			ArrayAdapter<Integer> playbackSpeedAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, playbackSpeedArray);
			playbackSpeedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerPlaybackSpeed = (Spinner) v.findViewById(R.id.r8);
			// Tag -1 until the current speed is matched below.
			spinnerPlaybackSpeed.setTag(-1);
			spinnerPlaybackSpeed.setAdapter(playbackSpeedAdapter);
			spinnerPlaybackSpeed.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onNothingSelected(AdapterView<?> parent) {
				}

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						//update playback speed with selected value
						if (spinnerPlaybackSpeedInstantiated && (Integer) spinnerPlaybackSpeed.getTag() != position) {
							// A speed change rewinds to the start, since elapsed time and pauses
							// are counted in ticks of the old length.
							ResetPreview();

							//disable event for current spinner
							spinnerPlaybackSpeed.setTag(-1);

							// The new speed takes effect the next time startTimer schedules the
							// timer.
							playbackSpeed = playbackSpeedArray.get(position);

							playbackSpeedChanged = true;
						} else {
							//hack against initial spinner event when instantiate it
							spinnerPlaybackSpeedInstantiated = true;
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - spinnerPlaybackSpeed - onItemSelected", ex, true, true, true);
					}
				}
			});

			for (i = 0; i < 4; i++) {
				try {
					// Selects the position whose value equals playbackSpeed. A speed outside the
					// list leaves the spinner at its first item.
					if (playbackSpeedArray.get(i) == playbackSpeed) {
						spinnerPlaybackSpeed.setTag(i);
						spinnerPlaybackSpeed.setSelection(i);
						break;
					}
				} catch (Exception ex) {
					spinnerPlaybackSpeed.setTag(0);
					spinnerPlaybackSpeed.setSelection(1);
					break;
				}
			}

			//setup SceneAction spinner
			sceneActionArray.add("Scene");
			sceneActionArray.add("Action");

			ArrayAdapter<String> sceneActionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sceneActionArray);
			sceneActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Switching the scene/action tab shows the matching number spinner. It loads that
			// item's pause into the pause spinner, with the tag matched so the load is not taken
			// as an edit.
			spinnerSceneAction = (Spinner) v.findViewById(R.id.s8);
			spinnerSceneAction.setAdapter(sceneActionAdapter);
			spinnerSceneAction.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onNothingSelected(AdapterView<?> parent) {
				}

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						int selPauseInterval = 0;

						// Pause values are used directly as spinner positions, because
						// pauseIntervalArray holds 0..99 at the matching index. A scene without
						// SceneData shows 0. An action shows the largest pauseInterval of its commands.
						if (position == 0) {
							spinnerSceneNo.setVisibility(View.VISIBLE);
							spinnerActionNo.setVisibility(View.GONE);

							for (SceneData sceneData : lstSceneData) {
								if (sceneData.sceneNo == sceneNoArray.get(spinnerSceneNo.getSelectedItemPosition())) {
									selPauseInterval = sceneData.pauseInterval;
									break;
								}
							}

							spinnerPauseInterval.setTag(selPauseInterval);
							spinnerPauseInterval.setSelection(selPauseInterval);
						} else if (position == 1) {
							spinnerSceneNo.setVisibility(View.GONE);
							spinnerActionNo.setVisibility(View.VISIBLE);

							for (DrawCommand drawCommand : lstDrawData) {
								if (drawCommand.groupNo == groupNoArray.get(spinnerActionNo.getSelectedItemPosition())) {
									if (drawCommand.pauseInterval > selPauseInterval) {
										selPauseInterval = drawCommand.pauseInterval;
									}
								}
							}

							spinnerPauseInterval.setTag(selPauseInterval);
							spinnerPauseInterval.setSelection(selPauseInterval);
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - spinnerSceneAction - onItemSelected", ex, true, true, true);
					}
				}
			});

			//construct data of SceneNo, ActionNo
			int currentSceneNo = 0, currentGroupNo = 0, groupCount = 0;

			// loop through data and add to scene, action arrays
			for (DrawCommand drawCommand : lstDrawData) {
				//add to sceneNoArray
				if (drawCommand.sceneNo != currentSceneNo) {
					// Numbers are added only when they differ from the previous command, which
					// relies on the sort keeping equal numbers together. Scene 0 is never added,
					// since currentSceneNo starts at 0.
					sceneNoArray.add(drawCommand.sceneNo);

					currentSceneNo = drawCommand.sceneNo;
				}

				//add num of actions for each scene
				if (drawCommand.groupNo != currentGroupNo) {
					// For example, commands in scenes 1,1,2 with groups 5,5,6 give sceneNoArray
					// [1,2], groupNoArray [5,6] and actionNoArray [1,2].
					groupNoArray.add(drawCommand.groupNo);

					groupCount = groupCount + 1;
					actionNoArray.add(groupCount);

					currentGroupNo = drawCommand.groupNo;
				}
			}

			//setup SceneNo spinner
			ArrayAdapter<Integer> sceneNoAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, sceneNoArray);
			sceneNoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerSceneNo = (Spinner) v.findViewById(R.id.t8);
			// Tag -1, so the first user pick differs from the tag and redraws.
			spinnerSceneNo.setTag(-1);
			spinnerSceneNo.setAdapter(sceneNoAdapter);
			spinnerSceneNo.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onNothingSelected(AdapterView<?> parent) {
				}

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						int selPauseInterval = 0;

						// In Scene mode the pause spinner follows the chosen scene; a scene with
						// no SceneData shows 0.
						if (spinnerSceneAction.getSelectedItem() == "Scene") {
							for (SceneData sceneData : lstSceneData) {
								if (sceneData.sceneNo == sceneNoArray.get(position)) {
									selPauseInterval = sceneData.pauseInterval;
									break;
								}
							}

							spinnerPauseInterval.setTag(selPauseInterval);
							spinnerPauseInterval.setSelection(selPauseInterval);
						}

						//only draw canvas if item has been changed selected
						if (spinnerSceneNoInstantiated && (Integer) spinnerSceneNo.getTag() != position) {
							//disable event for current spinner
							spinnerSceneNo.setTag(-1);

							//set curTimeToNextDraw to zero to prevent keeping old value of previous frame
							for (int i = 0; i < lstDrawData.size(); i++) {
								// Jumps to the scene's first command: it stops playback, redraws
								// up to that command and moves the seekbar there. curActionInd is
								// left at that index.
								if (lstDrawData.get(i).sceneNo == sceneNoArray.get(position)) {
									stopTimerTask();

									curTimeToNextDraw = 0;

									//check mMainDrawingPreview.canvas == null
									if (mMainDrawingPreview.canvas == null) {
										ResetPreview();
									}

									// The seekbar is moved in code, and its listener reacts only
									// to touch, so it does not redraw a second time.
									curActionInd = i;

									mDrawPreviewSeek.setProgress(i);
									redrawToFrame(i);

									break;
								}
							}
						} else {
							//hack against initial spinner event when instantiate it
							spinnerSceneNoInstantiated = true;
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - spinnerSceneNo - onItemSelected", ex, true, true, true);
					}
				}
			});

			//setup ActionNo spinner
			ArrayAdapter<Integer> actionNoAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, actionNoArray);
			actionNoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerActionNo = (Spinner) v.findViewById(R.id.n8);
			spinnerActionNo.setTag(-1);
			spinnerActionNo.setAdapter(actionNoAdapter);
			spinnerActionNo.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onNothingSelected(AdapterView<?> parent) {
				}

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						int selPauseInterval = 0;

						if (spinnerSceneAction.getSelectedItem() == "Action") {
							for (DrawCommand drawCommand : lstDrawData) {
								// In Action mode the pause spinner shows the largest pauseInterval
								// among the group's commands.
								if (drawCommand.groupNo == groupNoArray.get(position)) {
									if (drawCommand.pauseInterval > selPauseInterval) {
										selPauseInterval = drawCommand.pauseInterval;
									}
								}
							}

							spinnerPauseInterval.setTag(selPauseInterval);
							spinnerPauseInterval.setSelection(selPauseInterval);
						}

						//only draw canvas if item has been changed selected
						if (spinnerActionNoInstantiated && (Integer) spinnerActionNo.getTag() != position) {
							//disable event for current spinner
							spinnerActionNo.setTag(-1);

							//set curTimeToNextDraw to zero to prevent keeping old value of previous frame
							for (int i = 0; i < lstDrawData.size(); i++) {
								// Same jump as for scenes, to the first command of the chosen
								// group.
								if (lstDrawData.get(i).groupNo == groupNoArray.get(position)) {
									stopTimerTask();
									curTimeToNextDraw = 0;

									//check mMainDrawingPreview.canvas == null
									if (mMainDrawingPreview.canvas == null) {
										ResetPreview();
									}
									curActionInd = i;

									mDrawPreviewSeek.setProgress(i);
									redrawToFrame(i);

									break;
								}
							}
						} else {
							//hack against initial spinner event when instantiate it
							spinnerActionNoInstantiated = true;
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - spinnerActionNo - onItemSelected", ex, true, true, true);
					}
				}
			});

			//setup PauseInterval spinner
			for (i = 0; i < 100; i++) {
				// Position equals value, so a pause read from data can be passed straight to
				// setSelection.
				pauseIntervalArray.add(i);
			}

			ArrayAdapter<Integer> pauseIntervalAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, pauseIntervalArray);
			pauseIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerPauseInterval = (Spinner) v.findViewById(R.id.q8);
			// Tag -1 until a scene or action loads its pause.
			spinnerPauseInterval.setTag(-1);
			spinnerPauseInterval.setAdapter(pauseIntervalAdapter);
			spinnerPauseInterval.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onNothingSelected(AdapterView<?> parent) {
				}

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						//update SceneData pauseInterval with selected value
						if (spinnerPauseIntervalInstantiated && (Integer) spinnerPauseInterval.getTag() != position) {
							//disable event for current spinner
							spinnerPauseInterval.setTag(-1);

							// Pause values are whole seconds; both timing paths multiply them by
							// 1000.
							int pauseInterval = pauseIntervalArray.get(position);

							boolean found = false;

							// Set before saving the value, so any user pick counts as a change
							// even if the write below fails.
							pauseIntervalsChanged = true;

							if (spinnerSceneAction.getSelectedItem() == "Scene") {
								// The scene pause is written to the changed-scenes list for saving
								// and to lstSceneData so playback uses it at once. Either list
								// gains a new entry if it has none for the scene.
								int sceneNo = sceneNoArray.get(spinnerSceneNo.getSelectedItemPosition());

								for (SceneData sceneData : lstChangedSceneData) {
									if (sceneData.sceneNo == sceneNo) {
										sceneData.pauseInterval = pauseInterval;

										found = true;

										break;
									}
								}

								if (!found) {
									// The project id is taken from the first command, so this
									// needs lstDrawData to be non-empty.
									lstChangedSceneData.add(new SceneData(lstDrawData.get(0).projectId, sceneNo, -1, "", pauseInterval));
								}

								found = false;

								for (SceneData sceneData : lstSceneData) {
									if (sceneData.sceneNo == sceneNo) {
										sceneData.pauseInterval = pauseInterval;

										found = true;

										break;
									}
								}

								if ((!found)) {
									lstSceneData.add(new SceneData(lstDrawData.get(0).projectId, sceneNo, -1, "", pauseInterval));
								}
							} else if (spinnerSceneAction.getSelectedItem() == "Action") {
								// In Action mode the pause is stored in pauseInterval of the group's last
								// command. The timer waits that long after the command just drawn,
								// so the pause falls after the whole action.
								int groupNo = groupNoArray.get(spinnerActionNo.getSelectedItemPosition());
								int drawCommandIndex = -1;

								// The loop keeps the last match, which is the group's final
								// command in sorted order.
								for (int i = 0; i < lstDrawData.size(); i++) {
									if (lstDrawData.get(i).groupNo == groupNo) {
										drawCommandIndex = i;
									}
								}

								// A copy takes the pause, so the drawing's own command keeps its
								// pauseInterval until the changes are saved.
								if (drawCommandIndex > -1) {
									DrawCommand c = lstDrawData.get(drawCommandIndex);
									lstDrawData.set(drawCommandIndex, new DrawCommand(c.projectId, c.drawAction, c.x, c.y, c.paintColor, c.brushSize, c.text, c.fontSize, c.fontPath, c.imagePath, c.rotation, c.width, c.height, c.sceneNo, c.groupNo, c.seqNo, pauseInterval));
								}
							}
						} else {
							//hack against initial spinner event when instantiate it
							spinnerPauseIntervalInstantiated = true;
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - spinnerPauseInterval - onItemSelected", ex, true, true, true);
					}
				}
			});

			//setup Music Volume spinner
			for (i = 100; i >= 0; i = i - 10) {
				// Eleven entries, 100 down to 0, which matches the 0..10 loop in onCreateView.
				musicVolumeArray.add(i);
			}

			ArrayAdapter<Integer> musicVolumeAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, musicVolumeArray);
			musicVolumeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerMusicVolume = (Spinner) v.findViewById(R.id.p8);
			spinnerMusicVolume.setTag(-1);
			spinnerMusicVolume.setAdapter(musicVolumeAdapter);

			spinnerMusicVolume.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onNothingSelected(AdapterView<?> parent) {
				}

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						//update music volume with selected value
						if (spinnerMusicVolumeInstantiated && (Integer) spinnerMusicVolume.getTag() != position) {
							//disable event for current spinner
							spinnerMusicVolume.setTag(-1);

							// The new volume is applied the next time PlayPreview creates the
							// music player.
							musicVolume = musicVolumeArray.get(position);

							musicChanged = true;
						} else {
							//hack against initial spinner event when instantiate it
							spinnerMusicVolumeInstantiated = true;
						}
					} catch (Exception ex) {
						ErrorLogger.logError("DrawingPreviewFragment - spinnerMusicVolume - onItemSelected", ex, true, true, true);
					}
				}
			});
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - SetupSpinners", e, true, true, true);
		}
	}

	/**
	 * Draw one frame at canvas
	 */
	private void drawFrame(int ind, boolean updateSeek) {
		// Called only by the timer tick. It draws the command at ind and advances curActionInd by
		// one, repainting the background first when ind starts a new scene.
		try {
			// While another paint holds the canvas, the call draws nothing and curActionInd does
			// not move.
			if (!canvasLocked) {
				canvasLocked = true;

				// A command whose sceneNo is 0 or less never repaints the background.
				if (curSceneNo != lstDrawData.get(ind).sceneNo) {
					//check if new scene has been selected
					if (lstDrawData.get(ind).sceneNo > 0) { //check if new scene is greater than zero
						curSceneNo = lstDrawData.get(ind).sceneNo;
						SetSelectedIndexSpinnerSceneNo(curSceneNo);

						mMainDrawingPreview.canvas.drawRGB(255, 255, 255); //hack to force fill canvas with pure white color
						// The scene colour fills the canvas first, and the background image is
						// drawn over it.
						mMainDrawingPreview.canvas.drawColor(bgColors[curSceneNo - 1]);

						// A background whose file is gone or unreadable decodes to null and is left out.
						Bitmap bgBitmap = StringUtils.isEmpty(bgBitmaps[curSceneNo - 1]) ? null : BitmapFactory.decodeFile(bgBitmaps[curSceneNo - 1]);
						if (bgBitmap != null) {
							//get scaled background bitmap, if any
							bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, mMainDrawingPreview.getWidth(), mMainDrawingPreview.getHeight());

							// A bitmap narrower or shorter than the view is centred. For example,
							// a 900 px wide bitmap in a 1080 px view gets bgLeft 90.
							int bgLeft = 0, bgTop = 0;
							if (bgBitmap.getWidth() < mMainDrawingPreview.getWidth()) {
								bgLeft = (mMainDrawingPreview.getWidth() - bgBitmap.getWidth()) / 2;
							}

							if (bgBitmap.getHeight() < mMainDrawingPreview.getHeight()) {
								bgTop = (mMainDrawingPreview.getHeight() - bgBitmap.getHeight()) / 2;
							}

							mMainDrawingPreview.canvas.drawBitmap(bgBitmap, bgLeft, bgTop, mMainDrawingPreview.paint);
						}
						// An immutable snapshot of the background alone, taken before any stroke.
						// Eraser strokes paint from it.
						sceneBackground = mMainDrawingPreview.bitmap.copy(Bitmap.Config.ARGB_8888, false);
					}
				}

				//draw the action
				SetSelectedIndexSpinnerActionNo(lstDrawData.get(ind).groupNo);
				// The action spinner follows the command being drawn, with its tag matched so it
				// does not redraw.
				drawTouchAction(ind);

				mMainDrawingPreview.refresh();

				canvasLocked = false;

				// Once incremented, the progress equals the index of the next command.
				curActionInd++;

				//update seekbar
				if (updateSeek) {
					mDrawPreviewSeek.setProgress(curActionInd);
				}
			}
		} catch (Exception e) {
			// The lock is released on error so later frames are not blocked for good.
			canvasLocked = false;
			ErrorLogger.logError("DrawingPreviewFragment - drawFrame", e, true, true, true);
		}
	}

	/**
	 * Draw a touch action on the canvas
	 */
	private void drawTouchAction(int ind) {
		try {
			// Commands are stroke points (1 to 3), text (4) or an image (5). Any other drawAction
			// draws nothing.
			DrawCommand drawCommand = lstDrawData.get(ind);

			switch (drawCommand.drawAction) {
				// A stroke start only sets up the paint and places the path. Nothing reaches the
				// canvas until a continue or end command.
				case 1: //start of a stroke
					// a negative width marks an erased stroke
					mMainDrawingPreview.paint.setStrokeWidth(Math.abs(drawCommand.brushSize));
					mMainDrawingPreview.paint.setShader(drawCommand.brushSize < 0 ? new BitmapShader(sceneBackground, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
					mMainDrawingPreview.paint.setColor(drawCommand.paintColor);
					mMainDrawingPreview.path.moveTo(drawCommand.x, drawCommand.y);
					mMainDrawingPreview.path.lineTo(drawCommand.x, drawCommand.y);
					break;
				// Each point draws only the newest segment, then restarts the path at that point.
				// Earlier segments are not drawn again.
				case 2: //continue a stroke
					mMainDrawingPreview.paint.setColor(drawCommand.paintColor);
					mMainDrawingPreview.path.lineTo(drawCommand.x, drawCommand.y);
					mMainDrawingPreview.canvas.drawPath(mMainDrawingPreview.path, mMainDrawingPreview.paint);

					mMainDrawingPreview.path.reset();
					mMainDrawingPreview.path.moveTo(drawCommand.x, drawCommand.y);
					break;
				// The end point draws the last segment and empties the path for the next stroke.
				case 3: //end of a stroke
					mMainDrawingPreview.paint.setColor(drawCommand.paintColor);
					mMainDrawingPreview.path.lineTo(drawCommand.x, drawCommand.y);
					mMainDrawingPreview.canvas.drawPath(mMainDrawingPreview.path, mMainDrawingPreview.paint);
					mMainDrawingPreview.path.reset();
					break;
				case 4: //text
					//load typeFace if not default font
					Typeface textTypeface;
					// No fontPath means the default sans-serif face; otherwise the font is loaded
					// from assets.
					if (StringUtils.isEmpty(drawCommand.fontPath)) {
						textTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
					} else {
						textTypeface = FontLoader.loadFont(drawCommand.fontPath, mAssetManager);
					}

					//create a tmp textView to get actual text height with custom font typeface
					TextView tmpTextView = new TextView(getActivity());
					tmpTextView.setTypeface(textTypeface);
					tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawCommand.fontSize);
					tmpTextView.setText(drawCommand.text);

					//set desirable width and force textView to calculate its height
					tmpTextView.measure(View.MeasureSpec.makeMeasureSpec(drawCommand.width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					// Measured at most the command's width wide, with unbounded height, to get the
					// wrapped text height.
					int tmpTextViewHeight = tmpTextView.getMeasuredHeight();

					//center text vertically, if possible
					int deltaTop = 0;
					// For example, a box 200 high with text measured at 120 gives deltaTop 40.
					if (drawCommand.height > tmpTextViewHeight) {
						deltaTop = (drawCommand.height - tmpTextViewHeight) / 2;
					}

					//init final textView to draw
					TextView textView = new TextView(getActivity());
					// The drawing cache supplies the bitmap drawn onto the canvas below.
					textView.setDrawingCacheEnabled(true);

					//set properties
					textView.setTextColor(drawCommand.paintColor);
					textView.setTypeface(textTypeface);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawCommand.fontSize);
					textView.setText(drawCommand.text);

					//layout elements here in order to draw exactly the same as command data represent it
					textView.layout((int) drawCommand.x, (int) drawCommand.y + deltaTop, (int) drawCommand.x + drawCommand.width, (int) drawCommand.y + deltaTop + tmpTextViewHeight);
					// The view is never attached to a window, so layout() gives it the command's
					// size by hand before its cache is built.
					textView.setGravity(Gravity.CENTER_HORIZONTAL);

					//rotate canvas before drawing
					mMainDrawingPreview.canvas.save();
					// Text rotates about the centre of its laid-out box.
					mMainDrawingPreview.canvas.rotate(drawCommand.rotation, drawCommand.x + drawCommand.width / 2, drawCommand.y + deltaTop + tmpTextViewHeight / 2);

					//draw drawingCache from textView on canvas
					mMainDrawingPreview.canvas.drawBitmap(textView.getDrawingCache(), drawCommand.x, drawCommand.y + deltaTop, textView.getPaint());

					textView.setDrawingCacheEnabled(false);

					//restore canvas, so later commands draw unrotated
					mMainDrawingPreview.canvas.restore();
					break;
				// The sticker is scaled into the x, y, width, height box and rotated about that
				// box's centre.
				case 5: //image
					//load sticker bitmap
					Bitmap stkBitmap = BitmapFactory.decodeFile(lstDrawData.get(ind).imagePath);

					//rotate and draw bitmap on canvas
					mMainDrawingPreview.canvas.save();
					mMainDrawingPreview.canvas.rotate(lstDrawData.get(ind).rotation, lstDrawData.get(ind).x + lstDrawData.get(ind).width / 2, lstDrawData.get(ind).y + lstDrawData.get(ind).height / 2);
					mMainDrawingPreview.canvas.drawBitmap(stkBitmap, null, new Rect((int) lstDrawData.get(ind).x, (int) lstDrawData.get(ind).y, (int) lstDrawData.get(ind).x + lstDrawData.get(ind).width, (int) lstDrawData.get(ind).y + lstDrawData.get(ind).height), null);

					//restore canvas
					mMainDrawingPreview.canvas.restore();
					break;
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - drawTouchAction", e, true, true, true);
		}
	}

	public static DrawingPreviewFragment newInstance() {
		return new DrawingPreviewFragment();
	}

	/**
	 * Redraw Canvas to frame given
	 */
	private void redrawToFrame(int frameInd) {
		// Rebuilds the canvas up to frameInd and sets elapsed time to match, so music and
		// voice-over resume at the right point. Every command up to frameInd adds to the time, but
		// only commands of frameInd's scene are drawn, on top of that scene's background.
		try {
			// If a paint is already running, nothing is redrawn and elapsed time is left as it
			// was.
			if (!canvasLocked) {
				curMilliSecondsElapsed = 0;

				int frameSceneNo = lstDrawData.get(frameInd).sceneNo;

				//update SceneNo spinner and set drawing background according to scene
				curSceneNo = frameSceneNo;
				SetSelectedIndexSpinnerSceneNo(frameSceneNo);

				canvasLocked = true;

				// The canvas is cleared and repainted with the target scene's colour and
				// background image.
				mMainDrawingPreview.canvas.drawRGB(255, 255, 255); //hack to force fill canvas with pure white color
				mMainDrawingPreview.canvas.drawColor(bgColors[frameSceneNo - 1]);

				// A background whose file is gone or unreadable decodes to null and is left out.
				Bitmap bgBitmap = StringUtils.isEmpty(bgBitmaps[frameSceneNo - 1]) ? null : BitmapFactory.decodeFile(bgBitmaps[frameSceneNo - 1]);
				if (bgBitmap != null) {
					//get scaled background bitmap, if any
					bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, mMainDrawingPreview.getWidth(), mMainDrawingPreview.getHeight());

					int bgLeft = 0, bgTop = 0;
					if (bgBitmap.getWidth() < mMainDrawingPreview.getWidth()) {
						bgLeft = (mMainDrawingPreview.getWidth() - bgBitmap.getWidth()) / 2;
					}

					if (bgBitmap.getHeight() < mMainDrawingPreview.getHeight()) {
						bgTop = (mMainDrawingPreview.getHeight() - bgBitmap.getHeight()) / 2;
					}

					mMainDrawingPreview.canvas.drawBitmap(bgBitmap, bgLeft, bgTop, mMainDrawingPreview.paint);
				}
				// The eraser snapshot is refreshed for the target scene.
				sceneBackground = mMainDrawingPreview.bitmap.copy(Bitmap.Config.ARGB_8888, false);

				//loop through frames and redraw
				int prevSceneNo = lstDrawData.get(0).sceneNo;
				// Elapsed time counts commands 0 through frameInd inclusive, the same way the
				// timer ticks count them.
				for (int i = 0; i <= frameInd; i++) {
					// Each command costs one tick, plus its pauseInterval in seconds. For example, at
					// speed 2 with pauseInterval 0, 2, 0 this gives 20 + 2020 + 20 = 2060 ms. 40 /
					// playbackSpeed is integer division: 40, 20, 10 or 5 ms.
					if (lstDrawData.get(i).pauseInterval == 0) {
						curMilliSecondsElapsed = curMilliSecondsElapsed + 40 / playbackSpeed;
					} else {
						curMilliSecondsElapsed = curMilliSecondsElapsed + (40 / playbackSpeed) + (lstDrawData.get(i).pauseInterval * 1000);
					}

					// Crossing into a later scene adds the previous scene's pause, as the timer
					// tick does at a scene boundary.
					if (lstDrawData.get(i).sceneNo > prevSceneNo) {
						for (SceneData sceneData : lstSceneData) {
							if (sceneData.sceneNo == prevSceneNo) {
								curMilliSecondsElapsed = curMilliSecondsElapsed + (sceneData.pauseInterval * 1000);
								break;
							}
						}
						prevSceneNo = lstDrawData.get(i).sceneNo;
					}

					//update scene and draw action
					if (lstDrawData.get(i).sceneNo == frameSceneNo) {
						// Commands from earlier scenes count toward the time only, since their
						// drawing was covered by this scene's background.
						SetSelectedIndexSpinnerActionNo(lstDrawData.get(i).groupNo);
						drawTouchAction(i);
					}
				}

				//update time elapsed
				mDrawPreviewElapsedTime.setText(StringUtils.formatTime(curMilliSecondsElapsed / 1000));

				mMainDrawingPreview.refresh();

				// The lock is released only after the whole redraw is on screen.
				canvasLocked = false;
			}
		} catch (Exception e) {
			canvasLocked = false;
			ErrorLogger.logError("DrawingPreviewFragment - redrawToFrame", e, true, true, true);
		}
	}

	/**
	 * Set music path
	 */
	public void SetMusic(String path, float start_time_in_sec, float end_time_in_sec, boolean restore) {
		// Applies a music choice. restore=true, used from onCreateView, loads saved data without
		// marking it as a change. An empty path leaves the current music untouched.
		try {
			if (path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// A new pick from the user marks the music as changed; a restored one does
					// not.
					if (!restore) {
						musicChanged = true;
					}

					musicFile = file.getAbsolutePath();
					musicStart = start_time_in_sec;
					musicEnd = end_time_in_sec;

					String fileName = file.getName();
					// Long names are cut to 15 characters plus "...". For example,
					// "a_very_long_song.mp3" shows as "a_very_long_son...".
					if (fileName.length() > 15) {
						fileName = fileName.substring(0, 15) + "...";
					}
					lblMusicName.setText(fileName);
				} else {
					// A missing file clears the music fields back to their unset values.
					ErrorLogger.showWarning("Could not find music file");

					lblMusicName.setText("Choose Music");

					musicFile = "";
					musicStart = -1;
					musicEnd = -1;
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - SetMusic", e, true, true, true);

			ErrorLogger.showWarning("Could not find music file");

			lblMusicName.setText("Choose Music");

			musicFile = "";
			musicStart = -1;
			musicEnd = -1;
		}
	}

	/**
	 * Get preview draw data
	 */
	public List<DrawCommand> getDrawData() {
		// Returns the live list, including pause edits made in Action mode.
		return lstDrawData;
	}

	/**
	 * Initialize redraw Timer Task
	 */
	public void initializeTimerTask() {
		try {
			// Each tick either draws the next command, counts down the pending pause, or ends
			// playback. For example, at speed 2 a command with pause 2 sets 2000 ms, which 100
			// ticks of 20 ms count down; the next command is drawn on the 101st tick, 2020 ms
			// later.
			timerTask = new TimerTask() {

				public void run() {
					// The tick runs on the Timer thread, so the work is posted to the main
					// handler.
					handler.post(new Runnable() {

						public void run() {
							// Ticks already posted when stopTimerTask ran see playFinished set and
							// do nothing.
							if (!playFinished) {
								if (curActionInd < lstDrawData.size()) {//there are still draw items remaining to draw
									//if no time to next draw then draw now or proceed with drawn action without redraw
									if (curTimeToNextDraw <= 0) { //draw current action and update current time to next draw value
										drawFrame(curActionInd, true);
										// curActionInd - 1 is the command drawFrame just drew, and
										// its own pause is waited out before the next draw.
										curTimeToNextDraw = lstDrawData.get(curActionInd - 1).pauseInterval * 1000;

										//if a new scene just started then add scene delay to current current time to next draw value
										if (curActionInd > 0 && ((curActionInd < lstDrawData.size() && lstDrawData.get(curActionInd - 1).sceneNo != lstDrawData.get(curActionInd).sceneNo) || curActionInd == lstDrawData.size())) {
											// After a scene's last command, or after the final
											// command, that scene's SceneData pause is added to
											// the wait.
											for (int i = 0; i < lstSceneData.size(); i++) {
												if (lstSceneData.get(i).sceneNo == lstDrawData.get(curActionInd - 1).sceneNo) {
													curTimeToNextDraw = curTimeToNextDraw + (lstSceneData.get(i).pauseInterval * 1000);
													break;
												}
											}
										}
									} else { //don't redraw but subtract current time to next draw with timer period
										curTimeToNextDraw = curTimeToNextDraw - (40 / playbackSpeed);
									}
								} else {//there are no more draw items to draw
									// The last pause is waited out before the reset, and in record
									// mode the reset also finishes the take.
									if (curTimeToNextDraw > 0) { //wait out the remaining time before resetting preview
										curTimeToNextDraw = curTimeToNextDraw - (40 / playbackSpeed);
									} else {
										ResetPreview();
									}
								}

								//update time elapsed
								curMilliSecondsElapsed = curMilliSecondsElapsed + (40 / playbackSpeed);
								// The clock advances one tick length on every tick, which keeps it
								// equal to the total redrawToFrame computes.
								mDrawPreviewElapsedTime.setText(StringUtils.formatTime(curMilliSecondsElapsed / 1000));

								// The view is refreshed on every tick, including ticks that only
								// count down.
								mMainDrawingPreview.refresh();
							}
						}
					});
				}
			};
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - initializeTimerTask", e, true, true, true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The fragment's root view takes focus so its key listener receives the back key.
		super.onActivityCreated(savedInstanceState);

		//set back button listener on view
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				try {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						// The back key first closes help. With the normal toolbar it asks to save
						// if there are edits, otherwise it falls through to default back. In
						// record mode it behaves like the record Back button and is always
						// consumed.
						if (mPanelDrawingPreviewHelp.getVisibility() == View.VISIBLE) {
							mPanelDrawingPreviewHelp.setVisibility(View.GONE);
							return true;
						} else if (mPreviewToolbarRecord.getVisibility() != View.VISIBLE) {
							stopTimerTask();

							if (pauseIntervalsChanged || musicChanged || recordingChanged || playbackSpeedChanged) {
								FragmentManager fm = getFragmentManager();
								ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
								alertDialogFragment.setTitleMessage("Save Changes", "Do you want to save your changes before leaving preview?");
								alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
								alertDialogFragment.show(fm, "Save Changes");
								return true;
							} //else normal back behavior
						} else if (mPreviewToolbarRecord.getVisibility() == View.VISIBLE) {
							if (recordingStarted && recorder != null) {
								FragmentManager fm = getFragmentManager();
								ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();
								alertDialogFragment.setTitleMessage("Save Recording", "Do you want to save and preview this new recording?");
								alertDialogFragment.setCancelButtonVisibility(false);
								alertDialogFragment.setTargetFragment(DrawingPreviewFragment.this, 0); //set response to go to same fragment
								alertDialogFragment.show(fm, "Save Recording");
							} else {
								mPreviewToolbar.setVisibility(View.VISIBLE);
								mPreviewToolbarRecord.setVisibility(View.GONE);

								mPanelRecording.setVisibility(View.GONE);

								fabHideToolbars.setVisibility(View.VISIBLE);

								mDrawPreviewSeek.setEnabled(true);
								spinnerPlaybackSpeed.setEnabled(true);
							}

							return true;
						} //else normal back behavior
					}
				} catch (Exception e) {
					ErrorLogger.logError("DrawingPreviewFragment - onKey", e, true, true, true);
				}

				// Returning false lets the activity handle the key as usual.
				return false;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement DrawingPreviewListener, or attaching fails with a
			// ClassCastException.
			mListener = (DrawingPreviewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onConfirmationDialogCancel(String tag) {
		// Cancel here means the dialog's No answer. Nothing is done when no listener is attached.
		try {
			if (mListener != null) {
				if ("Save Changes".equals(tag)) {
					mListener.onDrawingPreviewSaveChangesCancel();
				} else if ("Save Recording".equals(tag) || "Completed Recording".equals(tag)) {
					// Declining a take leaves record mode. recordingFile is not changed, so the
					// previous voice-over stays in use.
					ResetPreview();

					mPreviewToolbar.setVisibility(View.VISIBLE);
					mPreviewToolbarRecord.setVisibility(View.GONE);

					mPanelRecording.setVisibility(View.GONE);

					fabHideToolbars.setVisibility(View.VISIBLE);

					recordingStarted = false;

					mDrawPreviewSeek.setEnabled(true);
					spinnerPlaybackSpeed.setEnabled(true);
				} else if ("Remove Voice-over".equals(tag)) {
					// Declining removal still leaves record mode, with the voice-over kept.
					ResetPreview();

					mPreviewToolbar.setVisibility(View.VISIBLE);
					mPreviewToolbarRecord.setVisibility(View.GONE);

					mPanelRecording.setVisibility(View.GONE);

					fabHideToolbars.setVisibility(View.VISIBLE);

					mDrawPreviewSeek.setEnabled(true);
					spinnerPlaybackSpeed.setEnabled(true);
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - onConfirmationDialogCancel", e, true, true, true);
		}
	}

	@Override
	public void onConfirmationDialogOK(String tag, List<Object> dataItems) {
		try {
			if ("Save Changes".equals(tag)) {
				//save files and finish
				if (mListener != null) {
					// Both save paths pass 100 as the recording volume and hand over the live
					// lists, including any changed pauses and commands.
					mListener.onDrawingPreviewSaveChangesOK(lstChangedSceneData, lstSceneData, lstDrawData, musicFile, musicStart, musicEnd, musicVolume, recordingFile, 100, playbackSpeed);
				}
			} else if ("Save & Export".equals(tag)) {
				//save files and finish
				if (mListener != null) {
					mListener.onDrawingPreviewSaveChangesExportOK(lstChangedSceneData, lstSceneData, lstDrawData, musicFile, musicStart, musicEnd, musicVolume, recordingFile, 100, playbackSpeed);
				}
			} else if ("Preview Alert".equals(tag)) {
				SharedPreferences preferences = getActivity().getSharedPreferences("DMS", Context.MODE_PRIVATE);

				// Once accepted, the preview alert is not shown again.
				if (!preferences.getBoolean("preview_alert_shown", false)) {
					preferences.edit().putBoolean("preview_alert_shown", true).apply();
				}
			} else if ("Remove Music".equals(tag)) {
				musicChanged = true;

				musicFile = "";
				musicStart = -1;
				musicEnd = -1;

				lblMusicName.setText("Choose Music");
			} else if ("Remove Voice-over".equals(tag)) {
				recordingChanged = true;
				// "-1" marks the voice-over as removed. PlayPreview skips it, and the save
				// callbacks pass it on as the recording file.
				recordingFile = "-1";

				//delete files from recording temp dir
				if ((new File(projectDir + File.separator + ".recording_temp")).exists()) {
					//delete files with .3gp extension
					try {
						// Both the kept copy in .recording_temp and the working take in
						// .recording_preview are deleted.
						FileUtils.deleteFilesWithExtension(new File(projectDir + File.separator + ".recording_temp"), "3gp");
					} catch (IOException e) {
						ErrorLogger.logError("DrawingPreviewFragment - RECORDING_TEMP_DIR - delete", e, true, true, true);
					}
				}

				//delete files from recording preview dir
				if ((new File(projectDir + File.separator + ".recording_preview")).exists()) {
					//delete files with .3gp extension
					try {
						FileUtils.deleteFilesWithExtension(new File(projectDir + File.separator + ".recording_preview"), "3gp");
					} catch (IOException e) {
						ErrorLogger.logError("DrawingPreviewFragment - RECORDING_PREVIEW_DIR - delete", e, true, true, true);
					}
				}

				mPreviewToolbar.setVisibility(View.VISIBLE);
				mPreviewToolbarRecord.setVisibility(View.GONE);

				mPanelRecording.setVisibility(View.GONE);

				fabHideToolbars.setVisibility(View.VISIBLE);

				mDrawPreviewSeek.setEnabled(true);
				spinnerPlaybackSpeed.setEnabled(true);
			} else if ("Save Recording".equals(tag) || "Completed Recording".equals(tag)) {
				// Accepting a take rewinds the preview, clears .recording_temp and copies the take
				// there.
				ResetPreview();

				//delete files from recording temp dir
				boolean dirExists = true;
				File f = new File(projectDir + File.separator + ".recording_temp");
				if (!f.exists()) {
					dirExists = f.mkdirs();
				}

				if (dirExists) {
					//delete files with .3gp extension
					try {
						FileUtils.deleteFilesWithExtension(new File(projectDir + File.separator + ".recording_temp"), "3gp");
					} catch (IOException e) {
						ErrorLogger.logError("DrawingPreviewFragment - RECORDING_TEMP_DIR - delete", e, true, true, true);
					}
				}

				// The copy runs in a later message on this thread, after this callback returns,
				// between the listener's show and hide overlay calls.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						try {
							mListener.onDrawingPreviewShowProgressOverlay();

							FileCopier.copyFile(projectDir + File.separator + ".recording_preview" + File.separator + "recording.3gp", projectDir + File.separator + ".recording_temp" + File.separator + "recording.3gp");

							// The change flag and recordingFile are updated only if the copy
							// succeeded.
							recordingChanged = true;

							recordingFile = projectDir + File.separator + ".recording_temp" + File.separator + "recording.3gp";
						} catch (Exception e) {
							ErrorLogger.logError("DrawingPreviewFragment - RECORDING - copyFile", e, true, true, true);
						} finally {
							if (mListener != null) {
								mListener.onDrawingPreviewHideProgressOverlay();
							}
						}
					}
				});

				mPreviewToolbar.setVisibility(View.VISIBLE);
				mPreviewToolbarRecord.setVisibility(View.GONE);

				mPanelRecording.setVisibility(View.GONE);

				fabHideToolbars.setVisibility(View.VISIBLE);

				recordingStarted = false;

				mDrawPreviewSeek.setEnabled(true);
				spinnerPlaybackSpeed.setEnabled(true);
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - onConfirmationDialogOK", e, true, true, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//inflate and return the layout
		View v = inflater.inflate(R.layout.l0, container, false);

		// Shows the playback alert until the user has accepted it once. Its "Preview Alert" tag
		// sets the preference in onConfirmationDialogOK.
		try {
			SharedPreferences preferences = getActivity().getSharedPreferences("DMS", Context.MODE_PRIVATE);

			if (!preferences.getBoolean("preview_alert_shown", false)) {
				//show preview playback alert once
				FragmentManager fm = getFragmentManager();
				ConfirmationDialogFragment alertDialogFragment = new ConfirmationDialogFragment();

				//create a spannableString to have links highlighted and clickable
				SpannableString s = new SpannableString("Preview playback might be a bit sluggish depending on your device capabilities. Once you export your video, playback should be a lot smoother.");
				// Linkify marks any URLs, emails or phone numbers in the message so they can be
				// clicked.
				Linkify.addLinks(s, Linkify.ALL);

				alertDialogFragment.setTitleMessageSpannable("Important", s);
				alertDialogFragment.setCancelButtonVisibility(false);
				alertDialogFragment.setNegativeButtonVisibility(false);
				alertDialogFragment.setPositiveButtonText("Got It");
				alertDialogFragment.setTargetFragment(this, 0); //set response to go to same fragment
				alertDialogFragment.show(fm, "Preview Alert");
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - sharedPreferences - PREVIEW_ALERT_MSG", e, true, true, true);
		}

		//setup main drawing preview
		mMainDrawingPreview = (MainDrawingPreview) v.findViewById(R.id.W3);
		mMainDrawingPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the canvas brings back the toolbars hidden by the fab, and the top panel
				// too if one of its panels is open. This does nothing in record mode.
				if (fabHideToolbars.getVisibility() == View.GONE && mPreviewToolbarRecord.getVisibility() == View.GONE) {
					//check if top panel should be kept visible
					if (mPanelPauseIntervals.getVisibility() == View.VISIBLE || mPanelMusic.getVisibility() == View.VISIBLE) {
						mPanelTop.setVisibility(View.VISIBLE);
					}

					fabHideToolbars.setVisibility(View.VISIBLE);
					mDrawPreviewPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		mAssetManager = getResources().getAssets();

		//adjust canvas height according to project dimensions
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The full display width is read here, ahead of sizing the canvas.
		int width = size.x;

		if (projectDimension == 2) { //set height for square ratio
			// For a square project, the canvas height is set equal to the display width.
			mMainDrawingPreview.getLayoutParams().height = width;
		}

		// Panels come first, because SetupSpinners and SetMusic use the views they bind.
		SetupPanelsAndButtons(v);

		SetupSpinners(v);

		// Posted by PlayPreview to stop the music at the end of the crop span; stop errors are
		// ignored.
		stopMusicPlaying = new Runnable() {

			public void run() {
				try {
					if (mp != null) mp.stop();
				} catch (Exception ex) {
					//ignore
				}
			}
		};

		// Restores the music given to setPreviewData without marking it as changed.
		SetMusic(musicFile, musicStart, musicEnd, true);

		//find index of music volume according value passed through setPreviewData and assign it to its spinner
		for (int i = 0; i <= 10; i++) {
			try {
				// Selects the volume entry equal to musicVolume, with the tag matched. A value not
				// in 100..0 steps of ten leaves the spinner at its first item.
				if (musicVolumeArray.get(i) == musicVolume) {
					spinnerMusicVolume.setTag(i);
					spinnerMusicVolume.setSelection(i);

					break;
				}
			} catch (Exception ex) {
				spinnerMusicVolume.setTag(0);
				spinnerMusicVolume.setSelection(0);

				break;
			}
		}

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//force any running tasks to stop
		try {
			// Playback is stopped and a running take is finished before references are cleared.
			stopTimerTask();

			// A take still recording is stopped, which lets the microphone go and appends the take.
			if (recorder != null && recorder.isRecording()) {
				// The stop result is ignored here; only errors are logged.
				recorder.stop(new AudioRecorder.RecordingStopListener() {

					@Override
					public void onRecordingStopped(String message) {
					}

					@Override
					public void onRecordingError(Exception e) {
						ErrorLogger.logError("DrawingPreviewFragment - onDestroy - recorder", e, true, true, true);
					}
				});
			}
		} catch (Exception ex) {
			//nothing
		}

		//clean up
		try {
			// References are dropped so views, bitmaps and players can be collected.
			lstDrawData = null;
			lstSceneData = null;
			lstChangedSceneData = null;

			bgBitmaps = null;
			bgColors = null;
			sceneBackground = null;

			timer = null;
			timerTask = null;

			fabHideToolbars = null;
			mDrawPreviewBack = null;
			mDrawPreviewPlay = null;
			mDrawPreviewPause = null;
			mDrawPreviewStop = null;
			mDrawPreviewPauseIntervals = null;
			mDrawPreviewMusic = null;
			mDrawPreviewMic = null;
			mDrawPreviewExport = null;

			mDrawPreviewHelp = null;
			imageViewDot = null;
			mPanelDrawingPreviewHelp = null;

			mDrawPreviewRecordBack = null;
			mDrawPreviewRecordDone = null;
			mDrawPreviewRecordHelp = null;
			mDrawPreviewRecordStart = null;
			mDrawPreviewRecordPause = null;
			mDrawPreviewRecordClear = null;

			mDrawPreviewChangeMusic = null;
			mDrawPreviewCropMusic = null;
			mDrawPreviewRemoveMusic = null;

			mDrawPreviewPanel = null;
			mPanelTop = null;
			mPanelPauseIntervals = null;
			mPanelMusic = null;
			mPanelRecording = null;

			mPreviewToolbar = null;
			mPreviewToolbarRecord = null;

			mDrawPreviewSeek = null;
			mDrawPreviewElapsedTime = null;

			mMainDrawingPreview = null;
			sHolder = null;

			spinnerSceneAction = null;
			spinnerSceneNo = null;
			spinnerActionNo = null;
			spinnerPauseInterval = null;
			spinnerMusicVolume = null;
			spinnerPlaybackSpeed = null;

			lblMusicName = null;

			sceneNoArray = null;
			actionNoArray = null;
			groupNoArray = null;
			sceneActionArray = null;

			pauseIntervalArray = null;
			musicVolumeArray = null;
			playbackSpeedArray = null;

			mp = null;
			mpRec = null;

			stopMusicHandler = null;
			stopMusicPlaying = null;

			recorder = null;

			mAssetManager = null;

			mListener = null;
		} catch (Exception ex) {
			//nothing
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is dropped so no callback reaches a detached activity.
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback stops whenever the fragment is paused; the position is kept.
		stopTimerTask();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// An error from AppHelper.setup is only logged.
			AppHelper.setup(((DMSApplication) getActivity().getApplication()), "Preview");
		} catch (Exception e) {
			ErrorLogger.logMessage("DrawingPreviewFragment - onStart - notifyCurrentScreen", StringUtils.getStackTrace(e));
		}
	}

	/**
	 * Set preview data from passed arguments
	 */
	public void setPreviewData(final List<DrawCommand> data, final List<SceneData> sceneData, final String[] bitmaps, final int[] colors, final String music, final float musicStartSec, final float musicEndSec, final int musicVol, final String recording, final int recordingVol, final String projectDirectory, final int playbackSpeedFactor, final int dimensions) {
		// Must be called before onCreateView. The spinners, the seekbar maximum, the square sizing
		// and the music restore all read these fields there.
		try {
			// projectDir is the base for the .recording_preview and .recording_temp folders.
			this.projectDir = projectDirectory;
			this.projectDimension = dimensions;

			// The arrays are stored as given and indexed by sceneNo - 1.
			this.bgBitmaps = bitmaps;
			this.bgColors = colors;

			this.musicFile = music;
			this.musicStart = musicStartSec;
			this.musicEnd = musicEndSec;
			this.musicVolume = musicVol;

			this.recordingFile = recording;
			this.recordingVolume = recordingVol;

			// Must not be 0, because the tick length is 40 / playbackSpeed.
			this.playbackSpeed = playbackSpeedFactor;

			//set previewSceneData array
			if (sceneData != null) {
				// The scene list is kept as passed, so pause edits are written into the caller's
				// list.
				this.lstSceneData = sceneData;
			} else {
				this.lstSceneData = new ArrayList<SceneData>();
			}

			//set previewDrawData array
			if (data != null) {
				// The commands are copied and sorted by DrawCommand's own ordering. Playback, the
				// spinner lists and the timing all depend on that order.
				this.lstDrawData = new ArrayList<DrawCommand>(data);
				Collections.sort(this.lstDrawData);
			} else {
				this.lstDrawData = new ArrayList<DrawCommand>();
			}

			//check seekbar is initialized
			if (mDrawPreviewSeek != null) {
				// The seekbar maximum is updated only if the view already exists; otherwise
				// SetupPanelsAndButtons sets it.
				mDrawPreviewSeek.setMax(lstDrawData.size() - 1);
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - setPreviewData", e, true, true, true);
		}
	}

	/**
	 * Start redraw timer
	 */
	public void startTimer() {
		// Starts ticking from the current position, with no delay before the first tick.
		try {
			// Cleared first so posted ticks run, and set again by stopTimerTask.
			playFinished = false;

			// The Pause button replaces Play while ticking.
			mDrawPreviewPause.setVisibility(View.VISIBLE);
			mDrawPreviewPlay.setVisibility(View.GONE);

			//set a new Timer and TimerTask
			timer = new Timer();
			// A fresh timer and task are made, since both are discarded on stop.
			initializeTimerTask();
			// The period is 40, 20, 10 or 5 ms for speeds 1, 2, 4 and 8.
			timer.schedule(timerTask, 0, 40 / playbackSpeed);
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - startTimer", e, true, true, true);
		}
	}

	/**
	 * Stop current timer and timer task if any
	 */
	public void stopTimerTask() {
		// Stops ticking and all audio, but not the recorder, and leaves the frame position and
		// elapsed time untouched.
		try {
			// Set first, so any tick already posted does nothing.
			playFinished = true;

			//stop stopMusicPlaying handler if running
			if (stopMusicHandler != null) {
				// The pending music stop is removed, since the player is released below anyway.
				stopMusicHandler.removeCallbacks(stopMusicPlaying);
				stopMusicHandler = null;
			}

			//stop current mp mediaPlayer
			try {
				// Players are released, not just stopped; PlayPreview creates new ones at the
				// current elapsed time.
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}

					mp.release();
					mp = null;
				}
			} catch (Exception ex) {
				//ignore
			}

			//stop current mpRec mediaPlayer
			try {
				if (mpRec != null) {
					if (mpRec.isPlaying()) {
						mpRec.stop();
					}

					mpRec.release();
					mpRec = null;
				}
			} catch (Exception ex) {
				//ignore
			}

			// The Play button replaces Pause.
			mDrawPreviewPause.setVisibility(View.GONE);
			mDrawPreviewPlay.setVisibility(View.VISIBLE);

			//stop timer and timer task
			if (timer != null) {
				// cancel() prevents further runs; a run already posted is stopped by playFinished.
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			ErrorLogger.logError("DrawingPreviewFragment - stopTimerTask", e, true, true, true);
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface DrawingPreviewListener {

		/**
		 * changedSceneData holds only scenes whose pause was edited here, while sceneData holds
		 * every scene's current pause. drawData includes Action-mode pause edits.
		 */
		void onDrawingPreviewSaveChangesOK(List<SceneData> changedSceneData, List<SceneData> sceneData, List<DrawCommand> drawData, String musicFile, float musicStartSec, float musicEndSec, int musicVolume, String recordingFile, int recordingVolume, int playbackSpeedFactor);

		/**
		 * Takes the same data as a save, for the path that saves and then exports.
		 */
		void onDrawingPreviewSaveChangesExportOK(List<SceneData> changedSceneData, List<SceneData> sceneData, List<DrawCommand> drawData, String musicFile, float musicStartSec, float musicEndSec, int musicVolume, String recordingFile, int recordingVolume, int playbackSpeedFactor);

		/**
		 * Called before the accepted take is copied.
		 */
		void onDrawingPreviewShowProgressOverlay();

		/**
		 * Called after the copy, whether or not it succeeded.
		 */
		void onDrawingPreviewHideProgressOverlay();

		/**
		 * Requests cropping of the chosen music, passing the current span in seconds.
		 */
		void onDrawingPreviewCropMusic(String musicFile, float musicStartSec, float musicEndSec);

		/**
		 * Leaves the preview without saving.
		 */
		void onDrawingPreviewSaveChangesCancel();
	}
}
