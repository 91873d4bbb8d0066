package com.ralmetec.ctatrackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import com.ralmetec.ctatrackerpro.data.Alert;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the transit stub server (stubs/server), which it starts
 * once per test JVM with its clock fixed, so that the times are the same at any hour.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String CLOCK = System.getProperty("stub.clock", "2026-12-17T23:50");
	private static Process server;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@BeforeClass
	public static synchronized void startStubServer() throws Exception {
		if (server != null && server.isAlive())
			return;
		if (listening())
			throw new IllegalStateException("Port 443 is in use: stop the stub server first (bash scripts/start.sh stop)");
		String dir = System.getProperty("stub.dir");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
				"transitstub.TransitStubServer", System.getProperty("stub.data"), dir + "/server.p12", "443", CLOCK)
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long deadline = System.currentTimeMillis() + 30000;
		while (!listening()) {
			assertTrue("the stub server did not start: see target/stub/server.log",
					server.isAlive() && System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Robolectric ends each test with Application.onTerminate, which nulls these statics, and keeps
	 * the classes for the next test: give each test the statics of a new process.
	 */
	@Before
	public void newProcessStatics() {
		CTATrackerApplication.mUserRoutes = new LinkedList<UserRoute>();
		CTATrackerApplication.mUserRouteUnderCreation = new UserRoute();
		CTATrackerApplication.mUserRouteUnderCreationState = 0;
		CTATrackerApplication.mAlerts = new LinkedList<Alert>();
		CTATrackerApplication.mAlertsLoaded = false;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void finishActivities() {
		for (int i = started.size() - 1; i >= 0; i--) {
			ActivityController<?> controller = started.get(i);
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates, starts and resumes an activity, as Android would for this intent. */
	<T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return build(activityClass, intent).setup().get();
	}

	<T extends Activity> ActivityController<T> build(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		started.add(controller);
		return controller;
	}

	CTATracker startMain() {
		return start(CTATracker.class, null);
	}

	/** Starts the activity that the given one asked for last, with the intent it gave. */
	<T extends Activity> T startNext(Activity from, Class<T> expected) {
		return buildNext(from, expected).setup().get();
	}

	<T extends Activity> ActivityController<T> buildNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity was started from " + from, intent != null);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return build(expected, intent);
	}

	/** Hands each activity's result to the one that started it, from the last back to the first. */
	static void returnResults(Activity... chain) {
		for (int i = chain.length - 2; i >= 0; i--) {
			Activity callee = chain[i + 1];
			shadowOf(chain[i]).receiveResult(callee.getIntent(),
					shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		}
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the list row whose item reads as the text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(String.valueOf(list.getItemAtPosition(i)));
		return rows;
	}

	/** Saves a route as the chooser screens would, for tests that start with saved routes. */
	static void saveRoute(String name, int type, String routeId, String direction, String stopId, String stopName,
			int lat, int lon) {
		CTATrackerApplication.mDbHelper.create(name, type, routeId, direction, direction, stopId, stopName, lat, lon, -1);
	}

	/** The shown row under the view that holds a text view with this text. */
	static View row(ViewGroup parent, String text) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (texts(parent.getChildAt(i)).contains(text))
				return parent.getChildAt(i);
		}
		throw new AssertionError("no row " + text + " in " + texts(parent));
	}

	/** The texts of the shown text views under the view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
