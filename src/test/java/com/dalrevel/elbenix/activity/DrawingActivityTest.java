/*
 * Robolectric tests that drive the drawing screen as a user would. Each test inserts a project row
 * through DBAdapter and opens DrawingActivity from the intent the home list starts. It then acts
 * by dispatching touches, clicking views, answering dialogs and feeding gallery results. The
 * checks read the canvas view's draw commands and pixels, the database rows and the files under
 * Launch.root(). The static helpers act first and call Launch.idle before returning, so every
 * check follows an idle. setUp makes AsyncTasks run inline and opens the database, which tearDown
 * closes.
 */
package com.dalrevel.elbenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import app.data.DrawCommand;
import app.data.SceneData;

import com.edmodo.cropper.CropImageView;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.fragment.DrawImageFragment;
import com.dalrevel.elbenix.util.FontScanner;
import com.dalrevel.elbenix.view.MainDrawingView;
import com.dalrevel.elbenix.view.singletouchimg.SingleFingerView;
import com.dalrevel.elbenix.view.singletouchimg.SingleFingerViewText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The drawing screen's jobs, each from the project list as a user reaches it: the screen opened
 * with the intent MainActivity sends, touches on the canvas, taps on the toolbar and the fragments
 * and dialogs it shows, a picked image answered as the gallery would.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
	/** The gallery's side of ACTION_PICK: the picked image's Uri resolves to a file in MediaStore's DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * query reads this on every call, and pick sets it to a freshly written PNG before
		 * tapping, so each answered pick resolves to that file.
		 */
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Ignores the Uri, columns and selection and returns one row whose DATA column holds path,
		 * so any lookup of a picked Uri gets that file.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[]{path});
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private DBAdapter db;

	@Before
	public void setUp() {
		// With tasks run on the calling thread, the database and file asserts that follow a tap
		// need no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a save's background step runs at once
		// Made before the DBAdapter below is built; mkdirs returns quietly when the folder already
		// exists.
		new File(Launch.root(), "Data").mkdirs();
		db = new DBAdapter();
	}

	@After
	public void tearDown() {
		// Closes the adapter that this test's setUp opened.
		db.close();
	}

	/**
	 * Inserts a project row with 0 as its second value and narrows the id to int; tests compare it
	 * with projectId fields and build file paths from it.
	 */
	private int project(String name) {
		return (int) db.insertProject(name, 0);
	}

	/** Taps the project's cover in the list and starts the screen MainActivity asked for. */
	private static ActivityController<DrawingActivity> fromList(String name) {
		// The project's row is found by its name text under R.id.r7, and the R.id.s7 view inside
		// the same parent is clicked.
		MainActivity home = Launch.main();
		((View) Launch.find(home.findViewById(R.id.r7), name).getParent()).findViewById(R.id.s7).performClick();
		Launch.idle();
		// Built but not yet created, so each caller chooses how far to drive the lifecycle; the
		// orientation test stops at create.
		return Robolectric.buildActivity(DrawingActivity.class, Launch.started(DrawingActivity.class.getName()));
	}

	private static DrawingActivity open(String name) {
		// setup runs create, start and resume, and visible attaches the window so views are laid
		// out and have sizes before any touch.
		DrawingActivity activity = fromList(name).setup().visible().get();
		Launch.idle();
		return activity;
	}

	private static MainDrawingView canvas(DrawingActivity activity) {
		return activity.findViewById(R.id.X3);
	}

	/**
	 * One gesture: down at (x, y), move to (x+40, y+30), up at (x+80, y+60). Each stroke becomes
	 * three draw commands, and the erase and scene tests sample its move point; for example, a
	 * stroke at (50, 60) passes (90, 90).
	 */
	private static void stroke(DrawingActivity activity, float x, float y) {
		View view = canvas(activity);
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t, as one gesture's events do, and their event
		// times step 10 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 40, y + 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 80, y + 60, 0));
		Launch.idle();
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Launch.idle();
	}

	/**
	 * Finds the dialog shown under tag and clicks the given AlertDialog button: positive to agree,
	 * negative to decline.
	 */
	private static void confirm(DrawingActivity activity, String tag, int button) {
		Launch.dialog(activity, tag).getButton(button).performClick();
		Launch.idle();
	}

	/** Sets the open colour picker's red, green and blue sliders and presses its OK. */
	private static void chooseColour(int red, int green, int blue) {
		// The newest dialog is taken as the picker, so this must follow the tap that opens it.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> sliders = new ArrayList<>();
		collect(picker.getWindow().getDecorView(), sliders);
		// Sliders are taken as red, green and blue in the order the depth-first walk finds them;
		// for example, (0, 0, 255) is expected to give Color.BLUE.
		sliders.get(0).setProgress(red);
		sliders.get(1).setProgress(green);
		sliders.get(2).setProgress(blue);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle();
	}

	/**
	 * Depth-first walk that appends every SeekBar in view-tree order.
	 */
	private static void collect(View view, List<SeekBar> found) {
		if (view instanceof SeekBar) found.add((SeekBar) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
	}

	/**
	 * Writes a 120 by 90 PNG filled with one colour, making the parent folders first, and returns
	 * the same File.
	 */
	private static File png(File file, int colour) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Taps a toolbar item that asks the gallery for an image, answers with a photo, then crops it whole. */
	private static void pickAndCrop(DrawingActivity activity, int item) throws Exception {
		pick(activity, item);
		tap(activity, R.id.i3);
	}

	/** Taps a toolbar item that asks the gallery for an image and answers with a photo, which the cropper shows. */
	private static void pick(DrawingActivity activity, int item) throws Exception {
		// Writes a blue photo in the cache folder; its path is what the provider's DATA column
		// returns.
		Gallery.path = png(new File(activity.getCacheDir(), "photo.png"), Color.BLUE).getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		tap(activity, item);
		// The tapped item must have asked for a result with ACTION_PICK; that same intent is then
		// answered.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, asked.getAction());
		// The Uri's last segment makes no difference, because Gallery answers every query with
		// path.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Launch.idle();
	}

	/**
	 * The spinner counts from 0 while scenes start at 1, so scene 99 selects position 98.
	 */
	private static void switchScene(DrawingActivity activity, int scene) {
		((Spinner) activity.findViewById(R.id.t8)).setSelection(scene - 1);
		Launch.idle();
	}

	private static int shownColour(DrawingActivity activity) {
		// The cast to ColorDrawable fails if the background is any other kind of drawable.
		return ((ColorDrawable) activity.findViewById(R.id.V3).getBackground()).getColor();
	}

	/**
	 * Returns the first of the rows getScene gives for this project and scene.
	 */
	private SceneData row(int project, int scene) {
		return db.getScene(project, scene).get(0);
	}

	/** Whether the background view shows an image (a cleared one keeps an empty BitmapDrawable). */
	private static boolean showsImage(DrawingActivity activity) {
		Drawable image = ((ImageView) activity.findViewById(R.id.V3)).getDrawable();
		// A drawable that is not a BitmapDrawable counts as an image; a BitmapDrawable counts only
		// if it holds a bitmap.
		return image != null && (!(image instanceof BitmapDrawable) || ((BitmapDrawable) image).getBitmap() != null);
	}

	private static String text(List<DrawCommand> commands) {
		// Joins each command's toString with its brush, text, font, image, rotation and size
		// fields, one command per line, so two lists can be compared as one string; null fields
		// become empty.
		StringBuilder all = new StringBuilder();
		for (DrawCommand c : commands)
			all.append(c).append(c.brushSize).append(Objects.toString(c.text, "")).append(c.fontSize)
					.append(Objects.toString(c.fontPath, "")).append(Objects.toString(c.imagePath, ""))
					.append(c.rotation).append(c.width).append(c.height).append('\n');
		return all.toString();
	}

	@Test
	public void openFromTheListLoadsScenesBackgroundsAndDrawDataOnceTheCanvasHasItsSizeInItsOrientation() throws Exception {
		// This test passes 1 as the second value, where project() passes 0, and expects landscape
		// from it.
		int id = (int) db.insertProject("Wide", 1);
		// Two stored commands, one in each scene; the test only counts them after loading.
		db.insertDrawData(id, 1, 1, 1, 1, 10f, 20f, Color.RED, 5f, 0);
		db.insertDrawData(id, 2, 2, 2, 1, 30f, 40f, Color.BLUE, 5f, 0);
		db.updateSceneBackgroundColor(id, 1, Color.YELLOW);
		db.updateSceneBackgroundColor(id, 2, Color.GREEN);
		// Background images are named by scene number under the project's .background_images
		// folder.
		String image = png(new File(Launch.root(), id + "/.background_images/1.png"), Color.CYAN).getPath();
		db.updateSceneBackgroundImage(id, 1, image);

		// Only create runs here, so the orientation can be read before the canvas is laid out.
		ActivityController<DrawingActivity> controller = fromList("Wide").create();
		DrawingActivity activity = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// Before start and layout the canvas reports project id -1, because loading waits until
		// the canvas has a size.
		assertEquals(-1, canvas(activity).getProjectID());
		controller.start().resume().visible();
		Launch.idle();
		MainDrawingView view = canvas(activity);
		assertTrue(view.getWidth() > 0);
		assertEquals(id, view.getProjectID());
		// The commands of both scenes are loaded into one list, while scene 1 is the one shown.
		assertEquals(2, view.getDrawData().size());
		assertEquals(1, view.getCurrentSceneNo());
		assertEquals(Color.YELLOW, shownColour(activity));
		assertEquals(Color.GREEN, view.getSceneBackgroundColor(2));
		// getBackgroundImages counts from 0, so scene 1's path is at index 0.
		assertEquals(image, view.getBackgroundImages()[0]);
		assertTrue(showsImage(activity));
	}

	@Test
	public void strokesDrawnByTouchBecomeDrawCommandsOfTheCurrentScene() {
		int id = project("Trip");
		DrawingActivity activity = open("Trip");
		stroke(activity, 50, 60);
		stroke(activity, 70, 200);
		List<DrawCommand> drawn = canvas(activity).getDrawData();
		// Two strokes of three events each give six commands.
		assertEquals(6, drawn.size());
		for (int i = 0; i < 6; i++) {
			DrawCommand c = drawn.get(i);
			// For command i: action i%3+1 (down, move, up), group i/3+1 (one per stroke) and
			// sequence i+1 across the list; for example, i = 4 is action 2, group 2, sequence 5.
			assertEquals(i % 3 + 1, c.drawAction);
			assertEquals(1, c.sceneNo);
			assertEquals(id, c.projectId);
			assertEquals(i / 3 + 1, c.groupNo);
			assertEquals(i + 1, c.seqNo);
		}
		// Command 4 is the second stroke's move: (70+40, 200+30) = (110, 230).
		assertEquals(110f, drawn.get(4).x, 0);
		assertEquals(230f, drawn.get(4).y, 0);
	}

	@Test
	public void brushColourFromPickerZeroAndSizeFromBrushSettingsShapeTheNextStroke() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		tap(activity, R.id.w2);
		chooseColour(0, 0, 255);
		// The picker's button shows the chosen colour as its background.
		assertEquals(Color.BLUE, ((ColorDrawable) activity.findViewById(R.id.w2).getBackground()).getColor());

		tap(activity, R.id.d0);
		// Opening brush settings hides R.id.z8; R.id.X6 below closes them, shows it again and
		// empties the fragment slot R.id.Y3.
		assertFalse(activity.findViewById(R.id.z8).isShown());
		((SeekBar) activity.findViewById(R.id.v2)).setProgress(4);
		tap(activity, R.id.X6);
		assertTrue(activity.findViewById(R.id.z8).isShown());
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.Y3));

		stroke(activity, 50, 60);
		for (DrawCommand c : canvas(activity).getDrawData()) {
			assertEquals(Color.BLUE, c.paintColor);
			// Slider progress 4 is expected to give a brush size of 40 on every command of the
			// next stroke.
			assertEquals(40f, c.brushSize, 0);
		}
	}

	@Test
	public void undoAndRedoTakeAndGiveBackTheLastDrawingGroup() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		stroke(activity, 50, 60);
		stroke(activity, 70, 200);
		// drawn is the canvas's live list, so the size checks after each tap see undo and redo
		// without fetching it again.
		List<DrawCommand> drawn = canvas(activity).getDrawData();
		// The first tap drops group 2's three commands, leaving the first stroke, whose last
		// command is in group 1.
		tap(activity, R.id.D0);
		assertEquals(3, drawn.size());
		assertEquals(1, drawn.get(2).groupNo);
		// The next tap restores all of group 2, ending with its up command (action 3).
		tap(activity, R.id.w0);
		assertEquals(6, drawn.size());
		assertEquals(2, drawn.get(5).groupNo);
		assertEquals(3, drawn.get(5).drawAction);
		// A second redo, with nothing left undone, changes nothing.
		tap(activity, R.id.w0);
		assertEquals(6, drawn.size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStrokeDrawnWithEraseOnIsRepaintedAsAnEraseByUndoAndRedo() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		MainDrawingView view = canvas(activity);
		stroke(activity, 50, 60);
		stroke(activity, 50, 200);
		// Erase is switched on directly on the view, and the third stroke retraces the second.
		view.setErase(true);
		stroke(activity, 50, 200);
		// (90, 230) is the shared move point. After erasing it reads 0 (transparent), since pixel
		// draws only the canvas view into an empty bitmap.
		assertEquals(0, pixel(view, 90, 230));
		tap(activity, R.id.D0);
		// Undoing the erase group shows the black stroke beneath again; redo erases it once more,
		// while the first stroke at (90, 90) stays.
		assertEquals(Color.BLACK, pixel(view, 90, 230));
		tap(activity, R.id.w0);
		assertEquals(0, pixel(view, 90, 230));
		assertEquals(Color.BLACK, pixel(view, 90, 90));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachSceneOfTheSpinnerKeepsItsOwnDrawingAndBackground() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		MainDrawingView view = canvas(activity);
		stroke(activity, 50, 60);
		// Choosing scene 99 hides scene 1's stroke, so its move point reads transparent.
		switchScene(activity, 99);
		assertEquals(99, view.getCurrentSceneNo());
		assertEquals(0, pixel(view, 90, 90));
		// This background colour applies to scene 99 only.
		tap(activity, R.id.V);
		chooseColour(0, 255, 0);
		stroke(activity, 50, 200);
		// Command 5, the new stroke's up, carries scene 99.
		assertEquals(99, view.getDrawData().get(5).sceneNo);

		switchScene(activity, 1);
		// Scene 1 shows white again, because no colour was chosen for it.
		assertEquals(Color.WHITE, shownColour(activity));
		assertEquals(Color.BLACK, pixel(view, 90, 90));
		assertEquals(0, pixel(view, 90, 230));
		tap(activity, R.id.D0); // undo takes this scene's stroke, though scene 99's is newer
		assertEquals(3, view.getDrawData().size());
		// What remains is scene 99's stroke, so scene 1's group was the one removed.
		assertEquals(99, view.getDrawData().get(0).sceneNo);

		switchScene(activity, 99);
		assertEquals(Color.GREEN, shownColour(activity));
		assertEquals(Color.BLACK, pixel(view, 90, 230));
	}

	private static int pixel(View view, int x, int y) {
		// Draws the view alone into a new bitmap of its size and reads one ARGB pixel; areas the
		// view leaves untouched read 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	@Test
	public void backgroundColourAndPickedCroppedImageAreKeptInTheScenesRowAndTheImageRemovedAfterTheConfirmation() throws Exception {
		int id = project("Trip");
		DrawingActivity activity = open("Trip");
		tap(activity, R.id.V);
		chooseColour(255, 0, 0);
		assertEquals(Color.RED, shownColour(activity));
		// The colour is written to the scene's row at once, without a save.
		assertEquals(Color.RED, row(id, 1).backgroundColor);

		pickAndCrop(activity, R.id.U);
		// The cropped image is written as the scene's numbered PNG, and its path is stored in the
		// row.
		File written = new File(Launch.root(), id + "/.background_images/1.png");
		assertTrue(written.length() > 0);
		assertEquals(written.getPath(), row(id, 1).backgroundImage);
		assertTrue(showsImage(activity));
		// Cropping closes the cropper fragment.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.Y3));

		tap(activity, R.id.x0);
		// After the confirmation the row's image becomes the empty string, while its colour stays.
		confirm(activity, "Remove Background Image", AlertDialog.BUTTON_POSITIVE);
		assertEquals("", row(id, 1).backgroundImage);
		assertEquals(Color.RED, row(id, 1).backgroundColor);
		assertFalse(showsImage(activity));
		assertEquals(Color.RED, shownColour(activity));
	}

	@Test
	public void thePickedImageIsNoLongerOpenOnceItsCropperShowsIt() throws Exception {
		project("Trip");
		DrawingActivity activity = open("Trip");
		pickAndCrop(activity, R.id.U);
		// Canonical paths resolve links, so a descriptor open on the photo matches even when it
		// was reached by another path.
		String photo = new File(Gallery.path).getCanonicalPath();
		// On Linux, /proc/self/fd lists each file descriptor the test process has open; none may
		// still point at the photo.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(photo, fd.getCanonicalPath());
	}

	@Test
	public void backgroundCropperKeepsTheCanvasRatioWhenTheScreenIsRecreated() throws Exception {
		project("Trip");
		ActivityController<DrawingActivity> controller = fromList("Trip").setup().visible();
		Launch.idle();
		// Width over height of the laid-out canvas, taken before the pick.
		float ratio = (float) canvas(controller.get()).getWidth() / canvas(controller.get()).getHeight();
		pick(controller.get(), R.id.U);
		// Recreating puts the cropper in a fresh activity, and its crop rectangle must keep the
		// canvas ratio within 0.02.
		controller.recreate();
		Launch.idle();
		RectF crop = ((CropImageView) controller.get().getSupportFragmentManager().findFragmentById(R.id.Y3)
				.getView().findViewById(R.id.d)).getActualCropRect();
		assertEquals(ratio, crop.width() / crop.height(), 0.02);
	}

	@Test
	public void clearSceneAfterTheConfirmationEmptiesThatSceneAndSavesTheRest() {
		int id = project("Trip");
		DrawingActivity activity = open("Trip");
		stroke(activity, 50, 60);
		tap(activity, R.id.V);
		chooseColour(255, 0, 0);
		switchScene(activity, 2);
		stroke(activity, 50, 60);
		tap(activity, R.id.e0);
		// Declining keeps the six commands of both scenes.
		confirm(activity, "Clear Scene", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(6, canvas(activity).getDrawData().size());

		switchScene(activity, 1);
		tap(activity, R.id.e0);
		// Confirming on scene 1 clears it and saves the rest: the database then holds only scene
		// 2's three commands, and scene 1's colour returns to white.
		confirm(activity, "Clear Scene", AlertDialog.BUTTON_POSITIVE);
		List<DrawCommand> saved = db.getDrawData(id);
		assertEquals(3, saved.size());
		assertEquals(2, saved.get(0).sceneNo);
		assertEquals(3, canvas(activity).getDrawData().size());
		assertEquals(Color.WHITE, row(id, 1).backgroundColor);
		assertEquals(Color.WHITE, shownColour(activity));
	}

	@Test
	public void textTypedColouredWithItsFontPlacedMovedScaledAndTurnedIsDrawnAndRecorded() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		tap(activity, R.id.S);
		// Entering text hides R.id.z8 until the finished text is placed.
		assertFalse(activity.findViewById(R.id.z8).isShown());
		((EditText) activity.findViewById(R.id.Z3)).setText("  ");
		// Text of only two spaces is refused with a toast, so the tap that follows with real text
		// is still on the text screen.
		tap(activity, R.id.x4);
		assertEquals("Please enter some text first", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.Z3)).setText("Hello there");
		tap(activity, R.id.x4);

		tap(activity, R.id.N2);
		// Full red and blue with no green give Color.MAGENTA, which is checked on the command.
		chooseColour(255, 0, 255);
		tap(activity, R.id.O2);
		ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < fonts.getAdapter().getCount(); i++) labels.add((String) fonts.getAdapter().getItem(i));
		// The font list offers one entry for each font FontScanner finds.
		assertEquals(new ArrayList<>(FontScanner.getFonts(activity.getResources(), activity).values()).size(), labels.size());
		// The font is picked by its label, and the command then stores its path under fonts/.
		shadowOf(fonts).performItemClick(labels.indexOf("DejaVuSerif"));
		Launch.idle();

		SingleFingerViewText box = activity.findViewById(R.id.a8);
		View text = box.textView;
		// Positions before the drags: moving the text by (30, -40) shifts its left and top by
		// exactly that.
		int left = text.getLeft(), top = text.getTop(), width = text.getWidth();
		Launch.drag(activity, text, 30, -40);
		assertEquals(left + 30, text.getLeft());
		assertEquals(top - 40, text.getTop());
		// Dragging the corner handle both turns and resizes the text; the font size read after it
		// is the one the command must store.
		Launch.drag(activity, box.mPushView, 0, 60);
		assertNotEquals(0f, text.getRotation(), 0);
		assertNotEquals(width, text.getWidth());
		float size = ((android.widget.TextView) text).getTextSize();

		// Finishing records the text as the last command, action 4, with the box's left, top,
		// rotation, width and font size.
		tap(activity, R.id.X6);
		List<DrawCommand> drawn = canvas(activity).getDrawData();
		DrawCommand c = drawn.get(drawn.size() - 1);
		assertEquals(4, c.drawAction);
		assertEquals("Hello there", c.text);
		assertEquals(Color.MAGENTA, c.paintColor);
		assertEquals("fonts/DejaVuSerif.ttf", c.fontPath);
		assertEquals(text.getLeft(), c.x, 0);
		assertEquals(text.getTop(), c.y, 0);
		assertEquals(text.getRotation(), c.rotation, 0);
		assertEquals(text.getWidth(), c.width);
		assertEquals(size, c.fontSize, 0);
		assertEquals(1, c.sceneNo);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.Y3));
		assertTrue(activity.findViewById(R.id.z8).isShown());
	}

	/** Opens the text box with a word typed, as the text tool does. */
	private static SingleFingerViewText textBox(DrawingActivity activity) {
		tap(activity, R.id.S);
		((EditText) activity.findViewById(R.id.Z3)).setText("Hello");
		tap(activity, R.id.x4);
		return activity.findViewById(R.id.a8);
	}

	@Test
	public void textBoxHandlesSitOnTheEdgesOfTheBoxTheirDragResized() {
		project("Trip");
		SingleFingerViewText box = textBox(open("Trip"));
		View text = box.textView;
		Launch.drag((Activity) box.getContext(), box.mPushHeightView, 0, 60);
		// After a resize, each handle's centre must stay within 2 px of the edge it controls; the
		// corner handle follows both edges.
		assertEquals(text.getBottom(), box.mPushHeightView.getTop() + box.mPushHeightView.getHeight() / 2, 2);
		assertEquals(text.getBottom(), box.mPushView.getTop() + box.mPushView.getHeight() / 2, 2);
		Launch.drag((Activity) box.getContext(), box.mPushWidthView, 60, 0);
		assertEquals(text.getRight(), box.mPushWidthView.getLeft() + box.mPushWidthView.getWidth() / 2, 2);
		assertEquals(text.getRight(), box.mPushView.getLeft() + box.mPushView.getWidth() / 2, 2);
	}

	@Test
	public void aNewDragOfTheCornerHandleStraightAwayFromTheCentreKeepsTheTurnOfTheLastDrag() {
		project("Trip");
		SingleFingerViewText box = textBox(open("Trip"));
		View text = box.textView, corner = box.mPushView;
		// x and y are the offset of the corner handle's centre from the text's centre.
		int x = corner.getLeft() + corner.getWidth() / 2 - text.getLeft() - text.getWidth() / 2;
		int y = corner.getTop() + corner.getHeight() / 2 - text.getTop() - text.getHeight() / 2;
		// Dragging by (-2x, -2y+20) takes the handle to about the mirror point across the centre,
		// a turn of about 180 degrees.
		Launch.drag((Activity) box.getContext(), corner, -2 * x, -2 * y + 20); // to near the opposite side
		float turn = text.getRotation();
		assertEquals(180, turn, 20);
		// Recomputed after the turn, so the next drag runs straight outward along the new line
		// from centre to corner.
		x = corner.getLeft() + corner.getWidth() / 2 - text.getLeft() - text.getWidth() / 2;
		y = corner.getTop() + corner.getHeight() / 2 - text.getTop() - text.getHeight() / 2;
		Launch.drag((Activity) box.getContext(), corner, x, y);
		// A drag along that line only changes the size, so the turn must stay within 1 degree of
		// the last one.
		assertEquals(turn, text.getRotation(), 1);
	}

	@Test
	public void backBeforeAnyTextIsFinishedLeavesTheTextScreen() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		tap(activity, R.id.S);
		// A Back key press while the text screen is still empty closes it: the fragment slot
		// empties and R.id.z8 shows again.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launch.idle();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.Y3));
		assertTrue(activity.findViewById(R.id.z8).isShown());
	}

	@Test
	public void imagePickedCroppedAndPlacedIsWrittenDrawnAndRecorded() throws Exception {
		int id = project("Trip");
		DrawingActivity activity = open("Trip");
		stroke(activity, 50, 60);
		pickAndCrop(activity, R.id.o0);
		// An image picked through this item goes to DrawImageFragment after cropping instead of
		// becoming the background.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.Y3) instanceof DrawImageFragment);
		SingleFingerView placer = activity.findViewById(R.id.Z7);
		View image = placer.imageView;
		int left = image.getLeft();
		// Dragging the image moves it by the same amount, for example 20 to the left.
		Launch.drag(activity, image, -20, 35);
		assertEquals(left - 20, image.getLeft());
		Launch.drag(activity, placer.getChildAt(1), 0, 50); // the corner handle: scale and turn
		assertNotEquals(0f, image.getRotation(), 0);

		tap(activity, R.id.X6);
		List<DrawCommand> drawn = canvas(activity).getDrawData();
		// The stroke's three commands plus one for the image.
		assertEquals(4, drawn.size());
		DrawCommand c = drawn.get(3);
		// Foreground images are named by the command's sequence number, here 4.
		File written = new File(Launch.root(), id + "/.foreground_images/" + c.seqNo + ".png");
		assertTrue(written.length() > 0);
		assertEquals(5, c.drawAction);
		assertEquals(written.getPath(), c.imagePath);
		// The image is the second group, after the stroke.
		assertEquals(2, c.groupNo);
		assertEquals(image.getLeft(), c.x, 0);
		assertEquals(image.getTop(), c.y, 0);
		assertEquals(image.getRotation(), c.rotation, 0);
		assertEquals(image.getWidth(), c.width);
		assertEquals(image.getHeight(), c.height);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.Y3));
	}

	@Test
	public void emojiChosenFromTheGridIsPlacedAsAnImage() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		tap(activity, R.id.m0);
		GridView grid = activity.findViewById(R.id.N4);
		// The grid has one cell for each entry of the R.array.c typed array.
		assertEquals(activity.getResources().obtainTypedArray(R.array.c).length(), grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(2);
		Launch.idle();
		SingleFingerView placer = activity.findViewById(R.id.Z7);
		// The chosen emoji is held as a BitmapDrawable background of the placer's image, as
		// SingleFingerView.setImage sets it.
		Bitmap chosen = ((BitmapDrawable) placer.imageView.getBackground()).getBitmap();
		assertTrue(chosen.getWidth() > 0);
		tap(activity, R.id.X6);
		DrawCommand c = canvas(activity).getDrawData().get(0);
		assertEquals(5, c.drawAction);
		// It is recorded as an image command (action 5) whose file is not empty.
		assertTrue(new File(c.imagePath).length() > 0);
	}

	@Test
	public void saveFromTheToolbarWritesDrawDataAndCoverAndBackWithNoGoesHomeUnsaved() {
		int id = project("Trip");
		DrawingActivity activity = open("Trip");
		stroke(activity, 50, 60);
		tap(activity, R.id.z0);
		// Saving stores the stroke's three commands and writes a cover JPEG under .cover_images.
		assertEquals("Project saved", ShadowToast.getTextOfLatestToast());
		assertEquals(3, db.getDrawData(id).size());
		assertTrue(new File(Launch.root(), id + "/.cover_images/project.jpg").length() > 0);

		stroke(activity, 70, 200);
		activity.onBackPressed();
		Launch.idle();
		// Declining to save on Back still opens the home screen and finishes, leaving the earlier
		// three commands in the database.
		confirm(activity, "Save Changes", AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(Launch.started(MainActivity.class.getName()));
		assertTrue(activity.isFinishing());
		assertEquals(3, db.getDrawData(id).size());
	}

	@Test
	public void toolbarMovesBetweenBottomAndTopAndTheHelpPanelShowsThePagesForWhereItIs() {
		project("Trip");
		DrawingActivity activity = open("Trip");
		View bar = activity.findViewById(R.id.A8);
		View help = activity.findViewById(R.id.b7);
		tap(activity, R.id.k0);
		int[] rules = ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules();
		// getRules holds 0 for a rule that is not set: after the move the bar is aligned to the
		// top, not the bottom.
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertNotEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(0, bar.getTop());

		// The help panel's first page depends on the bar's position: one drawable with the bar at
		// the top, another with it at the bottom.
		tap(activity, R.id.y2);
		assertTrue(help.isShown());
		ViewPager pages = activity.findViewById(R.id.of);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(R.drawable.Z3, shadowOf(((ImageView) pageAt(pages, 0)).getDrawable()).getCreatedFromResId());
		// The first Back only closes the help panel and does not leave the screen.
		activity.onBackPressed();
		assertFalse(help.isShown());
		assertFalse(activity.isFinishing());

		tap(activity, R.id.k0);
		// Moved back, the bar's bottom meets its parent's bottom.
		assertEquals(((View) bar.getParent()).getHeight(), bar.getBottom());
		tap(activity, R.id.y2);
		assertEquals(R.drawable.X3, shadowOf(((ImageView) pageAt(pages, 0)).getDrawable()).getCreatedFromResId());
		pages.setCurrentItem(1, false);
		Launch.idle();
		assertEquals(R.drawable.Y3, shadowOf(((ImageView) pageAt(pages, 1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.e8, shadowOf(((ImageView) activity.findViewById(R.id.D5)).getDrawable()).getCreatedFromResId());
		// Turning to the last of the three pages hides the panel.
		pages.setCurrentItem(2, false);
		Launch.idle();
		assertFalse(help.isShown());
	}

	private static View pageAt(ViewPager pages, int position) {
		// The page is found by its left edge instead of by child index: page n starts at n times
		// the pager width.
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i).getLeft() == position * pages.getWidth()) return pages.getChildAt(i);
		return null;
	}

	@Test
	public void aProjectSavedWithStrokesInTwoScenesTextImageAndBackgroundShowsTheSameWhenReopened() throws Exception {
		int id = project("Trip");
		DrawingActivity activity = open("Trip");
		stroke(activity, 50, 60);
		tap(activity, R.id.V);
		chooseColour(255, 255, 0);
		tap(activity, R.id.S);
		((EditText) activity.findViewById(R.id.Z3)).setText("Hi");
		tap(activity, R.id.x4);
		tap(activity, R.id.X6);
		switchScene(activity, 2);
		stroke(activity, 70, 200);
		pickAndCrop(activity, R.id.U);
		pickAndCrop(activity, R.id.o0);
		tap(activity, R.id.X6);
		// Recorded before leaving, to compare with the list loaded when the project is reopened.
		String before = text(canvas(activity).getDrawData());
		// Stroke, text, stroke and image: 3 + 1 + 3 + 1 = 8 commands.
		assertEquals(8, canvas(activity).getDrawData().size());

		activity.onBackPressed();
		Launch.idle();
		// Agreeing to save writes everything and goes home.
		confirm(activity, "Save Changes", AlertDialog.BUTTON_POSITIVE);
		assertNotNull(Launch.started(MainActivity.class.getName()));
		assertTrue(activity.isFinishing());

		DrawingActivity again = open("Trip");
		assertEquals(before, text(canvas(again).getDrawData()));
		assertEquals(Color.YELLOW, shownColour(again));
		// Scene 1 has only a colour; the cropped background went to scene 2.
		assertFalse(showsImage(again));
		switchScene(again, 2);
		// Scene 2's image is at index 1 of the array, which counts from 0.
		assertEquals(new File(Launch.root(), id + "/.background_images/2.png").getPath(), canvas(again).getBackgroundImages()[1]);
		assertTrue(showsImage(again));
		stroke(again, 10, 10); // a new stroke is a new group, after the loaded ones
		DrawCommand next = canvas(again).getDrawData().get(8);
		// The loaded groups run from 1 to 4 (stroke, text, stroke, image) and the sequences from 1
		// to 8, so the new stroke continues at group 5, sequence 9.
		assertEquals(5, next.groupNo);
		assertEquals(9, next.seqNo);
	}
}
