/*
 * Loads the stops of one route and direction, choosing the source by route type: bus routes come
 * from an XML bus-tracker feed parsed with SAX, every other type from a JSON endpoint. For buses
 * this object is itself the SAX content handler, so getStops and the callbacks share the stops
 * list and the per-field buffers and flags. startElement resets a buffer and raises its flag,
 * characters appends while the flag is up, and endElement lowers it, building a Stop when a stop
 * element closes. Because that state is shared, one instance should not serve two getStops calls
 * at once.
 */
package com.ralmetec.ctatrackerpro.data;

import android.text.Html;
import android.util.Log;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;
import com.ralmetec.ctatrackerpro.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

//for bus routes, still need to do some parsing:
//     <stop>
//          <stpid>4105</stpid>
//          <stpnm>King Dr &amp; 31st St</stpnm>
//          <lat>41.838662</lat>
//          <lon>-87.616158</lon>
//     </stop>

public class StopsHandler extends DefaultHandler {

    /**
     * Element names of the bus XML, compared with the local name passed to the callbacks.
     */
    private final String STOPWRAPPER = "stop";
    private final String STOPID = "stpid";
    private final String STOPNAME = "stpnm";
    private final String LAT = "lat";
    private final String LON = "lon";

	private final static String BUS_URL_HEAD = "https://ctabustracker.com/bustime/api/v1/getstops?key=YOUR_API_KEY";
	/**
	 * Number of parse attempts for a bus request before the stops gathered so far are returned.
	 */
	private static final int mTries = 5;
	
	/**
	 * Up only between the start and end of the matching element, telling characters which buffer
	 * receives the text.
	 */
	private boolean inStpId = false;
	private boolean inStpNm = false;
	private boolean inLat = false;
	private boolean inLon = false;
	
	/**
	 * Text of the current stop's fields; nothing clears them between stops, so a stop lacking an
	 * element takes the value left by the previous one.
	 */
	private String stpId = null;
	private String stpNm = null;
	private String lat = null;
	private String lon = null;
	
	private LinkedList<Stop> stops;
	
	
	/**
	 * dir is used only for bus routes and dirId only for the others.
	 */
	public LinkedList<Stop> getStops(String routeId, String dirId, String dir, int routeType) {
		
		// Replaced on every call; the SAX callbacks add to this list, so it has to exist before
		// parsing starts.
		stops = new LinkedList<>();
		if (routeType == Route.TYPE_BUS) {

			InputStream in = null;
			HttpURLConnection urlConnection = null;

			try {
				//create a URL and use it to create an Http connection
				String dataUrl = BUS_URL_HEAD + "&rt=" + routeId + "&dir=" + URLEncoder.encode(dir);
                URL url = new URL(dataUrl);
				urlConnection = (HttpURLConnection) url.openConnection();

				//	Step 1	Create parser instance
				SAXParserFactory spf = SAXParserFactory.newInstance();

				//	Step 2	Create SAXParser
				SAXParser sp = spf.newSAXParser();

				//	Step 3	Create XMLReader
				XMLReader xr = sp.getXMLReader();

				// don't resolve external entities in the downloaded XML
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException e) {
					//parser doesn't support these features
				}

				//	Step 4	Set ContentHandler
				xr.setContentHandler(this);

				//	Step 5	Parse the data
				int index = 0;
				// Only FileNotFoundException and IOException lead to another attempt; a
				// SAXException from a malformed body leaves the loop and reaches the outer catch.
				while (index < mTries) {
					try {
						in = urlConnection.getInputStream();
						sp.parse(in, this);
						// Returning here still runs the finally block, which disconnects and
						// closes the stream.
						return stops; //good, operation succeeded
					} 
					catch (FileNotFoundException fe) {
						Log.v(Constants.TAG, "FileNotFoundException in StopsHandler: " + fe);
					}
					catch (IOException fe) {
						Log.v(Constants.TAG, "IOException in StopsHandler: " + fe);
					}
					index++;
				}

			} catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
						if (in != null) {
							in.close();
						}
					}
					catch (IOException e) {
						//do nothing
					}
				}
			}
		} else {
            Response response = null;

			try {

				// The direction is chosen by dirId here, whereas the bus path sends the dir text.
				String dataUrl = "https://www.transitdata.example/data/stops.php?v=2&route_id=" + routeId
	                    + "&dir_id=" + dirId;
				Request request = new Request.Builder().url(dataUrl).build();
				response = CTATrackerApplication.okHttpClient.newCall(request).execute();

				if (response.isSuccessful()) {
					String jsonString = response.body().string();
					JSONArray jsonArray = new JSONArray(jsonString);
					for (int j = 0; j < jsonArray.length(); j++) {

						JSONObject jsonObject = jsonArray.getJSONObject(j);

						Stop stop = new Stop();
						stop.setStopId(jsonObject.getString("stop_id"));
						stop.setStopName(jsonObject.getString("stop_name"));
						// Same micro-degree scaling as Stop.fillLatAndLong, e.g. 41.838662 becomes
						// 41838662.
						stop.setLatitude((int) (jsonObject.getDouble("stop_lat") * 1E6));
						stop.setLongitude((int) (jsonObject.getDouble("stop_lon") * 1E6));

						stops.add(stop);
					}
				}
			}
			catch (Exception e) {
				Log.e(Constants.TAG, String.valueOf(e.getMessage()));
			} finally {
				if (response != null) {
					response.close();
				}
			}

		}
		
		return stops;
		
	}
	

	@Override
	public void startElement(String uri, String local, String raw, Attributes a) throws SAXException {

        // Each field element empties its buffer before its text arrives, so only that element's
        // text is kept.
        if (STOPID.equals(local)) {
			stpId = "";
			inStpId = true;
		} else if (STOPNAME.equals(local)) {
			stpNm = "";
			inStpNm = true;
		} else if (LAT.equals(local)) {
			lat = "";
			inLat = true;
		} else if (LON.equals(local)) {
			lon = "";
			inLon = true;
		}
	}
	
	@Override
	public void endElement(String uri, String local, String raw) throws SAXException {

        if (STOPID.equals(local)) {
			inStpId = false;
		} else if (STOPNAME.equals(local)) {
			inStpNm = false;
		} else if (LAT.equals(local)) {
			inLat = false;
		} else if (LON.equals(local)) {
			inLon = false;
		} else if (STOPWRAPPER.equals(local)) {
			double dlat = 0;
			double dlon = 0;
			
			// A lat or lon never seen stays 0. Values under 1000 are taken as degrees and scaled,
			// e.g. -87.616158 becomes -87616158; values of 1000 or more are kept as they are.
			if (lat != null) {
				dlat = Double.parseDouble(lat);
				if (dlat < 1000) {
					dlat = dlat * 1E6;
				}
			}
			
			if (lon != null) {
				dlon = Double.parseDouble(lon);
				if (dlon < 1000) {
					dlon = dlon * 1E6;
				}
			}

			Stop stop = new Stop();
			stop.setStopId(stpId);
			// Html.fromHtml decodes any HTML entities or markup left in the name before it is
			// stored.
			stop.setStopName(Html.fromHtml(stpNm).toString());
			stop.setLatitude((int) dlat);
			stop.setLongitude((int) dlon);
			
			stops.add(stop);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so each call appends instead of
		// replacing; only the first flag that is up receives the text.
		if (inStpId) {
			stpId += new String(ch, start, length);
		} else if (inStpNm) {
			stpNm += new String(ch, start, length);
		} else if (inLat) {
			lat += new String(ch, start, length);
		} else if (inLon) {
			lon += new String(ch, start, length);
		}
	}
		
	}
