/*
 * Checks the home screen's project list by first writing projects straight into the database and
 * the movies directory, then starting MainActivity through Launch and acting on it as a user
 * would. Each test then asserts on the database rows, the files, the toasts, the started intents
 * and the visible views. Projects must exist before Launch.main is called so that the list loads
 * them when it is built. Many steps are followed by Launch.idle so that posted work has run before
 * the next lookup or assertion.
 */
package com.dalrevel.elbenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Spinner;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.fragment.DrawingPropertiesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The project list and what its rows, its floating button and its help item lead to, each with
 * projects made beforehand as the drawing screen leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
	/**
	 * Launch.find matches only a TextView that is shown and has exactly this text, so this returns
	 * null for a name with no visible row. The row itself is taken as the text's direct parent.
	 */
	private static View row(MainActivity activity, String name) {
		View text = Launch.find(activity.findViewById(R.id.r7), name);
		return text == null ? null : (View) text.getParent();
	}

	/**
	 * Scrolls the row into view, opens its popup menu by a finger on the middle of its Options
	 * button, sent through the window, and picks one of its items.
	 */
	private static void pick(MainActivity activity, String name, String item) {
		RecyclerView list = activity.findViewById(R.id.r7);
		// The adapter position comes from the row already laid out, and the list then scrolls to
		// it. Idling lets layout run before the row is looked up again, because scrolling can bind
		// the name to a different view.
		list.scrollToPosition(list.getChildAdapterPosition(row(activity, name)));
		Launch.idle();
		// A drag of (0, 0) sends down, move and up at the same point, which works as a tap that
		// goes through the window's touch dispatch instead of performClick.
		Launch.drag(activity, row(activity, name).findViewById(R.id.t7), 0, 0);
		// The menu item is found by its text under the decor view, and the tap climbs to the
		// nearest ancestor that has a click listener.
		Launch.tap(activity.getWindow().getDecorView(), item);
	}

	@Test
	public void listShowsTheEmptyPanelAndNoticeOnceThenEachProjectWithItsCoverOrPlaceholder() throws Exception {
		MainActivity first = Launch.main();
		// On a first launch with no projects, this view is shown along with the "Preview Alert"
		// dialog, which is accepted here. The second launch below checks that neither appears
		// again.
		assertTrue(first.findViewById(R.id.Q6).isShown());
		Launch.dialog(first, "Preview Alert").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();

		int trip = Launch.project("Trip");
		Launch.project("Zoo");
		// The cover path is root/<id>/.cover_images/project.jpg; if Trip got id 1, that is
		// root/1/.cover_images/project.jpg.
		File cover = new File(Launch.root(), trip + "/.cover_images/project.jpg");
		cover.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cover)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// AsyncTask work now runs right away on the calling thread, so the covers are loaded
		// before the assertions read them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Launch.main();
		Launch.idle();
		assertNull(Launch.dialog(activity, "Preview Alert"));
		assertFalse(activity.findViewById(R.id.Q6).isShown());
		ImageView tripCover = row(activity, "Trip").findViewById(R.id.s7);
		ImageView zooCover = row(activity, "Zoo").findViewById(R.id.s7);
		assertTrue(tripCover.getDrawable() instanceof BitmapDrawable);
		// Zoo has no cover file, so its drawable must be created from resource b8, while Trip's
		// drawable must be a decoded bitmap that does not come from that resource.
		assertNotEquals(R.drawable.b8, shadowOf(tripCover.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.b8, shadowOf(zooCover.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void floatingButtonOpensTheFormWhichRefusesAnEmptyNameAndSaveOpensTheDrawing() {
		MainActivity activity = Launch.main();
		activity.findViewById(R.id.s4).performClick();
		Launch.idle();
		// Saving with the name still empty must give a toast and leave the form's field on screen.
		activity.findViewById(R.id.J7).performClick();
		Launch.idle();
		assertEquals("Please enter a project name", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.a4).isShown());

		((EditText) activity.findViewById(R.id.a4)).setText("Trip");
		((Spinner) activity.findViewById(R.id.o8)).setSelection(1);
		activity.findViewById(R.id.J7).performClick();
		Launch.idle();
		DBAdapter db = new DBAdapter();
		// The database was empty before, so the saved project is the first and only one.
		assertEquals("Trip", db.getProjects().get(0).name);
		Intent drawing = Launch.started(DrawingActivity.class.getName());
		assertEquals(db.getProjects().get(0).id, drawing.getIntExtra("ProjectID", 0));
		assertEquals("Trip", drawing.getStringExtra("ProjectName"));
		assertEquals(1, drawing.getIntExtra("ProjectDimension", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theFormShowsItsThreeSizesAgainWhenItsViewComesBackFromTheBackStack() {
		MainActivity activity = Launch.main();
		activity.findViewById(R.id.s4).performClick();
		Launch.idle();
		// Replacing the container and then going back destroys the form's view and builds it
		// again. Its spinner must then hold three items, neither doubled nor empty.
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.b3, new androidx.fragment.app.Fragment()).addToBackStack(null).commit();
		Launch.idle();
		activity.onBackPressed();
		Launch.idle();
		assertEquals(3, ((Spinner) activity.findViewById(R.id.o8)).getAdapter().getCount());
	}

	@Test
	public void aHundredProjectsAreTheLimitFromTheButtonAndTheMenu() {
		// A hundred projects are made beforehand, so both routes to a new project must be refused.
		for (int i = 0; i < 100; i++) {
			Launch.project("Project " + i);
		}
		MainActivity activity = Launch.main();
		activity.findViewById(R.id.s4).performClick();
		Launch.idle();
		assertEquals("You have exceeded the maximum number of projects! Please remove a project first",
				ShadowToast.getTextOfLatestToast());
		// Resetting clears the earlier toast, so the next assertion can only pass on a toast
		// raised by the menu item.
		ShadowToast.reset();
		Launch.openMenu(activity);
		Launch.tap(activity.getWindow().getDecorView(), "New Project");
		assertEquals("You have exceeded the maximum number of projects! Please remove a project first",
				ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.b3) instanceof DrawingPropertiesFragment);
	}

	@Test
	public void renameFromTheRowMenuChangesTheNameInTheDatabaseAndTheRow() {
		int trip = Launch.project("Trip");
		int zoo = Launch.project("Zoo");
		MainActivity activity = Launch.main();
		// Renaming opens the same form with the field already filled with the current name, and
		// only Zoo's row in the database may change.
		pick(activity, "Zoo", "Rename");
		EditText name = activity.findViewById(R.id.a4);
		assertEquals("Zoo", name.getText().toString());
		name.setText("Safari");
		activity.findViewById(R.id.J7).performClick();
		Launch.idle();
		DBAdapter db = new DBAdapter();
		assertEquals("Safari", db.getProjectName(zoo));
		assertEquals("Trip", db.getProjectName(trip));
		assertTrue(row(activity, "Safari").isShown());
		assertNull(row(activity, "Zoo"));
	}

	@Test
	public void deleteFromTheRowMenuAfterTheConfirmationRemovesTheProjectAndItsRow() throws Exception {
		int trip = Launch.project("Trip");
		int zoo = Launch.project("Zoo");
		DBAdapter db = new DBAdapter();
		// Zoo is given draw data and a .video folder so the test can check that deleting removes
		// its rows and its whole directory.
		db.insertDrawData(zoo, 1, 1, 1, 1, 2f, 3f, 0xFF000000, 5f, 0);
		File folder = new File(Launch.root(), String.valueOf(zoo));
		new File(folder, ".video").mkdirs();
		MainActivity activity = Launch.main();
		pick(activity, "Zoo", "Delete");
		Launch.dialog(activity, "Remove Project").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertEquals(1, db.getProjects().size());
		assertTrue(db.getScenes(zoo).isEmpty());
		assertTrue(db.getDrawData(zoo).isEmpty());
		assertFalse(folder.exists());
		// Trip must be left untouched; a project made by Launch.project is expected to have 99
		// scenes.
		assertEquals(99, db.getScenes(trip).size());
		assertNull(row(activity, "Zoo"));
		assertEquals(1, ((RecyclerView) activity.findViewById(R.id.r7)).getAdapter().getItemCount());
	}

	@Test
	public void deleteConfirmationKeepsItsTextAndButtonsWhenTheScreenIsRecreated() {
		Launch.project("Trip");
		Launch.project("Zoo");
		// The controller is kept so the activity can be recreated while the confirmation is open.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Launch.allow(controller.get());
		pick(controller.get(), "Zoo", "Delete");
		controller.recreate();
		Launch.idle();
		AlertDialog dialog = Launch.dialog(controller.get(), "Remove Project");
		assertEquals("Remove Project", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// After recreation the dialog must still have its title, its neutral button must stay
		// hidden, and its positive button must still close it.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void viewLastVideoPlaysTheNewestExportOrSaysThereIsNone() throws Exception {
		int trip = Launch.project("Trip");
		Launch.project("Zoo");
		File video = new File(Launch.root(), trip + "/.video");
		video.mkdirs();
		new File(video, "out.mp4").createNewFile();
		// With both out.mp4 and out_merged.mp4 present, the player must be given the path of
		// out_merged.mp4.
		new File(video, "out_merged.mp4").createNewFile();
		MainActivity activity = Launch.main();
		pick(activity, "Trip", "View last video");
		VideoView player = activity.findViewById(R.id.v6).findViewById(R.id.if__2);
		assertEquals(new File(video, "out_merged.mp4").getPath(), shadowOf(player).getVideoPath());

		// The player is closed first so that the next row menu can be reached.
		activity.onVideoBackClick();
		Launch.idle();
		pick(activity, "Zoo", "View last video");
		// Zoo has no .video folder, so the same item only shows a toast.
		assertEquals("Exported movie not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpItemShowsTheOverlayWhichATapOrBackHides() {
		MainActivity activity = Launch.main();
		View help = activity.findViewById(R.id.d3);
		activity.findViewById(R.id.n0).performClick();
		Launch.idle();
		assertTrue(help.isShown());
		help.performClick();
		assertFalse(help.isShown());
		activity.findViewById(R.id.n0).performClick();
		Launch.idle();
		// Back while the help overlay is shown must hide the overlay and not finish the activity.
		activity.onBackPressed();
		assertFalse(help.isShown());
		assertFalse(activity.isFinishing());
	}
}
