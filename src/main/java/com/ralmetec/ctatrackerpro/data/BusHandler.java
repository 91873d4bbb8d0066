/*
 * Requests the vehicle positions for one route over HTTP and parses the XML reply with SAX into a
 * list of Bus objects, optionally keeping only buses whose direction text matches. getBuses sets
 * the direction filter and a fresh list, then starts the parse. The startElement, characters and
 * endElement callbacks share the current bus and a set of flags marking which field's text is
 * arriving. A vehicle element must open before its child fields, since they write into the bus it
 * creates.
 */
package com.ralmetec.ctatrackerpro.data;

import android.util.Log;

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

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusHandler extends DefaultHandler {

	private final static String BUS_TAG = "vehicle";
	private final static String ID_TAG = "id";
	private final static String DIRECTION_TAG = "d";
	private final static String DIRECTION_TAG_2 = "dd";
	private final static String LATITUDE_TAG = "lat";
	private final static String LONGITUDE_TAG = "lon";

	private boolean mInId = false;
	private boolean mInDirection = false;
	private boolean mInLatitude = false;
	private boolean mInLongitude = false;
	/**
	 * Starts true for each vehicle and is cleared when its direction does not match the filter;
	 * only vehicles still valid at their end tag are kept.
	 */
	private boolean mValidBus = false;
	private Bus mThisBus;
	/**
	 * Direction filter for the current request; null keeps every vehicle.
	 */
	private String mDirection;

	public BusHandler(boolean MTA) {
	}

	private LinkedList<Bus> buses;
	private String mBusURLHeader = "https://www.ctabustracker.com/bustime/api/v2/getvehicles?key=YOUR_API_KEY";

	public LinkedList<Bus> getBuses(String route, String direction) {
		mDirection = direction;
		buses = new LinkedList<Bus>();
		HttpURLConnection con = null;
		InputStream is = null;

		try {
			String endURL = mBusURLHeader;

			endURL += "&rt=" + route;

			URL url = new URL(endURL);
			Log.d(Constants.TAG, "BusHandler: Opening " + endURL);
			con = (HttpURLConnection) url.openConnection();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			sp.getXMLReader().setContentHandler(this);

			// retry opening and parsing the stream up to mTries times
			int i = 0;
			// A FileNotFoundException or other IOException while opening or reading the stream is
			// logged and the attempt repeated, up to mTries (5) attempts in all, and a successful
			// parse breaks out. A SAXException or runtime error skips the retries and goes to the
			// outer catches.
			do {
				// open the stream
				try {
					is = con.getInputStream();

					// process the XML
					sp.parse(is, this);
					break;
				} catch (FileNotFoundException e) {
					Log.d(Constants.TAG, "FileNotFoundException in BusHandler: " + e);
				} catch (IOException e) {
					Log.d(Constants.TAG, "IOException in BusHandler: " + e);
				}
				i++;
			} while (i < mTries);

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Errors such as a NumberFormatException from a malformed coordinate land here and are
			// only printed, so the returned list holds the vehicles completed before the failure.
			e.printStackTrace();
		} finally {
			try {
				// clean up
				if (con != null) {
					con.disconnect();
					if (is != null) {
						is.close();
						is = null;
					}
					con = null;
				}
			} catch (IOException e) {
			}

		}
		return buses;
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);

		if (localName.equals(BUS_TAG)) {
			mThisBus = new Bus();
			mValidBus = true;

		} else if (localName.equals(ID_TAG)) {
			mInId = true;

		} else if (localName.equals(DIRECTION_TAG_2)) {
			mInDirection = true;

		} else if (localName.equals(LATITUDE_TAG)) {
			mInLatitude = true;

		} else if (localName.equals(LONGITUDE_TAG)) {
			mInLongitude = true;
		}
	} // end method startElement

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals(BUS_TAG)) {
			// A bus going the other direction was marked invalid at its dd element and is left out.
			if (mValidBus) {
				buses.add(mThisBus);
			}
		} else if (localName.equals(ID_TAG)) {
			mInId = false;
		} else if (localName.equals(DIRECTION_TAG_2)) {
			mInDirection = false;
			// The comparison is exact and case-sensitive against the dd text, which characters
			// trims first.
			if (mDirection != null && !mThisBus.getDirection().equals(mDirection)) {
				mValidBus = false;
			}
		} else if (localName.equals(LATITUDE_TAG)) {
			mInLatitude = false;
		} else if (localName.equals(LONGITUDE_TAG)) {
			mInLongitude = false;
		}
	}// end method endElement

	/**
	 * Each chunk of text overwrites the field instead of appending, and latitude and longitude are
	 * parsed from that chunk directly.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if (mInId)
			mThisBus.setId(new String(ch, start, length).trim());
		else if (mInDirection)
			mThisBus.setDirection(new String(ch, start, length).trim());
		else if (mInLatitude)
			mThisBus.setLatitudeDbl(Double
					.parseDouble(new String(ch, start, length)));
		else if (mInLongitude)
			mThisBus.setLongitudeDbl(Double
					.parseDouble(new String(ch, start, length)));
	}// end method characters

	private final static int mTries = 5;
}
