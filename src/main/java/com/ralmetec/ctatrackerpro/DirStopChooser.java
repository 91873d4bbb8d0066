/*
 * Lets the user choose a direction and a stop from one combined list for the route in
 * CTATrackerApplication.mUserRouteUnderCreation. onCreate shows the generic_addroute layout in its
 * loading state and starts a worker thread that fetches direction-stop pairs for the route id. The
 * result is posted to the main thread, where updateResultsInUi hides the loading view, shows the
 * list and the filter box, connects them and, when editing, highlights the current stop. A click
 * stores the chosen direction and stop on the shared route and opens UserRouteNameActivity; a
 * RESULT_OK from it is passed back and closes this screen.
 */
package com.ralmetec.ctatrackerpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralmetec.ctatrackerpro.data.DirStop;
import com.ralmetec.ctatrackerpro.data.DirStopHandler;
import com.ralmetec.ctatrackerpro.data.Direction;
import com.ralmetec.widget.HighlightedArrayAdapter;

import java.util.LinkedList;

public class DirStopChooser extends Activity implements AdapterView.OnItemClickListener
{
	// Activity/UI Related
	private LinkedList<DirStop> mDirStopList;
	private Runnable mUpdateResults;
	final Handler mHandler = new Handler();
	/**
	 * Both views are looked up only in updateResultsInUi, so they stay null until the fetched list
	 * arrives.
	 */
	EditText filterText;
	ListView listView;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (CTATrackerApplication.shouldUseDarkMode)
			this.setTheme(R.style.BlackTheme);
		else
			this.setTheme(R.style.LightTheme);
		
		// Has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.generic_addroute);
		
		// Activity creation
		setProgressBarIndeterminateVisibility(true);
		
		// Depending on whether we're making a new route (0) or editing one (1), change the title
		switch(CTATrackerApplication.mUserRouteUnderCreationState)
		{
		// Any state other than 0 or 1 keeps the activity's default title.
		case 0:
			setTitle(R.string.str_dirchooser_title);
			
			break;
		case 1:
			setTitle(R.string.str_dirchooser_edit_title);
			break;
		}

		mUpdateResults = new Runnable() 
		{
			public void run() 
			{
				 updateResultsInUi();
			}
		};
		
		parseDirs();
	}

	protected void parseDirs() 
	{
		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		Thread t = new Thread() 
		{
			public void run() 
			{
				DirStopHandler dirStopHandler = new DirStopHandler();
				// Fetched by route id alone; the route's type is not passed.
				mDirStopList = dirStopHandler.getDirStops(CTATrackerApplication.mUserRouteUnderCreation.getRouteId());

				// Hands the result to the main thread through mHandler.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}
		
	protected void updateResultsInUi() 
	{
		listView = (ListView) findViewById(android.R.id.list);
		filterText = (EditText) findViewById(R.id.filter);			
		// Hides the loading indicator that the layout shows until data arrives.
		findViewById(R.id.loading).setVisibility(View.GONE);
		listView.setVisibility(ListView.VISIBLE);
		filterText.setVisibility(EditText.VISIBLE);
		
		HighlightedArrayAdapter<DirStop> stopAdapter = new HighlightedArrayAdapter<DirStop>(this, android.R.layout.simple_list_item_1, mDirStopList);

		listView.setAdapter(stopAdapter);
		
		// Setting filter text on the list below requires text filtering to be enabled first.
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);
		listView.setEnabled(true);
		// The click listener is attached only here, so taps made before the data arrives are not
		// handled.
		listView.setOnItemClickListener(this);
		
		// Soft keyboards send no key events, so the filter follows the text itself.
		filterText.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) 
			{
			    listView.setFilterText(filterText.getText().toString());
			}

		});
		setProgressBarIndeterminateVisibility(false);

		// When editing an existing route, highlight its current direction and stop
		if (CTATrackerApplication.mUserRouteUnderCreationState == 1)
		{
			// Matched with DirStop equality against the route's current stop; -1 leaves nothing
			// highlighted.
			int userSelectedDirectionIndex = mDirStopList.indexOf(CTATrackerApplication.mUserRouteUnderCreation.getDirStop());
			if (userSelectedDirectionIndex >= 0)
			{
				stopAdapter.setHighlightedPosition(userSelectedDirectionIndex); 
				listView.setSelection(userSelectedDirectionIndex);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	public void onItemClick(AdapterView<?> parentView, View v, int position, long id)
	{

		Intent myIntent = new Intent(this, UserRouteNameActivity.class);

		try {
			// The position refers to the list as filtered, so the item is read through the list
			// view rather than from mDirStopList.
			DirStop selectedDirStop = (DirStop) listView.getItemAtPosition(position);
			
			// Replaces the route's direction with a new Direction built from the pair's direction
			// name and an empty first argument.
			Direction selectedDirection = new Direction("", selectedDirStop.getDirectionName());
			CTATrackerApplication.mUserRouteUnderCreation.setDirection(selectedDirection);
			CTATrackerApplication.mUserRouteUnderCreation.setStop(selectedDirStop.getStop());
			
			// Request code 0; RESULT_OK comes back through onActivityResult.
			startActivityForResult(myIntent, 0);	
		}
		catch(ClassCastException e) {
			Log.v(Constants.TAG, "Clicked too soon...");
		}
	}
}
