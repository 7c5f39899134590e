/*
 * Follows the app's start from the launcher under Robolectric. The splash must start MainActivity.
 * MainActivity must create its Data/db file and Fonts folder only after Launch.allow, then show
 * HomeFragment. The permission test feeds an empty result and then a final refusal, and checks
 * that no second request is made. A first start opens a five-slide intro that a later start skips.
 * A message stored in the "DMS" preferences must be shown once in a dialog and cleared by its OK
 * button.
 */
package com.dalrevel.elbenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

/**
 * The start, from the launcher: the splash, MainActivity's first setup once allowed (and what a
 * refusal leaves), the intro of a first start, and a stored push message.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensMainWhichMakesItsFoldersAndDatabaseOnceAllowedAndShowsTheList() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
		Robolectric.buildActivity(SplashScreen.class, launch).setup();
		// The test needs the splash to have started MainActivity within 1300 ms of real time;
		// otherwise the intent found below is null.
		Thread.sleep(1300);
		Intent main = Launch.started(MainActivity.class.getName());
		assertNotNull(main);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The Data folder must not exist yet, which shows that setup waits for the permission
		// answer.
		assertFalse(new File(Launch.root(), "Data").exists());
		Launch.allow(activity);
		assertTrue(new File(Launch.root(), "Data/db").isFile());
		assertTrue(new File(Launch.root(), "Fonts").isDirectory());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.b3) instanceof HomeFragment);
		assertTrue(activity.findViewById(R.id.r7).isShown());
		assertEquals(activity.getString(R.string.I0), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void beforeAnAnswerTouchesPassAndAnInterruptedOrFinalRefusalAsksNoMore() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Keeps the request made during setup; the assertSame at the end checks that no later
		// request replaced it.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		long t = SystemClock.uptimeMillis();
		// A touch sent before any answer is given must be dispatched without throwing.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Empty arrays are what an interrupted request delivers; the activity must take them
		// without asking again.
		activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
		// One PERMISSION_DENIED entry for each requested permission, so the result covers the
		// whole request.
		int[] denied = new int[asked.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// refused with "never ask again": the system shows no rationale (Robolectric's default)
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
		// The same object means no new permission request was recorded after the refusal.
		assertSame(asked, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void firstStartShowsTheFiveIntroSlidesAndDoneLeadsStraightToTheListNextTime() {
		Launch.main();
		Intent intro = Launch.started(MainIntroActivity.class.getName());
		MainIntroActivity activity = Robolectric.buildActivity(MainIntroActivity.class, intro).setup().get();
		assertEquals(5, activity.getPager().getAdapter().getCount());
		// Four Next clicks from slide 0 reach slide 4, the last of the five.
		for (int slide = 1; slide < 5; slide++) {
			activity.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
			Launch.idle();
		}
		assertEquals(4, activity.getPager().getCurrentItem());
		activity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		assertTrue(activity.isFinishing());

		// A second start in the same test must start no intro and show the view under R.id.r7
		// straight away.
		MainActivity main = Launch.main();
		assertNull(Launch.started(MainIntroActivity.class.getName()));
		assertTrue(main.findViewById(R.id.r7).isShown());
	}

	@Test
	public void storedPushMessageIsShownAtStartAndItsOkClearsIt() {
		// The message is committed before MainActivity is launched, so it is already stored when
		// the activity starts.
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("DMS", 0);
		preferences.edit().putString("push_notification_msg", "New brushes at www.example.com").commit();
		MainActivity activity = Launch.main();
		AlertDialog dialog = Launch.dialog(activity, "push_notification_alert_handle");
		assertEquals("New brushes at www.example.com",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		// OK leaves the key set to "" rather than removed, so the default null would fail this
		// check.
		assertEquals("", preferences.getString("push_notification_msg", null));

		// A fresh MainActivity then shows no dialog under that tag.
		assertNull(Launch.dialog(Launch.main(), "push_notification_alert_handle"));
	}
}
