/*
 * Fetches the directions of one route from one of two sources, chosen by the data source type. For
 * bus routes it downloads XML over HttpURLConnection and runs a SAX parse with this object as
 * handler. startElement, characters and endElement then turn each dir element's text into a
 * Direction in the shared directions list. Other types fetch a JSON array through the
 * application's OkHttp client. Because getDirections resets the list and the parse state lives in
 * fields, concurrent calls on one instance would mix their results.
 */
package com.ralmetec.ctatrackerpro.data;

import android.util.Log;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;
import com.ralmetec.ctatrackerpro.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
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

public class DirectionHandler extends DefaultHandler
{
    /**
     * Base request for bus directions; getDirections appends the route as an rt query parameter.
     */
    private static final String BUS_URL_HEAD = "https://ctabustracker.com/bustime/api/v1/getdirections?key=YOUR_API_KEY";

    /** The route directions */
    private LinkedList<Direction> directions;

    /** Whether we're in a dir element */
    private boolean inDir = false;

    /** The most recent dir value */
    private String dirStr = null;
    
    /**
     * Returns a list of the route directions for the given API route ID
     * @param rt                        The route ID for the direction list
     * @param dataSource                The data source with which to fetch the directions
     * @return                          A list of the route directions for
     *                                  the given API route ID
     */
    public LinkedList<Direction> getDirections(String rt, int dataSource)
    {
        // A fresh list on every call; the SAX callbacks append to it, and it is returned even when
        // a fetch fails, then empty or partly filled.
        directions = new LinkedList<>();

        // Only Route.TYPE_BUS takes the XML path; every other value goes to the JSON source.
        if (dataSource == Route.TYPE_BUS)
        {
            // For example, rt "22" adds "&rt=22" to the base request.
            String urlStr = BUS_URL_HEAD + "&rt=" + rt;
            HttpURLConnection con = null;
            InputStream is = null;

            try
            {
                URL url = new URL(urlStr);
                con = (HttpURLConnection) url.openConnection();

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(this);

                // Retry the download up to five times
                for (int i = 0; i < 5; ++i)
                {
                    // A successful parse breaks out of the loop. FileNotFoundException is caught
                    // before IOException because it is a subclass and would otherwise be
                    // unreachable. Both are only logged, so after five failed attempts the list is
                    // returned as it stands.
                    try
                    {
                        is = con.getInputStream();
                        sp.parse(is, this);
                        break;
                    }
                    catch (FileNotFoundException fe)
                    {
                        Log.v(Constants.TAG, "FileNotFoundException in DirectionHandler: " + fe);
                    }
                    catch (IOException ie)
                    {
                        Log.v(Constants.TAG, "IOException in DirectionHandler: " + ie);
                    }
                }
            }
            catch (SAXException se)
            {
                // Only I/O failures are caught inside the loop, so a parse error ends all retries;
                // directions added before the error stay in the list.
                se.printStackTrace();
            }
            catch (ParserConfigurationException pce)
            {
                pce.printStackTrace();
            }
            catch (IOException ie)
            {
                ie.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Errors while closing are ignored so that cleanup never replaces the returned
                // list with an exception.
                try
                {
                    if (con != null) {
                        con.disconnect();

                        if (is != null) {
                            is.close();
                        }
                    }
                }
                catch (IOException ex) {}
            }
        }
        else
        {
            // The non-bus source is queried by route_id and answers with a JSON array.
            String url = "https://www.transit-data.example/data/directions.php?route_id=" + rt;
            Response response = null;

            try
            {
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                response = CTATrackerApplication.okHttpClient.newCall(request).execute();

                // A non-success status leaves the list empty.
                if (response.isSuccessful())
                {
                    String str = response.body().string();

                    JSONArray jArr = new JSONArray(str);

                    for (int i = 0, len = jArr.length(); i < len; ++i)
                    {
                        JSONObject jObj = jArr.getJSONObject(i);

                        // direction_id becomes the id and direction the name; a missing key
                        // throws, is caught below, and keeps earlier entries.
                        Direction dir = new Direction(jObj.getString("direction_id"), jObj.getString("direction"));
                        directions.add(dir);
                    }
                }
            }
            catch (Exception ex)
            {
                // String.valueOf turns a null message into the text "null".
                Log.e(Constants.TAG, String.valueOf(ex.getMessage()));
            }
            finally
            {
                if (response != null) response.close();
            }
        }

        return directions;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(
            String uri, 
            String localName, 
            String qName, 
            Attributes attributes)throws SAXException
    {
        // Each dir element starts a new, empty text buffer.
        if ("dir".equals(localName)) 
        {
            dirStr = "";
            inDir = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if ("dir".equals(localName))
        {
            inDir = false;

            // The element text is both id and name, e.g. "Northbound" gives a Direction of
            // ("Northbound", "Northbound").
            directions.add(new Direction(dirStr, dirStr));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (inDir)
        {
            // SAX may deliver one element's text in several chunks, so the chunks are
            // concatenated.
            dirStr += new String(ch, start, length);
        }
    }

}
