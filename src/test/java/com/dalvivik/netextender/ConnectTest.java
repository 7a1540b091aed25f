/*
 * Drives the login page end to end against a running daemon: each test starts the app through
 * App.start, types a profile with App.connect, then waits on page changes with App.watch or
 * App.waitForPage and checks what the pages show. Because App.launch empties the daemon's data
 * folder first, every test begins with no saved profiles, so each saved row it checks was made by
 * that test. The helpers assertLoginFilledWith and assertRows read the login fields and the
 * drop-down adapter's rows, and the tests share App's static controller and status service.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Test
	public void connectShowsTheStagesAndTheStatusPageAndSavesTheProfile() throws Throwable {
		nxactivity activity = App.start();
		App.connect(activity, App.SERVER, "alice", "alice-pw", "CORP", 0);
		// watch records each distinct text that waitdesc showed until the status page appears, so
		// a stage shown only briefly is still caught.
		List<String> stages = App.watch(activity, R.id.waitdesc, R.id.statusserver);
		assertTrue(stages.toString(), stages.contains(App.string(R.string.tunnelInfo) + App.string(R.string.waitingInfoSuffix)));
		assertEquals(App.string(R.string.disconnect), App.text(activity, R.id.actionbtn));

		// After a disconnect the login page fills itself from the saved profile; with option 0 the
		// user, password and domain all come back.
		App.disconnected(activity);
		assertLoginFilledWith(activity, "alice", "alice-pw", "CORP", 0);
		// A row's text is the server, a space and the hint; here the hint is user@domain, giving
		// "vpn.example.com alice@CORP".
		assertRows(activity.findViewById(R.id.serverlist), App.SERVER + " alice@CORP");
	}

	@Test
	public void theOtherSaveOptionsSaveTheUserOnlyOrNothing() throws Throwable {
		nxactivity activity = App.start();
		// With option 1 the user comes back but the password doesn't; with option 2 below, only
		// the domain and the option come back.
		App.connect(activity, App.SERVER, "alice", "alice-pw", "D1", 1);
		App.waitForPage(activity, R.id.statusserver);
		App.disconnected(activity);
		assertLoginFilledWith(activity, "alice", "", "D1", 1);

		App.connect(activity, App.SERVER, "alice", "alice-pw", "D2", 2);
		App.waitForPage(activity, R.id.statusserver);
		App.disconnected(activity);
		assertLoginFilledWith(activity, "", "", "D2", 2);
		AutoCompleteTextView server = (AutoCompleteTextView) activity.findViewById(R.id.serverlist);
		// An empty field makes the drop-down list every saved profile; the two domains gave two
		// profiles, and the D2 row's hint is the bare domain because no user was saved with it.
		server.setText("");
		App.waitUntil(() -> server.getAdapter().getCount() == 2);
		assertRows(server, App.SERVER + " alice@D1", App.SERVER + " D2");
	}

	@Test
	public void theLoginPageListsTheSavedProfilesAndFillsInTheChosenOne() throws Throwable {
		nxactivity activity = App.start();
		// The profiles are written straight into the daemon through the agent, bypassing the login
		// page; the inner class needs the agent instance to be built.
		nxAgent.nxProfile first = nxApp.nx_agent.new nxProfile(), second = nxApp.nx_agent.new nxProfile();
		first.server = App.SERVER; first.user = "alice"; first.password = "alice-pw"; first.domain = "CORP";
		second.server = "two.example.com"; second.user = "bob"; second.domain = "LAB";
		nxApp.nx_agent.updateProfile(first);
		nxApp.nx_agent.updateProfile(second);
		// The default profile is the one the login page fills in, so the page should show the
		// second profile, not the first one saved.
		nxApp.nx_agent.setDefaultProfile(nxAgent.getProfileID(second));
		// Pausing and resuming makes the activity read the profiles again; the wait below only
		// passes once it has.
		App.controller.pause().resume();
		App.waitUntil(() -> App.text(activity, R.id.serverlist).equals("two.example.com"));
		// The second profile has no password, and the page shows it with option 1 selected.
		assertLoginFilledWith(activity, "bob", "", "LAB", 1);

		// the empty field lists every profile; a row chosen fills in its fields
		AutoCompleteTextView server = (AutoCompleteTextView) activity.findViewById(R.id.serverlist);
		server.setText("");
		App.waitUntil(() -> server.getAdapter().getCount() == 2);
		assertRows(server, "vpn.example.com alice@CORP", "two.example.com bob@LAB");
		choose(server, 0);
		assertLoginFilledWith(activity, "alice", "alice-pw", "CORP", 0);

		// typed text narrows the rows; the row chosen is still its own profile
		server.setText("t");
		// Only "two.example.com" contains a "t", so one row is left whether the filter matches on
		// a prefix or anywhere in the text.
		App.waitUntil(() -> server.getAdapter().getCount() == 1);
		choose(server, 0);
		assertEquals("two.example.com", server.getText().toString());
		assertLoginFilledWith(activity, "bob", "", "LAB", 1);
	}

	/**
	 * Opens the drop-down, picks the row and completes it, as a tap on the row would; waiting for
	 * the popup to close makes sure the fields are filled before the caller checks them.
	 */
	private static void choose(AutoCompleteTextView server, int row) {
		server.showDropDown();
		App.waitUntil(server::isPopupShowing);
		server.setListSelection(row);
		server.performCompletion();
		App.waitUntil(() -> !server.isPopupShowing());
	}

	@Test
	public void noServerAnUnknownUserAndAWrongPasswordShowTheDaemonsMessage() throws Throwable {
		nxactivity activity = App.start();
		// Each case is the server, user and password to type, then the exact message the info page
		// should show for it; the first case leaves the server empty.
		String[][] cases = {{"", "alice", "alice-pw", "No server was given."},
				{App.SERVER, "mallory", "pw", "Unknown user \"mallory\"."},
				{App.SERVER, "alice", "guess", "Wrong password."}};
		for (String[] c : cases) {
			App.connect(activity, c[0], c[1], c[2], "CORP", 0);
			App.waitForPage(activity, R.id.infodesc);
			assertEquals(c[3], App.text(activity, R.id.infodesc));
			// On the info page the action button reads Reconnect, and tapping it returns to the
			// login page so the next case starts there.
			assertEquals(App.string(R.string.reconnect), App.text(activity, R.id.actionbtn));
			activity.findViewById(R.id.actionbtn).performClick();
			App.waitForPage(activity, R.id.serverlist);
		}
	}

	@Test
	public void startingTheAppWhileConnectedOrConnectingShowsThatPage() throws Throwable {
		nxactivity activity = App.start();
		App.connected(activity, "alice", "alice-pw");
		// A second activity is built while the connection is up; it shows the full name "Alice
		// Liddell", which was never typed, so its status page comes from the connection, not from
		// the first activity's fields.
		nxactivity again = Robolectric.buildActivity(nxactivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		App.waitForPage(again, R.id.statusserver);
		assertEquals("Alice Liddell", App.text(again, R.id.statususer));

		App.disconnected(again);
		App.connect(again, App.SERVER, "otp", "otp-pw", "CORP", 0);
		// The "otp" user stops at the login stage waiting on a token prompt, which holds the
		// connection half made for the third activity.
		App.waitUntil(() -> App.text(again, R.id.waittitle).equals(App.string(R.string.loginStage)));
		nxactivity third = Robolectric.buildActivity(nxactivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		App.waitUntil(() -> third.findViewById(R.id.waittitle) != null
				&& App.text(third, R.id.waittitle).equals(App.string(R.string.loginStage)));
		// While a connection is under way the action button is hidden, not just disabled.
		assertEquals(View.INVISIBLE, third.findViewById(R.id.actionbtn).getVisibility());
	}

	/**
	 * The save option is compared by the spinner's selected position: 0, 1 or 2.
	 */
	private static void assertLoginFilledWith(nxactivity activity, String user, String password, String domain, int option) {
		assertEquals(user, App.text(activity, R.id.username));
		assertEquals(password, App.text(activity, R.id.password));
		assertEquals(domain, App.text(activity, R.id.domainlist));
		assertEquals(option, ((Spinner) activity.findViewById(R.id.loginoptions)).getSelectedItemPosition());
	}

	/** The drop-down's rows as the profileitem layout shows them: server and hint. */
	private static void assertRows(View server, String... rows) {
		// The count is checked first, so a missing or extra row fails before the loop; getView
		// with no old view and no parent builds each row afresh.
		ListAdapter adapter = ((AutoCompleteTextView) server).getAdapter();
		assertEquals(rows.length, adapter.getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, null);
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.profileserver)).getText() + " "
					+ ((TextView) row.findViewById(R.id.profilehint)).getText());
		}
	}
}
