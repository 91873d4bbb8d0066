/*
 * Fetches arrival predictions for a list of user routes and stores them in each route's
 * newPredictions list. doFillPredictions clears old predictions, splits routes into bus and train
 * lists, batches them, builds one query URL per batch from the unique stop and route ids, and
 * feeds the XML response to a SAX content handler built with this object. setPrediction, the
 * IPredictionHandler method, matches route and stop ids against the routes field that
 * doFillPredictions stores, so doFillPredictions must run first or that field is still null. Each
 * request is tried up to four times, 250 ms apart.
 */
package com.ralmetec.ctatrackerpro.data;

import android.text.format.Time;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;
import com.ralmetec.ctatrackerpro.UserRoute;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PredictionsHandler implements IPredictionHandler {

	/**
	 * Gates only the URL logging; the input-stream log calls in the bus loop run whatever its
	 * value.
	 */
	private boolean LOG = false;
	private static final String BUS_URL_HEAD = "https://ctabustracker.com/bustime/api/v1/getpredictions?key=YOUR_BUS_TRACKER_API_KEY";
	private static final String TRAIN_URL_HEAD = "https://lapi.transitchicago.com/api/1.0/ttarrivals.aspx?key=YOUR_TRAIN_TRACKER_API_KEY";

	/**
	 * Both caching heads are static final, so the device id is appended once, when the class is
	 * initialised.
	 */
	private static final String BUS_URL_HEAD_CACHE = "https://www.redirector.example/redirector/b.php?d="
			+ CTATrackerApplication.deviceId;
	private static final String TRAIN_URL_HEAD_CACHE = "https://www.redirector.example/redirector/t.php?d="
			+ CTATrackerApplication.deviceId;
	
	/**
	 * Set by doFillPredictions and read by setPrediction, which can add predictions to any route
	 * in it.
	 */
	private LinkedList<UserRoute> routes;

	private Time time = new Time();
	private SAXParser sp;
	private SAXParserFactory spf;
	
	/**
	 * Parser setup failures are only printed, which can leave sp null; doFillPredictions rebuilds
	 * both the factory and the parser on every attempt in any case.
	 */
	public PredictionsHandler()
	{
		try {
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills newPredictions for each given route by querying bus and train predictions in batches.
	 * It returns only after every batch has succeeded or used all its attempts, so it blocks for
	 * the length of the network calls.
	 */
	public void doFillPredictions(LinkedList<UserRoute> routes) {
		this.routes = routes;
		
		time.setToNow();
		LinkedList<UserRoute> busRoutes = new LinkedList<UserRoute>();
		LinkedList<UserRoute> trainRoutes = new LinkedList<UserRoute>();

		// Store BUS routes in one list and TRAIN routes in another list
		for (UserRoute route : routes){
			if (route.getType() == UserRoute.TYPE_BUS) {
				busRoutes.add(route);
			} else if (route.getType() == UserRoute.TYPE_TRAIN) {
				trainRoutes.add(route);
			}
			
			// clear the predictions for each stop (route arrival).  
			// The prediction query will re-populate this list each time this method is called. 
			route.newPredictions.clear();
		}
		
		HttpURLConnection con = null;
		InputStream is = null;
		URL url;
		String strURL = null;
		boolean success = false;

		int index;
		int end;
		int size;
		// Up to ten bus routes go into one request.
		final int STOP_LIMIT = 10; 
		String rtRequest;
		String stRequest;
		StringBuilder routeString = new StringBuilder(50);
		StringBuilder stopString = new StringBuilder(50);
		StringBuilder urlSB = new StringBuilder(100);
		
		
		size = busRoutes.size();
		
		if (size > 0) {
			// With 25 bus routes, i runs 0 to 2, giving index ranges [0,10), [10,20) and [20,25).
			for (int i = 0; i <= size/STOP_LIMIT; i+=1)
			{
				String token;
				Iterator<String> listIter;
				LinkedList<String> rts = new LinkedList<String>();
				LinkedList<String> sts = new LinkedList<String>();
				index = i * (STOP_LIMIT);
				end = Math.min(index + STOP_LIMIT, size);
	
				for (; index < end; index+=1)
				{
					// Collect the unique stops
					stRequest = busRoutes.get(index).getStop().getStopId();
					// The contains checks remove duplicates and keep first-seen order. Several
					// routes at one stop therefore add that stop id only once.
					if (!sts.contains(stRequest)) {
						sts.add(stRequest);
					}
					
					// Collect the unique routes
					rtRequest = busRoutes.get(index).getRouteId();
					if (!rts.contains(rtRequest)) {
						rts.add(rtRequest);
					}									
				}

				// Join the stops and routes into comma-separated lists for the URL
				stopString.delete(0, stopString.length());
				listIter = sts.listIterator();
				while(listIter.hasNext())
				{
					token = listIter.next();
					stopString.append(token);
					stopString.append(",");					
				}
				// Removes the trailing comma. The guard avoids deleting at index -1 when the list
				// is empty.
				if (stopString.length() > 0) {
			    	stopString.deleteCharAt(stopString.length() -1);
				}
				
				routeString.delete(0, routeString.length());
				listIter = rts.listIterator();
				while(listIter.hasNext())
				{
					token = listIter.next();
					routeString.append(token);
					routeString.append(",");					
				}
			    if (routeString.length() > 0) {
			    	routeString.deleteCharAt(routeString.length() -1);
			    }

			    urlSB.delete(0, urlSB.length());
			    // The caching head is used whenever CTATrackerApplication.shouldUseCachingUrl is
			    // set. Otherwise the direct bus head is used.
			    urlSB.append(CTATrackerApplication.shouldUseCachingUrl ? BUS_URL_HEAD_CACHE : BUS_URL_HEAD);
			    urlSB.append("&stpid=");
			    urlSB.append(stopString.toString());
			    urlSB.append("&rt=");
			    urlSB.append(routeString.toString());
				strURL = urlSB.toString();
				if (LOG) {
					CTATrackerApplication.log("PredictionsHandler.doFillPredictions: url=" + strURL);
				}
				
				// Each batch gets at most four attempts. The flag is reset so a success in an
				// earlier batch does not end this loop at once.
				int allowedAttempts = 4;
				int attemptCount = 0;
				success = false;
				
				do
				{
					attemptCount++;
					
					try {
						// From the third attempt on, fall back from the caching server to the CTA server
						if (attemptCount == 3 && CTATrackerApplication.shouldUseCachingUrl) {
							// The direct URL reuses the same stop and route strings. strURL keeps
							// this value, so attempt 4 also goes to the direct host.
							urlSB.delete(0, urlSB.length());
						    urlSB.append(BUS_URL_HEAD);
						    urlSB.append("&stpid=");
						    urlSB.append(stopString.toString());
						    urlSB.append("&rt=");
						    urlSB.append(routeString.toString());
							strURL = urlSB.toString();
							if (LOG) {
								CTATrackerApplication.log("PredictionsHandler.doFillPredictions: reverting back to CTA server. url=" + strURL);
							}
						}
						url = new URL(strURL);
						con = (HttpURLConnection) url.openConnection();
						
						// The factory and parser are rebuilt for each attempt and stored in the
						// fields, replacing the ones made by the constructor.
						spf = SAXParserFactory.newInstance();
						sp = spf.newSAXParser();
						XMLReader xmlReader = sp.getXMLReader();
						BusPredictionParser busPredictionParser = new BusPredictionParser(this);
						xmlReader.setContentHandler(busPredictionParser);
						CTATrackerApplication.log(new StringBuilder("PredictionsHandler. About to open input stream. URL: ").append(url.getHost()).append(url.getPath()).toString());
						is = con.getInputStream();
						CTATrackerApplication.log(new StringBuilder("PredictionsHandler. Input stream opened successfully. URL: ").append(url.getHost()).append(url.getPath()).toString());
						// The handler passed here is the one that receives the parse events.
						// Parsing reads the whole stream before returning.
						sp.parse(is, busPredictionParser);						

						// Only reached if the connection, the read and the full parse all finish
						// without throwing.
						success = true;
						
					} catch (IOException e) {	
						// MalformedURLException is an IOException, so a bad URL also lands here
						// and is retried.
						CTATrackerApplication.error("PredictionsHandler: IOException " + e);
						e.printStackTrace();
						success = false;
					} catch (SAXException e){
						CTATrackerApplication.error("PredictionsHandler: SAXException " + e);
						e.printStackTrace();
						success = false;
					} catch (ParserConfigurationException e){
						CTATrackerApplication.error("PredictionsHandler: ParserConfigurationException " + e);
						e.printStackTrace();
						success = false;
					} catch (Exception e){
						CTATrackerApplication.error("PredictionsHandler: Exception " + e);
						e.printStackTrace();
						success = false;
					} finally {
						// Both resources are released after every attempt, whether it succeeded or
						// not. They are then nulled so the next attempt's finally does not touch
						// stale objects.
						if (con != null) {
							con.disconnect();
						}
						
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						con = null;
						is = null;
					}
					
					// The pause also follows the last failed attempt. Interruption is ignored.
					// After four failures the batch is dropped, and its routes keep the empty
					// lists left by the earlier clear.
					if (!success) {
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
						}
					}
				} while (!success && attemptCount < allowedAttempts);
			}
		}
		
		

		size = trainRoutes.size();
		
		if (size > 0) {
			// Train requests take at most four routes each. With 6 train routes, i runs 0 to 1,
			// giving index ranges [0,4) and [4,6).
			for (int i = 0; i <= size/4; i+=1)
			{
				LinkedList<String> rts = new LinkedList<String>();				
				LinkedList<String> sts = new LinkedList<String>();
				String token;
				index = i * 4;
				end = Math.min(index + 4, size);
	
				Iterator<String> listIter;		
				
				for (; index < end; index+=1)
				{
					// Collect the unique stops
					stRequest = trainRoutes.get(index).getStop().getStopId();
					if (!sts.contains(stRequest)) {
						sts.add(stRequest);
					}

					// Collect the unique routes
					rtRequest = trainRoutes.get(index).getRouteId();
					if (!rts.contains(rtRequest)) {
						rts.add(rtRequest);
					}					
				}

				// Join the stops and routes into comma-separated lists for the URL
				stopString.delete(0, stopString.length());
				listIter = sts.listIterator();
				while(listIter.hasNext())
				{	
					token = listIter.next();				
					stopString.append(token);
					stopString.append(",");					
				}
				if (stopString.length() > 0) {
			    	stopString.deleteCharAt(stopString.length() -1);
				}
				
				routeString.delete(0, routeString.length());
				listIter = rts.listIterator();
				while(listIter.hasNext())
				{
					token = listIter.next();
					routeString.append(token);
					routeString.append(",");					
				}
				
			    if (routeString.length() > 0) {
			    	routeString.deleteCharAt(routeString.length() -1);
			    }

			    
				// grab the prediction info
			    urlSB.delete(0, urlSB.length());
			    // Unlike the bus URL, the route list comes before the stop list here.
			    urlSB.append(CTATrackerApplication.shouldUseCachingUrl ? TRAIN_URL_HEAD_CACHE : TRAIN_URL_HEAD);
			    urlSB.append("&rt=");
			    urlSB.append(routeString);
			    urlSB.append("&stpid=");
			    urlSB.append(stopString);
				strURL = urlSB.toString();
				if (LOG) {
					CTATrackerApplication.log("PredictionsHandler.doFillPredictions: url=" + strURL);
				}
				
				int allowedAttempts = 4;
				int attemptCount = 0;
				success = false;
				
				do
				{
					attemptCount++;
					
					try {
						// From the third attempt on, fall back from the caching server to the CTA server
						if (attemptCount == 3 && CTATrackerApplication.shouldUseCachingUrl) {
							// Same direct-host switch as for buses, rebuilt from the train route
							// and stop strings.
							urlSB.delete(0, urlSB.length());
							urlSB.append(TRAIN_URL_HEAD);
						    urlSB.append("&rt=");
						    urlSB.append(routeString);
						    urlSB.append("&stpid=");
						    urlSB.append(stopString);
							strURL = urlSB.toString();
							if (LOG) {
								CTATrackerApplication.log("PredictionsHandler.doFillPredictions: reverting back to CTA server. url=" + strURL);
							}
						}
						
						url = new URL(strURL);
						con = (HttpURLConnection) url.openConnection();
						
						spf = SAXParserFactory.newInstance();
						sp = spf.newSAXParser();
						XMLReader xmlReader = sp.getXMLReader();
						// A fresh train handler is built for each attempt and given this object,
						// like the bus handler.
						TrainPredictionParser trainPredictionParser = new TrainPredictionParser(this);
						xmlReader.setContentHandler(trainPredictionParser);							

						is = con.getInputStream();
						sp.parse(is, trainPredictionParser);						

						success = true;
						
					} catch (IOException e) {	
						CTATrackerApplication.error("PredictionsHandler: IOException " + e);
						e.printStackTrace();
						success = false;
					} catch (SAXException e){
						CTATrackerApplication.error("PredictionsHandler: SAXException " + e);
						e.printStackTrace();
						success = false;
					} catch (ParserConfigurationException e){
						CTATrackerApplication.error("PredictionsHandler: ParserConfigurationException " + e);
						e.printStackTrace();
						success = false;
					} catch (Exception e){
						CTATrackerApplication.error("PredictionsHandler: Exception " + e);
						e.printStackTrace();
						success = false;
					} finally {
						if (con != null) {
							con.disconnect();
						}
						
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						con = null;
						is = null;
					}
					
					if (!success) {
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
						}
					}
				} while (!success && attemptCount < allowedAttempts);
			}
		}
	}

	/**
	 * Adds a prediction to every route whose route id and stop id match.
	 * A non-negative minutes value replaces the given prediction text.
	 */
	@Override
	public void setPrediction(String route, String headsign, String stopID,
			int minutes, String prediction) 
	{
		int index, size;
		UserRoute curRoute;
		
		// A minutes value of 0 or more wins over the text: minutes 7 stores "7". A value of -1
		// keeps the given prediction string.
		if (minutes > -1) {
			prediction = Integer.toString(minutes);
		}
		
		// Scans the routes field set by the latest doFillPredictions call.
		size = routes.size();
		
		for (index = 0; index < size; index+=1)
		{
			curRoute = routes.get(index);
			// Both the route id and the stop id must match. The same route id at two different
			// stops keeps separate predictions.
			if (curRoute.getRouteId().equals(route)) {
				if (curRoute.getStop().getStopId().equals(stopID)) {
					// A null prediction text with negative minutes adds nothing.
					if (prediction != null) {
						// Duplicate strings are skipped, so "7" arriving twice for one route and
						// stop is stored once.
						if (!curRoute.newPredictions.contains(prediction)) {
							curRoute.newPredictions.add(prediction);
						}
					}
				}
			}

		}
		
	}

}
