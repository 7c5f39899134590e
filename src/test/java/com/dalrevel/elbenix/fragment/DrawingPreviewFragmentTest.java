package com.dalrevel.elbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.activity.DrawingActivity;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.fragment.waveform.WaveformFragment;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.audiorecorder.Mp4MergerTest;
import com.dalrevel.elbenix.view.MainDrawingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.data.DrawCommand;
import app.data.ProjectItem;

/**
 * The preview as a user reaches it from the drawing toolbar. A project here is a red stroke of 30
 * commands (action 1) in one scene and a blue one (action 2) in the next, on green with a square
 * yellow image (drawn 360 px square from y 140), each scene with a new project's 3 s pause. The
 * preview's timer posts a tick each period to the main looper, where the test runs them one at a
 * time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DrawingPreviewFragmentTest {
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, YELLOW = 0xffffff00, WHITE = -1;
	private final Context context = RuntimeEnvironment.getApplication();
	private final String root = Constants.getMoviesDirectory(context);
	private DrawingActivity activity;
	private int id;

	/** Opens the drawing of a project whose strokes lie in scenes first and first + 1. */
	private void open(int first) throws Exception {
		new File(root, "Data").mkdirs();
		Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		image.eraseColor(YELLOW);
		try (FileOutputStream out = new FileOutputStream(root + "/yellow.png")) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DBAdapter db = new DBAdapter();
		id = (int) db.insertProject("Trip", 0);
		for (int s = 0, seq = 1; s < 2; s++) {
			for (int k = 0; k < 30; k++, seq++) {
				db.insertDrawData(id, first + s, s + 1, seq, k == 0 ? 1 : k == 29 ? 3 : 2, 20 + 10 * k, 50 + 100 * s, s == 0 ? RED : BLUE, 8, 0);
			}
		}
		db.updateSceneBackgroundColor(id, first + 1, GREEN);
		db.updateSceneBackgroundImage(id, first + 1, root + "/yellow.png");
		db.close();
		Intent intent = new Intent(context, DrawingActivity.class)
				.putExtra("LoadProject", true).putExtra("ProjectID", id).putExtra("ProjectDimension", 0);
		activity = Robolectric.buildActivity(DrawingActivity.class, intent).setup().visible().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper's tasks one at a time as they fall due (the timer's ticks among them) until done. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			if (looper.isIdle()) Thread.sleep(1);
			else looper.runOneTask();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the main looper and the background work (saves, merges) run until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private <T extends Fragment> T shown(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && f.isAdded() && f.getView() != null) return type.cast(f);
		return null;
	}

	/** The toolbar's preview item: it saves, then the preview opens. */
	private View preview() throws InterruptedException {
		((Toolbar) activity.findViewById(R.id.z8)).getMenu().performIdentifierAction(R.id.u0, 0);
		waitFor(() -> shown(DrawingPreviewFragment.class) != null);
		return shown(DrawingPreviewFragment.class).getView();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	private static void pick(View root, int spinner, int position) {
		((Spinner) root.findViewById(spinner)).setSelection(position);
		idle();
	}

	private static void drag(View root, int bar, int progress) {
		((SeekBar) root.findViewById(bar)).setProgress(progress);
	}

	private static int bar(View root, int bar) {
		return ((SeekBar) root.findViewById(bar)).getProgress();
	}

	/** The preview's seek bar dragged to this command and let go. */
	private static void seek(View root, int command) {
		SeekBar seek = root.findViewById(R.id.O3);
		seek.setProgress(command);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Answers the confirmation with this tag: Yes or No. */
	private void answer(String tag, boolean yes) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		((AlertDialog) dialog.getDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private static int pixel(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	private ProjectItem row() {
		DBAdapter db = new DBAdapter();
		try {
			return db.getProject(id).get(0);
		} finally {
			db.close();
		}
	}

	private static double seconds(String file) throws Exception {
		Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(0, p.waitFor());
		return Double.parseDouble(out);
	}

	@Test
	public void previewItemSavesThenPlaysPausesStopsSeeksAndJumpsAtTheChosenSpeed() throws Exception {
		open(1);
		View v = preview();
		assertTrue(new File(root, id + "/.cover_images/project.jpg").exists()); // written by the save
		View canvas = v.findViewById(R.id.W3);
		SeekBar seek = v.findViewById(R.id.O3);
		assertEquals(59, seek.getMax());
		pick(v, R.id.r8, 0); // speed 1: a command each 40 ms
		v.findViewById(R.id.G3).performClick(); // play
		until(() -> seek.getProgress() == 10);
		click(v, R.id.E3); // pause
		assertEquals(RED, pixel(canvas, 60, 50));
		assertEquals(WHITE, pixel(canvas, 150, 50)); // not drawn yet
		Thread.sleep(200);
		idle();
		assertEquals(10, seek.getProgress());

		v.findViewById(R.id.G3).performClick(); // on: the rest of scene 1, its 3 s pause, then scene 2
		until(() -> seek.getProgress() == 33);
		click(v, R.id.E3);
		assertEquals(GREEN, pixel(canvas, 60, 50));
		assertEquals(BLUE, pixel(canvas, 30, 150));
		assertEquals(YELLOW, pixel(canvas, 60, 150));
		assertEquals("00:04", text(v, R.id.z3)); // 108 ticks of 40 ms (at speed 2, 183 of 20 ms: 00:03)
		assertEquals(1, ((Spinner) v.findViewById(R.id.t8)).getSelectedItemPosition()); // scene 2

		click(v, R.id.P3); // stop
		assertEquals(0, seek.getProgress());
		assertEquals(WHITE, pixel(canvas, 30, 150));

		seek(v, 45);
		assertEquals(BLUE, pixel(canvas, 160, 150)); // command 45 ends at x 170
		assertEquals(YELLOW, pixel(canvas, 200, 150));
		assertEquals("00:04", text(v, R.id.z3)); // 46 commands of 40 ms and scene 1's 3 s
		v.findViewById(R.id.G3).performClick();
		until(() -> seek.getProgress() == 50);
		click(v, R.id.E3);
		assertEquals(BLUE, pixel(canvas, 200, 150));

		pick(v, R.id.t8, 0); // jump to scene 1
		assertEquals(0, seek.getProgress());
		assertEquals(WHITE, pixel(canvas, 30, 150));
		pick(v, R.id.s8, 1); // by action
		pick(v, R.id.n8, 1); // jump to action 2
		assertEquals(30, seek.getProgress());
		assertEquals(GREEN, pixel(canvas, 60, 50));
		assertEquals("00:04", text(v, R.id.z3));
	}

	@Test
	public void aSceneWhoseBackgroundFileIsGoneIsPlayedAndSeekedOnItsColour() throws Exception {
		open(1);
		new File(root, "yellow.png").delete(); // scene 2's image, deleted from the phone
		View v = preview();
		View canvas = v.findViewById(R.id.W3);
		SeekBar seek = v.findViewById(R.id.O3);
		v.findViewById(R.id.G3).performClick();
		until(() -> seek.getProgress() == 40);
		click(v, R.id.E3);
		assertEquals(GREEN, pixel(canvas, 60, 50));
		assertEquals(BLUE, pixel(canvas, 60, 150));
		seek(v, 45);
		assertEquals(BLUE, pixel(canvas, 160, 150));
		v.findViewById(R.id.G3).performClick();
		until(() -> seek.getProgress() == 50);
	}

	@Test
	public void pauseIntervalsSetPerSceneAndPerActionAreWaitedByPlaybackAndCountedBySeek() throws Exception {
		open(2); // scene 1 left empty: its pause is never waited
		View v = preview();
		SeekBar seek = v.findViewById(R.id.O3);
		Spinner pause = v.findViewById(R.id.q8);
		assertEquals(3, pause.getSelectedItem()); // scene 2's
		pick(v, R.id.q8, 0);
		pick(v, R.id.s8, 1); // by action: action 1 is shown
		assertEquals(0, pause.getSelectedItem());
		pick(v, R.id.q8, 1);

		v.findViewById(R.id.G3).performClick();
		until(() -> seek.getProgress() == 31); // scene 3's first command
		click(v, R.id.E3);
		assertEquals("00:01", text(v, R.id.z3)); // 30 commands of 20 ms, action 1's 1 s, scene 2's 0 s
		click(v, R.id.P3);
		seek(v, 30);
		assertEquals("00:01", text(v, R.id.z3));
	}

	/** The audio picker's provider: it names the file, and its path does not exist; the content is the Uri's stream. */
	public static class Picker extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"/storage/emulated/0/Music/song.m4a", "song.m4a"});
			return cursor;
		}
		public String getType(Uri uri) { return "audio/mp4"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void musicChosenCroppedAndItsVolumeArePlayedAndSavedAndRemovedAfterTheConfirmation() throws Exception {
		File song = new File(context.getCacheDir(), "song.m4a");
		Mp4MergerTest.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=10", "-c:a", "aac", song.getPath());
		Uri picked = Uri.parse("content://t8.picker/song");
		Robolectric.setupContentProvider(Picker.class, "t8.picker");
		shadowOf(context.getContentResolver()).registerInputStream(picked, new FileInputStream(song));
		String copy = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/song.m4a";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(copy), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		open(1);
		View v = preview();
		click(v, R.id.C3); // the music panel
		click(v, R.id.x3);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		assertEquals("audio/*", chooser.intent.getType());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		View cropper = shown(WaveformFragment.class).getView();
		assertEquals("song.m4a", text(cropper, R.id.waveform_file_name));
		assertEquals(100, bar(cropper, R.id.waveform_end)); // the whole file, in tenths of a second
		drag(cropper, R.id.waveform_start, 20);
		drag(cropper, R.id.waveform_end, 40);
		click(cropper, R.id.waveform_ok);
		assertNull(shown(WaveformFragment.class));
		assertEquals("song.m4a", text(v, R.id.i6));

		click(v, R.id.y3); // crop again: the chosen part
		cropper = shown(WaveformFragment.class).getView();
		assertEquals(40, bar(cropper, R.id.waveform_end));
		drag(cropper, R.id.waveform_start, 60);
		assertEquals(39, bar(cropper, R.id.waveform_start)); // kept below the end
		click(cropper, R.id.waveform_cancel);
		click(v, R.id.y3);
		cropper = shown(WaveformFragment.class).getView();
		assertEquals(20, bar(cropper, R.id.waveform_start)); // Cancel left it
		click(cropper, R.id.waveform_cancel);
		pick(v, R.id.p8, 3); // volume 70

		v.findViewById(R.id.G3).performClick(); // the music plays from its start, for its 2 s
		assertEquals(1, players.size());
		assertEquals(2000, players.get(0).getPendingSeek());
		assertEquals(0.7f, players.get(0).getLeftVolume(), 0.001f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
		click(v, R.id.E3);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // released
		seek(v, 45); // past the music's 2 s: none plays
		v.findViewById(R.id.G3).performClick();
		click(v, R.id.E3);
		assertEquals(1, players.size());

		click(v, R.id.N3);
		answer("Remove Music", false);
		click(v, R.id.w3);
		answer("Save Changes", true);
		waitFor(() -> row().musicFile.equals(copy));
		assertEquals(2f, row().musicStart, 0);
		assertEquals(4f, row().musicEnd, 0);
		assertEquals(70, row().musicVolume);

		v = preview();
		assertEquals("song.m4a", text(v, R.id.i6));
		click(v, R.id.N3);
		answer("Remove Music", true);
		assertEquals("Choose Music", text(v, R.id.i6));
		click(v, R.id.y3);
		assertEquals("Choose music first", ShadowToast.getTextOfLatestToast());
		click(v, R.id.w3);
		answer("Save Changes", true);
		waitFor(() -> row().musicFile.isEmpty());
	}

	/** Record mode's start: a take begins and the preview plays; the take is put where MediaRecorder would have written it. */
	private void record(View v, int seconds) throws Exception {
		click(v, R.id.M3);
		assertEquals(View.VISIBLE, v.findViewById(R.id.L3).getVisibility());
		File take = context.getCacheDir().listFiles((dir, name) -> name.startsWith("take"))[0];
		Mp4MergerTest.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "" + seconds, "-c:a", "aac", "-f", "mp4", take.getPath());
	}

	@Test
	public void voiceOverTakesAppendToOneRecordingThatIsSavedOrClearedAfterTheConfirmation() throws Exception {
		open(1);
		View v = preview();
		SeekBar seek = v.findViewById(R.id.O3);
		click(v, R.id.B3); // record mode
		assertEquals(View.VISIBLE, v.findViewById(R.id.o7).getVisibility());
		assertFalse(seek.isEnabled());
		String recording = root + "/" + id + "/.recording_preview/recording.3gp";
		record(v, 1);
		until(() -> seek.getProgress() == 10);
		click(v, R.id.L3); // pause: the take is appended
		waitFor(() -> v.findViewById(R.id.M3).getVisibility() == View.VISIBLE);
		assertEquals(1, seconds(recording), 0.1);
		record(v, 2); // start again, on to the preview's end
		until(() -> v.findViewById(R.id.L3).getVisibility() == View.GONE);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Completed Recording") != null);
		assertEquals(3, seconds(recording), 0.1);
		answer("Completed Recording", true);
		assertEquals(View.GONE, v.findViewById(R.id.o7).getVisibility());
		click(v, R.id.w3);
		answer("Save Changes", true);
		String saved = root + "/" + id + "/.recording/recording.3gp";
		waitFor(() -> row().recordingFile.equals(saved));
		assertEquals(3, seconds(saved), 0.1);

		View again = preview();
		click(again, R.id.B3);
		click(again, R.id.I3); // clear
		answer("Remove Voice-over", false); // No: record mode is left, the recording kept
		assertEquals(View.GONE, again.findViewById(R.id.o7).getVisibility());
		assertTrue(again.findViewById(R.id.O3).isEnabled());
		click(again, R.id.B3);
		click(again, R.id.I3);
		answer("Remove Voice-over", true);
		assertEquals(View.GONE, again.findViewById(R.id.o7).getVisibility());
		click(again, R.id.w3);
		answer("Save Changes", true);
		waitFor(() -> row().recordingFile.isEmpty());
		assertFalse(new File(saved).exists());
	}

	@Test
	public void aTakeStillRecordingWhenThePreviewIsDestroyedIsStoppedAndAppended() throws Exception {
		open(1);
		View v = preview();
		click(v, R.id.B3);
		record(v, 1);
		activity.recreate(); // rotated while recording
		String recording = root + "/" + id + "/.recording_preview/recording.3gp";
		waitFor(() -> new File(recording).exists());
		assertEquals(1, seconds(recording), 0.1);
	}

	/** Action 2's pause: the pauseInterval of its last command (-1 while a save has the rows away). */
	private static int actionPause(List<DrawCommand> commands) {
		int flags = -1;
		for (DrawCommand c : commands) if (c.groupNo == 2) flags = c.pauseInterval;
		return flags;
	}

	private int[] saved() {
		DBAdapter db = new DBAdapter();
		try {
			return new int[] {row().playbackSpeed, db.getScene(id, 1).get(0).pauseInterval, actionPause(db.getDrawData(id))};
		} finally {
			db.close();
		}
	}

	@Test
	public void leavingClosesWithoutChangesAndOtherwiseAsksYesWritesTheChangesNoLeavesThem() throws Exception {
		open(1);
		MainDrawingView view = activity.findViewById(R.id.X3);
		click(preview(), R.id.w3);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Save Changes"));
		waitFor(() -> shown(DrawingPreviewFragment.class) == null);

		for (boolean yes : new boolean[] {false, true}) {
			View v = preview();
			pick(v, R.id.r8, 2); // speed 4
			pick(v, R.id.q8, 1); // scene 1's pause: 1 s
			pick(v, R.id.s8, 1);
			pick(v, R.id.n8, 1);
			pick(v, R.id.q8, 2); // action 2's pause: 2 s
			click(v, R.id.w3);
			answer("Save Changes", yes);
			int[] expected = yes ? new int[] {4, 1, 2} : new int[] {2, 3, 0};
			waitFor(() -> shown(DrawingPreviewFragment.class) == null && java.util.Arrays.equals(expected, saved()));
			assertEquals(expected[0], view.getProjData().playbackSpeed);
			assertEquals(expected[2], actionPause(view.getDrawData()));
		}
	}
}
