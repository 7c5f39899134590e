/*
 * Drives MainActivity's side menu through the Launch helper and checks what each of its items puts
 * on screen. The first test walks the five items in order, reopening the menu on every pass. The
 * second opens the two web items, then calls the engine's client callbacks by hand on the last
 * WebView to check the loading overlay and the error toast. The third opens About and checks its
 * version label and the intents its three clickable views start.
 */
package com.dalrevel.elbenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.fragment.AboutFragment;
import com.dalrevel.elbenix.fragment.DrawingPropertiesFragment;
import com.dalrevel.elbenix.fragment.HomeFragment;
import com.dalrevel.elbenix.fragment.ProgressOverlayFragment;
import com.dalrevel.elbenix.fragment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/**
 * The side menu, opened by the toolbar's home button, and the screens its items show.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
	/**
	 * Gives whichever fragment the activity's fragment manager holds under R.id.b3, or null when
	 * there is none.
	 */
	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.b3);
	}

	@Test
	public void homeButtonOpensTheFiveItemsAndEachClosesTheMenuAndShowsItsScreen() {
		// The three arrays are parallel, so index i pairs a label with its fragment class and
		// title; for example, index 2, "Terms & Privacy", expects WebViewFragment and R.string.u3,
		// so an added item needs an entry at the same position in each.
		String[] items = {"My Projects", "New Project", "Terms & Privacy", "FAQ", "About"};
		Class<?>[] screens = {HomeFragment.class, DrawingPropertiesFragment.class, WebViewFragment.class,
				WebViewFragment.class, AboutFragment.class};
		int[] titles = {R.string.I0, R.string.t3, R.string.u3, R.string.r3, R.string.n3};
		MainActivity activity = Launch.main();
		View decor = activity.getWindow().getDecorView();
		// The menu is reopened on each pass because every tap is expected to close it.
		for (int i = 0; i < items.length; i++) {
			Launch.openMenu(activity);
			// The item list is reached by going two parents up from the label's view, so the row
			// count below depends on that nesting in the item layout.
			ViewGroup menu = (ViewGroup) Launch.find(decor, items[i]).getParent().getParent();
			assertEquals(5, menu.getChildCount());
			assertTrue(menu.isShown());
			Launch.tap(decor, items[i]);
			assertFalse(menu.isShown());
			// The label is the failure message, so a failing pass names its item.
			assertTrue(items[i], screens[i].isInstance(shown(activity)));
			assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
		}
	}

	@Test
	public void termsAndFaqLoadTheirPageUnderTheLoadingOverlay() {
		MainActivity activity = Launch.main();
		FragmentManager fragments = activity.getSupportFragmentManager();
		// Both URLs go into a set, and a size of 2 at the end shows the two items load different
		// pages.
		Set<String> pages = new HashSet<>();
		// Because FAQ is tapped last, this holds FAQ's WebView after the loop, and the callbacks
		// below drive that one.
		WebView web = null;
		for (String item : new String[] {"Terms & Privacy", "FAQ"}) {
			Launch.openMenu(activity);
			Launch.tap(activity.getWindow().getDecorView(), item);
			web = shown(activity).getView().findViewById(R.id.xf);
			// The URL loaded must be the fragment's own "url" argument.
			assertEquals(shown(activity).getArguments().getString("url"), shadowOf(web).getLastLoadedUrl());
			pages.add(shadowOf(web).getLastLoadedUrl());
		}
		assertEquals(2, pages.size());

		// The web engine's part: the page's resources load, then the page is finished, or it fails.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A resource load must bring up the ProgressOverlayFragment under R.id.yf and hide the
		// page; onPageFinished must then remove it and show the page.
		client.onLoadResource(web, "http://faq.example/style.css");
		Launch.idle();
		assertTrue(fragments.findFragmentById(R.id.yf) instanceof ProgressOverlayFragment);
		assertFalse(web.isShown());
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		Launch.idle();
		assertNull(fragments.findFragmentById(R.id.yf));
		assertTrue(web.isShown());

		// A second load followed by a host-lookup error must end with the toast, no overlay and
		// the page still hidden.
		client.onLoadResource(web, "http://faq.example/next.html");
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", "http://faq.example/next.html");
		Launch.idle();
		assertEquals("Could not load page. Check internet connection available", ShadowToast.getTextOfLatestToast());
		assertNull(fragments.findFragmentById(R.id.yf));
		assertFalse(web.isShown());
	}

	@Test
	public void aboutShowsTheVersionTheTwoLinksAndTheSupportMail() throws Exception {
		MainActivity activity = Launch.main();
		Launch.openMenu(activity);
		Launch.tap(activity.getWindow().getDecorView(), "About");
		// The expected label is "v " followed by the versionName read at run time, so the check
		// follows whatever version the build sets.
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertEquals("v " + version, ((TextView) activity.findViewById(R.id.gf)).getText().toString());

		activity.findViewById(R.id.a3).performClick();
		// Each of the two link views must start an ACTION_VIEW intent whose data is its string
		// resource parsed as a Uri.
		assertEquals(Uri.parse(activity.getString(R.string.j1)), Launch.started(Intent.ACTION_VIEW).getData());
		activity.findViewById(R.id.K1).performClick();
		assertEquals(Uri.parse(activity.getString(R.string.J0)), Launch.started(Intent.ACTION_VIEW).getData());
		activity.findViewById(R.id.K8).performClick();
		// The mail intent arrives wrapped in a chooser, so it is read from EXTRA_INTENT; its
		// mailto address must equal R.string.k3.
		Intent mail = Launch.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(activity.getString(R.string.k3), mail.getData().getSchemeSpecificPart());
	}
}
