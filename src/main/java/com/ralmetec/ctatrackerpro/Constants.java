/*
 * Holds fixed values used across the app: compile-time boolean switches, the preferences file
 * name, the bus and train service keys, the log tag, the email subject and the ad unit id. Because
 * the fields are static final constants, the compiler inlines them into classes that read them.
 */
package com.ralmetec.ctatrackerpro;

public class Constants {
	// Set log to true to include logging
	 public final static boolean LOG		= false;
	 public final static boolean AD_TEST_MODE = false;
	 public final static boolean FORCE_USE_CACHING_URL = false;
	 public final static boolean isPro = false;
	 public final static boolean isAmazonAppStore = false;
	
	// PREFERENCES
	public final static String PREFS_NAME = "CTATrackerLitePrefs";
	
	// KEYS
	public final static String BUS_KEY = "YOUR_BUS_TRACKER_API_KEY";
	public final static String TRAIN_KEY = "YOUR_TRAIN_TRACKER_API_KEY";
	
	// GENERAL
	public final static String TAG = "CTATracker";
	public final static String EMAIL_SUBJECT = "Chicago Transit Tracker Lite";
	
	// ADS
	public final static String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
}
