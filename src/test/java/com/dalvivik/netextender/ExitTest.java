/*
 * Checks the Exit paths, each in a child JVM, because the app's exit ends its own process and
 * would otherwise end the test run. exit() starts JUnitCore on the nested Scenario class with the
 * scenario name in the exit.scenario property, writes its output to target/exit-<scenario>.log and
 * returns its exit code; the outer tests expect 0, then check the daemon's socket and the process
 * list. Scenario waits after the exit step and fails if the process is still alive when waitUntil
 * times out. The same property keeps App from adding its daemon-killing shutdown hook in the
 * child.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Exit ends the process, so each exit runs the app in a JVM of its own. */
public class ExitTest {
	/**
	 * The daemon's IPC socket; its absence after an exit shows the daemon removed it as it
	 * stopped.
	 */
	private static final File SOCKET = new File(nxAgent.nxIPCProto.NX_IPC_SERVER_ID);

	/** Runs one exit scenario in a JVM of its own; its exit code. */
	private static int exit(String scenario) throws Exception {
		// The child runs on the same Java binary and class path as this test run, with
		// Robolectric's logging setting passed on.
		Process app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
				"-Drobolectric.logging=" + System.getProperty("robolectric.logging"), "-Dexit.scenario=" + scenario,
				"org.junit.runner.JUnitCore", Scenario.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/exit-" + scenario + ".log")).start();
		return app.waitFor();
	}

	/** The daemon took STOP_SERVICE: it ended and removed its socket. */
	private static void assertTheDaemonStopped() throws Exception {
		assertFalse(SOCKET.exists());
		Process ps = new ProcessBuilder("ps").start();
		// Every row of the ps output is checked, so any still-listed daemon with " S " before its
		// name fails the test with that row.
		for (String row : new String(ps.getInputStream().readAllBytes()).split("\n")) {
			assertFalse(row, row.endsWith(" S " + App.DAEMON));
		}
	}

	@Test
	public void exitFromTheLoginPageStopsTheDaemonAndEndsTheProcess() throws Exception {
		assertEquals(0, exit("login"));
		assertTheDaemonStopped();
	}

	@Test
	public void exitWhileConnectingAsksFirstAndNoKeepsTheApp() throws Exception {
		assertEquals(0, exit("connecting"));
		assertTheDaemonStopped();
	}

	@Test
	public void theFatalPagesExitButtonEndsTheProcess() throws Exception {
		// without() kills the daemon and renames the folder away, so the app starts on the fatal
		// page; closing the resource renames it back even when the assertion fails.
		try (AutoCloseable away = App.without("/data/local/tmp")) {
			assertEquals(0, exit("fatal"));
		}
	}

	/** The app under Robolectric, exited as the scenario says; a run that doesn't exit fails. */
	@RunWith(RobolectricTestRunner.class)
	public static class Scenario {
		@Test
		public void exit() throws Throwable {
			nxactivity activity = App.start();
			switch (System.getProperty("exit.scenario")) {
			case "login":
				// From the login page, Exit ends the app with no warning dialog.
				shadowOf(activity).clickMenuItem(R.id.miexit);
				break;
			case "connecting":
				App.connect(activity, App.SERVER, "otp", "otp-pw", "CORP", 0);
				// Waiting for the token prompt puts the app in the middle of a login before Exit
				// is chosen.
				App.dialog(R.id.dlgpassword);
				shadowOf(activity).clickMenuItem(R.id.miexit);
				AlertDialog warning = warning();
				// Answering No closes the warning and leaves the login at its stage, as the next
				// assertion checks.
				warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				App.waitUntil(() -> !warning.isShowing());
				assertEquals(App.string(R.string.loginStage), App.text(activity, R.id.waittitle));
				shadowOf(activity).clickMenuItem(R.id.miexit);
				// This time Yes on the same warning ends the app.
				warning().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				break;
			case "fatal":
				assertEquals(App.string(R.string.serviceSyncError), App.text(activity, R.id.infodesc));
				App.action(activity);
				break;
			}
			// Keeps running the looper until the process ends; if it doesn't within waitUntil's
			// deadline, waitUntil fails with "timed out".
			App.waitUntil(() -> false);
			fail("the app did not exit");
		}

		private static AlertDialog warning() {
			// The latest alert can still be the password prompt, so this waits until the newest
			// alert carries the exit warning's message.
			App.waitUntil(() -> shadowOf((AlertDialog) App.dialog(0)).getMessage().toString().equals(App.string(R.string.exitwarning)));
			return (AlertDialog) App.dialog(0);
		}
	}
}
