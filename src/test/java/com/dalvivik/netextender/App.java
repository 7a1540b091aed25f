package com.dalvivik.netextender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Test helper: starts the app as the launcher does and waits on it as a user would. */
final class App {

	/** Launches nxactivity and waits until the startup leaves the first wait page. */
	static nxactivity start() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		nxactivity activity = Robolectric.buildActivity(nxactivity.class, intent).setup().get();
		waitUntil(() -> nxactivity.manager.getPrevPage() != null);
		return activity;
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
