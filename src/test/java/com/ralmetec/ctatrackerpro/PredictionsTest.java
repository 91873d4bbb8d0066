package com.ralmetec.ctatrackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralmetec.ctatrackerpro.data.Direction;
import com.ralmetec.ctatrackerpro.data.PredictionsHandler;
import com.ralmetec.ctatrackerpro.data.Stop;

import org.junit.Test;

import java.util.LinkedList;

/** The prediction parsers' rules, against the stub's answers at 23:50. */
public class PredictionsTest extends AppTestBase {

	static UserRoute route(int type, String routeId, String stopId) {
		UserRoute route = new UserRoute(0, routeId, new Stop(stopId, 0, 0), routeId + "@" + stopId);
		route.setType(type);
		route.setDirection(new Direction("", ""));
		return route;
	}

	@Test
	public void busTrainAndErrorAnswersBecomeMinutesOrMessages() {
		LinkedList<UserRoute> routes = new LinkedList<>();
		// Buses reach Clark & Armitage at 23:57 and, past midnight, at 00:07.
		routes.add(route(UserRoute.TYPE_BUS, "22", "1809"));
		// The rush-hour express has no service at this hour: the feed's error element.
		routes.add(route(UserRoute.TYPE_BUS, "143", "14303"));
		// Red Line trains reach Chicago/State at 23:57, 00:05 and 00:13, within half an hour.
		routes.add(route(UserRoute.TYPE_TRAIN, "Red", "30173"));
		// A group row is not asked for.
		routes.add(route(UserRoute.TYPE_GROUP, "", ""));

		new PredictionsHandler().doFillPredictions(routes);

		// A minute is taken off each wait.
		assertEquals("[6, 16]", routes.get(0).newPredictions.toString());
		assertEquals("[No service scheduled]", routes.get(1).newPredictions.toString());
		assertEquals("[6, 14, 22]", routes.get(2).newPredictions.toString());
		assertEquals("[]", routes.get(3).newPredictions.toString());
	}

	@Test
	public void moreThanTenBusRoutesAreAskedForInBatches() {
		String[] stops = {"1801", "1803", "1805", "1807", "1809", "1811", "1812", "1810", "1808", "1806", "1804", "1802"};
		LinkedList<UserRoute> routes = new LinkedList<>();
		for (String stop : stops)
			routes.add(route(UserRoute.TYPE_BUS, "22", stop));

		new PredictionsHandler().doFillPredictions(routes);

		// Each stop gets its times or the feed's message, the last two from the second request.
		for (UserRoute route : routes)
			assertFalse(route.getStop().getStopId(), route.newPredictions.isEmpty());
		assertEquals("[6, 16]", routes.get(4).newPredictions.toString());
		assertEquals("[3, 13, 23]", routes.get(11).newPredictions.toString());
	}
}
