package com.ralmetec.ctatrackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Adding a bus route and a train route through the chooser screens, from the stub's data. */
public class AddRouteTest extends AppTestBase {

	@Test
	public void busRouteIsChosenNamedSavedAndShown() {
		CTATracker main = startMain();
		main.findViewById(R.id.myroutes_empty).performClick();

		RouteChooser routeChooser = startNext(main, RouteChooser.class);
		assertEquals("Add route: choose a route", routeChooser.getTitle().toString());
		waitUntil("the routes", () -> routeChooser.findViewById(R.id.main).getVisibility() == View.VISIBLE);
		ListView routes = routeChooser.findViewById(android.R.id.list);
		routeChooser.findViewById(R.id.showbuses).performClick();
		assertEquals("[22 Clark, 36 Broadway, 143 Stockton/Michigan Express]", rows(routes).toString());
		// Typed as a soft keyboard types, with no key events.
		((EditText) routeChooser.findViewById(R.id.filter)).setText("22");
		waitUntil("the typed filter", () -> routes.getCount() == 1);
		tapRow(routes, "22 Clark");

		ActivityController<DirChooser> dirChooserController = buildNext(routeChooser, DirChooser.class).create();
		DirChooser dirChooser = dirChooserController.get();
		// A tap on the "Loading..." row before the directions arrive does nothing.
		ListView directions = dirChooser.getListView();
		assertEquals("[Loading...]", rows(directions).toString());
		directions.performItemClick(null, 0, 0);
		assertNull(shadowOf(dirChooser).peekNextStartedActivity());
		dirChooserController.start().resume().visible();
		waitUntil("the directions", () -> directions.isEnabled());
		assertEquals("[Northbound, Southbound]", rows(directions).toString());
		tapRow(directions, "Northbound");

		StopChooser stopChooser = startNext(dirChooser, StopChooser.class);
		waitUntil("the stops", () -> stopChooser.getListView().isEnabled());
		tapRow(stopChooser.getListView(), "Clark & Armitage");

		UserRouteNameActivity name = startNext(stopChooser, UserRouteNameActivity.class);
		assertEquals("22 Clark", ((TextView) name.findViewById(R.id.createUserRouteNameAndSummary_RouteName)).getText().toString());
		EditText nameEditor = name.findViewById(R.id.createUserRouteNameAndSummary_UserRouteName);
		assertEquals("22 Clark N @Clark & Armitage", nameEditor.getText().toString());
		name.findViewById(R.id.createUserRouteNameAndSummary_create).performClick();
		returnResults(main, routeChooser, dirChooser, stopChooser, name);
		assertTrue(routeChooser.isFinishing() && dirChooser.isFinishing() && stopChooser.isFinishing());

		UserRoute saved = CTATrackerApplication.mUserRoutes.get(1);
		assertEquals("22 Clark N @Clark & Armitage", saved.getUserRouteName());
		assertEquals(UserRoute.TYPE_BUS, saved.getType());
		assertEquals("Northbound", saved.getDirection().getDirectionName());
		assertEquals("1809", saved.getStop().getStopId());
		// The bus stop feed gives degrees, kept as microdegrees.
		assertEquals(41918220, saved.getStop().getLatitude());
		assertEquals(-87636790, saved.getStop().getLongitude());

		ExpandableListView myRoutes = main.findViewById(R.id.main_inner_userroutelist);
		myRoutes.expandGroup(0);
		waitUntil("the new row", () -> texts(myRoutes).contains("22 Clark N @Clark & Armitage"));
		assertEquals(View.GONE, main.findViewById(R.id.myroutes_empty).getVisibility());
	}

	@Test
	public void trainRouteIsFoundByTypingAndCancelSavesNothing() {
		CTATracker main = startMain();
		shadowOf(main).clickMenuItem(1);

		RouteChooser routeChooser = startNext(main, RouteChooser.class);
		waitUntil("the routes", () -> routeChooser.findViewById(R.id.main).getVisibility() == View.VISIBLE);
		routeChooser.findViewById(R.id.showltrains).performClick();
		ListView routes = routeChooser.findViewById(android.R.id.list);
		assertEquals("[Red Line, Blue Line]", rows(routes).toString());
		tapRow(routes, "Red Line");

		DirStopChooser dirStopChooser = startNext(routeChooser, DirStopChooser.class);
		ListView dirStops = dirStopChooser.findViewById(android.R.id.list);
		waitUntil("the stops", () -> dirStops.getVisibility() == View.VISIBLE);
		assertEquals(10, dirStops.getCount());
		EditText filter = dirStopChooser.findViewById(R.id.filter);
		filter.setText("chic");
		waitUntil("the typed filter", () -> dirStops.getCount() == 2);
		assertEquals("[Chicago/State (to Howard), Chicago/State (to 95th/Dan Ryan)]", rows(dirStops).toString());

		tapRow(dirStops, "Chicago/State (to Howard)");
		UserRouteNameActivity cancelled = startNext(dirStopChooser, UserRouteNameActivity.class);
		cancelled.findViewById(R.id.createUserRouteNameAndSummary_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		returnResults(dirStopChooser, cancelled);
		// Cancel leaves the stop list open and saves nothing.
		assertTrue(!dirStopChooser.isFinishing());
		assertEquals(1, CTATrackerApplication.mUserRoutes.size());

		tapRow(dirStops, "Chicago/State (to Howard)");
		UserRouteNameActivity name = startNext(dirStopChooser, UserRouteNameActivity.class);
		assertEquals("Red Red Line H @Chicago/State",
				((EditText) name.findViewById(R.id.createUserRouteNameAndSummary_UserRouteName)).getText().toString());
		name.findViewById(R.id.createUserRouteNameAndSummary_create).performClick();
		returnResults(main, routeChooser, dirStopChooser, name);

		assertEquals(2, CTATrackerApplication.mUserRoutes.size());
		UserRoute saved = CTATrackerApplication.mUserRoutes.get(1);
		assertEquals(UserRoute.TYPE_TRAIN, saved.getType());
		assertEquals("Red", saved.getRouteId());
		assertEquals("Howard", saved.getDirection().getDirectionName());
		assertEquals("30173", saved.getStop().getStopId());
		// The direction-stop feed gives integer microdegrees.
		assertEquals(41896680, saved.getStop().getLatitude());
	}
}
