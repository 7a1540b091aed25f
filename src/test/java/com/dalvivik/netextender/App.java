package com.dalvivik.netextender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalvivik.android.ncl.sysHelper;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Test helper: starts the app as the launcher does and waits on it as a user would. */
final class App {
	static final String DAEMON = nxApp.SERVICE_FILENAME + nxApp.SERVICE_VERSION_SUFFIX;

	static {
		// the test run ends as a device's power-off does: no daemon outlives it
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try { new ProcessBuilder("pkill", "-x", DAEMON).start().waitFor(); } catch (Exception e) { }
		}));
	}

	/** Launches nxactivity on a device whose daemon isn't running, and waits out the startup. */
	static nxactivity start() {
		stopDaemon();
		// a new process of the app: its static state as the class loader leaves it
		nxApp.bServiceReady = nxApp.fresh_connect = false;
		nxApp.current_engine_state = nxApp.current_engine_step = nxApp.current_engine_status = 0;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		nxactivity activity = Robolectric.buildActivity(nxactivity.class, intent).setup().get();
		waitUntil(() -> nxactivity.manager.getPrevPage() != null);
		return activity;
	}

	/** Ends a daemon left by an earlier app, as a reboot would. */
	static void stopDaemon() {
		waitUntil(() -> {
			try {
				if (!sysHelper.isProcessRunning(DAEMON, new StringBuilder(), new StringBuilder())) return true;
				new ProcessBuilder("pkill", "-x", DAEMON).start().waitFor();
			} catch (Exception e) { }
			return false;
		});
		new File(nxAgent.nxIPCProto.NX_IPC_SERVER_ID).delete();
	}

	/** Runs the main looper, as the device's UI thread would, until the condition holds. */
	static void waitUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) fail("timed out");
			try { Thread.sleep(50); } catch (InterruptedException e) { fail("interrupted"); }
		}
	}

	static String text(nxactivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
