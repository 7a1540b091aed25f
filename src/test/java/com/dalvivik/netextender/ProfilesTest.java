/*
 * Tests the Profiles screen on profiles saved in the daemon. openProfiles writes profiles straight
 * through the agent, pauses the main activity and builds profileManager from the intent the
 * Profiles menu item started. rows() renders each list row as a checkbox mark, server and hint,
 * one per line, and loginRows() resumes the main activity and counts the login drop-down's rows,
 * which shows that removals reached the daemon. menu() builds a fresh RoboMenu through an
 * activity's create and prepare callbacks, so each item's visibility reflects the state at that
 * moment.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.netextender.profile.profileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Profiles screen, opened from the main menu, on the daemon's saved profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	/**
	 * The main activity; each test sets it before openProfiles pauses it and loginRows resumes it.
	 */
	private nxactivity activity;
	/**
	 * Set by openProfiles and read by rows() and the menu checks.
	 */
	private profileManager profiles;

	/**
	 * Both callbacks run on a new menu, so an item's visibility reflects the activity's state at
	 * this call.
	 */
	private static Menu menu(android.app.Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Saves profiles in the daemon, then opens Profiles from the main menu. */
	private void openProfiles(String... servers) throws Throwable {
		// Every profile gets the same user and domain, so its hint reads "alice@CORP" and rows
		// differ only by server.
		for (String server : servers) {
			nxAgent.nxProfile profile = nxApp.nx_agent.new nxProfile();
			profile.server = server; profile.user = "alice"; profile.domain = "CORP";
			nxApp.nx_agent.updateProfile(profile);
		}
		App.controller.pause();
		shadowOf(activity).clickMenuItem(R.id.miprofiles);
		// The menu click only records the intent; setting up an activity from it shows the screen.
		profiles = Robolectric.buildActivity(profileManager.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private String rows() {
		ListView list = profiles.getListView();
		// The child count matching the adapter's count means every row has been laid out, so the
		// loop sees all of them.
		App.waitUntil(() -> list.getChildCount() == list.getCount());
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row becomes one line such as "[x] a.example.com alice@CORP".
			rows.append(((CheckBox) list.getChildAt(i).findViewById(R.id.pfcheck)).isChecked() ? "[x] " : "[ ] ")
					.append(((TextView) list.getChildAt(i).findViewById(R.id.pfserver)).getText()).append(' ')
					.append(((TextView) list.getChildAt(i).findViewById(R.id.pfhint)).getText()).append('\n');
		}
		return rows.toString();
	}

	/** Back on the login page: the servers that its drop-down lists. */
	private int loginRows() {
		// Resuming makes the login page read the saved profiles again.
		App.controller.resume();
		AutoCompleteTextView server = (AutoCompleteTextView) activity.findViewById(R.id.serverlist);
		// An empty field makes the drop-down list every saved profile.
		server.setText("");
		App.waitUntil(() -> server.getAdapter() != null);
		return server.getAdapter().getCount();
	}

	@Test
	public void profilesListsCheckableRowsAndRemovesTheCheckedOnes() throws Throwable {
		// launch rather than start, so the menu can be checked before startup has finished.
		activity = App.launch();
		// the menu is made once and prepared again each time it opens
		Menu main = menu(activity);
		// Profiles stays hidden until startup is done.
		assertFalse(main.findItem(R.id.miprofiles).isVisible());
		App.waitUntil(() -> nxactivity.manager.getPrevPage() != null);
		// Preparing the same menu again after startup shows Profiles, visible and enabled.
		activity.onPrepareOptionsMenu(main);
		assertTrue(main.findItem(R.id.miprofiles).isVisible() && main.findItem(R.id.miprofiles).isEnabled());

		openProfiles("a.example.com", "b.example.com", "c.example.com");
		assertEquals("[ ] a.example.com alice@CORP\n[ ] b.example.com alice@CORP\n[ ] c.example.com alice@CORP\n", rows());
		// With no row checked, remove-checked is hidden while remove-all is shown.
		assertFalse(menu(profiles).findItem(R.id.pmiremove).isVisible());
		assertTrue(menu(profiles).findItem(R.id.pmiremoveall).isVisible());

		ListView list = profiles.getListView();
		// Each tap toggles the row's checkbox: checked, unchecked, then checked again, before row
		// 2 is checked too.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(menu(profiles).findItem(R.id.pmiremove).isVisible());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(menu(profiles).findItem(R.id.pmiremove).isVisible());
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("[x] a.example.com alice@CORP\n[ ] b.example.com alice@CORP\n[x] c.example.com alice@CORP\n", rows());

		// Only the checked rows are removed, leaving b.
		shadowOf(profiles).clickMenuItem(R.id.pmiremove);
		assertEquals("[ ] b.example.com alice@CORP\n", rows());
		profiles.finish();
		// The login drop-down now lists only the one profile left.
		assertEquals(1, loginRows());
	}

	@Test
	public void theLongPressMenuRemovesItsRowRemoveAllEmptiesTheListAndCloseCloses() throws Throwable {
		activity = App.start();
		openProfiles("a.example.com", "b.example.com", "c.example.com");
		ListView list = profiles.getListView();
		rows();
		// A long press on row 1 opens its context menu as an alert titled with that row's server.
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("b.example.com", shadowOf(contextMenu).getTitle().toString());
		// remove this and remove all; remove the checked ones stays hidden with none checked
		assertEquals(2, contextMenu.getListView().getAdapter().getCount());
		// Item 0 removes the pressed row only.
		shadowOf(contextMenu).clickOnItem(0);
		assertEquals("[ ] a.example.com alice@CORP\n[ ] c.example.com alice@CORP\n", rows());

		shadowOf(profiles).clickMenuItem(R.id.pmiremoveall);
		assertEquals("", rows());
		// With the list empty, remove-all is hidden as well.
		assertFalse(menu(profiles).findItem(R.id.pmiremoveall).isVisible());
		shadowOf(profiles).clickMenuItem(R.id.pmiclose);
		assertTrue(profiles.isFinishing());
		// With every profile removed, the login drop-down lists no rows.
		assertEquals(0, loginRows());
	}
}
