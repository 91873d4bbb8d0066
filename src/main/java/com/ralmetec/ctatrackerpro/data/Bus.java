/*
 * Holds one vehicle's id, direction text and position, which the setters keep in two forms:
 * decimal degrees and an integer scaled by one million.
 */
package com.ralmetec.ctatrackerpro.data;

/**
 * This class represents a CTA Bus.
 */
public class Bus {

	private String mId;
	private String mDirection;
	private int mLatitude;
	private int mLongitude;
	private double mLatitudeDbl = 0.0, mLongitudeDbl = 0.0;

	public Bus() {
		mId = "";
		mDirection = "";
		mLatitude = mLongitude = 0;
		mLatitudeDbl = mLongitudeDbl = 0.0;
	}

	/**
	 * This constructor sets only the integer coordinates; the double fields keep their initial
	 * 0.0.
	 */
	public Bus(String id, String direction, int latitude, int longitude) {
		mId = id;
		mDirection = direction;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getDirection() {
		return mDirection;
	}

	public void setDirection(String mDirection) {
		this.mDirection = mDirection;
	}

	public int getLatitude() {
		return mLatitude;
	}

	public double getLatitudeDbl() {
		return mLatitudeDbl;
	}

	/**
	 * The integer form is the degree value times 1e6, truncated toward zero, so 41.5 becomes
	 * 41500000.
	 */
	public void setLatitudeDbl(double mLatitudeDbl) {
		this.mLatitudeDbl = mLatitudeDbl;
		this.mLatitude = (int) (mLatitudeDbl * 1e6);
	}

	public int getLongitude() {
		return mLongitude;
	}

	/**
	 * Same scaling as latitude; -87.25 becomes -87250000, because the cast truncates toward zero.
	 */
	public void setLongitudeDbl(double mLongitudeDbl) {
		this.mLongitudeDbl = mLongitudeDbl;
		this.mLongitude = (int) (mLongitudeDbl * 1e6);
	}

	public double getLongitudeDbl() {
		return mLongitudeDbl;
	}

	/**
	 * Prints the integer coordinates, not the decimal ones.
	 */
	public String toString() {
		StringBuilder output = new StringBuilder(50);
		output.append("Bus ");
		output.append(mId);
		output.append(" dir=");
		output.append(mDirection);
		output.append(" lat=");
		output.append(mLatitude);
		output.append(" lon=");
		output.append(mLongitude);
		return output.toString();
	}
}
