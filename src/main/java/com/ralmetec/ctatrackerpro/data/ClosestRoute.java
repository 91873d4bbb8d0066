package com.ralmetec.ctatrackerpro.data;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A route near the user, with one DirectionStop for each direction and stop pair.
 */
public class ClosestRoute
{
	// GTFS route types
	// 0 - Tram, Streetcar, Light rail. Any light rail or street level system within a metropolitan area.
	// 1 - Subway, Metro. Any underground rail system within a metropolitan area.
	// 2 - Rail. Used for intercity or long-distance travel.
	// 3 - Bus. Used for short- and long-distance bus routes.
	// 4 - Ferry. Used for short- and long-distance boat service.
	// 5 - Cable car. Used for street-level cable cars where the cable runs beneath the car.
	// 6 - Gondola, Suspended cable car. Typically used for aerial cable cars where the car is suspended from the cable.
	// 7 - Funicular. Any rail system designed for steep inclines.
	public static final int TYPE_BUS = 3;
	public static final int TYPE_FERRY = 4;
	public static final int TYPE_CABLECAR = 5;
	public static final int TYPE_GONDOLA = 6;
	public static final int TYPE_FUNICULAR = 7;
	
	/**
	 * route_type holds one of the GTFS codes listed above. Only TYPE_BUS changes the display name.
	 */
	public static final int TYPE_LIGHTRAIL = 0;
	public static final int TYPE_SUBWAY = 1;
	public static final int TYPE_RAIL = 2;

	public String route_id, route_long_name;
	public double dist;
	public LinkedList<DirectionStop> directionStops = new LinkedList<DirectionStop>();
	public int route_type;
	public boolean hasAlert;
	public boolean isExpanded = false;

	/**
	 * Bus routes show number and name, e.g. id "22" and name "Clark" give "22 Clark".
	 */
	public String getRouteDisplayName() {
		if (route_type == TYPE_BUS)
			return route_id + " " + route_long_name;
		else
			return route_long_name;
	}

	public void clearDirStopNewPredictionsList()
	{
		int size = directionStops.size();
		// LinkedList.get(i) walks the list from an end, so indexed loops cost time quadratic in
		// the number of stops.
		for (int i = 0; i < size; i++)
		{
			directionStops.get(i).newPredictions.clear();
		}
	}

	/**
	 * Returns the first stop whose id equals stopId, or null when none matches.
	 */
	public DirectionStop findDirectionStop(String stopId)
	{
		int size = directionStops.size();
		for (int i = 0; i < size; i++)
		{
			DirectionStop tmp = directionStops.get(i);
			if (tmp.stop.getStopId().equals(stopId))
				return tmp;
		}
		return null;
	}

	public String toString()
	{
		StringBuilder output = new StringBuilder(200);
		output.append("ClosestRoute[id=");
		output.append(route_id);
		output.append(",type=");
		output.append(route_type);
		output.append(",DirStops:");
		output.append(directionStops);
		output.append(']');
		return output.toString();
	}

	/* ------------------------- sub classes -------------------------- */
	public class DirectionStop
	{
		public Direction direction;
		public Stop stop;
		public String dirStr;
		public double dist;
		/**
		 * newPredictions is cleared by clearDirStopNewPredictionsList. predictions is left as it
		 * is there.
		 */
		public ArrayList<String> predictions = new ArrayList<String>(7),
				newPredictions = new ArrayList<String>(7);
		
		private boolean predictionsAreNew = false;

		public String toString()
		{
			return parseForInitials(direction.getDirectionName()) + ": "
					+ stop;
		}
		
		public void setPredictionsAreNew(boolean val) {
			predictionsAreNew = val;
		}
		
		public boolean getPredictionsAreNew() {
			return predictionsAreNew;
		}
		
		// first letter of each word, upper-cased
		protected String parseForInitials(String longName) {
			// Splits on single spaces, e.g. "North Bound" gives "NB". An empty name or a double
			// space gives an empty token, and substring(0, 1) throws on it.
			String[] tokens = longName.split(" ");
			int size = tokens.length;
			String returnString = "";
			for (int i = 0; i < size; i++) {
				returnString += tokens[i].substring(0, 1);
			}
			return returnString.toUpperCase();
		}
	}
}
