/*
 * Robolectric tests of the connected status page: the session fields, the elapsed time, the
 * traffic counters and their display modes, the route and DNS tabs, the ongoing notification and
 * its preference, the disconnect stages, and the password-expiry prompts. Each test starts the
 * app, connects with an account whose values the assertions expect, and polls the views with
 * App.waitUntil, because the page refreshes on its own timer.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	/**
	 * Set by each test so that text(id) reads views from the current activity.
	 */
	private nxactivity activity;

	private String text(int id) {
		return App.text(activity, id);
	}

	/** Sends datagrams over the host interface that stands for the tunnel. */
	private static void traffic() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// Twenty 1000-byte datagrams go to loopback port 9, the discard port, so the counters
			// grow without any reply being needed.
			for (int i = 0; i < 20; i++) socket.send(new DatagramPacket(new byte[1000], 1000, InetAddress.getLoopbackAddress(), 9));
		}
	}

	@Test
	public void theStatusPageShowsTheSessionAndRefreshesItEverySecond() throws Throwable {
		activity = App.start();
		App.connected(activity, "alice", "alice-pw");
		assertEquals(App.SERVER, text(R.id.statusserver));
		assertEquals("Alice Liddell", text(R.id.statususer));
		assertEquals("10.8.0.12", text(R.id.statusclientip));
		// The regex accepts 1 to 9 seconds, so it holds once at least one refresh has run since
		// connecting.
		App.waitUntil(() -> text(R.id.statustime).matches("0 days 00:00:0[1-9]"));

		// the ongoing notification's icon follows the traffic
		App.waitUntil(() -> {
			// Traffic is sent on every poll, so counters keep rising until the condition holds; a
			// failed send is ignored and simply retried on the next poll.
			try { traffic(); } catch (Exception e) { }
			Notification n = App.notifications().getNotification(R.string.app_name);
			return n != null && n.icon == R.drawable.stat_up_down && text(R.id.statussent).endsWith(" KB");
		});
		// Once the sending stops, the icon has to fall back to stat_none.
		App.waitUntil(() -> App.notifications().getNotification(R.string.app_name).icon == R.drawable.stat_none);

		// a tap on the sent or received row cycles bytes, packets and back
		activity.findViewById(R.id.statussentrow).performClick();
		// One tap on the sent row switches both rows to bytes, so the two rows share a single
		// mode.
		App.waitUntil(() -> text(R.id.statussent).matches("[0-9,]+ bytes") && text(R.id.statusrecv).matches("[0-9,]+ bytes"));
		activity.findViewById(R.id.statusrecvrow).performClick();
		// A tap on the received row also advances that shared mode, to packets.
		App.waitUntil(() -> text(R.id.statussent).matches("[0-9,]+ packets"));
		activity.findViewById(R.id.statussentrow).performClick();
		// A third tap returns to KB, which closes the three-step cycle.
		App.waitUntil(() -> text(R.id.statussent).endsWith(" KB"));

		// a tap on the throughput row cycles current, max and average
		for (int mode : new int[] {R.string.max, R.string.average, R.string.current}) {
			activity.findViewById(R.id.statusthroughputrow).performClick();
			// The mode label is shown with a leading space.
			App.waitUntil(() -> text(R.id.statusthroughputmode).equals(" " + App.string(mode)));
		}

		activity.findViewById(R.id.routebtn).performClick();
		TableLayout routes = (TableLayout) activity.findViewById(R.id.statusroutestable);
		assertEquals(View.VISIBLE, routes.getVisibility());
		// The route tab shows its table and hides the status table.
		assertEquals(View.GONE, activity.findViewById(R.id.statusstatustable).getVisibility());
		assertEquals(App.string(R.string.destination) + " " + App.string(R.string.netmask), row(routes, 0));
		assertEquals("10.8.0.0 255.255.255.0", row(routes, 1));
		assertEquals("192.168.50.0 255.255.255.0", row(routes, 2));
		activity.findViewById(R.id.dnsbtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusdnstable).getVisibility());
		assertEquals("10.8.0.1\n10.8.0.2", text(R.id.statusdnsservers));
		activity.findViewById(R.id.statusbtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusstatustable).getVisibility());
	}

	/**
	 * Cells are read as TextViews and joined by single spaces, so row 0 gives the header
	 * "Destination Netmask" form.
	 */
	private static String row(TableLayout table, int i) {
		TableRow row = (TableRow) table.getChildAt(i);
		StringBuilder text = new StringBuilder();
		for (int c = 0; c < row.getChildCount(); c++) text.append(c > 0 ? " " : "").append(((TextView) row.getChildAt(c)).getText());
		return text.toString();
	}

	@Test
	public void theUserAndTheRoutesTabFollowTheAccount() throws Throwable {
		activity = App.start();
		// Each entry is user, password and the route text expected: one route for bob, the
		// tunnel-all notice for "everything", and the no-route notice for "noroutes".
		String[][] accounts = {{"bob", "bob-pw", "10.8.0.0 255.255.255.0"},
				{"everything", "all-pw", App.string(R.string.tunnelallinfo)},
				{"noroutes", "none-pw", App.string(R.string.norouteinfo)}};
		for (String[] account : accounts) {
			App.connected(activity, account[0], account[1]);
			assertEquals(account[0], text(R.id.statususer));
			activity.findViewById(R.id.routebtn).performClick();
			TableLayout routes = (TableLayout) activity.findViewById(R.id.statusroutestable);
			// Row 1 is read when the table has rows past the header; otherwise row 0 holds the
			// lone notice.
			assertEquals(account[2], row(routes, routes.getChildCount() > 1 ? 1 : 0));
			App.disconnected(activity);
		}
	}

	@Test
	public void thereIsNoNotificationWhileThePreferenceIsOff() throws Throwable {
		// The key is used as spelled, and it is written before start so that the session begins
		// with it off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enablenofication", false).commit();
		activity = App.start();
		App.connected(activity, "alice", "alice-pw");
		App.waitUntil(() -> App.statusService != null);
		String shown = text(R.id.statustime);
		// A change in the shown time proves at least one refresh ran, so no notification was
		// posted during it.
		App.waitUntil(() -> !text(R.id.statustime).equals(shown));
		assertEquals(0, App.notifications().size());
	}

	@Test
	public void disconnectShowsTheStagesAndEndsTheNotificationAndTheStatusService() throws Throwable {
		activity = App.start();
		App.connected(activity, "alice", "alice-pw");
		App.waitUntil(() -> App.statusService != null && App.notifications().size() == 1);
		App.action(activity);
		// During the disconnect the single notification's ticker has to end with the disconnected
		// text.
		App.waitUntil(() -> App.notifications().size() == 1 && App.notifications().getNotification(R.string.app_name)
				.tickerText.toString().endsWith(App.string(R.string.nxdisconnected)));
		java.util.List<String> stages = App.watch(activity, R.id.waitdesc, R.id.serverlist);
		// The whole list is the failure message, so a miss shows every stage that was seen.
		assertTrue(stages.toString(), stages.contains(App.string(R.string.logoutInfo) + App.string(R.string.waitingInfoSuffix)));
		assertEquals(App.string(R.string.connect), text(R.id.actionbtn));
		App.waitUntil(() -> App.statusService == null);
		assertEquals(0, App.notifications().size());
	}

	@Test
	public void anExpiringPasswordOffersAChangeThatReportsItsResult() throws Throwable {
		activity = App.start();
		App.connected(activity, "expiring", "exp-pw");
		// The expiry count for this account, 7, appears in the message set off by spaces.
		assertTrue(shadowOf((AlertDialog) App.dialog(0)).getMessage().toString().contains(" 7 "));
		((AlertDialog) App.dialog(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// App.answer takes pairs of a field id and the text to enter in it.
		App.answer(R.id.dlgoldpassword, "exp-pw", R.id.dlgnewpassword, "exp-new", R.id.dlgconfirmpassword, "exp-new");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		App.waitUntil(() -> !progress.isShowing());
		assertEquals(App.string(R.string.passwordchanged), ShadowToast.getTextOfLatestToast());

		App.disconnected(activity);
		App.connected(activity, "expiring", "exp-new");
		((AlertDialog) App.dialog(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The old password given is exp-pw, which stopped being current after the first change, so
		// this change fails.
		App.answer(R.id.dlgoldpassword, "exp-pw", R.id.dlgnewpassword, "other", R.id.dlgconfirmpassword, "other");
		Dialog again = ShadowDialog.getLatestDialog();
		App.waitUntil(() -> !again.isShowing());
		assertEquals(App.string(R.string.passwordchangedfail), ShadowToast.getTextOfLatestToast());

		// with the service gone the change can't start: no progress is left up
		App.disconnected(activity);
		App.connected(activity, "expiring", "exp-new");
		((AlertDialog) App.dialog(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dialog change = App.dialog(R.id.dlgoldpassword);
		// The daemon is stopped after the change dialog is up but before it is answered.
		App.stopDaemon();
		// Clearing earlier toasts makes the asserted toast come from this attempt.
		ShadowToast.reset();
		App.answer(R.id.dlgoldpassword, "exp-new", R.id.dlgnewpassword, "exp-3", R.id.dlgconfirmpassword, "exp-3");
		// Neither the change dialog nor any later dialog may still be showing.
		assertFalse(change.isShowing() || ShadowDialog.getLatestDialog().isShowing());
		assertEquals(App.string(R.string.passwordchangedfail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExpiringPasswordThatMayNotBeChangedShowsAWarning() throws Throwable {
		activity = App.start();
		App.connected(activity, "expiringlocked", "lock-pw");
		// The toast is the prefix, " 3 ", the suffix, a space and the warning; for this account no
		// dialog is shown.
		assertEquals(App.string(R.string.passwordexpirationprefix) + " 3 " + App.string(R.string.passwordexpirationsuffix)
				+ " " + App.string(R.string.passwordexpirationwarning), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}
}
