/*
 * Holds the process-wide static state that activities share: the user's routes, the alert list and
 * its loaded flag, preferences, a device id and one OkHttpClient. onCreate opens the database,
 * reads preferences, and loads the device id and the expanded group ids before any activity runs.
 * populateUserRoutes rebuilds mUserRoutes from database rows. The reorder methods change one
 * route's row order, write it back and then re-read the whole list. Routes can be exported to and
 * restored from an XML file with matching tag and attribute names, and the expanded group ids
 * round-trip through a single preference string.
 */
package com.ralmetec.ctatrackerpro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.ralmetec.ctatrackerpro.data.Alert;
import com.ralmetec.ctatrackerpro.data.Direction;
import com.ralmetec.ctatrackerpro.data.Stop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import okhttp3.OkHttpClient;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Application class. Maintains some static properties and functions that need
 * to be available to all Activities.
 * 
 */
public class CTATrackerApplication extends Application {

	// Broadcast messages
	public static final String BROADCAST_ALERTS_LOADED = "com.ralmetec.ctatrackerpro.AlertsLoaded";
	/**
	 * Broadcast with the action that AlertsActivity registers for.
	 */
	public final static Intent INTENT_ALERTS_LOADED = new Intent(BROADCAST_ALERTS_LOADED);
	/**
	 * AlertsActivity uses this key both for the route id in its launch extras and in its saved
	 * instance state.
	 */
	final public static String INTENT_KEY_ROUTEID = "routeid";

	// Keys for Shared Preferences
	final public static String KEY_PREFS_EXPANDEDGROUPS = "expandedgroups";

	// ListView: User's Routes
	public static LinkedList<UserRoute> mUserRoutes = new LinkedList<UserRoute>();

	public static UserRoute mUserRouteUnderCreation = new UserRoute();
	public static int mUserRouteUnderCreationState = 0;

	// DB Adapter
	public static CTATrackerDbAdapter mDbHelper = null;

	// Alerts
	public static LinkedList<Alert> mAlerts = new LinkedList<Alert>();
	/**
	 * AlertsActivity checks this in onResume: when true it copies mAlerts at once, otherwise it
	 * waits for BROADCAST_ALERTS_LOADED.
	 */
	public static boolean mAlertsLoaded = false;

	// OkHttp
	public static final OkHttpClient okHttpClient = new OkHttpClient();

	// Settings / Preferences
	public static boolean shouldDisplayAlertsButton = true;
	/**
	 * Holds only until onCreate reads pref_key_darkmode; activities read it to choose their theme
	 * before inflating views.
	 */
	public static boolean shouldUseDarkMode = true;
	public static Set<Integer> expandedMyRoutesGroups = new HashSet<Integer>();

	/**
	 * Null until onCreate assigns it; saveExpandedMyRoutesGroupsToPrefs checks for that.
	 */
	public static SharedPreferences settings = null;

	public static String deviceId = null;
	
	/**
	 * onCreate overwrites this with false on every start, so the true default holds only before
	 * onCreate runs.
	 */
	public static boolean shouldUseCachingUrl = true;
	
	// Other constants
	public final static String FILE_PATH_BASE = "/com.ralmetec.ctatrackerpro/";
	/**
	 * Preference key for a generated device id; an id taken from ANDROID_ID is not saved under it.
	 */
	private final static String KEY_PREFS_GENERATED_DEVICE_ID = "generatedDeviceId";
	
	/**
	 * This function gets called on app load/reload.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mDbHelper = new CTATrackerDbAdapter(this);
		// Application.onCreate runs before any activity is created, so mDbHelper is open by the
		// time activities use it.
		mDbHelper.open();

		// settings must be assigned before loadOrGenerateDeviceID and getExpandedGroupsFromPrefs,
		// which both read it without a null check.
		settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		deviceId = loadOrGenerateDeviceID();
		
		shouldUseCachingUrl = false;
		shouldDisplayAlertsButton = settings.getBoolean("pref_key_displayalertsbutton", true);
		shouldUseDarkMode = settings.getBoolean("pref_key_darkmode", true);

		expandedMyRoutesGroups = getExpandedGroupsFromPrefs();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		mUserRoutes = null;
		mUserRouteUnderCreation = null;
	}

	public static void log(String message) 
	{
		Log.v(Constants.TAG, message);
	}

	public static void error(String message) {
		Log.e(Constants.TAG, message);
	}
	
	/**
	 * Marks the first user route with the given routeId as having an active alert.
	 * 
	 * @param routeId routeID to mark
	 * @return true if the routeID was found, false otherwise
	 */
	public static boolean setUserRouteHasAlert(String routeId) {
		// Linear scan in list order; this method only sets hasAlert and never clears it.
		for (UserRoute ur : mUserRoutes) {
			if (ur.getRouteId().equals(routeId)) {
				ur.hasAlert = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the ordering of the provided list in My Routes/My Favorites and displays
	 * the updated ListView
	 * 
	 * @param fromPosition index of the route being moved
	 * @param toPosition index the route is moved to
	 */
	public static void reorderMoveUserRoute(int fromPosition, int toPosition) {
		// The moved route gets the integer midpoint of the row orders at toPosition-1 and
		// toPosition, e.g. neighbours 100 and 200 give 150. At the top it gets half the first
		// order, so 100 gives 50.
		if (fromPosition == toPosition) {
			return;
		}
		UserRoute ur1 = mUserRoutes.get(fromPosition);
		UserRoute ur2 = mUserRoutes.get(toPosition);
		
		// update order in array list
		if (toPosition > 0) {
			UserRoute ur0 = mUserRoutes.get(toPosition - 1);
			ur1.setRowOrder((ur2.getRowOrder() + ur0.getRowOrder()) / 2);
		} else {
			// moving to the top of the list.
			ur1.setRowOrder(ur2.getRowOrder() / 2);
		}

		// Only the moved route's row is written; populateUserRoutes then rebuilds mUserRoutes from
		// the database rows.
		CTATrackerApplication.mDbHelper.update(ur1);
		CTATrackerApplication.populateUserRoutes();
	}
	
	public static void reorderMoveUserRouteToLast(int fromPosition) {
		// Does nothing when fromPosition is already the last index. Removing first makes getLast
		// the last other route: with orders 100, 200, 300 and fromPosition 0, the moved route gets
		// 400.
		if ((fromPosition+1) < mUserRoutes.size()) {
			UserRoute ur1 = mUserRoutes.remove(fromPosition);
			ur1.setRowOrder(mUserRoutes.getLast().getRowOrder() + 100);
	
			CTATrackerApplication.mDbHelper.update(ur1);
			CTATrackerApplication.populateUserRoutes();
		}
	}
	
	/**
	 * Loads user defined routes /groups from db and populates mUserRoutes
	 */
	public static synchronized void populateUserRoutes() {
		// Static synchronized locks the class, so two calls to this method can't interleave their
		// clear and add on the shared list.
		mUserRoutes.clear();

		Cursor c = CTATrackerApplication.mDbHelper.fetch();

		// Column indexes are looked up once, before the row loop.
		final int iType = c.getColumnIndex("type");

		final int iBusStopId = c.getColumnIndex("busStopId");
		final int iStopName = c.getColumnIndex("stopName");
		final int iBusStopLat = c.getColumnIndex("busStopLat");
		final int iBusStopLon = c.getColumnIndex("busStopLon");

		final int iDirectionId = c.getColumnIndex("directionId");
		final int iDirectionName = c.getColumnIndex("directionName");

		final int iRouteId = c.getColumnIndex("routeId");
		final int iUserRouteName = c.getColumnIndex("userRouteName");
		
		final int i_ID = c.getColumnIndex("_id");
		
		final int iAlarmMinutes = c.getColumnIndex("alarmminutes");

		final int iRowOrder = c.getColumnIndex("roworder");
		
		while (c.moveToNext()) {

			int type = c.getInt(iType);

			// Stop information
			String busStopId = c.getString(iBusStopId);
			String stopName = c.getString(iStopName);
			// Coordinates are read with getInt and passed to Stop as ints.
			int busStopLat = c.getInt(iBusStopLat);
			int busStopLon = c.getInt(iBusStopLon);
			Stop stop = new Stop(busStopId, stopName, busStopLat, busStopLon);

			// Direction information
			String directionId = c.getString(iDirectionId);
			String directionName = c.getString(iDirectionName);
			Direction direction = new Direction();
			direction.setDirectionId(directionId);
			direction.setDirectionName(directionName);

			// RouteId Information
			String routeId = c.getString(iRouteId);

			// Everything else
			String userRouteName = c.getString(iUserRouteName);
			int _id = c.getInt(i_ID);
			int alarmminutes = c.getInt(iAlarmMinutes);
			
			UserRoute ur = new UserRoute(_id, routeId, stop, userRouteName);
			ur.setType(type);
			ur.setDirection(direction);
			ur.setAlarmMinutes(alarmminutes);
			ur.setRowOrder(c.getInt(iRowOrder));
			
			mUserRoutes.add(ur);
		}
		// The cursor is closed before the recursive call below opens another one.
		c.close();

		// the list must start with a group; create a default one if it doesn't
		if (mUserRoutes.size()==0 || mUserRoutes.get(0).getType()!=UserRoute.TYPE_GROUP) {
			// After createGroup adds a group at the top, the recursive call re-reads the table and
			// checks the first row again.
			mDbHelper.createGroup("My Group", CTATrackerDbAdapter.CREATE_GROUP_LOCATION_TOP);
			populateUserRoutes();
		}
	}

	public static void loadUserRoutesFromBackup(Context context, File file) {
		if (file.exists()) {
			// The routes are replaced in one transaction, which is undone unless the whole backup
			// was read.
			boolean loaded = false;
			mDbHelper.beginTransaction();
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				xpp.setInput(br);
				
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
				 // The database is cleared on START_DOCUMENT, before any element is read; a
				 // failure part way through rolls the clear back with the rows created so far.
				 if(eventType == XmlPullParser.START_DOCUMENT) {
				  // replace the current routes with the backup
				  mDbHelper.clear();
				 } else if(eventType == XmlPullParser.START_TAG) {
				  String tagname = xpp.getName();
				  if ("group".equals(tagname)) {
					  CTATrackerApplication.mDbHelper.createGroup(xpp.getAttributeValue(null, "name"));
				  } else if ("bus".equals(tagname) || "train".equals(tagname)) {
					  // Tags other than group, bus and train, including the myroutes root, are
					  // skipped.
					  int type = "train".equals(tagname) ? UserRoute.TYPE_TRAIN : UserRoute.TYPE_BUS;
					  // A missing or non-numeric stopLat, stopLon or alarmMinutes makes
					  // Integer.parseInt throw NumberFormatException, which fails the load below.
					  mDbHelper.create(xpp.getAttributeValue(null, "name"),
							  type,
							  xpp.getAttributeValue(null, "routeId"),
							  xpp.getAttributeValue(null, "dirId"),
							  xpp.getAttributeValue(null, "dirName"),
							  xpp.getAttributeValue(null, "stopId"),
							  xpp.getAttributeValue(null, "stopName"),
							  Integer.parseInt(xpp.getAttributeValue(null, "stopLat")),
							  Integer.parseInt(xpp.getAttributeValue(null, "stopLon")),
							  Integer.parseInt(xpp.getAttributeValue(null, "alarmMinutes"))
							  );
				  }
				 }
				 eventType = xpp.next();
				}
				// Reached only when the loop ends at END_DOCUMENT without an exception.
				loaded = true;
				
				Toast.makeText(context, context.getResources()
						.getString(R.string.str_load_success),
						Toast.LENGTH_LONG).show();
				// Runs while the transaction is still open; endTransaction in the finally block
				// comes after it.
				CTATrackerApplication.populateUserRoutes();
			} catch (FileNotFoundException e) {
				Toast.makeText(context, context.getResources()
						.getString(R.string.str_load_fail),
						Toast.LENGTH_LONG).show();
				CTATrackerApplication
						.log("Could not load My Routes. Exception=" + e);
			} catch (IOException e) {
				Toast.makeText(context, context.getResources()
						.getString(R.string.str_load_fail),
						Toast.LENGTH_LONG).show();
				CTATrackerApplication
						.log("Could not load My Routes. Exception=" + e);
			} catch (XmlPullParserException | NumberFormatException e) {
				Toast.makeText(context, context.getResources()
						.getString(R.string.str_load_fail),
						Toast.LENGTH_LONG).show();
				CTATrackerApplication
						.log("Could not load My Routes. Exception=" + e);
			} finally {
				// Exceptions not caught above still pass through here with loaded false before
				// they propagate.
				mDbHelper.endTransaction(loaded);
			} // end try
		} else {
			Toast.makeText(
					context,
					context.getResources()
							.getString(
									R.string.str_load_fail_backupnotfound),
					Toast.LENGTH_LONG).show();
		}
		// Logged on every path, a missing file included.
		CTATrackerApplication.log("Load from external filesystem complete.");
	}

	public static void saveRoutesToBackup(Context context, File file) {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			// The whole document is built in memory first, so the file is opened only after
			// serialization finishes without an exception.
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument(null, null);
			serializer.startTag(null, "myroutes");
			UserRoute ur;
			for (ListIterator<UserRoute> iter = mUserRoutes.listIterator(); iter
					.hasNext();) {
				ur = iter.next();
				// Rows of any other type are left out of the backup.
				switch (ur.getType()) {
				case UserRoute.TYPE_GROUP:
					serializer.startTag(null, "group");
					serializer.attribute(null, "name", ur.getUserRouteName());
					serializer.endTag(null, "group");
					break;
				case UserRoute.TYPE_BUS:
				case UserRoute.TYPE_TRAIN:
					// Attribute names match those loadUserRoutesFromBackup reads; stopLat, stopLon
					// and alarmMinutes are written as text by string concatenation and parsed back
					// there with Integer.parseInt.
					String ns = null;
					String tag = "bus";
					if (ur.getType() == UserRoute.TYPE_TRAIN) {
						tag = "train";
					}
					serializer.startTag(ns, tag);
					serializer.attribute(ns, "name", ur.getUserRouteName());
					serializer.attribute(ns, "routeId", ur.getRouteId());
					serializer.attribute(ns, "dirId", ur.getDirection()
							.getDirectionId());
					serializer.attribute(ns, "dirName", ur.getDirection()
							.getDirectionName());
					serializer.attribute(ns, "stopId", ur.getStop().getStopId());
					serializer.attribute(ns, "stopName", ur.getStop()
							.getStopName());
					serializer.attribute(ns, "stopLat", ""
							+ ur.getStop().getLatitude());
					serializer.attribute(ns, "stopLon", ""
							+ ur.getStop().getLongitude());
					serializer.attribute(ns, "alarmMinutes", ""
							+ ur.getAlarmMinutes());
					serializer.endTag(ns, tag);
					break;
				}
			}
			serializer.endTag(null, "myroutes");
			serializer.flush();

			// FileWriter(File) truncates an existing file, so the previous backup is replaced.
			try (FileWriter output = new FileWriter(file)) {
				output.write(writer.toString());
				output.flush();
			}

			Toast.makeText(context, context.getResources()
					.getString(R.string.str_save_success), Toast.LENGTH_LONG)
					.show();
			CTATrackerApplication
					.log("Save to external filesystem complete.");
		} catch (FileNotFoundException e) {
			Toast.makeText(context,
					context.getResources().getString(R.string.str_save_fail),
					Toast.LENGTH_LONG).show();
			CTATrackerApplication.log("Could not save My Routes. Exception=" + e);
		} catch (IOException e) {
			Toast.makeText(context,
					context.getResources().getString(R.string.str_save_fail),
					Toast.LENGTH_LONG).show();
			CTATrackerApplication.log("Could not save My Routes. Exception=" + e);
		} // end try
	}
	
	public static void addExpandedMyRoutesGroupToPrefs(int groupId) {
		expandedMyRoutesGroups.add(groupId);
		saveExpandedMyRoutesGroupsToPrefs();
	}
	
	public static void removeExpandedMyRoutesGroupFromPrefs(int groupId) {
		// Set.remove takes an Object, so groupId is boxed and removed by value.
		expandedMyRoutesGroups.remove(groupId);
		saveExpandedMyRoutesGroupsToPrefs();
	}

	public static void clearExpandedMyRoutesGroups() {
		expandedMyRoutesGroups.clear();
		saveExpandedMyRoutesGroupsToPrefs();
	}

	private static void saveExpandedMyRoutesGroupsToPrefs() {
		if (settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			// Stored in Arrays.toString form in the HashSet's iteration order, e.g. the ids 3 and
			// 7 become "[3, 7]".
			String values = Arrays.toString(expandedMyRoutesGroups.toArray());
			editor.putString(KEY_PREFS_EXPANDEDGROUPS, values);
			// commit writes synchronously, so each add, remove or clear waits until the
			// preferences are stored.
			editor.commit();
		}
	}
	
	public static Set<Integer> getExpandedGroupsFromPrefs() {
		Set<Integer> set = new HashSet<Integer>();
		String str = settings.getString(KEY_PREFS_EXPANDEDGROUPS, "");
		// strip the surrounding brackets written by Arrays.toString
		if (str.length()>0) {
			// Example: "[3, 7]" becomes "3, 7", which the tokenizer splits on commas and spaces
			// into 3 and 7; a saved empty set "[]" leaves an empty string and no tokens.
			str = str.substring(1, str.length()-1);
		}
	    StringTokenizer st = new StringTokenizer(str, ", ");
	    while (st.hasMoreTokens()) {
	    	String next = st.nextToken();
	    	// A token that isn't an integer makes Integer.parseInt throw NumberFormatException out
	    	// of this method.
	    	set.add(Integer.parseInt(next));
	    }
	    return set;
	}
	
	public final String loadOrGenerateDeviceID() {
		// A saved generated id wins; otherwise the default is the current ANDROID_ID, so an id is
		// generated only when both are null.
		String deviceId = settings.getString(KEY_PREFS_GENERATED_DEVICE_ID, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		if (deviceId==null) {
			Random r = new Random();
			String tempDeviceId = "";
			// Absolute values of random longs are appended as decimal strings until there are at
			// least 16 characters. The first 16 characters follow the GEN prefix, giving a
			// 19-character id, which is then saved so later calls return it.
			while (tempDeviceId.length()<16) {
				long randomLongPositive = Math.abs(r.nextLong());
				String s = Long.toString(randomLongPositive);
				tempDeviceId += s;	
			}
			deviceId = "GEN"+tempDeviceId.substring(0, 16);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(KEY_PREFS_GENERATED_DEVICE_ID, deviceId);
			editor.commit();
		}
		return deviceId;
	}
	
}
