/*
 * Downloads the route list as a JSON array with one blocking request on the shared OkHttp client
 * and turns each element into a Route. Any failure is logged and the routes read before it,
 * possibly none, are returned.
 */
package com.ralmetec.ctatrackerpro.data;

import android.util.Log;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;
import com.ralmetec.ctatrackerpro.Constants;

import java.util.LinkedList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteHandler {
	
	private LinkedList<Route> routes;
	
	public LinkedList<Route> getRoutes() {
		
		// A fresh list on each call, so results of an earlier call are not mixed in.
		routes = new LinkedList<>();

        Response response = null;
		try {
            String dataUrl = "https://www.transitdata.example/data/routes.php";
			Request request = new Request.Builder().url(dataUrl).build();
			response = CTATrackerApplication.okHttpClient.newCall(request).execute();

			// An unsuccessful reply is not treated as an error; the empty list is simply returned.
			if (response.isSuccessful()) {
				String jsonString = response.body().string();
				JSONArray jsonArray = new JSONArray(jsonString);
				for (int j = 0; j < jsonArray.length(); j++) {

					JSONObject jsonObject = jsonArray.getJSONObject(j);

					Route route = new Route();
					// getString and getInt throw on a missing key, which stops the loop and keeps
					// the routes already added.
					route.setRouteId(jsonObject.getString("route_id"));
					route.setRouteName(jsonObject.getString("route_long_name"));
					route.setRouteType(jsonObject.getInt("route_type"));

					routes.add(route);
				}
			}

		}
		catch (Exception e) {
			Log.e(Constants.TAG, String.valueOf(e.getMessage()));
		} finally {
			// Closing in finally releases the response whether parsing succeeded or threw.
			if (response != null) {
				response.close();
			}
		}


		return routes;
	}


}
