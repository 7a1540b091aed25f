/*
 * Stand-in for the device's home screen, the host here being Robolectric: starts the app as a tap
 * on its icon does (nxApp as the application, nxactivity launched with MAIN and LAUNCHER), prints
 * each screen that it shows until it settles on a page with the action button, then ends the
 * process as Android does when it reclaims an app. The VPN service daemon is a process of its own
 * and keeps running.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivik.netextender.R;
import com.dalvivik.netextender.nxactivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		// start() ends the process itself; reaching here means the start failed
		for (Failure failure : JUnitCore.runClasses(Launcher.class).getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(1);
	}

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		nxactivity activity = Robolectric.buildActivity(nxactivity.class, intent).setup().get();
		View action = activity.findViewById(R.id.actionbtn);
		String shown = "";
		long settled = 0, deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder screen = new StringBuilder();
			screenText(activity.findViewById(R.id.pagemanager), screen);
			if (action.getVisibility() == View.VISIBLE) screen.append('[').append(((TextView) action).getText()).append("]\n");
			if (!screen.toString().equals(shown)) {
				System.out.println("----\n" + screen);
				shown = screen.toString();
				settled = System.currentTimeMillis();
			}
			else if (action.getVisibility() == View.VISIBLE && System.currentTimeMillis() - settled > 1500) {
				break;
			}
			Thread.sleep(100);
		}
		System.out.flush();
		Runtime.getRuntime().halt(0);
	}

	/** Appends the text of each visible view, passwords masked, in layout order. */
	private static void screenText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			TextView text = (TextView) view;
			boolean hidden = text.getTransformationMethod() instanceof PasswordTransformationMethod;
			out.append(hidden ? text.getText().toString().replaceAll(".", "*") : text.getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				screenText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
