/*
 * Robolectric tests of the app's screens. The first launches the main activity, checks the wait
 * page, then taps each options menu item and builds the activity from the intent that tap started,
 * to check the profile list and the preferences screen. The second drives an NPageManager over
 * anonymous pages that log their exits, while the manager's switch listener logs each switch into
 * the same list, to show which page going back lands on and how pages not marked stable are passed
 * over.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalvivik.android.ui.NPage;
import com.dalvivik.android.ui.NPageManager;
import com.dalvivik.netextender.profile.profileManager;
import com.dalvivik.netextender.settings.preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void launcherOpensTheWaitPageAndTheMenuOpensProfilesAndPreferences() throws Throwable {
		nxactivity activity = App.launch();
		assertEquals(activity.getString(R.string.wait), App.text(activity, R.id.waittitle));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.actionbtn).getVisibility());
		// Menu taps wait until the shared manager has recorded a previous page, that is, until the
		// activity has switched away from its first page.
		App.waitUntil(() -> nxactivity.manager.getPrevPage() != null);

		shadowOf(activity).clickMenuItem(R.id.miprofiles);
		// getNextStartedActivity hands back the intent the profiles click started; the later call
		// gets the one from the preferences click.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(profileManager.class.getName(), intent.getComponent().getClassName());
		// setup() drives the built activity through create, start and resume, so its list adapter
		// is set by the time it is read.
		assertNotNull(Robolectric.buildActivity(profileManager.class, intent).setup().get().getListAdapter());

		shadowOf(activity).clickMenuItem(R.id.mipref);
		intent = shadowOf(activity).getNextStartedActivity();
		preferences prefs = Robolectric.buildActivity(preferences.class, intent).setup().get();
		assertNotNull(prefs.findPreference(preferences.PROXY_PREFERENCE_ID));
	}

	/** A page that notes when it's left. */
	private static NPage page(String name, boolean stable, List<String> seen) {
		// The instance initializer sets the inherited isStable flag. toString returns the name, so
		// listener entries read as "B -> A".
		return new NPage(RuntimeEnvironment.getApplication()) {
			{ isStable = stable; }
			@Override
			public void exitPage() { seen.add("exit " + name); }
			@Override
			public String toString() { return name; }
		};
	}

	@Test
	public void goingBackShowsThePageBelowTheShownOnePassingUnstableOnes() throws Throwable {
		List<String> seen = new ArrayList<String>();
		NPageManager manager = new NPageManager(RuntimeEnvironment.getApplication());
		manager.setPageSwitchListener((from, to) -> seen.add(from + " -> " + to));
		NPage a = page("A", true, seen), b = page("B", true, seen), wait = page("wait", false, seen);
		// Slot 0 of A leads to B and slot 1 to wait; slot 0 of B leads to A; slot 0 of wait leads
		// to B.
		a.setPage(0, b); b.setPage(0, a); a.setPage(1, wait); wait.setPage(0, b);
		manager.startFromPage(a);

		// back from A after A, B, A: B is shown and history holds A, B
		manager.gotoNextPage(0); manager.gotoNextPage(0);
		// Trace: A is shown, slot 0 goes to B, slot 0 again goes back to A, giving history A, B,
		// A; one step back pops to B.
		assertEquals(b, manager.gotoPrevPage());
		assertEquals(b, manager.getCurPage());
		assertEquals(a, manager.getPrevPage());
		// The manager's first child view is the page actually shown, so it must be B too.
		assertEquals(b, manager.getChildAt(0));

		// back from B after A, wait, B: the wait page is passed and B is the page left
		manager.removeAllViews();
		manager.startFromPage(a);
		manager.gotoNextPage(1); manager.gotoNextPage(0);
		// Only the events of the one back step below are compared.
		seen.clear();
		assertEquals(a, manager.gotoPrevPage());
		// B's exitPage runs before the listener reports the switch, and the wait page gets neither
		// an exit nor a switch entry.
		assertEquals("[exit B, B -> A]", seen.toString());
		assertEquals(a, manager.getCurPage());
		// With history A, wait, B, going back passes wait and lands on A, leaving nothing before
		// it.
		assertEquals(null, manager.getPrevPage());
	}
}
