/*
 * Downloads the transit alerts feed over HTTP and parses it with SAX, using this object as the
 * content handler. getAlerts opens the connection and starts the parse. The startElement,
 * characters and endElement callbacks then share the current Alert and a set of in_* flags that
 * mark which element's text is arriving. startElement creates an Alert and raises a flag,
 * characters appends text to the flagged field, and endElement lowers the flag or, at the end of
 * an Alert element, adds the alert to the shared list.
 */
package com.ralmetec.ctatrackerpro.data;

import com.ralmetec.ctatrackerpro.CTATrackerApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlertHandler extends DefaultHandler
{

	/**
	 * One list instance is kept for the handler's lifetime and returned by every getAlerts call.
	 */
	private LinkedList<Alert> alerts = new LinkedList<Alert>();
	private Alert alert;

	private boolean in_alert = false;
	private boolean in_headline = false;
	private boolean in_short_desc = false;
	private boolean in_long_desc = false;
	private boolean in_sid = false;

	// SAX XML parsing variables
	private SAXParserFactory spf;
	private SAXParser sp;

	/**
	 * If parser setup throws, sp stays null, and getAlerts then hits a NullPointerException that
	 * its general catch prints, returning an empty list.
	 */
	public AlertHandler()
	{
		try
		{
			// initialize SAX library
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public LinkedList<Alert> getAlerts()
	{
		// Clearing the shared list also empties any list a caller kept from an earlier call, since
		// the same instance is returned each time.
		alerts.clear();
		HttpURLConnection con = null;
		InputStream is = null;

		try
		{
			URL url = new URL("https://www.transitchicago.com/api/1.0/alerts.aspx");
			con = (HttpURLConnection) url.openConnection();
			sp.getXMLReader().setContentHandler(this);
			is = con.getInputStream();
			// Any failure during the fetch or parse is only printed, so the caller gets whatever
			// alerts were completed before it.
			sp.parse(is, this);

		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// clean up
				if (con != null)
				{
					con.disconnect();
					if (is != null)
					{
						is.close();
						is = null;
					}
					con = null;
				}
			}
			catch (IOException e)
			{
			}

		}
		return alerts;
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, atts);
		// A new Alert element starts a fresh object and drops the headline and description flags
		// left from the previous one.
		if ("Alert".equals(localName))
		{
			alert = new Alert();
			in_alert = true;
			in_headline = false;
			in_short_desc = false;
			in_long_desc = false;

		}
		else
			// other fields are inside an Alert tag only.
			if (in_alert)
			{
				// get alert headline
				if ("Headline".equals(localName))
					in_headline = true;
					// get short description
				else
					if ("ShortDescription".equals(localName))
						in_short_desc = true;
						// get long description
					else
						if ("LongDescription".equals(localName))
							in_long_desc = true;
							// get affect service section for each alert
						else
							if ("ServiceId".equals(localName))
								in_sid = true;
			}
	} // end method startElement

	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException
	{
		if (in_alert)
		{
			// finished with an alert, add it to the list
			if ("Alert".equals(localName))
				alerts.add(alert);
			else
				if ("Headline".equals(localName))
					in_headline = false;
				else
					if ("ShortDescription".equals(localName))
						in_short_desc = false;
					else
						if ("LongDescription".equals(localName))
							in_long_desc = false;
						else
							if ("ServiceId".equals(localName))
								in_sid = false;
		}
	}// end method endElement

	/**
	 * SAX may deliver one element's text in several chunks, so the text fields are appended to
	 * rather than assigned.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		super.characters(ch, start, length);
		if (in_alert)
		{
			if (in_headline)
			{
				alert.headline += new String(ch, start, length);
			}
			else
				if (in_short_desc)
				{
					alert.shortDescription += new String(ch, start, length);
				}
				else
					if (in_long_desc)
					{
						alert.longDescription += new String(ch, start, length);
					}
					else
						if (in_sid)
						{
							// Each chunk of service id text is passed to the application and also
							// stored as its own entry in the alert's list.
							CTATrackerApplication
									.setUserRouteHasAlert(new String(ch, start,
											length));
							alert.affectedServices.add(new String(ch, start,
									length));
						}
		}
	}// end method characters

}
