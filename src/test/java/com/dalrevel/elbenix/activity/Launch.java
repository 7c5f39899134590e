package com.dalrevel.elbenix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the home-side tests: the device's part (start MainActivity, answer its
 * permission prompt with "Allow", let the main looper run) and finding what a user sees.
 */
final class Launch {
	static MainActivity main() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		allow(activity);
		return activity;
	}

	/** Answers the permission prompt, if the activity showed one (once allowed, it shows none). */
	static void allow(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) {
			idle();
			return;
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length]);
		idle();
	}

	/** Runs what is due on the main looper within a second: posts, frames and animations. */
	static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * The next screen the app asked for with this class name or action, or null; the others it
	 * asked for before it are passed over.
	 */
	static Intent started(String screen) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (screen.equals(next.getAction())
					|| next.getComponent() != null && screen.equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	/** Taps the toolbar's home button, which opens the side menu. */
	static void openMenu(MainActivity activity) {
		Toolbar toolbar = activity.findViewById(R.id.m9);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		idle();
	}

	/** A project as the drawing screen leaves it: a row in the database. */
	static int project(String name) {
		new File(root(), "Data").mkdirs();
		DBAdapter db = new DBAdapter();
		int id = (int) db.insertProject(name, 0);
		db.close();
		return id;
	}

	static String root() {
		return Constants.getMoviesDirectory(RuntimeEnvironment.getApplication());
	}

	static AlertDialog dialog(FragmentActivity activity, String tag) {
		DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return shown == null ? null : (AlertDialog) shown.getDialog();
	}

	/** Taps the view showing this text (or the clickable view holding it) and lets the app answer. */
	static void tap(View root, String text) {
		View view = find(root, text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	/** A finger put on the view's middle and moved by (dx, dy), sent through the window at screen coordinates. */
	static void drag(Activity activity, View view, int dx, int dy) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	static View find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
