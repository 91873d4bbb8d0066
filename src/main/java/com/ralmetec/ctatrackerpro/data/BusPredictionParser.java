/*
 * Parses bus prediction XML with SAX and reports each prediction or error element to a callback as
 * route, direction, stop, minutes until arrival and message. startElement raises a flag for the
 * child being read and clears the per-element strings. characters stores text for whichever flag
 * is up, and endElement lowers it. At the end of a prd or error element, the collected prediction
 * and timestamp times become a minute count that is passed to the callback.
 */
package com.ralmetec.ctatrackerpro.data;

import android.text.TextUtils;
import android.text.format.Time;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusPredictionParser extends DefaultHandler
{

	private final String PREDICTION_WRAPPER = "prd";
	private final String PREDICTION_ERROR = "error";

	private final String PREDICTION_ROUTE = "rt";
	private final String PREDICTION_STOPID = "stpid";
	private final String PREDICTION_PREDICTION = "prdtm";
	private final String PREDICTION_TIMESTAMP = "tmstmp";
	private final String PREDICTION_MSG = "msg";
	private final String PREDICTION_ROUTEDIR = "rtdir";

	private IPredictionHandler callback;

	/**
	 * Reused as the clock fallback whenever an element carries no timestamp.
	 */
	private Time time = new Time();
	
	private boolean inPrediction = false, inRoute = false, inRouteDir = false,
			inStop = false, inPredictionPrediction = false,
			inPredictionTimestamp = false, inMsg = false;

	private String routeStr = null, routeDirStr = null, stopStr = null,
			predictionStr = "", timestampStr = "", msgStr = null;

	public BusPredictionParser(IPredictionHandler callback)
	{
		this.callback = callback;
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (inPrediction)
		{
			if (inRoute)
				routeStr = new String(ch, start, length);
			else
				if (inRouteDir)
					routeDirStr = new String(ch, start, length);
				else
					if (inStop)
						stopStr = new String(ch, start, length);
					else
						if (inPredictionPrediction)
						{
							// Prediction and timestamp text are appended because SAX may split one
							// element's text across several calls.
							predictionStr += new String(ch, start, length);
						}
						else
							if (inPredictionTimestamp)
							{
								timestampStr += new String(ch, start, length);
							}
							else
								if (inMsg)
									msgStr = new String(ch, start, length);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		int calculatedTtd;
		if (PREDICTION_WRAPPER.equals(localName)
				|| PREDICTION_ERROR.equals(localName))
		{
			inPrediction = false;

			// With no prediction time, as in an error element, the callback receives -1 minutes.
			if (!TextUtils.isEmpty(predictionStr))
			{
				// After the trimming in endElement, both strings are expected to start with
				// "HH:MM", read from characters 0-1 and 3-4.
				int predictionHours = Integer.parseInt(predictionStr
						.substring(0, 2));
				int predictionMins = Integer.parseInt(predictionStr
						.substring(3, 5));
				int predictionTime = predictionHours * 60 + predictionMins;
				
				int nowHours;
				int nowMins;
				if (!TextUtils.isEmpty(timestampStr)) {
					nowHours = Integer.parseInt(timestampStr.substring(0, 2));
					nowMins = Integer.parseInt(timestampStr.substring(3, 5));
				}
				else
				{
					time.setToNow();
					nowHours = time.hour;
					nowMins = time.minute;
				}
				int nowTime = nowHours * 60 + nowMins;
				
				// prediction falls on the next day
				if (predictionTime < nowTime)
					predictionTime += 60 * 24;
				// Same-day case: predicted 14:05 (845) and now 13:58 (838) give 845 - 838 - 1 = 6.
				calculatedTtd = predictionTime - nowTime - 1;
			}
			else
			{
				calculatedTtd = -1;
			}
			callback.setPrediction(routeStr, routeDirStr, stopStr,
					calculatedTtd, msgStr);

		}
		else
			if (PREDICTION_ROUTE.equals(localName))
			{
				inRoute = false;
			}
			else
				if (PREDICTION_ROUTEDIR.equals(localName))
				{
					inRouteDir = false;
				}
				else
					if (PREDICTION_STOPID.equals(localName))
					{
						inStop = false;
					}
					else
						if (PREDICTION_PREDICTION.equals(localName))
						{
							inPredictionPrediction = false;
							// The first 9 characters are dropped so the text starts at the hour;
							// text shorter than 9 characters makes substring throw.
							predictionStr = predictionStr.substring(9,
									predictionStr.length());
						}
						else
							if (PREDICTION_TIMESTAMP.equals(localName))
							{
								inPredictionTimestamp = false;
								timestampStr = timestampStr.substring(9,
										timestampStr.length());
							}
							else
								if (PREDICTION_MSG.equals(localName))
								{
									inMsg = false;
								}
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		if (PREDICTION_WRAPPER.equals(localName)
				|| PREDICTION_ERROR.equals(localName))
		{
			// timestampStr is not reset here, so a timestamp from the previous element stays if
			// the next one leaves it out.
			inPrediction = true;
			routeStr = null;
			routeDirStr = null;
			stopStr = null;
			msgStr = null;
			predictionStr = "";
		}
		else
			if (PREDICTION_ROUTE.equals(localName))
			{
				inRoute = true;
			}
			else
				if (PREDICTION_ROUTEDIR.equals(localName))
				{
					inRouteDir = true;
				}
				else
					if (PREDICTION_STOPID.equals(localName))
					{
						inStop = true;
					}
					else
						if (PREDICTION_PREDICTION.equals(localName))
						{
							inPredictionPrediction = true;
							predictionStr = "";
						}
						else
							if (PREDICTION_TIMESTAMP.equals(localName))
							{
								inPredictionTimestamp = true;
								timestampStr = "";
							}
							else
								if (PREDICTION_MSG.equals(localName))
								{
									inMsg = true;
								}
	}
}
