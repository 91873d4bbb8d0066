/*
 * Checks startup state in two ways. The first test launches the main screen and checks its
 * two-page pager, the single default group a fresh install gets, the empty hint and the title. The
 * second writes a version-14 database by hand with its old userRoutes table, reopens it through
 * CTATrackerDbAdapter, and checks the new version and how the old routes were carried over.
 */
package com.ralmetec.ctatrackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The launcher shows the main screen; an older database is upgraded on open. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void launcherShowsBothPagesAndTheEmptyHint() {
		CTATracker main = startMain();

		ViewPager pager = main.findViewById(R.id.pager);
		// Page 0 is My Routes and page 1 is Near You, the page the Near You tests switch to.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("My Routes", pager.getAdapter().getPageTitle(0));
		assertEquals("Near You", pager.getAdapter().getPageTitle(1));
		assertTrue(main.findViewById(R.id.main_inner_userroutelist) instanceof ExpandableListView);
		assertTrue(main.findViewById(R.id.closestroutes_list) instanceof ExpandableListView);

		// A new install gets the default group, and My Routes says how to add a route.
		assertEquals(1, CTATrackerApplication.mUserRoutes.size());
		// A fresh install holds exactly one entry: the default group, with no routes.
		assertEquals("My Group", CTATrackerApplication.mUserRoutes.get(0).getUserRouteName());
		assertEquals(UserRoute.TYPE_GROUP, CTATrackerApplication.mUserRoutes.get(0).getType());
		assertEquals(View.VISIBLE, main.findViewById(R.id.myroutes_empty).getVisibility());
		assertEquals("Transit Tracker", main.getTitle().toString());
	}

	@Test
	public void version14DatabaseIsUpgradedTo29WithItsRoutes() {
		Context context = RuntimeEnvironment.getApplication();
		// The helper is closed first so the database file can be deleted and recreated by hand.
		CTATrackerApplication.mDbHelper.close();
		context.deleteDatabase(CTATrackerDbAdapter.DATABASE_NAME);
		// The old table keeps only a name, a route id and a bus stop id per row, with no type,
		// direction or order.
		SQLiteDatabase old = context.openOrCreateDatabase(CTATrackerDbAdapter.DATABASE_NAME, 0, null);
		old.execSQL("create table userRoutes (_id integer primary key autoincrement, "
				+ "userRouteName text not null, routeId text not null, busStopId text not null)");
		old.execSQL("insert into userRoutes (userRouteName, routeId, busStopId) values ('22 Clark NB', '22', '1805')");
		old.execSQL("insert into userRoutes (userRouteName, routeId, busStopId) values ('36 Broadway SB', '36', '3606')");
		// Marking the file as version 14 makes the adapter upgrade it when it is opened.
		old.setVersion(14);
		old.close();

		// Opening through the adapter runs the upgrade; populateUserRoutes then loads the rows
		// into the static list.
		CTATrackerApplication.mDbHelper = new CTATrackerDbAdapter(context).open();
		CTATrackerApplication.populateUserRoutes();

		SQLiteDatabase upgraded = context.openOrCreateDatabase(CTATrackerDbAdapter.DATABASE_NAME, 0, null);
		// The file is reopened directly to read the stored version.
		assertEquals(29, upgraded.getVersion());
		upgraded.close();
		// The routes keep their names and stops, are spaced 100 apart in _id order and become
		// buses; the default group is put above them.
		assertEquals("[My Group/-1/0, 22 Clark NB/3/100/1805, 36 Broadway SB/3/200/3606]", describe());
	}

	/**
	 * Formats each entry as name/type/order, adding the stop id for non-group entries. For
	 * example, "22 Clark NB/3/100/1805" is type 3, order 100, stop 1805.
	 */
	private static String describe() {
		StringBuilder sb = new StringBuilder("[");
		for (UserRoute ur : CTATrackerApplication.mUserRoutes) {
			if (sb.length() > 1)
				sb.append(", ");
			sb.append(ur.getUserRouteName()).append('/').append(ur.getType()).append('/').append(ur.getRowOrder());
			if (ur.getType() != UserRoute.TYPE_GROUP)
				sb.append('/').append(ur.getStop().getStopId());
		}
		return sb.append(']').toString();
	}
}
