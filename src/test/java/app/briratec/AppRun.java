/*
 * Starts I7C_mainV2 under Robolectric against a StubServer and gives tests ways to let
 * asynchronous work finish. launch calls server() first, so every started activity talks to that
 * server. waitFor and settle alternate real sleeps with idling the main looper, because replies
 * arrive only as real time passes and are then delivered on that looper. waitFor also advances the
 * looper clock so that delayed posts run. The other helpers toggle connectivity, test visibility
 * and save a screenshot.
 */
package app.briratec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.briratec.v2.services.DataProviderV2;
import stub.StubServer;

/**
 * Runs I7C_mainV2 under Robolectric against the stand-in server, as the tests and the Start example do.
 */
public final class AppRun {

	/**
	 * Static, so one server lives for the whole class loader and is reused by every test that runs
	 * in it.
	 */
	private static StubServer server;

	private AppRun() {
	}

	/**
	 * The stand-in server, started once; it points the app's settings at itself. Each Robolectric
	 * sandbox (one per graphics mode) has its own AppRun and server, so each call points them again.
	 */
	public static synchronized StubServer server() {
		// Synchronized so two callers cannot start two servers.
		if (server == null) {
			server = StubServer.start();
		}
		server.point();
		return server;
	}

	/** Starts the app past its splash; firstRun false marks the first start as done already. */
	public static I7C_mainV2 start(boolean firstRun) {
		return startController(firstRun).get();
	}

	/** As start, giving the controller, for a test that hands the activity a new intent. */
	public static ActivityController<I7C_mainV2> startController(boolean firstRun) {
		ActivityController<I7C_mainV2> controller = launch(firstRun);
		// Three seconds of looper time run the delayed tasks queued at start-up, including those
		// timed by the splash.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return controller;
	}

	/** As startController, left in its splash. */
	public static ActivityController<I7C_mainV2> launch(boolean firstRun) {
		server();
		if (!firstRun) {
			// Written before the activity is built, so the first-start check already reads false.
			// With firstRun true the flag is left as it is, not cleared.
			RuntimeEnvironment.getApplication().getSharedPreferences(DataProviderV2.PREFS_FIRST_TIME_APP, Context.MODE_PRIVATE)
					.edit().putBoolean(DataProviderV2.PREF_IS_FIRST_TIME, false).commit();
		}
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(I7C_mainV2.class).setup();
	}

	/** Takes the network away, or gives it back, as the connectivity manager reports it. */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper, letting requests finish, until the condition holds (10 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is real wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// The real sleep lets outside work progress, and the looper advance afterwards
				// runs messages posted with delays.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Lets pending requests finish and the UI settle. */
	public static void settle() {
		// About 25 x 20 ms, or 0.5 s, of real time, idling the looper between sleeps but never
		// advancing its clock, so delayed posts do not run.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** True when the view is attached and shown on screen. */
	public static boolean shown(View v) {
		return v != null && v.isShown();
	}

	/** Saves what the window shows as target/NAME.png. */
	public static File screenshot(I7C_mainV2 activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// The window must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		File f = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
