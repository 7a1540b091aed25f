package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalvivik.netextender.profile.profileManager;
import com.dalvivik.netextender.settings.preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void launcherOpensTheWaitPageAndTheMenuOpensProfilesAndPreferences() throws Throwable {
		nxactivity activity = App.launch();
		assertEquals(activity.getString(R.string.wait), App.text(activity, R.id.waittitle));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.actionbtn).getVisibility());
		App.waitUntil(() -> nxactivity.manager.getPrevPage() != null);

		shadowOf(activity).clickMenuItem(R.id.miprofiles);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(profileManager.class.getName(), intent.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(profileManager.class, intent).setup().get().getListAdapter());

		shadowOf(activity).clickMenuItem(R.id.mipref);
		intent = shadowOf(activity).getNextStartedActivity();
		preferences prefs = Robolectric.buildActivity(preferences.class, intent).setup().get();
		assertNotNull(prefs.findPreference(preferences.PROXY_PREFERENCE_ID));
	}
}
