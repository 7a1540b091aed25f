package com.dalvivik.netextender;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvivik.android.ncl.sysHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts the app as the launcher does and waits on it as a user would. */
final class App {
	static final String DAEMON = nxApp.SERVICE_FILENAME + nxApp.SERVICE_VERSION_SUFFIX;
	static final String SERVER = "vpn.example.com";
	static ActivityController<nxactivity> controller;
	static ServiceController<nxStatusService> statusService;

	static {
		// the test run ends as a device's power-off does: no daemon outlives it (an app that exits
		// itself, in ExitTest's JVMs, stops its daemon on its own)
		if (System.getProperty("exit.scenario") == null) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try { killDaemon(); } catch (Exception e) { }
		}));
	}

	/** Launches nxactivity on a device whose daemon isn't running, and waits out the startup. */
	static nxactivity start() throws Exception {
		nxactivity activity = launch();
		waitUntil(() -> nxactivity.manager.getPrevPage() != null);
		return activity;
	}

	/** Launches nxactivity, as the launcher does, on a freshly installed app whose daemon isn't running. */
	static nxactivity launch() throws Exception {
		stopDaemon();
		// a fresh install: the app's data folder, the daemon's saved profiles with it, is empty
		File[] installed = new File(nxApp.SERVICE_PATH).listFiles();
		for (File file : installed == null ? new File[0] : installed) file.delete();
		// a new process of the app: its static state as the class loader leaves it
		nxApp.bServiceReady = nxApp.fresh_connect = false;
		nxApp.current_engine_state = nxApp.current_engine_step = nxApp.current_engine_status = 0;
		Field listening = nxNetworkListener.class.getDeclaredField("mListening");
		listening.setAccessible(true);
		listening.set(nxApp.nx_netlistener, false);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// an earlier app's status service ends with its process
		if (statusService != null) statusService.destroy();
		statusService = null;
		controller = Robolectric.buildActivity(nxactivity.class, intent).setup();
		return controller.get();
	}

	/** Ends a daemon left by an earlier app, as a reboot would. */
	static void stopDaemon() {
		waitUntil(() -> {
			try {
				if (!sysHelper.isProcessRunning(DAEMON, new StringBuilder(), new StringBuilder())) return true;
				killDaemon();
			} catch (Exception e) { }
			return false;
		});
		new File(nxAgent.nxIPCProto.NX_IPC_SERVER_ID).delete();
	}

	static void killDaemon() throws Exception {
		new ProcessBuilder("pkill", "-x", DAEMON).start().waitFor();
	}

	/** Takes a device folder away, with no daemon left to hold it, until the result is closed. */
	static AutoCloseable without(String path) throws Exception {
		killDaemon();
		File folder = new File(path), away = new File(folder.getPath() + ".away");
		assertTrue(folder.renameTo(away));
		return () -> assertTrue(away.renameTo(folder));
	}

	/**
	 * Runs the main looper, as the device's UI thread would, and the services that the app starts
	 * and stops, as Android would, until the condition holds.
	 */
	static void waitUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
			Intent started = android.getNextStartedService();
			if (started != null && statusService == null) {
				statusService = Robolectric.buildService(nxStatusService.class, started).create().startCommand(0, 1);
			}
			if (android.getNextStoppedService() != null && statusService != null) {
				statusService.destroy();
				statusService = null;
			}
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) fail("timed out");
			try { Thread.sleep(50); } catch (InterruptedException e) { fail("interrupted"); }
		}
	}

	/** Types a profile into the login page, picks a save option and taps the action button. */
	static void connect(nxactivity activity, String server, String user, String password, String domain, int option) {
		((TextView) activity.findViewById(R.id.serverlist)).setText(server);
		((TextView) activity.findViewById(R.id.username)).setText(user);
		((TextView) activity.findViewById(R.id.password)).setText(password);
		((TextView) activity.findViewById(R.id.domainlist)).setText(domain);
		((Spinner) activity.findViewById(R.id.loginoptions)).setSelection(option);
		action(activity);
	}

	/** Waits until the page that holds the view is shown; returns each text that the view showed. */
	static List<String> watch(nxactivity activity, int id, int until) {
		List<String> seen = new ArrayList<String>();
		waitUntil(() -> {
			TextView view = (TextView) activity.findViewById(id);
			if (view != null && !seen.contains(view.getText().toString())) seen.add(view.getText().toString());
			return activity.findViewById(until) != null;
		});
		return seen;
	}

	/** Waits until the page that holds the view is shown. */
	static void waitForPage(nxactivity activity, int id) {
		waitUntil(() -> activity.findViewById(id) != null);
	}

	/** Connects with the profile and waits for the status page. */
	static void connected(nxactivity activity, String user, String password) {
		connect(activity, SERVER, user, password, "CORP", 0);
		waitForPage(activity, R.id.statusserver);
	}

	/** Taps Disconnect on the status page and waits for the login page. */
	static List<String> disconnected(nxactivity activity) {
		action(activity);
		return watch(activity, R.id.waitdesc, R.id.serverlist);
	}

	/** Waits for the dialog that holds the view, or for an alert dialog when the view is 0. */
	static Dialog dialog(int view) {
		Dialog[] dialog = new Dialog[1];
		waitUntil(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing()
				&& (view == 0 ? dialog[0] instanceof AlertDialog : dialog[0].findViewById(view) != null));
		return dialog[0];
	}

	/** Types into the dialog's fields (a view id, then its text, for each) and taps OK. */
	static Dialog answer(Object... fields) {
		Dialog dialog = dialog((Integer) fields[0]);
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		else dialog.findViewById(R.id.okbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Taps the page's action button: Connect, Disconnect, Reconnect or Exit. */
	static void action(nxactivity activity) {
		activity.findViewById(R.id.actionbtn).performClick();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(nxactivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
