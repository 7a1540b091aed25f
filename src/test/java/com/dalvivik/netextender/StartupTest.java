/*
 * Robolectric tests of the app's startup and of reading daemon replies. A normal start must deploy
 * the daemon, helper and option files, leave the daemon running and show the connect button. A
 * second sync thread must reuse the running daemon. A start with the service path or the local
 * temp directory taken away must show an error with an exit button. The last test feeds
 * ipcClient.ipcMsg two replies over an in-memory stream that returns at most ten bytes per read.
 */
package com.dalvivik.netextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivik.android.ncl.ipcClient;
import com.dalvivik.android.ncl.sysHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * The service file name with the version suffix appended. Its modification time shows whether
	 * a later start copied the daemon again.
	 */
	private static final File DEPLOYED = new File(nxApp.ON_DEVICE_SERVICE_FILENAME + nxApp.SERVICE_VERSION_SUFFIX);

	@Test
	public void startupDeploysAndStartsTheDaemonAndShowsTheLoginPage() throws Throwable {
		nxactivity activity = App.start();
		assertEquals(activity.getString(R.string.connect), App.text(activity, R.id.actionbtn));
		assertTrue(DEPLOYED.canExecute());
		assertTrue(new File(nxApp.ON_DEVICE_HELPER_FILENAME).canExecute());
		assertTrue(new File(nxApp.ON_DEVICE_OPTION_FILENAME).exists());
		// isProcessRunning fills the two builders with the process id and name; both are discarded
		// here.
		assertTrue(sysHelper.isProcessRunning(App.DAEMON, new StringBuilder(), new StringBuilder()));
		assertTrue(nxApp.bServiceReady);
	}

	@Test
	public void aSecondStartUsesTheRunningDaemonWithoutDeployingItAgain() throws Throwable {
		App.start();
		StringBuilder pid = new StringBuilder(), samePid = new StringBuilder(), name = new StringBuilder();
		sysHelper.isProcessRunning(App.DAEMON, pid, name);
		long deployed = DEPLOYED.lastModified();

		// the app's startup once more, as a new process of the app runs it
		nxApp app = (nxApp) RuntimeEnvironment.getApplication();
		// serviceSyncThread is an inner class, so it is built on the application instance.
		nxApp.serviceSyncThread sync = app.new serviceSyncThread();
		sync.start();
		sync.releaseHoldingThread();
		// Two log lines starting with "start to listen" mark that both the first startup and this
		// second sync reached that point.
		App.waitUntil(() -> ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("start to listen")).count() == 2);
		sysHelper.isProcessRunning(App.DAEMON, samePid, name);
		sync.stopThread();
		assertEquals(pid.toString(), samePid.toString());
		// The same pid and an unchanged modification time show the daemon was neither restarted
		// nor redeployed.
		assertEquals(deployed, DEPLOYED.lastModified());
	}

	@Test
	public void aDaemonThatCannotBeDeployedShowsTheStartError() throws Throwable {
		// The AutoCloseable from App.without is closed when the block ends, whether or not the
		// assertions pass.
		try (AutoCloseable away = App.without(nxApp.SERVICE_PATH)) {
			nxactivity activity = App.start();
			assertEquals(activity.getString(R.string.error), App.text(activity, R.id.infotitle));
			assertTrue(App.text(activity, R.id.infodesc).startsWith(activity.getString(R.string.serviceStartError)));
			assertEquals(activity.getString(R.string.exit), App.text(activity, R.id.actionbtn));
		}
	}

	@Test
	public void aDaemonThatCannotBeReachedShowsTheSyncError() throws Throwable {
		try (AutoCloseable away = App.without("/data/local/tmp")) {
			nxactivity activity = App.start();
			assertEquals(activity.getString(R.string.serviceSyncError), App.text(activity, R.id.infodesc));
			assertEquals(activity.getString(R.string.exit), App.text(activity, R.id.actionbtn));
			assertFalse(nxApp.bServiceReady);
		}
	}

	/**
	 * JUnit runs a timed test on its own thread and interrupts it at the limit, and the read
	 * override turns that interrupt into a failure rather than an endless read loop.
	 */
	@Test(timeout = 20000)
	public void repliesAreReadHoweverTheyArriveInPiecesAndOneToAnotherRequestIsPassedWhole() throws Throwable {
		ipcClient.ipcMsg request = new ipcClient().new ipcMsg();
		request.msg = nxAgent.nxIPCProto.Message.NX_IPC_MSG_QUERY_ENGINE_STATUS;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		request.writeToStream(sent);
		// The stamp is the int at byte offset 16, the fifth 4-byte field, which is the same slot
		// reply() fills with the stamp.
		int stamp = ipcClient.byteArrayToInt(sent.toByteArray(), 16);
		// a reply to another request, then this one's, as the socket hands them on: 10 bytes at most a read
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		// This reply carries the same stamp, so only its message type tells it apart from the
		// answer to this request.
		reply(replies, nxAgent.nxIPCProto.Message.NX_IPC_MSG_QUERY_SESSION_INFO, stamp, "theirs");
		reply(replies, request.msg, stamp, "mine");
		InputStream socket = new ByteArrayInputStream(replies.toByteArray()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				if (Thread.interrupted()) throw new IllegalStateException("still reading at the time limit");
				// Each reply is six 4-byte ints followed by its content. "theirs" makes 30 bytes,
				// arriving as 10, 10 and 10; "mine" makes 28, arriving as 10, 10 and 8.
				return super.read(b, off, Math.min(len, 10));
			}
		};
		// The first call consumes the other request's reply and returns false, and the second
		// returns true with this request's content.
		assertFalse(request.readFromStream(socket, true));
		assertTrue(request.readFromStream(socket, true));
		assertEquals("mine", new String(request.content));
	}

	private static void reply(ByteArrayOutputStream out, nxAgent.nxIPCProto.Message msg, int stamp, String content) throws IOException {
		// Header fields in order: 1, message number, 1, 0, stamp, content length. Each is written
		// by intToByteArray before the content bytes; length() equals the byte count for the ASCII
		// content used here.
		for (int field : new int[] {1, msg.msgNum(), 1, 0, stamp, content.length()}) out.write(ipcClient.intToByteArray(field));
		out.write(content.getBytes());
	}
}
