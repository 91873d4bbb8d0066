package com.ralmetec.ctatrackerpro.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches a time-and-temperature XML feed and returns the text of its tp element.
 */
public class TemperatureHandler extends DefaultHandler {

    private SAXParserFactory spf;
    private SAXParser sp;

    private String mTemperature;

    private boolean mInTemperature;
    private StringBuilder mTemperatureBuilder;

    /**
     * The parser is built once per handler. If creation fails, sp stays null and getTemperature
     * ends in its catch, returning an empty string.
     */
    public TemperatureHandler() {

        //	Step 1	Create parser instance
        try {
            spf = SAXParserFactory.newInstance();

            //	Step 2	Create SAXParser
            sp = spf.newSAXParser();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Blocking call. Joins the label and the temperature with a space, e.g. "Temp:" and "45" give
	 * "Temp: 45". Returns an empty string if no tp element ended before a failure.
	 */
	public String getTemperature(String label) {
		// Reset on each call so a value from an earlier call never leaks into this one.
		mTemperature = "";
        InputStream in = null;
        HttpURLConnection urlConnection = null;

        try {

            //create a URL and use it to create an Http connection
            String dataUrl = "https://chicago.transitapi.com/bustime/map/getTimeAndTemp.jsp";
            URL temperatureUrl = new URL(dataUrl);
            urlConnection = (HttpURLConnection) temperatureUrl.openConnection();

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

			in = urlConnection.getInputStream();
			//	Step 5	Parse the data
			sp.parse(in, this);
			// The prefix is added only when a value was read, so an empty result stays empty.
			if (mTemperature.length() > 0) {
				mTemperature = label + " " + mTemperature;
			}
			
		}
		catch (SAXException e) {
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
		
		return mTemperature;
	}


	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
	    throws SAXException
	{
		super.startElement(uri, localName, name, attributes);
		
		if (localName.equals("tp")) {
			mInTemperature = true;
			// Each tp element gets a fresh builder; if several appear, the last one's text wins.
			mTemperatureBuilder = new StringBuilder(10);
		}
		
	}

	
	@Override
	public void endElement(String uri, String localName, String name)
	    throws SAXException
	{
		if (localName.equals("tp")) {
			mInTemperature = false;
			mTemperature = mTemperatureBuilder.toString();
		}
		
	}

	
	@Override
	public void characters(char[] ch, int start, int length)
	    throws SAXException
	{
		super.characters(ch, start, length);
		
		if (mInTemperature) {
			// SAX may deliver one text node in several chunks, so each chunk is appended.
			mTemperatureBuilder.append(new String(ch, start, length));
		}
		
	}
		
}
