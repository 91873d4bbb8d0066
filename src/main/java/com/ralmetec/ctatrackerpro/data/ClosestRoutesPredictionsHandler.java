/*
 * Fills in live arrival predictions for every stop of one ClosestRoute. doFillPredictions stores
 * the route and clears each stop's new-prediction list, then requests bus or train predictions in
 * batches of stop ids. startGetPredictions builds each request URL and streams the XML response
 * into a bus or train SAX parser that is given this handler. setPrediction then writes each
 * reported time into the matching DirectionStop. The route field is shared state: setPrediction
 * only works after doFillPredictions has set it, and each fill replaces it.
 */
package com.ralmetec.ctatrackerpro.data;

import android.text.format.Time;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ClosestRoutesPredictionsHandler implements IPredictionHandler {
    /**
     * Bus and train bases come in two forms, direct and redirector. The redirector forms carry the
     * device id. CTATrackerApplication.shouldUseCachingUrl chooses between them on each request.
     */
    private static final String BUS_URL_HEAD = "https://ctabustracker.com/bustime/api/v1/getpredictions?key=YOUR_BUS_TRACKER_API_KEY";
    private static final String TRAIN_URL_HEAD = "https://lapi.transitchicago.com/api/1.0/ttarrivals.aspx?key=YOUR_TRAIN_TRACKER_API_KEY";
    private static final String BUS_URL_HEAD_CACHE = "https://www.transit-data.example/redirector/b.php?d=" + CTATrackerApplication.deviceId;
    private static final String TRAIN_URL_HEAD_CACHE = "https://www.transit-data.example/redirector/t.php?d=" + CTATrackerApplication.deviceId;
    private SAXParserFactory spf;
    private SAXParser sp;

    //since the multiple predictions and directions are already set,
    //I only need to fill the predictions
    private ClosestRoute route;
    private Time time;

    /**
     * When true, each request URL is logged before it is sent.
     */
    private boolean LOG = false;

    public ClosestRoutesPredictionsHandler(){
        time = new Time();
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
     * Builds comma-separated stop lists for the route and sends one request per batch. The bus and
     * subway branches differ only in the batch boundary and in the parser type used. Routes of any
     * other type get no requests.
     */
    public void doFillPredictions(ClosestRoute route){
        this.route = route;

        time.setToNow();
        // Cleared first so that newPredictions holds only the results of this round of requests.
        route.clearDirStopNewPredictionsList();
        if(route.route_type == ClosestRoute.TYPE_BUS) {
            StringBuilder rt = new StringBuilder(50);
            StringBuilder stpid = new StringBuilder(50);
            boolean setDataInitially = false;

            int dir_stop_size = route.directionStops.size();

            rt.append(route.route_id);
            rt.append(',');
            int counter = 0;
            for (int ii = 0; ii < dir_stop_size; ii++) {
                counter++;
                // The counter is incremented before the check, so the first flush happens at the
                // tenth stop but sends only the nine stops before it. For 25 stops this gives
                // requests of 9, 10 and 6 stops. The route part is rebuilt unchanged after every
                // flush.
                if (counter % 10 == 0) {
                    startGetPredictions(rt.toString(), stpid.toString(), ClosestRoute.TYPE_BUS);
                    stpid.setLength(0);
                    rt.setLength(0);
                    rt.append(route.route_id);
                    rt.append(',');
                }

                stpid.append(route.directionStops.get(ii).stop.getStopId());
                stpid.append(',');
                setDataInitially = true;
            }
            // Sends the stops left over after the last flush. A route with no stops makes no
            // request at all.
            if (setDataInitially) {
                startGetPredictions(rt.toString(), stpid.toString(), ClosestRoute.TYPE_BUS);
            }
        }else if(route.route_type == ClosestRoute.TYPE_SUBWAY){
            StringBuilder rt = new StringBuilder(50);
            StringBuilder stpid = new StringBuilder(50);
            boolean setDataInitially = false;

            int dir_stop_size = route.directionStops.size();

            rt.append(route.route_id);
            rt.append(',');
            int counter = 0;
            for (int ii = 0; ii < dir_stop_size; ii++) {
                counter++;
                // Same scheme with a boundary of 4: for 10 stops, requests of 3, 4 and 3 stops.
                if (counter % 4 == 0) {
                    startGetPredictions(rt.toString(), stpid.toString(), ClosestRoute.TYPE_SUBWAY);
                    stpid.setLength(0);
                    rt.setLength(0);
                    rt.append(route.route_id);
                    rt.append(',');
                }

                stpid.append(route.directionStops.get(ii).stop.getStopId());
                stpid.append(',');
                setDataInitially = true;
            }
            if (setDataInitially) {
                startGetPredictions(rt.toString(), stpid.toString(), ClosestRoute.TYPE_SUBWAY);
            }
        }
    }

    private void startGetPredictions(String rtStr, String stpidStr, int route_type){
        StringBuilder urlBuilder = new StringBuilder(100);
        // Removes the trailing comma left by the builders, so "22," becomes "22" and "1,2,3,"
        // becomes "1,2,3".
        if(rtStr.endsWith(",")){
            rtStr = rtStr.substring(0, rtStr.length() - 1);
        }
        if(stpidStr.endsWith(",")){
            stpidStr = stpidStr.substring(0, stpidStr.length() - 1);
        }

        InputStream in = null;
        HttpURLConnection connection = null;
        DefaultHandler defHandler = null;
        String url_head = null;
        switch(route_type){
            case ClosestRoute.TYPE_SUBWAY:
                //train
                if(!CTATrackerApplication.shouldUseCachingUrl) {
                    url_head = TRAIN_URL_HEAD;
                }else{
                    url_head = TRAIN_URL_HEAD_CACHE;
                }
                defHandler = new TrainPredictionParser(this);
            break;
            case ClosestRoute.TYPE_BUS:
                //bus
                if(!CTATrackerApplication.shouldUseCachingUrl) {
                    url_head = BUS_URL_HEAD;
                }else{
                    url_head = BUS_URL_HEAD_CACHE;
                }
                defHandler = new BusPredictionParser(this);
            break;
            default:
        }

        // The URL becomes base + "&stpid=" + stops + "&rt=" + route. The base already contains a
        // query string, so "&" is the correct separator.
        String final_url = urlBuilder.append(url_head).append("&stpid=").append(stpidStr).append("&rt=").append(rtStr).toString();
        if(LOG){
            CTATrackerApplication.log("ClosestRoutesPredictionsHandler.doFillPredictions: url=" + final_url);
        }

        try {
            URL url = new URL(final_url);
            connection = (HttpURLConnection)url.openConnection();
            // A new factory and parser are made for every request, so no parser state carries over
            // between batches.
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(defHandler);
            in = connection.getInputStream();
            // parse blocks until the whole response has been read, so whatever the parser reports
            // is recorded before the next batch is requested.
            sp.parse(in, defHandler);
        } catch (IOException e) {
            CTATrackerApplication.error("ClosestRoutesPredictionsHandler: IOException " + e);
        } catch (SAXException e) {
            CTATrackerApplication.error("ClosestRoutesPredictionsHandler: SAXException " + e);
        } catch (ParserConfigurationException e) {
            CTATrackerApplication.error("ClosestRoutesPredictionsHandler: ParserConfigurationException " + e);
        } catch(Exception e){
            CTATrackerApplication.error("ClosestRoutesPredictionsHandler: Exception " + e);
        } finally {
            // The stream is closed only when a connection was opened, and after that connection
            // has been disconnected.
            if(connection != null) {
                try {
                    connection.disconnect();
                    if(in != null)
                        in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void setPrediction(String route_id, String thisDirection, String thisStop, int pred, String predStr) {
        String finalPrediction;
        if(pred > -1){
            finalPrediction = Integer.toString(pred);
        }else{
            finalPrediction = predStr;
        }
        // Reports for any other route id are ignored, and so are reports for stops that
        // findDirectionStop cannot match.
        if(this.route.route_id.equals(route_id)) {
            ClosestRoute.DirectionStop dirStop = this.route.findDirectionStop(thisStop);
            if(dirStop != null) {
                // Duplicate values are dropped. dirStr is overwritten only when a new value is
                // added, so it keeps the direction of the latest distinct prediction.
                if (!dirStop.newPredictions.contains(finalPrediction)) {
                    dirStop.newPredictions.add(finalPrediction);
                    dirStop.dirStr = thisDirection;
                }
            }
        }
    }
}
