/*
 * Robolectric tests that drive EventManager, LooperThread, EventSendTask and ReportSender against
 * a local HTTP server, reading the events table directly to check what was stored. Each test
 * resets the SDK singletons and the crash report file. Stores and sends run on the worker, so
 * tests drain it before asserting. The server records every POST body in order, so bodies.get(n)
 * is the n-th request.
 */
package com.synovan.sdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.synovan.sdk.errors.ExceptionHandler;
import com.synovan.sdk.errors.MediationError;
import com.synovan.sdk.model.ErrorState;
import com.synovan.sdk.utils.ReportSender;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
	private Context context;
	private HttpServer server;
	/**
	 * The server's handler thread writes these and the test thread reads them, hence the
	 * concurrent list and the volatile status, so a changed status reaches the next answer.
	 */
	private List<String> bodies = new CopyOnWriteArrayList<String>();
	private volatile int status = 200;

	@Before
	public void resetSdk() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Clearing the static instance fields makes the next getInstance build fresh objects, so
		// batch size, server URL and enabled state do not leak between tests.
		for(Class<?> type : new Class<?>[] {EventManager.class, LooperThread.class}) {
			field(type, "instance").set(null, null);
		}
		// A leftover report would be posted at startup and add an unexpected body to a test's
		// server.
		ExceptionHandler.getReportFile().delete();
	}

	@After
	public void stopServer() {
		if(server != null) {
			server.stop(0);
		}
		ExceptionHandler.getReportFile().delete();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Waits until the worker has run every task posted so far. */
	private static void drain() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		LooperThread.getInstance().post(done::countDown);
		assertTrue("worker did not finish", done.await(20, TimeUnit.SECONDS));
	}

	/** One column, or expression, of each row of events, in insert order. */
	private List<String> rows(String column) {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = new EventDatabase(context).getReadableDatabase();
		// column is pasted into the SQL so callers can pass an expression; getString turns
		// integers into text, e.g. status -1 into "-1".
		Cursor cursor = db.rawQuery("SELECT " + column + " FROM events ORDER BY rowid", null);
		while(cursor.moveToNext()) {
			rows.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return rows;
	}

	/** Starts a server on this machine that keeps each body and answers with status; returns its URL. */
	private String serve(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Length -1 sends headers with no body, so the client only sees the status.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		// Port 0 lets the system pick a free port, and the URL uses the port actually bound.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mediation/";
	}

	private static void logTwelve(EventManager manager, String... data) throws Exception {
		for(String provider : data) {
			manager.logEventTwelve(provider);
		}
		drain();
	}

	private List<String> sentProviders(int request) throws Exception {
		List<String> providers = new ArrayList<String>();
		JSONArray events = new JSONObject(bodies.get(request)).getJSONArray("events");
		for(int i = 0; i < events.length(); i++) {
			providers.add(events.getJSONObject(i).getString("provider"));
		}
		return providers;
	}

	@Test
	public void eachFullBatchIsStoredWithItsFields() throws Exception {
		long start = System.currentTimeMillis();
		EventManager manager = EventManager.getInstance(context);
		manager.setBatchSize(6);
		manager.logEventWithStatus("a", true);
		manager.logEventWithStatus("b", false);
		manager.logEventTwelve("c");
		manager.logEventThirteen("d");
		manager.logEventFourteen("e");
		drain();
		// With batch size 6, the first five events stay in memory, and the sixth writes all six
		// rows.
		assertEquals(Collections.emptyList(), rows("eventid"));

		manager.logEventSixteen("f");
		drain();
		// Each string is eventid, provider, sessiondepth, status: logEventWithStatus stores
		// eventid 4 with status 1 or 0, the others store their own number with -1.
		assertEquals(Arrays.asList("4 a 1 1", "4 b 1 0", "12 c 1 -1", "13 d 1 -1", "14 e 1 -1", "16 f 1 -1"),
				rows("eventid || ' ' || provider || ' ' || sessiondepth || ' ' || status"));
		for(String timestamp : rows("timestamp")) {
			assertTrue(Long.parseLong(timestamp) >= start);
		}
	}

	@Test
	public void eventsLoggedWhileDisabledAreDropped() throws Exception {
		EventManager manager = EventManager.getInstance(context);
		manager.setBatchSize(1);
		// An event logged while disabled is dropped, not kept until logging is enabled again.
		manager.setEnabled(false);
		manager.logEventTwelve("dropped");
		manager.setEnabled(true);
		logTwelve(manager, "kept");
		assertEquals(Arrays.asList("kept"), rows("provider"));
	}

	@Test
	public void eventsWaitInMemoryUntilTheDatabaseIsAttached() throws Exception {
		EventManager manager = EventManager.getInstanceNoContext();
		manager.setBatchSize(2);
		manager.logEventTwelve("a");
		manager.logEventThirteen("b");
		// Attaching the context does not write the batch logged before it; the next event, c,
		// writes all three.
		EventManager.getInstance(context);
		drain();
		assertEquals(Collections.emptyList(), rows("provider"));

		logTwelve(manager, "c");
		assertEquals(Arrays.asList("a", "b", "c"), rows("provider"));
	}

	@Test
	public void errorStateNamesTheErrorOnceSet() {
		ErrorState state = new ErrorState();
		assertTrue(state.isValid());
		MediationError error = new MediationError("no fill");
		state.setError(error);
		assertFalse(state.isValid());
		assertSame(error, state.getError());
		assertTrue(state.toString().contains("no fill"));
	}

	@Test
	public void maxEventsSendsStoredBatchesThenPendingOnes() throws Exception {
		EventManager manager = EventManager.getInstance(context);
		manager.setServerUrl(serve(0));
		manager.setBatchSize(2);
		// Batch size 2 and max 5: after the fifth event, a single POST carries all five in log
		// order and the table ends empty.
		manager.setMaxEvents(5);
		manager.logEventWithStatus("e1", true);
		logTwelve(manager, "e2", "e3", "e4", "e5");

		assertEquals(1, bodies.size());
		JSONObject body = new JSONObject(bodies.get(0));
		assertTrue(body.getJSONObject("clientInfo").has("model"));
		assertEquals(Arrays.asList("e1", "e2", "e3", "e4", "e5"), sentProviders(0));
		// status is sent as a boolean only for events logged with one; the others have no key.
		assertTrue(body.getJSONArray("events").getJSONObject(0).getBoolean("status"));
		assertFalse(body.getJSONArray("events").getJSONObject(1).has("status"));
		assertEquals(Collections.emptyList(), rows("provider"));
	}

	@Test
	public void startupSendsStoredRowsWithTheDeviceInfo() throws Exception {
		new EventInsertTask(new EventDatabase(context), new ArrayList<EventRecord>(Arrays.asList(new EventRecord(12, "stored", 1L, 1)))).run();
		// The URL is set on the context-less instance first, so the startup send already goes to
		// this server.
		EventManager.getInstanceNoContext().setServerUrl(serve(0));
		EventManager.getInstance(context);
		drain();

		assertEquals(context.getPackageName(), new JSONObject(bodies.get(0)).getJSONObject("clientInfo").getString("packageName"));
		assertEquals(Arrays.asList("stored"), sentProviders(0));
		assertEquals(Collections.emptyList(), rows("provider"));
	}

	@Test
	public void failedSendsKeepEveryEventForTheNextOne() throws Exception {
		EventManager manager = EventManager.getInstance(context);
		manager.setBatchSize(2);
		manager.setMaxEvents(3);
		// Nothing listens on port 1, so postJson returns -1; next the server answers 500. Both
		// failures put the new events back behind the old ones, so six rows remain.
		manager.setServerUrl("http://127.0.0.1:1/mediation/");
		logTwelve(manager, "a", "b", "c");
		status = 500;
		manager.setServerUrl(serve(0));
		logTwelve(manager, "d", "e", "f");
		assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), rows("provider"));

		status = 200;
		logTwelve(manager, "g", "h", "i");
		// Index 1 because the 500 request was recorded as body 0; the successful send carries all
		// nine, oldest first.
		assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i"), sentProviders(1));
		assertEquals(Collections.emptyList(), rows("provider"));
	}

	@Test
	public void aTaskThatThrowsOnTheWorkerSavesACrashReport() throws Exception {
		LooperThread looper = LooperThread.getInstance();
		// The exception ends the worker thread, and its uncaught handler runs on that thread
		// before it dies, so joining it guarantees the report has been written.
		looper.post(() -> {
			throw new IllegalStateException("task failed on purpose");
		});
		((Thread) field(LooperThread.class, "worker").get(looper)).join(20000);

		String report = new String(Files.readAllBytes(ExceptionHandler.getReportFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(report.contains("IllegalStateException: task failed on purpose"));
	}

	@Test
	public void startupSendsTheSavedCrashReportAndDeletesIt() throws Exception {
		// The hosts file given to the tests' JVM maps the server's constant address to this machine.
		serve(80);
		File report = ExceptionHandler.getReportFile();
		// A report present before getInstance is posted at startup, here to this test's server on
		// port 80.
		Files.write(report.toPath(), "saved trace".getBytes(StandardCharsets.UTF_8));
		EventManager.getInstanceNoContext();
		EventManager.getInstance(context);
		drain();

		JSONObject body = new JSONObject(bodies.get(0));
		assertEquals("saved trace", body.getString("crashReport"));
		assertEquals(context.getPackageName(), body.getJSONObject("clientInfo").getString("packageName"));
		assertFalse(report.exists());

		Files.write(report.toPath(), "saved trace".getBytes(StandardCharsets.UTF_8));
		status = 500;
		// Run on the test thread: with a 500 answer the report is kept for a later try.
		new ReportSender(context).run();
		assertTrue(report.exists());
	}
}
