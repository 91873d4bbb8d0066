/*
 * Covers My Routes groups and the settings screen, checking results through the static
 * CTATrackerApplication.mUserRoutes list and shared preferences. The reorder test saves two
 * routes, opens the reorder screen, adds a group, and moves rows by tapping a source and then a
 * target, reading the sparse row-order values after each move. It then hands the result back to
 * the main screen and resets process statics, to see expanded groups come back from preferences.
 * Other tests cover the expanded-group preference helpers, and settings edits that reach My Routes
 * rows once the settings screen is destroyed. The last test saves myroutes.xml, handles the
 * storage permission, and rejects broken backups without touching the saved routes.
 */
package com.ralmetec.ctatrackerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/** Groups and order, settings, and the rules they rest on. */
public class GroupsAndSettingsTest extends AppTestBase {

	/**
	 * Renders each saved entry as "name order, " in list order, so one string asserts both the
	 * sequence and the row-order numbers.
	 */
	private static String order() {
		StringBuilder sb = new StringBuilder();
		for (UserRoute ur : CTATrackerApplication.mUserRoutes)
			sb.append(ur.getUserRouteName()).append(' ').append(ur.getRowOrder()).append(", ");
		return sb.toString();
	}

	/**
	 * A null view is enough here, since only the position is passed on to the list's item-click
	 * listener.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, 0);
	}

	@Test
	public void reorderedGroupsShowOnMyRoutesAndExpandedGroupsSurviveARestart() {
		saveRoute("A", UserRoute.TYPE_BUS, "22", "Northbound", "1809", "Clark & Armitage", 0, 0);
		saveRoute("B", UserRoute.TYPE_BUS, "36", "Northbound", "3605", "Clark & Division", 0, 0);
		CTATracker main = startMain();
		// Menu item 2 starts the reorder screen; buildNext builds that started activity so the
		// test holds its controller.
		shadowOf(main).clickMenuItem(2);
		ActivityController<ReorderActivity> controller = buildNext(main, ReorderActivity.class).setup();
		ReorderActivity reorder = controller.get();
		ListView list = reorder.findViewById(R.id.list);
		TextView notice = reorder.findViewById(R.id.notice);
		// Rows start 100 apart. The list shows one row more than the three entries, and that extra
		// row is tapped later as the end position.
		assertEquals("My Group 0, A 100, B 200, ", order());
		assertEquals(4, list.getCount());

		// The first row stays first.
		tap(list, 0);
		// Row 0 is refused as a source, so the default group always stays first.
		assertEquals("The first group can't be moved.", notice.getText().toString());

		// A rename left with Back leaves the add button adding a group.
		list.getChildAt(0).performLongClick();
		// Long-pressing the first group opens a menu; item 0 there opens the rename dialog,
		// prefilled with the group's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("My Group", ((EditText) dialog.findViewById(R.id.dialog_addrenamegroup_edit)).getText().toString());
		// Cancelling acts like Back on the rename. The add button must then open an empty add
		// dialog rather than a leftover rename of My Group.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		reorder.findViewById(R.id.addgroup).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.dialog_addrenamegroup_edit);
		assertEquals("", name.getText().toString());
		name.setText("Work");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The new group is appended 100 past the last row, so 200 becomes 300.
		assertEquals("My Group 0, A 100, B 200, Work 300, ", order());

		// B before A: halfway between the rows around the place it goes.
		tap(list, 2);
		// Tapping source position 2 (B) and then target 1 (A) gives B the midpoint of the rows
		// around its new place, (0 + 100) / 2 = 50. No other value changes.
		tap(list, 1);
		assertEquals("Moved. Tap another row to move it.", notice.getText().toString());
		assertEquals("My Group 0, B 50, A 100, Work 300, ", order());
		// A to the end: after the last row, by 100.
		tap(list, 2);
		// Position 4 is the row past the last entry, so A gets the last order plus 100: 300 + 100
		// = 400.
		tap(list, 4);
		assertEquals("My Group 0, B 50, Work 300, A 400, ", order());
		// The last row moved to the end stays where it is.
		tap(list, 3);
		// A is already last at position 3, so moving it past the end keeps 400 instead of adding
		// another 100.
		tap(list, 4);
		assertEquals("My Group 0, B 50, Work 300, A 400, ", order());

		reorder.finish();
		// The main screen receives the RESULT_OK through returnResults and reloads My Routes from
		// it.
		assertEquals(Activity.RESULT_OK, shadowOf(reorder).getResultCode());
		returnResults(main, reorder);
		ExpandableListView myRoutes = main.findViewById(R.id.main_inner_userroutelist);
		shadowOf(Looper.getMainLooper()).idle();
		// Only group rows show while both groups are collapsed. Each route falls under the group
		// above it by order, so B (50) is under My Group and A (400) under Work.
		assertEquals("[My Group, Work]", texts(myRoutes).toString());
		myRoutes.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[My Group, Work, A]", texts(myRoutes).subList(0, 3).toString());

		// The activities and statics are reset, and the expanded set is read back from preferences
		// before start. That way only the saved state can expand group 1.
		finishActivities();
		newProcessStatics();
		CTATrackerApplication.expandedMyRoutesGroups = CTATrackerApplication.getExpandedGroupsFromPrefs();
		CTATracker restarted = startMain();
		ExpandableListView restartedList = restarted.findViewById(R.id.main_inner_userroutelist);
		assertTrue(restartedList.isGroupExpanded(1));
		// Only group 1 was expanded during the run, so group 0 stays collapsed.
		assertFalse(restartedList.isGroupExpanded(0));
	}

	@Test
	public void expandedGroupsAreKeptInPreferences() {
		// The groups are stored as a bracketed list string. Removing 3 leaves "[7]", which parses
		// back to the set {7}.
		CTATrackerApplication.addExpandedMyRoutesGroupToPrefs(3);
		CTATrackerApplication.addExpandedMyRoutesGroupToPrefs(7);
		CTATrackerApplication.removeExpandedMyRoutesGroupFromPrefs(3);
		assertEquals("[7]", CTATrackerApplication.settings.getString(CTATrackerApplication.KEY_PREFS_EXPANDEDGROUPS, null));
		assertEquals(Set.of(7), CTATrackerApplication.getExpandedGroupsFromPrefs());
		// After clearing, the parsed set is empty.
		CTATrackerApplication.clearExpandedMyRoutesGroups();
		assertEquals(Set.of(), CTATrackerApplication.getExpandedGroupsFromPrefs());
	}

	/**
	 * Menu item 4 opens Settings, whose preference fragment sits in android.R.id.content.
	 */
	private PreferenceFragmentCompat openSettings(CTATracker main) {
		shadowOf(main).clickMenuItem(4);
		PreferencesActivity settings = startNext(main, PreferencesActivity.class);
		assertEquals("Settings", settings.getTitle().toString());
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsChangeMyRoutesWhenTheScreenCloses() {
		saveRoute("22 at Armitage", UserRoute.TYPE_BUS, "22", "Northbound", "1809", "Clark & Armitage", 0, 0);
		// Group 0 is expanded through preferences so the saved route has a visible row to inspect.
		CTATrackerApplication.addExpandedMyRoutesGroupToPrefs(0);
		CTATracker main = startMain();
		ExpandableListView myRoutes = main.findViewById(R.id.main_inner_userroutelist);
		waitUntil("the alerts", () -> CTATrackerApplication.mAlertsLoaded);
		View row = row(myRoutes, "22 at Armitage");
		assertEquals(View.VISIBLE, row.findViewById(R.id.alerts).getVisibility());
		assertEquals(18f, ((TextView) row.findViewById(R.id.routename)).getTextSize(), 0.01);

		shadowOf(main).clickMenuItem(4);
		// A controller instead of startNext lets the test take settings down to destroy, the point
		// where the changes must reach My Routes.
		ActivityController<PreferencesActivity> controller = buildNext(main, PreferencesActivity.class).setup();
		PreferenceFragmentCompat fragment =
				(PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("4.3", fragment.findPreference("pref_key_version").getSummary());
		ListPreference fontSize = fragment.findPreference("pref_key_fontsize");
		assertEquals("Text size: Medium", fontSize.getSummary());
		// The value is set only if the change listener accepts it, as with a pick made in the UI;
		// the summary then reads Large.
		if (fontSize.callChangeListener("Large"))
			fontSize.setValue("Large");
		assertEquals("Text size: Large", fontSize.getSummary());
		((CheckBoxPreference) fragment.findPreference("pref_key_darkmode")).performClick();
		((CheckBoxPreference) fragment.findPreference("pref_key_displayalertsbutton")).performClick();
		// Finishing and destroying the settings screen triggers the update; the idle lets it run
		// before the row is read again.
		controller.get().finish();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		row = row(myRoutes, "22 at Armitage");
		assertEquals(22f, ((TextView) row.findViewById(R.id.routename)).getTextSize(), 0.01);
		// With the alerts-button preference switched off, the icon is hidden even though route
		// 22's alerts are loaded.
		assertEquals(View.GONE, row.findViewById(R.id.alerts).getVisibility());
		// The light theme reaches the screens opened afterwards.
		shadowOf(main).clickMenuItem(2);
		// The dark-mode click changed the theme, and screens built afterwards, such as the reorder
		// list, take the light palette's group-row color.
		ReorderActivity reorder = startNext(main, ReorderActivity.class);
		ListView list = reorder.findViewById(R.id.list);
		assertEquals(0xFF1565C0, ((ReorderActivity.ReorderListAdapter) list.getAdapter()).colorReorderGroupRow);
	}

	@Test
	public void myRoutesAreSavedToABackupAndLoadedBack() throws Exception {
		// Coordinates are given here so that latitude is also checked through the backup round
		// trip.
		saveRoute("22 at Armitage", UserRoute.TYPE_BUS, "22", "Northbound", "1809", "Clark & Armitage", 41918220, -87636790);
		// The group made between the two saves is written and read back along with the routes.
		CTATrackerApplication.mDbHelper.createGroup("Work");
		saveRoute("Red at Chicago", UserRoute.TYPE_TRAIN, "Red", "Howard", "30173", "Chicago/State", 41896680, -87628180);
		CTATracker main = startMain();
		PreferenceFragmentCompat fragment = openSettings(main);

		// Without the storage permission, the permission is asked for and nothing is written.
		fragment.findPreference("pref_key_savemyroutes").performClick();
		// Without WRITE_EXTERNAL_STORAGE, Save only requests the permission, so no backup file
		// appears.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(fragment.getActivity()).getLastRequestedPermission().requestedPermissions);
		File backup = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "myroutes.xml");
		assertFalse(backup.exists());

		// Load needs READ_EXTERNAL_STORAGE too. With no file written yet, it reports that no
		// backup was found.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		fragment.findPreference("pref_key_loadmyroutes").performClick();
		assertEquals("No backup of My Routes found", ShadowToast.getTextOfLatestToast());

		// This snapshot is the expected state after every later load, whether the load succeeds or
		// fails.
		String before = describeRoutes();
		fragment.findPreference("pref_key_savemyroutes").performClick();
		assertEquals("My Routes saved to myroutes.xml", ShadowToast.getTextOfLatestToast());
		assertTrue(backup.exists());

		// Loaded into an empty My Routes, while the main screen waits behind the settings.
		CTATrackerApplication.mDbHelper.clear();
		// Clearing the database and the process statics leaves an empty My Routes to load into.
		finishActivities();
		newProcessStatics();
		ActivityController<CTATracker> controller = build(CTATracker.class, null).setup();
		ExpandableListView myRoutes = controller.get().findViewById(R.id.main_inner_userroutelist);
		fragment = openSettings(controller.get());
		// The main screen is paused and stopped behind settings, so the load must work while that
		// screen is not resumed.
		controller.pause().stop();
		fragment.findPreference("pref_key_loadmyroutes").performClick();
		assertEquals("My Routes loaded", ShadowToast.getTextOfLatestToast());
		// The load restores the same names, types, route ids, directions, stops and latitudes.
		assertEquals(before, describeRoutes());

		// A backup that breaks off, or holds a coordinate that is no number, leaves My Routes as they were.
		for (String broken : new String[] {"<myroutes><group name=\"Home\"/><bus name=\"",
				"<myroutes><group name=\"Home\"/><bus name=\"22\" routeId=\"22\" dirId=\"N\" dirName=\"N\" stopId=\"1809\""
						+ " stopName=\"Clark\" stopLat=\"north\" stopLon=\"0\" alarmMinutes=\"-1\"/></myroutes>"}) {
			// First comes a file cut off inside an attribute, then a complete file whose stopLat
			// is not a number. Each must fail as a whole.
			Files.writeString(backup.toPath(), broken);
			fragment.findPreference("pref_key_loadmyroutes").performClick();
			assertEquals("Could not load My Routes", ShadowToast.getTextOfLatestToast());
			// Rereading the routes from the database shows that nothing from the failed file was
			// stored.
			CTATrackerApplication.populateUserRoutes();
			assertEquals(before, describeRoutes());
		}

		// Back on the main screen, My Routes shows what was loaded.
		fragment.getActivity().finish();
		// Restarting and resuming the main screen reloads My Routes, which now shows both groups
		// from the backup.
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[My Group, Work]", texts(myRoutes).toString());
	}

	/**
	 * The type is written for every entry. Route id, direction, stop id and latitude are added
	 * only for non-group rows.
	 */
	private static String describeRoutes() {
		StringBuilder sb = new StringBuilder();
		for (UserRoute ur : CTATrackerApplication.mUserRoutes) {
			sb.append(ur.getUserRouteName()).append('/').append(ur.getType());
			if (ur.getType() != UserRoute.TYPE_GROUP)
				sb.append('/').append(ur.getRouteId()).append('/').append(ur.getDirection().getDirectionName()).append('/')
						.append(ur.getStop().getStopId()).append('/').append(ur.getStop().getLatitude());
			sb.append(", ");
		}
		return sb.toString();
	}
}
