/*
 * Holds one transit route's id, long name and numeric type code, with a copy constructor and
 * accessors; routes compare by id alone, and bus routes print with their id ahead of the name.
 */
package com.ralmetec.ctatrackerpro.data;

public class Route {
	
	/**
	 * Type codes stored in mRouteType; toString singles out only TYPE_BUS.
	 */
	public static final int TYPE_LIGHTRAIL = 0;
	public static final int TYPE_SUBWAY    = 1;
	public static final int TYPE_RAIL      = 2;
	public static final int TYPE_BUS       = 3;
	public static final int TYPE_FERRY     = 4;
	public static final int TYPE_CABLECAR  = 5;
	public static final int TYPE_GONDOLA   = 6;
	public static final int TYPE_FUNICULAR = 7;

    private String mRouteId;
	
	private String mRouteName;
	
	private int mRouteType;
	
	public Route() {
		
	}
	
	public Route(String routeId, String routeName, int routeType) {
		super();
		mRouteId = routeId;
		mRouteName = routeName;
		mRouteType = routeType;
	}
	
	/**
	 * Copies the three fields of the given route.
	 */
	public Route(Route route) {
		mRouteId   = route.mRouteId;
		mRouteName = route.mRouteName;
		mRouteType = route.mRouteType;
	}

	public String getRouteId() {
		return mRouteId;
	}	

	public String getRouteName() {
		return mRouteName;
	}	

	public int getRouteType() {
		return mRouteType;
	}

	public void setRouteId(String routeId) {
		mRouteId = routeId;
	}
	
	public void setRouteName(String routeName) {
		mRouteName = routeName;
	}	
	
	public void setRouteType(int routeType) {
		mRouteType = routeType;
	}

	/**
	 * Bus routes show id then name, e.g. id "3" and name "King Drive" give "3 King Drive"; any
	 * other type shows just the name.
	 */
	public String toString() {
		if (mRouteType == TYPE_BUS) {
			return mRouteId + " " + mRouteName;
		}
		else {
			return mRouteName;
		}
	}
	
	/**
	 * Equal when the ids match; name and type are ignored.
	 */
	public boolean equals(Object o) {
		return ((Route)o).getRouteId().equals(mRouteId);
	}
	
}
