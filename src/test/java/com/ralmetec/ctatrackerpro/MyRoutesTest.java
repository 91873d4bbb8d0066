/*
 * Runs My Routes end to end on the main screen. Each test starts from four saved routes (two buses
 * and two trains) under the default group, which is expanded through preferences. The tests then
 * check live times and alert icons, and the route dialog's edit and delete paths through the
 * route, direction, stop and name screens. They also check the bus map's markers and the end of
 * its fetch thread, and the all-alerts and per-route alerts screens. Steps that depend on
 * background loading wait on static flags or visible views before asserting.
 */
package com.ralmetec.ctatrackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralmetec.ctatrackerpro.map.MapsActivity;
import com.ralmetec.widget.HighlightedArrayAdapter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * My Routes on the main screen: live times, the route dialog, alerts, the bus map and the
 * temperature, against the stub at 23:50.
 */
@Config(qualifiers = "w411dp-h900dp")
public class MyRoutesTest extends AppTestBase {

	/**
	 * After the default group, the four saves sit at list indices 1 to 4 in this order. Expanding
	 * group 0 before start makes them visible rows.
	 */
	private CTATracker startWithRoutes() {
		saveRoute("22 at Armitage", UserRoute.TYPE_BUS, "22", "Northbound", "1809", "Clark & Armitage", 41918220, -87636790);
		saveRoute("Red at Chicago", UserRoute.TYPE_TRAIN, "Red", "Howard", "30173", "Chicago/State", 41896680, -87628180);
		saveRoute("143 express", UserRoute.TYPE_BUS, "143", "Northbound", "14303", "Michigan & Chicago", 41896800, -87624330);
		saveRoute("Blue at LaSalle", UserRoute.TYPE_TRAIN, "Blue", "O'Hare", "30375", "LaSalle", 41875680, -87631840);
		CTATrackerApplication.addExpandedMyRoutesGroupToPrefs(0);
		return startMain();
	}

	private static ExpandableListView myRoutes(CTATracker main) {
		return main.findViewById(R.id.main_inner_userroutelist);
	}

	@Test
	public void liveTimesTemperatureAndAlertIconsShow() {
		CTATracker main = startWithRoutes();
		ExpandableListView list = myRoutes(main);
		// The wait needs the first-refresh flag cleared and route 22's times in place. "6m  16m  "
		// is the times text, trailing spaces included.
		waitUntil("the first times", () -> !CTATracker.mFirstRefreshAttempt && texts(list).contains("6m  16m  "));

		// Two texts are kept per row, so each route shows its name and then either its times or
		// the feed's message.
		assertEquals("[My Group, 22 at Armitage, 6m  16m  , Red at Chicago, 6m  14m  22m  , "
				+ "143 express, No service scheduled, Blue at LaSalle, No predictions found]", onePerRow(list).toString());
		String footer = ((TextView) main.findViewById(R.id.main_footer_last)).getText().toString();
		// The footer is matched by pattern, not value, because it shows the clock time of the
		// refresh.
		assertTrue(footer, footer.matches("Last updated: \\d+:\\d\\d:\\d\\d [AP]M"));

		// Loaded at start: the alerts naming route 22 and the Red Line mark their rows,
		// and the temperature for December at 23:50 shows in the action bar.
		waitUntil("the alerts", () -> CTATrackerApplication.mAlertsLoaded);
		assertEquals("Temp: 25°", main.getActionBar().getSubtitle().toString());
		// Route 22 and the Red Line have active alerts, so their icons show; the express has none,
		// so its icon is gone.
		assertEquals(View.VISIBLE, row(list, "22 at Armitage").findViewById(R.id.alerts).getVisibility());
		assertEquals(View.VISIBLE, row(list, "Red at Chicago").findViewById(R.id.alerts).getVisibility());
		assertEquals(View.GONE, row(list, "143 express").findViewById(R.id.alerts).getVisibility());
	}

	/** Each row's texts, the two faces of a row's times taken once. */
	private static List<String> onePerRow(ExpandableListView list) {
		// Capping at two texts per row copes with rows that have fewer, such as the group row.
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = texts(list.getChildAt(i));
			texts.addAll(row.subList(0, Math.min(row.size(), 2)));
		}
		return texts;
	}

	/**
	 * Clicking the named row opens a dialog titled with the route's name; the dialog is returned
	 * for its item list.
	 */
	private AlertDialog tapRoute(CTATracker main, String name) {
		row(myRoutes(main), name).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(name, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void routeDialogEditsAndDeletes() {
		CTATracker main = startWithRoutes();
		AlertDialog dialog = tapRoute(main, "22 at Armitage");
		// A bus route offers Map as item 2. Train routes drop it, which moves Alerts to item 2.
		assertEquals("[Edit, Delete, Map, Alerts]", Arrays.toString(shadowOf(dialog).getItems()));
		// Item 0 is Edit, which starts the route chooser in edit mode.
		shadowOf(dialog).clickOnItem(0);

		// Edit: every chooser opens on the route's current choice, highlighted.
		RouteChooser routeChooser = startNext(main, RouteChooser.class);
		// The route list shows once loaded, with route 22 highlighted at position 0.
		assertEquals("Edit route: choose a route", routeChooser.getTitle().toString());
		waitUntil("the routes", () -> routeChooser.findViewById(R.id.main).getVisibility() == View.VISIBLE);
		assertEquals(0, routeChooser.adapter.getHighlightedPosition());
		ListView routes = routeChooser.findViewById(android.R.id.list);
		tapRow(routes, "22 Clark");
		DirChooser dirChooser = startNext(routeChooser, DirChooser.class);
		waitUntil("the directions", () -> dirChooser.getListView().isEnabled());
		// Northbound is highlighted at 0, and the saved stop Clark & Armitage at position 4 of the
		// stop list.
		assertEquals(0, ((HighlightedArrayAdapter<?>) dirChooser.getListAdapter()).getHighlightedPosition());
		tapRow(dirChooser.getListView(), "Northbound");
		StopChooser stopChooser = startNext(dirChooser, StopChooser.class);
		waitUntil("the stops", () -> stopChooser.getListView().isEnabled());
		assertEquals(4, ((HighlightedArrayAdapter<?>) stopChooser.getListAdapter()).getHighlightedPosition());
		// Clark & Diversey is picked, but it replaces the saved stop only if the name screen is
		// confirmed.
		tapRow(stopChooser.getListView(), "Clark & Diversey");

		// Cancelled: the saved route stays as it was, though a new stop was picked.
		UserRouteNameActivity name = startNext(stopChooser, UserRouteNameActivity.class);
		// Cancel returns to the stop chooser, and the entry at index 1 keeps stop 1809 and its
		// name.
		assertEquals("Edit route: name it", name.getTitle().toString());
		name.findViewById(R.id.createUserRouteNameAndSummary_cancel).performClick();
		returnResults(stopChooser, name);
		assertEquals("1809", CTATrackerApplication.mUserRoutes.get(1).getStop().getStopId());
		assertEquals("22 at Armitage", CTATrackerApplication.mUserRoutes.get(1).getUserRouteName());

		// Picking the stop again and confirming sends results back through every chooser to the
		// main screen, which updates the route.
		tapRow(stopChooser.getListView(), "Clark & Diversey");
		name = startNext(stopChooser, UserRouteNameActivity.class);
		name.findViewById(R.id.createUserRouteNameAndSummary_create).performClick();
		returnResults(main, routeChooser, dirChooser, stopChooser, name);
		UserRoute edited = CTATrackerApplication.mUserRoutes.get(1);
		// The default name is the route, the direction's initial, "@", and the stop. The count
		// stays at 5, so the edit replaced the route rather than adding one.
		assertEquals("22 Clark N @Clark & Diversey", edited.getUserRouteName());
		assertEquals("1811", edited.getStop().getStopId());
		assertEquals(5, CTATrackerApplication.mUserRoutes.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(myRoutes(main)).contains("22 Clark N @Clark & Diversey"));

		// Delete: a train route's dialog has no map.
		dialog = tapRoute(main, "Red at Chicago");
		// Red at Chicago is a train route, so its dialog has no Map item.
		assertEquals("[Edit, Delete, Alerts]", Arrays.toString(shadowOf(dialog).getItems()));
		// Item 1 deletes at once, with no confirmation, dropping the count from 5 to 4.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(4, CTATrackerApplication.mUserRoutes.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(texts(myRoutes(main)).contains("Red at Chicago"));
	}

	@Test
	public void busMapShowsTheStopAndTheBusesGoingTheRoutesDirection() throws Exception {
		CTATracker main = startWithRoutes();
		// Item 2 on a bus route is Map; the intent carries the route id and the direction name.
		shadowOf(tapRoute(main, "22 at Armitage")).clickOnItem(2);
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals("22", intent.getStringExtra(MapsActivity.BUNDLE_KEY_ROUTE));
		assertEquals("Northbound", intent.getStringExtra(MapsActivity.BUNDLE_KEY_DIRECTION));
		// setup takes the map screen to resumed, so it starts fetching buses.
		ActivityController<MapsActivity> controller = buildNext(main, MapsActivity.class).setup();
		MapsActivity map = controller.get();
		assertEquals("22 at Armitage", map.getTitle().toString());

		GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
		// The one-slot array lets the map callback hand out the map. More than one marker means
		// buses have been added after the stop marker.
		waitUntil("the buses", () -> shown[0] != null && shown[0].getMarkers().size() > 1);
		List<MarkerOptions> markers = shown[0].getMarkers();
		// The stop, then the three northbound trips under way at 23:50 (left 23:30, 23:40, 23:50);
		// the three southbound ones are left off.
		assertEquals(4, markers.size());
		// Marker 0 is the stop, at the saved latitude 41918220 read as 41.91822 degrees.
		assertEquals(R.drawable.busstopmarker, markers.get(0).getIcon().resourceId);
		assertEquals(41.91822, markers.get(0).getPosition().latitude, 1e-6);
		for (MarkerOptions bus : markers.subList(1, 4))
			assertEquals(R.drawable.busmarker, bus.getIcon().resourceId);
		assertEquals(41.88319, markers.get(3).getPosition().latitude, 1e-6);

		// Closing the map ends its fetching: woken from its wait, the thread stops.
		controller.pause().stop().destroy();
		// Any remaining thread whose class is nested in MapsActivity is interrupted to wake it
		// from its wait. It must then end within five seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(MapsActivity.class.getName() + "$")) {
				thread.interrupt();
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void alertsListEveryActiveAlertAndARoutesOwnFirst() {
		CTATracker main = startWithRoutes();
		// Menu item 3 opens the list of all alerts.
		shadowOf(main).clickMenuItem(3);
		AlertsActivity all = startNext(main, AlertsActivity.class);
		ListView list = all.findViewById(android.R.id.list);
		// The list stays hidden until the alerts load.
		waitUntil("the alerts", () -> list.getVisibility() == View.VISIBLE);
		// Two alerts are active, and the first row's first text is route id 22.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("22", texts(list.getAdapter().getView(0, null, list)).get(0));

		// On a train route, item 2 is Alerts, so this screen lists the Red Line's alerts first.
		shadowOf(tapRoute(main, "Red at Chicago")).clickOnItem(2);
		AlertsActivity red = startNext(main, AlertsActivity.class);
		ListView redList = red.findViewById(android.R.id.list);
		// No wait is needed here, because the list is already visible.
		assertEquals(View.VISIBLE, redList.getVisibility());
		assertEquals("[ Red , Red Line slow zone, Trains run slower between Fullerton and Roosevelt.]",
				texts(redList.getAdapter().getView(0, null, redList)).toString());
	}
}
