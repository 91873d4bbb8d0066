/*
 * Fetches all stops of one route, each with its headsign, as a JSON array through the
 * application's shared OkHttp client. Each row becomes a Stop wrapped in a DirStop, and the rows
 * keep the order in which the server sent them. An unsuccessful response gives an empty list, and
 * an exception stops parsing at the failing row and logs the error. The response is always closed
 * before returning.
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

public class DirStopHandler {
    private LinkedList<DirStop> dirStops;

    public DirStopHandler(){}

    public LinkedList<DirStop> getDirStops(String route_id){
        dirStops = new LinkedList<>();

        // route_id is appended to the query without encoding.
        String url_data_header = "https://www.transit-data.example/data/dirstops.php?route_id=" + route_id;
        Response response = null;

        try{
            Request request = new Request.Builder().url(url_data_header).build();
            response = CTATrackerApplication.okHttpClient.newCall(request).execute();
            // A non-2xx status skips parsing and returns the empty list.
            if(response.isSuccessful()){
                String output = response.body().string();
                JSONArray json_array = new JSONArray(output);
                int size = json_array.length();

                for(int ii=0; ii < size; ii++){
                    JSONObject json_obj = json_array.getJSONObject(ii);

                    String stop_id = json_obj.getString("stop_id");
                    String stop_name = json_obj.getString("stop_name");
                    int stop_lat = json_obj.getInt("stop_lat");
                    int stop_lon = json_obj.getInt("stop_lon");

                    Stop tmpStop = new Stop(stop_id, stop_name, stop_lat, stop_lon);

                    String direction_name = json_obj.getString("stop_headsign");

                    DirStop dirStop = new DirStop(direction_name, tmpStop);
                    dirStops.add(dirStop);
                }
            }

        }catch(Exception e){
            // Any failure, whether network or JSON, is only logged; the rows added before the
            // failure are still returned.
            Log.e(Constants.TAG, String.valueOf(e.getMessage()));
        }finally {
            // Closing releases the connection back to the shared client whether parsing succeeded
            // or not.
            if(response != null) {
                response.close();
            }
        }

        return dirStops;
    }
}
