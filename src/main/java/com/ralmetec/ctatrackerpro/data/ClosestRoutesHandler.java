/*
 * Finds the transit routes near a coordinate by fetching a JSON array from a web endpoint,
 * retrying on failure, and groups its rows into one ClosestRoute per route_id. Each row adds one
 * DirectionStop (headsign, stop and distance) to the route it belongs to. Route-level fields are
 * taken from the first row seen for that route, and the route is flagged when any alert in the
 * application's shared alert list names its id. On repeated failure or an empty body the returned
 * list is empty.
 */
package com.ralmetec.ctatrackerpro.data;

import android.text.TextUtils;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClosestRoutesHandler {
    /**
     * Base endpoint; lat and lon are appended as query parameters using Java's default
     * double-to-string form, so 41.88 and -87.63 give "?lat=41.88&lon=-87.63".
     */
    private final String mClosestRoutesHeader = "https://www.transit-data.example/data/getClosestRoutes.php";
    /**
     * Attempt limit. Every failed attempt is followed by a one-second pause, including the last
     * one, so five failures cost about five seconds of sleeping plus the connection time.
     */
    private static final int mTries = 5;
    /**
     * Replaced with a new list on every call and returned to the caller.
     */
    private LinkedList<ClosestRoute> mClosestRoutes;

    public ClosestRoutesHandler(){}

    public LinkedList<ClosestRoute> getClosestRoutesData(double lat, double lon){
        mClosestRoutes = new LinkedList<>();

        String data = "";
        HttpURLConnection connection = null;
        boolean ret = false;
        // Stops as soon as one attempt has read the whole body, because ret then becomes true.
        for(int ii=0; ii < mTries && !ret; ii++){
            try{
                String urlString = mClosestRoutesHeader + "?lat=" + lat + "&lon=" + lon;
                URL url = new URL(urlString);
                connection = (HttpURLConnection)url.openConnection();
                InputStream in = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Each attempt reads into a buffer of its own, decoded whole, so a character split
                // between two reads stays whole.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while((bytesRead = in.read(buffer)) != -1){
                    body.write(buffer, 0, bytesRead);
                }
                data = body.toString();
                ret = true;
            }catch (IOException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }finally{
                if(connection != null) {
                    connection.disconnect();
                }
                // Cleared so that the next attempt's finally block never disconnects a connection
                // that has already been closed.
                connection = null;
            }

            if(!ret){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        // If every attempt failed, or the body was empty, parsing is skipped and the empty list is
        // returned.
        if(ret && !TextUtils.isEmpty(data)){
            try{
                JSONArray data_array = new JSONArray(data);

                int num_closest_routes = data_array.length();
                JSONObject json_obj;
                for(int ii=0; ii < num_closest_routes; ii++){
                    json_obj = data_array.getJSONObject(ii);

                    String route_id = json_obj.getString("route_id");

                    // Linear search for an entry already made for this route_id, which is how
                    // repeated rows for the same route are merged into one ClosestRoute.
                    int num_closest_routes_ll = mClosestRoutes.size();
                    ClosestRoute closestRoute = null;
                    for(int jj=0; jj < num_closest_routes_ll; jj++){
                        ClosestRoute closResult = mClosestRoutes.get(jj);
                        if(closResult != null && closResult.route_id != null) {
                            if (closResult.route_id.equals(route_id)) {
                                closestRoute = closResult;
                                break;
                            }
                        }
                    }

                    // Only the first row of a route creates the entry, so dist, long name and type
                    // come from that row. Later rows only add stops.
                    if(closestRoute == null) {
                        closestRoute = new ClosestRoute();
                        mClosestRoutes.add(closestRoute);

                        closestRoute.dist = json_obj.getDouble("dist");
                        closestRoute.route_id = route_id;
                        closestRoute.route_long_name = json_obj.getString("route_long_name");
                        closestRoute.route_type = json_obj.getInt("route_type");

                        // Sets hasAlert when any alert's affectedServices contains the route id,
                        // and stops at the first match.
                        for(Alert alert : CTATrackerApplication.mAlerts){
                            if(alert.affectedServices.contains(closestRoute.route_id)){
                                closestRoute.hasAlert = true;
                                break;
                            }
                        }
                    }

                    // Every row adds a stop, whether or not its route is new. For rows [A/stop1,
                    // A/stop2, B/stop3] the result is two routes, with A holding two
                    // DirectionStops and B holding one.
                    ClosestRoute.DirectionStop directionStop = closestRoute.new DirectionStop();
                    // The empty id makes Direction.equals compare these directions by headsign
                    // name.
                    directionStop.direction = new Direction("", json_obj.getString("stop_headsign"));
                    // This endpoint gives no stop coordinates, so both are set to 0.
                    directionStop.stop = new Stop(json_obj.getString("stop_id"),
                            json_obj.getString("stop_name"),
                            0,
                            0);
                    directionStop.dist = json_obj.getDouble("dist");
                    closestRoute.directionStops.add(directionStop);
                }
            }catch(JSONException e){
                // Routes parsed before the bad row stay in the list, so a malformed row yields a
                // partial result instead of an empty one.
                CTATrackerApplication.error("ClosestRoutesHandler.get: JSONException: " + e);
            }
        }

        return mClosestRoutes;
    }
}
