/*
 * Drives the Near You page of the main screen under Robolectric. A simulated GPS fix near Clark
 * and Division fills the nearby-routes list, and the test then follows route 22 through its alert
 * button, its expanded stops, the save dialog into My Routes, and a font-size broadcast. The
 * second test denies fine location before start and checks that the app asks for that permission
 * and shows the waiting hint instead of the list. Each step waits on static state in
 * CTATrackerApplication or CTATracker before asserting, because loading runs in the background.
 */
package com.ralmetec.ctatrackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The routes near the user, against the stub at 23:50. */
@Config(qualifiers = "w411dp-h900dp")
public class ClosestRoutesTest extends AppTestBase {

	@Test
	public void nearbyRoutesShowTheirStopsTimesAlertsAndAddToMyRoutes() {
		CTATracker main = startMain();
		// The alerts must be in before the alert button on a route row is checked below; page 1 of
		// the pager is the Near You list.
		waitUntil("the alerts", () -> CTATrackerApplication.mAlertsLoaded);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// The shadow LocationManager hands this fix to the app's location listeners, and the
		// nearby list below is filled from it.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(41.9037);
		location.setLongitude(-87.6313);
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(location);

		ExpandableListView list = main.findViewById(R.id.closestroutes_list);
		// Four groups are expected: three routes about a hundredth of a mile away and the express
		// farther off. The idle then runs pending layout so the group rows exist as list children.
		waitUntil("the nearby routes", () -> list.getExpandableListAdapter().getGroupCount() == 4);
		shadowOf(Looper.getMainLooper()).idle();
		// texts() yields each row's texts in order, so every route contributes its name and then
		// its distance, with distances ascending.
		assertEquals("[36 Broadway, 0.01 mi, 22 Clark, 0.01 mi, Red Line, 0.01 mi, 143 Stockton/Michigan Express, 0.6 mi]",
				texts(list).toString());

		// A route with alerts has the alert button, which opens them.
		ImageButton alertButton = findButton((ViewGroup) list.getChildAt(1));
		// Child 1 is the 22 Clark group row, the second entry in the list above.
		alertButton.performClick();
		Intent alerts = shadowOf(main).getNextStartedActivity();
		assertEquals(AlertsActivity.class.getName(), alerts.getComponent().getClassName());
		// The alerts screen is started for route 22 through the shared route-id extra key.
		assertEquals("22", alerts.getStringExtra(CTATrackerApplication.INTENT_KEY_ROUTEID));

		// Expanded, the route's nearest stops each way get their times.
		list.expandGroup(1);
		// The wait ends only when the first refresh attempt is over and the row shows route 22's
		// 4m and 14m times.
		waitUntil("the stops' times", () -> !CTATracker.mClosestRoutesFirstRefreshAttempt
				&& texts(list).contains("4m  14m"));
		// With group 1 expanded, child 2 is its first stop row. Its first six texts are the stop,
		// its distance, the direction, and the first time.
		assertEquals("[Clark & Division, 0.01, Northbound, to, Northbound, 8m]",
				texts(list.getChildAt(2)).subList(0, 6).toString());

		// Position 2 is the same stop row by flat position; tapping it opens a dialog showing the
		// stop, its direction and the next time.
		list.performItemClick(list.getChildAt(2), 2, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Clark & Division\nto Northbound\n8m", shadowOf(dialog).getMessage().toString());
		// The positive button saves the stop. The check proceeds only once the list holds two
		// entries: the default group and this stop.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the saved stop", () -> CTATrackerApplication.mUserRoutes.size() == 2);
		UserRoute saved = CTATrackerApplication.mUserRoutes.get(1);
		// The name is the route, the direction's initial, and the stop name.
		assertEquals("22 Clark N: Clark & Division", saved.getUserRouteName());
		assertEquals(UserRoute.TYPE_BUS, saved.getType());
		assertEquals("Northbound", saved.getDirection().getDirectionName());
		assertEquals("1805", saved.getStop().getStopId());
		// The coordinates come from the stop feed.
		assertEquals(41903660, saved.getStop().getLatitude());
		// Both values differ from the simulated fix, so the stop's position is not copied from the
		// user's location.
		assertEquals(-87631430, saved.getStop().getLongitude());
		ExpandableListView myRoutes = main.findViewById(R.id.main_inner_userroutelist);
		// Group 0 of My Routes is collapsed until expanded, so the new row becomes a child only
		// after expanding and idling.
		myRoutes.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(myRoutes).contains("22 Clark N: Clark & Division"));

		// The font size the settings screen writes reaches this list too.
		main.getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("pref_key_fontsize", "Large").commit();
		// commit() writes the value before the broadcast goes out. setPackage limits the broadcast
		// to the app's own receivers.
		main.sendBroadcast(new Intent(CTATracker.BROADCAST_PREFERENCES_CHANGED).setPackage(main.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Large gives 22 px, against 18 px at the Medium size used elsewhere.
		assertEquals(22f, ((TextView) list.getChildAt(2).findViewById(R.id.stop)).getTextSize(), 0.01);
	}

	/**
	 * Returns the first ImageButton among the row's direct children. If there is none, the
	 * AssertionError fails the test with a readable message.
	 */
	private static ImageButton findButton(ViewGroup row) {
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof ImageButton)
				return (ImageButton) row.getChildAt(i);
		}
		throw new AssertionError("no alert button");
	}

	@Test
	public void withoutALocationTheEmptyViewShowsAndThePermissionIsAsked() {
		// The permission is denied before startMain, so the first location check at start already
		// fails and the app requests it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		CTATracker main = startMain();
		assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0]
				.equals(Manifest.permission.ACCESS_FINE_LOCATION));
		// With no fix, the empty view is shown in place of the nearby list.
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
		assertEquals("Waiting for your location…", ((TextView) main.findViewById(R.id.empty)).getText().toString());
	}
}
