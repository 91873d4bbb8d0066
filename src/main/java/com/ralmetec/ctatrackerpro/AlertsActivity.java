/*
 * Displays the app-wide alert list in a ListView, moving the alerts that affect one route to the
 * top and highlighting them. The route comes from the launching intent or is restored from saved
 * state. Alerts live in CTATrackerApplication.mAlerts: when onResume finds mAlertsLoaded set it
 * copies them at once, otherwise it waits for the alerts-loaded broadcast, whose receiver is
 * registered only between onResume and onPause. Both paths copy the list, reorder it with
 * sortKeyAlertsToTop, set each alert's isTracking flag, refresh the adapter and swap the loading
 * view for the list.
 */
package com.ralmetec.ctatrackerpro;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetec.ctatrackerpro.data.Alert;

import java.util.LinkedList;

/**
 * Shows a list of all alerts affecting the CTA
 * 
 */
public class AlertsActivity extends ListActivity {
	
	final private static boolean LOG = false;
	
	// android handle of the ListView in this class
	private ListView listView = null;

	// adapter for the ListView
	private AlertsAdapter adapter = null;

	// handle for the loading progressbar
	private View loading = null;

	// data source for the list adapter
	private LinkedList<Alert> mAlerts = null;
	
	// threading/handler/looper
	private Handler handler = new Handler();		// drawing the requery results
	
	private String preferredRoute = null;
	
	/**
	 * Dialog id that dismissDialogs closes both when state is saved and when the activity pauses.
	 */
	private static final int DIALOG_ALERT = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// set theme from pref
		if (CTATrackerApplication.shouldUseDarkMode) {
			// The theme has to be set before setContentView inflates the layout, or the views are
			// built without it.
			setTheme(R.style.BlackTheme);
		} else {
			setTheme(R.style.LightTheme);
		}
		
		// draw behind the system bars
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		setContentView(R.layout.generic_listview);

		// pad the content by the system bar insets
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			View mainView = getWindow().getDecorView();
			// Moves the system bar insets into padding on the decor view and returns them
			// unconsumed, so content stays clear of the bars that setDecorFitsSystemWindows(false)
			// lets it draw under.
			mainView.setOnApplyWindowInsetsListener((v, insets) -> {
				Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
				v.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
				return insets;
			});
		}
		
		// preferredRoute stays null when the intent has no extras; onSaveInstanceState writes it
		// back under the same key, so a recreated activity highlights the same route.
		if (savedInstanceState == null) {
			// create from scratch
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				preferredRoute = extras.getString(CTATrackerApplication.INTENT_KEY_ROUTEID);
			}
		} else {
			// restore state from last time
			preferredRoute = savedInstanceState.getString(CTATrackerApplication.INTENT_KEY_ROUTEID);
		}

		// set title bar text
		setTitle("CTA Alerts");

		// set up pointers to ui elements
		loading = findViewById(R.id.loading);
		listView = (ListView)findViewById(android.R.id.list);

		// set up the listview
		adapter = new AlertsAdapter(this);
		// The adapter reads mAlerts, still null here, so it reports zero rows until alerts arrive.
		listView.setAdapter(adapter);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		dismissDialogs();
		
		outState.putString(CTATrackerApplication.INTENT_KEY_ROUTEID, this.preferredRoute);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Registered here and unregistered in onPause, so broadcasts reach only a resumed
			// activity; the two calls must stay paired because unregisterReceiver throws for a
			// receiver that isn't registered.
			registerReceiver(doAlertsLoadedReceiver, new IntentFilter(CTATrackerApplication.BROADCAST_ALERTS_LOADED), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(doAlertsLoadedReceiver, new IntentFilter(CTATrackerApplication.BROADCAST_ALERTS_LOADED));
		}
		
		if (!CTATrackerApplication.mAlertsLoaded) {
			// do nothing. Loading spinner is already shown.
		} else {
			// The LinkedList constructor copies references, so sorting reorders only this
			// activity's list, but the isTracking flags set during the sort land on Alert objects
			// shared with the application list.
			mAlerts = new LinkedList<Alert>(CTATrackerApplication.mAlerts);
			sortKeyAlertsToTop();
			adapter.notifyDataSetChanged();
			loading.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissDialogs();
		
		unregisterReceiver(doAlertsLoadedReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void dismissDialogs() {
		try {
			dismissDialog(DIALOG_ALERT);
		}
		catch (IllegalArgumentException e) {
			// if the dialog box error has already been dismissed, 
			// dismissDialog throws IllegalArgumentException
		}
	}

	protected BroadcastReceiver doAlertsLoadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The Handler was created with the activity on the main thread, so posting runs the
			// list swap and view changes on the UI thread that owns the adapter.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mAlerts = new LinkedList<Alert>(CTATrackerApplication.mAlerts);
					sortKeyAlertsToTop();
					adapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			});
		}

	};

	/**
	 * Each alert naming preferredRoute is inserted at index 0 and its old copy, now one slot later
	 * at i+1, is removed; earlier elements shift down one, so index i+1 still holds the next
	 * unvisited alert. Example: [A, B, C] with A and C matching ends as [C, A, B], matches in
	 * reverse order.
	 */
	private void sortKeyAlertsToTop() {
		int originalSize = mAlerts.size();
		for (int i=0; i<originalSize; i++) {
			Alert a = mAlerts.get(i);
			if (a.affectedServices.contains(preferredRoute)) {
				mAlerts.add(0, a);
				mAlerts.remove(i+1);
				a.isTracking = true;
			} else {
				a.isTracking = false;
			}
		}	
	}
	
	/**
	 * Reads the outer activity's mAlerts directly and holds no copy, so notifyDataSetChanged must
	 * follow every replacement of that field.
	 */
	private class AlertsAdapter extends BaseAdapter 
	{

		private Activity context;

		private AlertsAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mAlerts == null) {
				return 0;
			}
			return mAlerts.size();
		}

		@Override
		public Object getItem(int position) {
			if (mAlerts == null) {
				return null;
			} else {
				if (position < mAlerts.size() && position >= 0) {
					return mAlerts.get(position);
				}
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.alerts_row, null);
			}

			Alert a = mAlerts.get(position);
			
			StringBuilder sb = new StringBuilder(20);
			
			// A space on each side pads the highlighted text of a tracked alert.
			if (a.isTracking)	{
				sb.append(" ");
			}
			
			boolean firstItem = true;
			for (String rt : a.affectedServices) {
				try {
					// Numeric route ids above 10000 are left out, while non-numeric ids fall
					// through the catch and are kept: "9" and "Red" are shown, "12345" is skipped.
					int planNumber = Integer.parseInt(rt);
					if(planNumber > 10000)
						continue;
						
				} catch (NumberFormatException e) {
					// do nothing.
				}
				if (!firstItem)
					sb.append(", ");
				sb.append(rt);
				firstItem = false;
			}
			
			if (a.isTracking)	{
				sb.append(" ");
			}
			
			TextView routes = ((TextView)convertView.findViewById(R.id.routes));
			routes.setText(sb.toString(), TextView.BufferType.SPANNABLE);

			// The spans cover the whole string, padding included; untracked rows get a fresh plain
			// string from setText, so a recycled row keeps no highlight from its previous alert.
			if (a.isTracking) {
				Spannable str = (Spannable) routes.getText();
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new BackgroundColorSpan(Color.rgb(0x00,0x3C,0x6D)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new ForegroundColorSpan(Color.rgb(0xEE,0xEE,0xEE)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			((TextView)convertView.findViewById(R.id.alert1)).setText(a.headline.trim());
			((TextView)convertView.findViewById(R.id.alert2)).setText(a.shortDescription.trim());
			
			return convertView;
		}
	}

}
