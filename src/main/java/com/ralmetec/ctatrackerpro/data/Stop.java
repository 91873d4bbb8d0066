/*
 * Represents one stop with an id, a name and coordinates kept as integer millionths of a degree,
 * and can fill in those coordinates itself through a blocking JSON request keyed by its id. The id
 * must be set before fillLatAndLong is called, since the request is built from it. Stops compare
 * by id only and print as their name.
 */
package com.ralmetec.ctatrackerpro.data;

import android.util.Log;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;
import com.ralmetec.ctatrackerpro.Constants;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stop {
	
    private String mStopId;
	
	private String mStopName;

    /**
     * Degrees times one million, truncated toward zero, e.g. 41.838662 is stored as 41838662.
     */
    private int mLatitude;
    private int mLongitude;

	
	public Stop() {
		
	}
	

	/**
	 * Leaves the name null until set, so toString returns null for such a stop.
	 */
	public Stop(String stopId, int latitude, int longitude) {
        this();
        
        mStopId    = stopId;
        mLatitude  = latitude;
        mLongitude = longitude;
    }	


	public Stop(String stopId, String stopName, int latitude, int longitude) {
		this(stopId, latitude, longitude);
		
		mStopName  = stopName;
	}
	
	public String getStopId() {
		return mStopId;
	}
	

	public String getStopName() {
		return mStopName;
	}
	
	public void setStopId(String stopId) {
		mStopId = stopId;
	}	
	
	public void setStopName(String stopName) {
		mStopName = stopName;
	}	
	
	public int getLatitude() {
		return mLatitude;
	}
	

	public void setLatitude(int latitude) {
		mLatitude = latitude;
	}
	

	public int getLongitude() {
		return mLongitude;
	}	
	

	public void setLongitude(int longitude) {
		mLongitude = longitude;
	}


	/**
	 * Blocks on the network. If the array holds several entries the last one wins; an empty array
	 * or an unsuccessful reply leaves the coordinates unchanged, and an exception is logged
	 * together with the requested URL.
	 */
	public void fillLatAndLong() {
        Response response = null;
		try {
			String dataUrl = "https://www.transitdata.example/data/stops.php?id=" + mStopId;
			Request request = new Request.Builder().url(dataUrl).build();
			response = CTATrackerApplication.okHttpClient.newCall(request).execute();

			if (response.isSuccessful()) {
				String jsonString=response.body().string();
				JSONArray jsonArray=new JSONArray(jsonString);
				for(int j = 0; j < jsonArray.length(); j++) {
					JSONObject jsonObject = jsonArray.getJSONObject(j);
					// The int cast truncates toward zero, so a negative longitude such as
					// -87.6161589 becomes -87616158.
					mLatitude  = (int) (jsonObject.getDouble("stop_lat")*1000000);
					mLongitude = (int) (jsonObject.getDouble("stop_lon")*1000000);
				}
			}
			
		} catch (Exception e) {
			Log.e(Constants.TAG, "fillLatAndLong.Exception: " + e.getMessage());
			Log.e(Constants.TAG, "   on calling https://www.transitdata.example/data/stops.php?id=" + mStopId);
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	public String toString() {
		return mStopName;
	}
	
	/**
	 * Equality uses the stop id only.
	 */
	public boolean equals(Object o) {
		return ((Stop)o).getStopId().equals(mStopId);
	}
	
}
