/*
 * Plain data holder for one service alert, filled in field by field by AlertHandler while it
 * parses the alerts feed.
 */
package com.ralmetec.ctatrackerpro.data;

import java.util.LinkedList;

public class Alert
{

	/**
	 * Text fields start empty rather than null because the parser appends text to them with +=,
	 * which would otherwise begin with "null".
	 */
	public String headline = "";
	public String longDescription = "";
	public String shortDescription = "";
	// affected service ids
	public LinkedList<String> affectedServices = new LinkedList<String>();

	public boolean isTracking = false;

	public String toString()
	{
		StringBuilder output = new StringBuilder(150);
		output.append("Alert[headline=")
				.append(headline)
				.append(", shortDesc=")
				.append(shortDescription)
				.append(']');
		return output.toString();
	}

}
