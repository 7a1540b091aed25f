/*
 * Runs shell commands, including ones needing root, and checks whether root is available; root
 * commands start "su" and write the command lines and "exit" to its standard input.
 * isProcessRunning scans "ps" output columns to find a live process.
 */
package com.dalvivik.android.ncl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class sysHelper {
	
	private static final String LOG_TAG = "sysHelper";

	/**
	 * Every file is changed in one su session with one chmod line each; the call blocks until the
	 * shell exits, and its exit status is not checked.
	 */
	public static void chmodBin(String[] filenames, String privilege) throws Exception {
		Process process;
		DataOutputStream os;

		process = Runtime.getRuntime().exec("su");
		os = new DataOutputStream(process.getOutputStream());

		for (String tmpFilename : filenames) {
			os.writeBytes("chmod " + privilege + " " + tmpFilename + "\n");
		}
		os.writeBytes("exit\n");
		os.flush(); os.close();
		
		process.waitFor();
	}

	// Helper function to return i-th item in a string separated by space
	private static String getTokenInString(String matchLine, int tokenNumber) {
		StringTokenizer st = new StringTokenizer(matchLine, " \t");
		if (st.countTokens() > tokenNumber) {
			for (int n=tokenNumber; n > 0; --n) {
				st.nextToken();
			}
			return st.nextToken();
		} else {
			return null;
		}
	}
	
	/**
	 * Stops at the first ps line that contains the text and whose eighth column is not the zombie
	 * state Z. pid and realProcess are cleared and given the second and ninth columns, and stay
	 * untouched when nothing matches.
	 */
	public static boolean isProcessRunning(String process, StringBuilder pid, StringBuilder realProcess) throws Exception {
		Process procShell = Runtime.getRuntime().exec("ps");

		boolean isRunning = false;
		BufferedReader in = new BufferedReader(new InputStreamReader(procShell.getInputStream()), 8192);
		String l;
		while((l = in.readLine()) != null ) {
			if (l.contains(process)) {
				if (getTokenInString(l, 7).compareToIgnoreCase("Z") != 0) {
					pid.delete(0, pid.length()); pid.append(getTokenInString(l, 1));
					realProcess.delete(0, realProcess.length()); realProcess.append(getTokenInString(l, 8));
					isRunning = true; break;
				}
			}
		}

		in.close();
		procShell.waitFor();

		if (isRunning)
			Log.d(LOG_TAG, "isProcessRunning(" + process + "): yes, " + pid + ", " + realProcess);
		else
			Log.d(LOG_TAG, "isProcessRunning(" + process + "): no");
		return isRunning;
	}
	
	/**
	 * True only when su starts and exits with status 0; any exception, including su being absent,
	 * counts as not rooted.
	 */
	public static boolean hasRootPermission() {
		boolean rooted = true;

		Process process = null;
		DataOutputStream os = null;

		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();

			// The exitValue should be 0 if rooted.
			process.waitFor();
			Log.d(LOG_TAG, "Check Root Permission: Exit-Value ==> " + process.exitValue());
			if (process.exitValue() != 0) {
				rooted = false;
			}

		} catch (Exception e) {
			Log.d(LOG_TAG, "Check Root Permission: " + e.getMessage());
			rooted = false;
		} finally {
			try {
				if (os != null) {
					os.close();
					process.destroy();
				}
			} catch (Exception e) { }
		}
		return rooted;
	}

	/**
	 * The result only tells whether su was started and given the command, not the command's own
	 * exit status. When not synchronous, the call neither waits for nor destroys the process.
	 */
	public static boolean runRootCommand(String command, boolean synchronous) {
		Log.d(LOG_TAG, "Running Root Command: " + command);

		Process process = null;
		DataOutputStream os = null;
		boolean result = true;

		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			if (synchronous) {
				process.waitFor();
			}

		} catch (Exception e) {
			result = false;
			Log.d(LOG_TAG, "Run Root Command: Unexpected error - " + e.getMessage());
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (synchronous) process.destroy();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static boolean runCommand(String command, boolean synchronous) {
		Log.d(LOG_TAG, "Running Command: " + command);

		Process process = null;
		boolean result = true;

		try {
			// Runtime.exec splits the string on whitespace and runs it without a shell, so pipes,
			// redirection and quoting are not interpreted.
			process = Runtime.getRuntime().exec(command);
			if (synchronous) {
				process.waitFor();
			}
		} catch (Exception e) {
			result = false;
			Log.d(LOG_TAG, "Run Command: Unexpected error - " + e.getMessage());
		} finally {
			try {
				if (synchronous) process.destroy();
			} catch (Exception e) {
			}
		}
		return result;
	}
}
