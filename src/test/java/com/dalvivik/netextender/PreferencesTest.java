/*
 * Tests the Preferences screen. open() pauses the main activity, clicks Preferences in its menu
 * and builds the preferences activity from the intent that click started; tap() clicks a row of
 * its list; close() finishes it and resumes the main activity, where the app takes the changes.
 * One test turns the status notification off and on while connected and counts notifications; the
 * other edits the proxy settings and checks what the agent reports after the next connect.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.netextender.settings.preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Preferences screen, opened from the main menu; the app takes the changes when it resumes. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	// the screen's rows: General, notification, Proxy, use a proxy, proxy settings
	private static final int NOTIFICATION = 1, USE_PROXY = 3, PROXY_SETTINGS = 4;
	/**
	 * Set by each test before open() and close() use it.
	 */
	private nxactivity activity;

	private preferences open() {
		App.controller.pause();
		shadowOf(activity).clickMenuItem(R.id.mipref);
		// The click only records the intent; building and setting up the activity from it is what
		// shows the screen.
		return Robolectric.buildActivity(preferences.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private static void tap(preferences screen, int row) {
		ListView list = screen.getListView();
		// A row has no child view until the list lays it out, so this waits until the tapped row
		// exists.
		App.waitUntil(() -> list.getChildCount() > row);
		list.performItemClick(list.getChildAt(row), row, row);
		// One looper pass lets the click's effects run before the caller goes on.
		App.waitUntil(() -> true);
	}

	private void close(preferences screen) {
		screen.finish();
		// The app takes the changes when it resumes, so the notification counts are only checked
		// after this.
		App.controller.resume();
	}

	@Test
	public void theNotificationCheckBoxTurnsTheStatusNotificationOffAndOn() throws Throwable {
		activity = App.start();
		App.connected(activity, "alice", "alice-pw");
		App.waitUntil(() -> App.notifications().size() == 1);
		preferences screen = open();
		tap(screen, NOTIFICATION);
		close(screen);
		// Unchecking the box removes the status notification; checking it again brings it back.
		App.waitUntil(() -> App.notifications().size() == 0);
		screen = open();
		tap(screen, NOTIFICATION);
		close(screen);
		App.waitUntil(() -> App.notifications().size() == 1);
	}

	/** Opens the proxy dialog, checks what it shows, types the values and taps OK. */
	private static void proxyDialog(preferences screen, String[] shown, String... typed) {
		tap(screen, PROXY_SETTINGS);
		AlertDialog dialog = (AlertDialog) App.dialog(R.id.proxyserver);
		int[] fields = {R.id.proxyserver, R.id.proxyport, R.id.proxyuser, R.id.proxypassword};
		for (int i = 0; i < fields.length; i++) {
			// Each field is checked before it is typed into, so shown[] is what the dialog loaded,
			// not what this call typed.
			assertEquals(shown[i], ((TextView) dialog.findViewById(fields[i])).getText().toString());
			((TextView) dialog.findViewById(fields[i])).setText(typed[i]);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitUntil(() -> !dialog.isShowing());
	}

	@Test
	public void theProxySettingsAreKeptAndSentToTheDaemonOnTheNextConnect() throws Throwable {
		activity = App.start();
		preferences screen = open();
		// Turns the proxy on before its settings are edited.
		tap(screen, USE_PROXY);
		// The dialog first shows an empty server and port 1080; "eighty" is typed as the port, and
		// the second opening still shows 1080 while the other three fields were kept.
		proxyDialog(screen, new String[] {"", "1080", "", ""}, "proxy.example.com", "eighty", "proxyuser", "proxy-pw");
		proxyDialog(screen, new String[] {"proxy.example.com", "1080", "proxyuser", "proxy-pw"},
				"proxy.example.com", "3128", "proxyuser", "proxy-pw");
		close(screen);

		App.connected(activity, "alice", "alice-pw");
		nxAgent.nxProxySettings sent = nxApp.nx_agent.new nxProxySettings();
		// The agent fills sent with the settings the daemon got, and they carry the second
		// dialog's values, port 3128.
		assertTrue(nxApp.nx_agent.queryProxySettings(sent));
		assertTrue(sent.enable);
		assertEquals("proxy.example.com:3128 proxyuser proxy-pw", sent.server + ":" + sent.port + " " + sent.user + " " + sent.password);
	}
}
