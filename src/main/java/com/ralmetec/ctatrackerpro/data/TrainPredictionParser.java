package com.ralmetec.ctatrackerpro.data;

import android.text.TextUtils;
import android.text.format.Time;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for train arrival XML. Each <eta> element yields one callback.setPrediction call
 * when it closes. The fields below carry that element's state between SAX events.
 */
public class TrainPredictionParser extends DefaultHandler
{
	private final String WRAPPER = "eta";
	private final String ROUTE = "rt";
	private final String STOPID = "stpId";
	private final String PREDICTION = "arrT";
	private final String CURRENT = "prdt";
	private final String DIR = "destNm";
	private final String ISAPPROACHING = "isApp";
	private final String ISDELAYED = "isDly";

	private IPredictionHandler callback;
	private Time time;
	
	private boolean inWrapper = false,
					inRoute = false,
					inDir = false,
					inStop = false,
					inPrediction = false,
					inCurrent = false,
					inIsApproaching = false,
					inIsDelayed = false;
	
	private String routeStr = null,
				   dirStr = null,
				   stopStr = null,
				   predictionStr = "",
				   currentStr = "";
	
	private boolean isApproaching = false,
					isDelayed = false;
	
	public TrainPredictionParser(IPredictionHandler callback)
	{
		this.callback = callback;
	}
	
	public void characters(char ch[], int start, int length) throws SAXException
	{
		// Handle train data
		if (inWrapper)
		{
			// <rt>I</rt>, gives the route color and Left or Right Line
			if (inRoute)
			{
				// Text is read only inside <eta>, and only for the one flag that is currently set.
				routeStr = new String(ch, start, length);
			}
			// <destNm>I</destNm>, destination name
			else if (inDir)
			{
				dirStr = new String(ch, start, length);
			}
			// <stpId>I</stpId>. ID of the stop
			else if (inStop)
			{
				stopStr = new String(ch, start, length);
			}
			// <arrT>I</arrT>, predicted arrival time
			else if (inPrediction)
			{
				// SAX may deliver one text node in several chunks, so times are appended. Each is
				// cleared at its own start tag.
				predictionStr += new String(ch, start, length);
			}
			// <prdt>I</prdt>, current time
			else if (inCurrent)
			{
				currentStr += new String(ch, start, length);
			}
			// <isApp>I</isApp>, indicates if the train is approaching
			else if (inIsApproaching)
			{
				// Will return a 0 or 1
				isApproaching = ch[start] == '1';
			}
			// <isDly>I</isDly>, indicates if the train is delayed
			else if (inIsDelayed)
			{
				// Will return a 0 or 1
				isDelayed = ch[start] == '1';
			}
		}
	}
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		// Tags are matched on localName, which SAX leaves empty unless namespace processing is on.
		if (WRAPPER.equals(localName))
		{
			inWrapper = false;
			
			int arrivalTimeMinutesFromNow = -1;	// -1 indicates no prediction data available
			if (!TextUtils.isEmpty(predictionStr))
			{
				// Time formatted as: yyyyMMdd HH:mm
				int estimatedTimeHour = Integer.parseInt(predictionStr.substring(9,11));
				// These are fixed offsets into "yyyyMMdd HH:mm": chars 9-10 hold the hour and
				// 12-13 the minute. A shorter or non-numeric value throws out of endElement.
				int estimatedTimeMinute = Integer.parseInt(predictionStr.substring(12,14));
				// Minutes since midnight, e.g. 13:45 gives 13*60+45 = 825.
				int estimatedTimeInMinutes = estimatedTimeHour*60 + estimatedTimeMinute;
				
				int currentTimeInMinutes;
				// The feed's own prdt time is preferred, so the wait does not depend on the device
				// clock.
				if (!TextUtils.isEmpty(currentStr))
				{
					int currentTimeHour = Integer.parseInt(currentStr.substring(9,11));
					int currentTimeMinute = Integer.parseInt(currentStr.substring(12,14));
					currentTimeInMinutes = currentTimeHour*60 + currentTimeMinute;
				}
				else
				{
					// Fall back to the device clock
					if (time == null)
					{
						time = new Time();
					}
					time.setToNow();
					currentTimeInMinutes = time.hour*60 + time.minute;
				}
								
				// Account for day rollover, when the prediction is past midnight (next day)
				if (estimatedTimeInMinutes < currentTimeInMinutes)
					estimatedTimeInMinutes += (24 * 60);	// add 24 hours (60 minutes * 24)
				
				// Subtract current time from estimated arrival to get waitTime in minutes
				int waitTime = estimatedTimeInMinutes - currentTimeInMinutes;
				
				// Subtract one minute
				waitTime -= 1;
								
				// Example: an arrival at 00:05 (5) seen at 23:58 (1438) becomes 1445, the wait is
				// 7, and minus one gives 6. An arrival in the current minute also gives -1.
				arrivalTimeMinutesFromNow = waitTime;
			}
			
			// Route and stop are null here if their tags were missing.
			callback.setPrediction(routeStr, dirStr, stopStr, arrivalTimeMinutesFromNow, "");
		}
		
		else if (ROUTE.equals(localName))
		{
			inRoute = false;
		}
		else if (DIR.equals(localName))
		{
			inDir = false;
		}
		else if (STOPID.equals(localName))
		{
			inStop = false;
		}
		else if (PREDICTION.equals(localName))
		{
			inPrediction = false;
		}
		else if (CURRENT.equals(localName))
		{
			inCurrent = false;
		}
		else if (ISAPPROACHING.equals(localName))
		{
			inIsApproaching = false;
		}
		else if (ISDELAYED.equals(localName))
		{
			inIsDelayed = false;
		}
	}
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Train data
		if (WRAPPER.equals(localName))
		{
			// Clear per-train values so a new <eta> does not report the previous train's route,
			// stop or times.
			inWrapper = true;
			routeStr = null;
			stopStr = null;
			predictionStr = "";	// initialize for append(ing)
			currentStr = "";
		}
		// <rt>I</rt>, gives the route color and Left or Right Line
		else if (ROUTE.equals(localName))
		{
			inRoute = true;
		}
		// <destNm>I</destNm>. Destination name
		else if (DIR.equals(localName))
		{
			inDir = true;
		}
		// <stpId>I</stpId>. ID of the stop
		else if (STOPID.equals(localName))
		{
			inStop = true;
		}
		// <arrT>I</arrT>, Predicted Arrival Time
		else if (PREDICTION.equals(localName))
		{
			inPrediction = true;
			predictionStr = "";
		}
		// <prdt>I</prdt>, current time
		else if (CURRENT.equals(localName))
		{
			inCurrent = true;
			currentStr = "";
		}
		// <isApp>I</isApp>, indicates if the train is approaching
		else if (ISAPPROACHING.equals(localName))
		{
			inIsApproaching = true;
		}
		// <isDly>I</isDly>, indicates if the train is delayed
		else if (ISDELAYED.equals(localName))
		{
			inIsDelayed = true;
		}
	}
}
