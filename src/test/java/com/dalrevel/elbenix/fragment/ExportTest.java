/*
 * Drives whole exports through a Robolectric DrawingActivity, with the machine's ffmpeg and
 * ffprobe doing the real encoding and probing. open() writes a project straight into the database,
 * makes optional music and recording files with Mp4MergerTest.ffmpeg, and starts the activity on
 * that project. Each test then clicks or calls into the export and polls with waitUntil, which
 * advances the paused main looper and sleeps in turn so that background encodes can finish.
 * Results are checked on disk with probe() and seconds(), and through the fragments found by
 * shown(). The fields stroke and pause must be set before open(), since it reads them while
 * inserting the strokes.
 */
package com.dalrevel.elbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.activity.DrawingActivity;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.audiorecorder.Mp4MergerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The export as a user runs it: from the preview's export button through the real ffmpeg to the
 * share screen. A project here is two scenes of 20-command strokes (scene 2 also holds a text),
 * each scene with the default 3 s pause, unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ExportTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every project's work folders and results are looked up under this root, as root/id/.video,
	 * root/id/.images and so on.
	 */
	private final String root = Constants.getMoviesDirectory(context);
	private ActivityController<DrawingActivity> controller;
	/**
	 * open() sets id, and every path built afterwards uses it; a test that changes stroke or pause
	 * does so before calling open().
	 */
	private int id, stroke = 20, pause = 3;

	/** The preview's length: 41 commands of 40 / speed ms and two pauses of 3 s. */
	private static double previewSeconds(int speed) {
		// The division is on ints: speed 1 gives 40 ms, so 41 × 0.040 + 6 = 7.64 s, and speed 2
		// gives 20 ms, so 0.82 + 6 = 6.82 s; 41 is the 2 × 20 stroke commands plus the text.
		return 41 * (40 / speed) / 1000.0 + 2 * 3;
	}

	/** A project as the drawing screen stores it; music (seconds 1 to 8 at 50 %) and a recording when named. */
	private DrawingActivity open(boolean music, boolean recording) throws Exception {
		new File(root, "Data").mkdirs();
		DBAdapter db = new DBAdapter();
		// insertProject returns a long row id, which is narrowed to int because the intent extra
		// and the folder names use it as an int.
		id = (int) db.insertProject("Trip", 0);
		// seq is not reset per scene, so with stroke 20 scene 1 takes 1 to 20, scene 2 takes 21 to
		// 40, and the text takes 41.
		for (int scene = 1, seq = 1; scene <= 2; scene++) {
			for (int k = 0; k < stroke; k++, seq++) {
				// The fifth argument is 1 for a stroke's first command, 3 for its last and 2 in
				// between; the next two grow with k, so scene 1 with stroke 20 runs from 10, 20 to
				// 48, 39.
				db.insertDrawData(id, scene, scene, seq, k == 0 ? 1 : k == stroke - 1 ? 3 : 2, 10 + 2 * k, 20 * scene + k, 0xffff0000, 6, 0);
			}
			// This is 0 in the test without pauses, which lets the segments split by command count
			// alone.
			db.updateScenePauseInterval(id, scene, pause);
			if (scene == 2) {
				// By now seq has passed the last stroke, so the text follows scene 2's strokes in
				// order.
				db.insertDrawTextData(id, 2, 3, seq, 4, 10, 150, 0xff0000ff, "Hello", 20, "", 0, 120, 30, 0);
			}
		}
		String musicFile = "", recordingFile = "";
		if (music) {
			musicFile = root + "/song.m4a";
			// A 10 s tone covers the 1 to 8 s range that updateProjectMusic sets below.
			Mp4MergerTest.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=10", "-c:a", "aac", musicFile);
		}
		if (recording) {
			recordingFile = root + "/" + id + "/.recording/recording.3gp";
			// ffmpeg does not make missing directories, so the .recording folder is created first.
			new File(recordingFile).getParentFile().mkdirs();
			// -f mp4 forces MPEG-4, because otherwise the .3gp extension would choose the 3GP
			// muxer.
			Mp4MergerTest.ffmpeg("-f", "lavfi", "-i", "sine=frequency=880:duration=3", "-c:a", "aac", "-f", "mp4", recordingFile);
		}
		db.updateProjectMusic(id, musicFile, 1f, 8f, 50, recordingFile, 100);
		db.close();
		Intent intent = new Intent(context, DrawingActivity.class)
				.putExtra("LoadProject", true).putExtra("ProjectID", id).putExtra("ProjectDimension", 0);
		// setup() takes the activity through create, start and resume, and visible() attaches its
		// window so that views can be found and clicked.
		controller = Robolectric.buildActivity(DrawingActivity.class, intent).setup().visible();
		// This runs whatever the activity posted while starting up.
		idle();
		return controller.get();
	}

	private static void idle() {
		// The main looper is paused under Robolectric, so this moves its clock 100 ms ahead and
		// runs every task that falls due, delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Lets the main looper and the background runs (frames, ffmpeg) go on until done, for at most a minute. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Each round is 100 ms of looper time and 50 ms of real sleep, which gives the ffmpeg runs
		// on other threads real time to work.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			idle();
			Thread.sleep(50);
		}
		// This final check makes a timeout fail the test instead of letting it go on with the
		// condition unmet.
		assertTrue(done.getAsBoolean());
	}

	private static <T extends Fragment> T shown(DrawingActivity activity, Class<T> type) {
		// Only the activity's own fragment manager is searched, not child managers, and the first
		// added match is returned.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.isAdded()) {
				return type.cast(fragment);
			}
		}
		// Callers either wait for this to become non-null or assert that it is null.
		return null;
	}

	/** The confirmation shown with this tag. */
	private static AlertDialog dialog(DrawingActivity activity, String tag) {
		// Idling first commits a dialog fragment whose show was only just posted.
		idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// The tag is the failure message, so a missing confirmation is named.
		assertNotNull(tag, dialog);
		return (AlertDialog) dialog.getDialog();
	}

	/** Answers the confirmation with this tag: Yes (positive) or No. */
	private static void answer(DrawingActivity activity, String tag, boolean yes) {
		dialog(activity, tag).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** ffprobe's stream types (a video's with its width) and the container's length. */
	private static String probe(File file) throws Exception {
		// Each stream prints its codec_type and, for video, its width; the format's duration comes
		// last, one value per line with no keys, so a Basic export with music reads like "video
		// 320 audio 8.64" once the newlines are joined.
		Process process = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width:format=duration",
				"-of", "default=nw=1:nk=1", file.getPath()).start();
		String out = new String(process.getInputStream().readAllBytes()).trim().replace('\n', ' ');
		// stdout is read to its end before waitFor, and any nonzero exit fails the test.
		assertEquals(0, process.waitFor());
		return out;
	}

	private static double seconds(String probe) {
		// The last space-separated token is the duration, e.g. 8.64 from "video 320 audio 8.64".
		return Double.parseDouble(probe.substring(probe.lastIndexOf(' ') + 1));
	}

	private static void menu(VideoShareFragment share, int item) {
		((Toolbar) share.getView().findViewById(R.id.n9)).getMenu().performIdentifierAction(item, 0);
		idle();
	}

	@Test
	public void exportFromThePreviewMakesAnMp4WithMusicThatTheShareScreenSavesAndSends() throws Exception {
		// This project has music and no recording, so the merged file is named out_merged.mp4.
		DrawingActivity activity = open(true, false);
		((Toolbar) activity.findViewById(R.id.z8)).getMenu().performIdentifierAction(R.id.u0, 0);
		waitUntil(() -> shown(activity, DrawingPreviewFragment.class) != null);

		View preview = shown(activity, DrawingPreviewFragment.class).getView();
		((Spinner) preview.findViewById(R.id.r8)).setSelection(0); // a change to save: speed 1
		idle();
		// Because the speed change is unsaved, the click asks "Save & Export" first, and Yes saves
		// and then goes on to the settings.
		preview.findViewById(R.id.Q3).performClick();
		answer(activity, "Save & Export", true);
		// The settings must be up and the save's overlay gone before the quality is picked.
		waitUntil(() -> shown(activity, ExportSettingsFragment.class) != null && shown(activity, ProgressOverlayFragment.class) == null);
		View settings = shown(activity, ExportSettingsFragment.class).getView();
		((Spinner) settings.findViewById(R.id.u8)).setSelection(0); // Basic
		settings.findViewById(R.id.B2).performClick();
		// Clicking B2 starts the export, and from then on the overlay must show its H8 button.
		waitUntil(() -> shown(activity, ProgressOverlayFragment.class) != null);
		assertEquals(View.VISIBLE, shown(activity, ProgressOverlayFragment.class).getView().findViewById(R.id.H8).getVisibility());

		waitUntil(() -> shown(activity, VideoShareFragment.class) != null);
		VideoShareFragment share = shown(activity, VideoShareFragment.class);
		File video = new File(root + "/" + id + "/.video/out_merged.mp4");
		assertEquals(video.getPath(), share.getArguments().getString("videoPath"));
		String probe = probe(video);
		assertTrue(probe, probe.matches("(video 320 audio|audio video 320) .*")); // Basic: 320 wide
		// Speed 1 gives 7.64 + 1 = 8.64 s, and the tolerance of 0.3 s absorbs the encoder's
		// rounding at the segment joins.
		assertEquals(previewSeconds(1) + 1, seconds(probe), 0.3); // and the one-second end mark

		// The app targets SDK 28, whose legacy media store takes a row by file path (_data);
		// Robolectric's fake one models scoped storage and refuses that, so it is taken out.
		ShadowContentResolver.registerProviderInternal("media", null);
		menu(share, R.id.B0); // Save and share
		// The saved copy is named by project id and name in the Videos folder, and its length must
		// equal the source's.
		File saved = new File(root + "/Videos/" + id + " - Trip.mp4");
		assertEquals(video.length(), saved.length());
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The first media insert's _data column must hold the saved file's path.
		assertEquals(saved.getPath(), shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues().get("_data"));
	}

	@Test
	public void settingsShowTheThreeQualitiesAgainWhenTheirViewComesBackFromTheBackStack() throws Exception {
		DrawingActivity activity = open(false, false);
		activity.showExportToVideo();
		waitUntil(() -> shown(activity, ExportSettingsFragment.class) != null && shown(activity, ProgressOverlayFragment.class) == null);
		// Replacing the Y3 container with an empty fragment on the back stack destroys the
		// settings' view, and popping it builds that view again.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.Y3, new Fragment()).addToBackStack(null).commit();
		idle();
		activity.getSupportFragmentManager().popBackStack();
		idle();
		// The rebuilt view's quality spinner must again list three entries.
		assertEquals(3, ((Spinner) shown(activity, ExportSettingsFragment.class).getView().findViewById(R.id.u8)).getAdapter().getCount());
	}

	@Test
	public void exportOverlayKeepsItsStopAndMinimiseButtonsWhenTheScreenIsRecreated() throws Exception {
		DrawingActivity activity = open(false, false);
		ShadowPausedAsyncTask.overrideExecutor(work -> {}); // the export's save, and so the export, waits
		// This starts the export directly, without the preview or the settings.
		activity.onFreeExportClick(0);
		waitUntil(() -> shown(activity, ProgressOverlayFragment.class) != null);
		// recreate() destroys and rebuilds the activity, so controller.get() now returns the new
		// instance with its restored fragments.
		controller.recreate();
		idle();
		View overlay = shown(controller.get(), ProgressOverlayFragment.class).getView();
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.H8).getVisibility());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.C6).getVisibility());
	}

	@Test
	public void exportMixesMusicAndRecordingFollowsTheStepsAndNotifiesInTheBackground() throws Exception {
		DrawingActivity activity = open(true, true);
		activity.onFreeExportClick(0);
		waitUntil(() -> shown(activity, ProgressOverlayFragment.class) != null);
		List<String> steps = new ArrayList<>();
		((TextView) shown(activity, ProgressOverlayFragment.class).getView().findViewById(R.id.e6)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// Everything from the first " - " onward is cut, so "Processing - anything" counts
				// as "Processing".
				String step = s.toString().replaceAll(" - .*", "");
				// Only a change of step is recorded, so repeated updates of one step count once.
				if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) steps.add(step);
			}
		});
		shown(activity, ProgressOverlayFragment.class).getView().findViewById(R.id.C6).performClick(); // minimise
		// Pausing and stopping sends the activity to the background, where the finished export
		// must raise a notification.
		controller.pause().stop();

		waitUntil(() -> shown(activity, VideoShareFragment.class) != null);
		// scene 1's frames and segments, scene 2's, then the joining (the first frames may come before the watcher)
		assertEquals(List.of("Processing", "Generating frames", "Processing", "Converting to video"), steps.subList(steps.size() - 4, steps.size()));
		// With both music and recording, the result is out_merged_recording.mp4.
		File video = new File(root + "/" + id + "/.video/out_merged_recording.mp4");
		assertEquals(video.getPath(), shown(activity, VideoShareFragment.class).getArguments().getString("videoPath"));
		String probe = probe(video);
		assertTrue(probe, probe.contains("video") && probe.contains("audio"));
		// Speed 2 gives 6.82 + 1 = 7.82 s.
		assertEquals(previewSeconds(2) + 1, seconds(probe), 0.3);
		// the work folders hold nothing but the results
		assertEquals(0, new File(root + "/" + id + "/.video_segment").list().length);
		assertEquals(List.of(), List.of(new File(root + "/" + id + "/.images").list()));

		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Your video is ready!", shadowOf(notification).getContentText());
		// Returning to the foreground lets the share screen remove notification 0.
		controller.start().resume(); // back in the app, the share screen clears it
		idle();
		assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
	}

	@Test
	public void cancelFromTheOverlayStopsTheRunsAndCleansTheWorkFolders() throws Exception {
		DrawingActivity activity = open(false, false);
		activity.onFreeExportClick(0);
		File segments = new File(root + "/" + id + "/.video_segment"), images = new File(root + "/" + id + "/.images");
		// all frames made (the last segment is listed), its encodes under way
		File list = new File(segments, "segments.txt");
		waitUntil(() -> {
			// The list can be read while it is still being written, and a failed read only means
			// the condition is not met yet.
			try { return list.exists() && Files.readString(list.toPath()).contains("segment_2.mp4"); } catch (IOException e) { return false; }
		});
		// H8 asks for confirmation under the tag "Cancel Export" before anything stops.
		shown(activity, ProgressOverlayFragment.class).getView().findViewById(R.id.H8).performClick();
		AlertDialog confirm = dialog(activity, "Cancel Export");
		Thread.sleep(300); // while the user reads, the runs under way write
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The wait has a fixed length and no condition, because what is checked afterwards is that
		// things are absent.
		long end = System.currentTimeMillis() + 3000; // what still runs ends
		while (System.currentTimeMillis() < end) { idle(); Thread.sleep(50); }
		assertNull(shown(activity, ProgressOverlayFragment.class));
		assertNull(shown(activity, VideoShareFragment.class));
		assertFalse(new File(root + "/" + id + "/.video/out.mp4").exists());
		// The segment folder must still exist but be empty, since list() on a missing folder would
		// give null.
		assertEquals(List.of(), List.of(segments.list()));
		// The images folder may be gone or empty, and either case passes.
		assertFalse(images.exists() && images.list().length > 0);
	}

	private static void back(DrawingActivity activity) {
		// A full press is sent because the platform acts on Back at the key-up.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void shareScreenPlaysSavesHelpsAndLeavesAfterItsConfirmations() throws Exception {
		DrawingActivity activity = open(false, false);
		File video = new File(root + "/" + id + "/.video/out.mp4");
		video.getParentFile().mkdirs();
		// A one-second 64×64 test clip is placed where an export without sound leaves its result.
		Mp4MergerTest.ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x64:rate=25", "-t", "1", "-pix_fmt", "yuv420p", video.getPath());
		activity.onMainDrawingViewConcatVideoFinish(); // an export without sound ends so
		idle();
		VideoShareFragment share = shown(activity, VideoShareFragment.class);
		VideoView player = share.getView().findViewById(R.id.if__2);
		// what it plays; its controller's play button needs the MediaPlayer Robolectric's VideoView never makes
		assertEquals(video.getPath(), shadowOf(player).getVideoPath());
		// The share screen hides the drawing activity's z8 view while it is up.
		assertEquals(View.GONE, activity.findViewById(R.id.z8).getVisibility()); // the drawing toolbar hides

		menu(share, R.id.A0); // Save
		assertEquals(video.length(), new File(root + "/Videos/" + id + " - Trip.mp4").length());
		assertEquals("Video saved to gallery", ShadowToast.getTextOfLatestToast());

		menu(share, R.id.F0); // Help, then Back closes it
		View help = share.getView().findViewById(R.id.i7);
		assertEquals(View.VISIBLE, help.getVisibility());
		// The first Back only closes the help panel, and the share screen stays.
		back(activity);
		assertEquals(View.GONE, help.getVisibility());
		// The second Back asks "Leave Video View", and No keeps the share screen.
		back(activity);
		answer(activity, "Leave Video View", false);
		assertNotNull(shown(activity, VideoShareFragment.class));
		back(activity);
		answer(activity, "Leave Video View", true);
		assertNull(shown(activity, VideoShareFragment.class));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.z8).getVisibility());

		// The share screen is opened again so that the Home path can be checked too.
		activity.onMainDrawingViewConcatVideoFinish();
		idle();
		menu(shown(activity, VideoShareFragment.class), R.id.G0); // Home
		answer(activity, "Back to Home", true);
		// Yes on "Back to Home" starts MainActivity.
		assertEquals("com.dalrevel.elbenix.activity.MainActivity",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutPausesTheSegmentsSplitAtAHundredCommandsAndTheRecordingAloneIsTheSound() throws Exception {
		// With 60 commands per stroke there are 120 stroke commands plus the text, and with no
		// pauses the segments are cut by count alone.
		stroke = 60;
		pause = 0;
		DrawingActivity activity = open(false, true);
		activity.onFreeExportClick(0);
		waitUntil(() -> shown(activity, VideoShareFragment.class) != null);
		// A recording without music is also named out_merged.mp4, the same name a music-only
		// export gets.
		File video = new File(root + "/" + id + "/.video/out_merged.mp4");
		assertEquals(video.getPath(), shown(activity, VideoShareFragment.class).getArguments().getString("videoPath"));
		String probe = probe(video);
		assertTrue(probe, probe.contains("video") && probe.contains("audio"));
		assertEquals(121 * 0.02 + 1, seconds(probe), 0.3); // 100 + 21 commands at 20 ms, and the end mark
	}
}
