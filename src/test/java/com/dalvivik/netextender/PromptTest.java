/*
 * Tests the prompts that a login can stop on, each reached by logging in as a particular user such
 * as otp, newpin, syspin or mustchange. wrongThenRight logs in, gives a wrong answer, expects the
 * info page with the error and goes back to login, then logs in again and gives the right answer,
 * expecting the status page. Answers go through App.answer, which types into a dialog's fields and
 * taps OK, or through a dialog's own buttons. assertInfoThenBackToLogin always leaves the activity
 * on the login page, so the next login can start from there.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prompts that a login waits on: a wrong answer ends on the info page, a right one connects. */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {
	/**
	 * Set at the start of each test by App.start.
	 */
	private nxactivity activity;

	private void login(String user, String password) {
		App.connect(activity, App.SERVER, user, password, "CORP", 0);
	}

	private void assertInfoThenBackToLogin(String text) {
		App.waitForPage(activity, R.id.infodesc);
		assertEquals(text, App.text(activity, R.id.infodesc));
		App.action(activity);
		App.waitForPage(activity, R.id.serverlist);
	}

	/** The prompt answered wrong ends on the info page with the error; answered right, it connects. */
	private void wrongThenRight(String user, String password, String error, Object[] wrong, Object[] right) {
		login(user, password);
		// The array's first view id picks the dialog to wait for; each id is followed by the text
		// typed into that field.
		App.answer(wrong);
		assertInfoThenBackToLogin(error);
		login(user, password);
		App.answer(right);
		App.waitForPage(activity, R.id.statusserver);
	}

	@Test
	public void passwordReplayAsksForTheEmptyPassword() throws Throwable {
		activity = App.start();
		// An empty password makes the login stop on a password prompt.
		wrongThenRight("alice", "", App.string(R.string.passwordreplayerror),
				new Object[] {R.id.dlgpassword, "guess"}, new Object[] {R.id.dlgpassword, "alice-pw"});
	}

	@Test
	public void twoFactorAsksForTheToken() throws Throwable {
		activity = App.start();
		wrongThenRight("otp", "otp-pw", App.string(R.string.passwordreplayerror),
				new Object[] {R.id.dlgpassword, "000000"}, new Object[] {R.id.dlgpassword, "246810"});
	}

	@Test
	public void twoFactorAsksForANewPinTypedTwice() throws Throwable {
		activity = App.start();
		// A mismatched confirmation on the new-PIN prompt ends on the info page, unlike the
		// password-change dialog tested below, which stays open.
		wrongThenRight("newpin", "newpin-pw", App.string(R.string.passwordreplayerror),
				new Object[] {R.id.dlgnewpassword, "1234", R.id.dlgconfirmpassword, "4321"},
				new Object[] {R.id.dlgnewpassword, "1234", R.id.dlgconfirmpassword, "1234"});
	}

	@Test
	public void twoFactorAsksWhetherToTakeTheSystemPin() throws Throwable {
		activity = App.start();
		login("syspin", "syspin-pw");
		((AlertDialog) App.dialog(0)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertInfoThenBackToLogin(App.string(R.string.tfsysnewpinerror));
		login("syspin", "syspin-pw");
		((AlertDialog) App.dialog(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitForPage(activity, R.id.statusserver);
	}

	@Test
	public void aDemandedPasswordChangeChecksTheConfirmationAndTheOldPassword() throws Throwable {
		activity = App.start();
		login("mustchange", "old-pw");
		Dialog dialog = App.answer(R.id.dlgoldpassword, "old-pw", R.id.dlgnewpassword, "new-pw", R.id.dlgconfirmpassword, "new-pv");
		// A confirmation that doesn't match keeps the dialog open and shows the mismatch error
		// inside it.
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dlgerror).getVisibility());
		assertEquals(App.string(R.string.passwordunmatcherror), ((android.widget.TextView) dialog.findViewById(R.id.dlgerror)).getText().toString());

		// Answers the same open dialog again; matching entries with a wrong old password end on
		// the info page.
		App.answer(R.id.dlgoldpassword, "wrong", R.id.dlgnewpassword, "new-pw", R.id.dlgconfirmpassword, "new-pw");
		assertInfoThenBackToLogin(App.string(R.string.passwordchangeerror));
		login("mustchange", "old-pw");
		App.answer(R.id.dlgoldpassword, "old-pw", R.id.dlgnewpassword, "new-pw", R.id.dlgconfirmpassword, "new-pw");
		App.waitForPage(activity, R.id.statusserver);
	}

	@Test
	public void aProxyThatAsksForCredentialsGetsThemFromTheDialog() throws Throwable {
		Context app = RuntimeEnvironment.getApplication();
		// Written before App.start, so the app starts with the proxy on; no proxy user or password
		// is stored, so the proxy's credentials come from the prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableproxy", true).commit();
		app.getSharedPreferences("nxProxySettingsSharedPrefs", Context.MODE_PRIVATE).edit()
				.putString("server", "proxy.example.com").putInt("port", 3128).commit();
		activity = App.start();
		wrongThenRight("alice", "alice-pw", "The proxy refused the credentials.",
				new Object[] {R.id.dlguser, "proxyuser", R.id.dlgpassword, "guess"},
				new Object[] {R.id.dlguser, "proxyuser", R.id.dlgpassword, "proxy-pw"});
	}

	@Test
	public void cancelOrBackOnAPromptDisconnectsAndReturnsToLogin() throws Throwable {
		activity = App.start();
		login("otp", "otp-pw");
		((AlertDialog) App.dialog(R.id.dlgpassword)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.waitForPage(activity, R.id.serverlist);
		// The engine state falling back to 0 shows the attempt really ended, not only the page.
		App.waitUntil(() -> nxApp.current_engine_state == 0);

		login("mustchange", "old-pw");
		// Back on the password-change dialog has the same effect as Cancel.
		App.dialog(R.id.dlgoldpassword).onBackPressed();
		App.waitForPage(activity, R.id.serverlist);
		App.waitUntil(() -> nxApp.current_engine_state == 0);
	}
}
