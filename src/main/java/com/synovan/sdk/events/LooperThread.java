/*
 * Runs posted tasks one at a time, in posting order, on a single background HandlerThread reached
 * through a lazy singleton. The outer class is never started itself; only the inner worker runs.
 */
package com.synovan.sdk.events;

import android.os.Handler;
import android.os.HandlerThread;

import com.synovan.sdk.errors.ExceptionHandler;

class LooperThread extends Thread {

	private HandlerWorker worker;
	private static LooperThread instance;

	public static synchronized LooperThread getInstance() {
		if(instance == null) {
			instance = new LooperThread();
		}
		return instance;
	}

	private LooperThread() {
		// start() must come before initHandler(), because getLooper() waits for a started thread's
		// looper and returns null on one not yet started.
		worker = new HandlerWorker(this.getClass().getSimpleName());
		worker.start();
		worker.initHandler();
	}

	public synchronized void post(Runnable task) {
		if(worker == null) {
			return;
		}

		Handler h = worker.getHandler();
		if(h != null) {
			h.post(task);
		}
	}
	
	private class HandlerWorker extends HandlerThread {

		private Handler handler;

		public HandlerWorker(String name) {
			super(name);
            // Uncaught exceptions thrown by posted tasks go to ExceptionHandler.
            this.setUncaughtExceptionHandler(new ExceptionHandler());
		}

		public void initHandler() {
			handler = new Handler(this.getLooper());
		}

		public Handler getHandler() {
			return handler;
		}
	}
}
