/*
 * Logs an exception that ends a thread and writes its stack trace to a fixed file in the temp
 * directory. ReportSender reads the same path through getReportFile and deletes the file once it
 * has been sent.
 */
package com.synovan.sdk.errors;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Catches what a task throws on the SDK's worker thread, so the host app goes on, and saves the
 * stack trace as the crash report that ReportSender sends at the next startup.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExceptionHandler";

	/**
	 * java.io.tmpdir is the app's cache directory on Android, so the report outlives a restart.
	 */
	public static File getReportFile() {
		return new File(System.getProperty("java.io.tmpdir"), "synovan_crash_report.txt");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception on " + thread.getName(), ex);
		// FileWriter truncates the file, so only the latest crash is kept; if the write fails, the
		// trace exists only in the log.
		try (PrintWriter writer = new PrintWriter(new FileWriter(getReportFile()))) {
			ex.printStackTrace(writer);
		} catch (IOException e) {
			Log.e(TAG, "crash report not saved", e);
		}
	}
}
