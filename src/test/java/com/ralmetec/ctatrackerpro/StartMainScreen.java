/*
 * Seeds two saved routes through the application's database helper, grants fine location and sets
 * a last-known GPS fix, and only then builds the launcher activity, so that its setup already sees
 * them. It then runs the main looper until the first data has arrived, and reads the finished
 * screen back through the activity's views and window.
 */
package com.ralmetec.ctatrackerpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command (scripts/start.sh) runs this against the stub server
 * that it started. It starts the application and the launcher as Android would, with the device
 * near Clark & Division and two saved routes, waits for the first data, prints the main screen's
 * texts and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartMainScreen {

	@Test
	public void start() throws Exception {
		CTATrackerApplication.mDbHelper.create("22 Clark N @Clark & Division", UserRoute.TYPE_BUS, "22", "Northbound",
				"Northbound", "1805", "Clark & Division", 41903660, -87631430, -1);
		CTATrackerApplication.mDbHelper.create("Red Line H @Chicago/State", UserRoute.TYPE_TRAIN, "Red", "", "Howard",
				"30173", "Chicago/State", 41896680, -87628180, -1);
		CTATrackerApplication.addExpandedMyRoutesGroupToPrefs(0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(41.9037);
		location.setLongitude(-87.6313);
		location.setTime(System.currentTimeMillis());
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		CTATracker main = Robolectric.buildActivity(CTATracker.class).setup().get();
		ExpandableListView closest = main.findViewById(R.id.closestroutes_list);
		// Waits at most 30 seconds. On timeout the run does not fail: it goes on and prints and
		// draws whatever the screen shows by then.
		long deadline = System.currentTimeMillis() + 30000;
		// The loop ends only when all three hold: the first refresh attempt is over, the nearby
		// list has at least one group, and the alerts are loaded.
		while ((CTATracker.mFirstRefreshAttempt || closest.getExpandableListAdapter().getGroupCount() == 0
				|| !CTATrackerApplication.mAlertsLoaded) && System.currentTimeMillis() < deadline) {
			// idle() runs the tasks posted to the main thread, such as results handed back from
			// background work. The sleep gives those background threads time to finish between
			// passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more pass runs whatever was posted after the last check, so the texts and the
		// picture include it.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = main.getWindow().getDecorView();
		System.out.println("== " + main.getTitle() + " | " + main.getActionBar().getSubtitle());
		System.out.println("== My Routes: " + AppTestBase.texts(main.findViewById(R.id.main_inner_userroutelist)) + " " + AppTestBase.texts(main.findViewById(R.id.main_footer_last)));
		System.out.println("== Near You: " + AppTestBase.texts(closest));
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must exist there, or
		// the stream's constructor throws and the run ends without a picture.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot: target/main-screen.png");
	}
}
