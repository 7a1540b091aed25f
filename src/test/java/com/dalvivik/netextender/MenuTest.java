/*
 * Tests the main menu's Export log and About items on an app started through App.start. exportLog
 * clears Robolectric's recorded toasts, clicks Export log and waits for a toast, so each call
 * returns only the text its own click produced. The About test reads the alert's title and message
 * and checks that OK dismisses it.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Export log and About, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private static String exportLog(nxactivity activity) {
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.milog);
		App.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void exportLogCopiesTheDeviceLogIntoNxlogAndSaysWhereOrThatItFailed() throws Throwable {
		nxactivity activity = App.start();
		// The success toast is the success text, a space and this file's path in the external
		// storage root.
		File exported = new File(Environment.getExternalStorageDirectory(), "nxlog.txt");
		assertEquals(App.string(R.string.logexportsuccess) + " " + exported.getPath(), exportLog(activity));
		assertTrue(new String(Files.readAllBytes(exported.toPath())).contains("start to listen the service status update."));

		// Taking the execute bit off stubs/bin/logcat makes the export fail; the finally block
		// restores it even when the assertion fails.
		File logcat = new File("stubs/bin/logcat");
		assertTrue(logcat.setExecutable(false, false));
		try {
			assertEquals(App.string(R.string.logexportfail), exportLog(activity));
		}
		finally {
			logcat.setExecutable(true, false);
		}
	}

	@Test
	public void aboutShowsTheNameTheVersionAndTheCopyright() throws Throwable {
		nxactivity activity = App.start();
		shadowOf(activity).clickMenuItem(R.id.miabout);
		AlertDialog about = (AlertDialog) App.dialog(0);
		assertEquals(App.string(R.string.app_name) + " 5.5.24", shadowOf(about).getTitle().toString());
		assertEquals(App.string(R.string.copyright), shadowOf(about).getMessage().toString());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that is already true runs the main looper just once, so the dismissal is
		// processed before the check.
		App.waitUntil(() -> true);
		assertFalse(about.isShowing());
	}
}
