/*
 * Simulates losing Wi-Fi by sending the app a CONNECTIVITY_ACTION broadcast that reports no
 * connectivity and a disconnected Wi-Fi network. One test drops the network on the status page,
 * the other part-way through a connection; both wait for the login page and then for
 * nxApp.current_engine_state to fall back to 0.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** The device's network going away while a connection is under way or up. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private static void loseTheNetwork() {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	@Test
	public void losingTheNetworkWhileConnectedDisconnectsWithoutLoggingOut() throws Throwable {
		nxactivity activity = App.start();
		App.connected(activity, "alice", "alice-pw");
		loseTheNetwork();
		List<String> stages = App.watch(activity, R.id.waitdesc, R.id.serverlist);
		// The stages must include releasing the tunnel but not logging out, which is the
		// difference from a Disconnect tap.
		assertTrue(stages.toString(), stages.contains(App.string(R.string.releaseTunnelInfo) + App.string(R.string.waitingInfoSuffix)));
		assertFalse(stages.toString(), stages.contains(App.string(R.string.logoutInfo) + App.string(R.string.waitingInfoSuffix)));
		// The engine state going back to 0 checks that the engine stopped too, not only that the
		// page changed.
		App.waitUntil(() -> nxApp.current_engine_state == 0);
	}

	@Test
	public void losingTheNetworkWhileConnectingDisconnectsAndReturnsToLogin() throws Throwable {
		nxactivity activity = App.start();
		App.connect(activity, App.SERVER, "alice", "alice-pw", "CORP", 0);
		// Waiting for this stage makes the network drop arrive while the connection is still being
		// made.
		String tunnel = App.string(R.string.initPTYInfo) + App.string(R.string.waitingInfoSuffix);
		App.waitUntil(() -> activity.findViewById(R.id.waitdesc) != null && App.text(activity, R.id.waitdesc).equals(tunnel));
		loseTheNetwork();
		App.waitForPage(activity, R.id.serverlist);
		App.waitUntil(() -> nxApp.current_engine_state == 0);
	}
}
