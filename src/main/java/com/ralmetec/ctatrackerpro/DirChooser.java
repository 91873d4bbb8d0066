/*
 * First step of choosing a direction for the route held in
 * CTATrackerApplication.mUserRouteUnderCreation. onCreate shows a disabled "Loading..." list and
 * starts a worker thread that fetches directions for the route's id and type. The result is posted
 * back to the main thread, where updateResultsInUi installs the real adapter, enables the list
 * and, when editing, highlights the current direction. Picking a direction stores it on the shared
 * route and opens StopChooser; a RESULT_OK from StopChooser is passed up and closes this screen
 * too.
 */
package com.ralmetec.ctatrackerpro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.ralmetec.ctatrackerpro.data.Direction;
import com.ralmetec.ctatrackerpro.data.DirectionHandler;
import com.ralmetec.widget.HighlightedArrayAdapter;

import java.util.LinkedList;

public class DirChooser extends ListActivity 
{
	/**
	 * Written by the worker thread and read on the main thread only after the post in parseDirs.
	 */
	private LinkedList<Direction> mDirectionList;
	private Runnable mUpdateResults;
	final Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (CTATrackerApplication.shouldUseDarkMode)
			this.setTheme(R.style.BlackTheme);
		else
			this.setTheme(R.style.LightTheme);
			
		// Must come before setListAdapter installs the list's content view, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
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
		
		String[] strings = {"Loading..."};
		setListAdapter(new HighlightedArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strings));
		// The placeholder list is disabled so the "Loading..." entry cannot be chosen.
		getListView().setClickable(false);
		getListView().setEnabled(false);
		
		mUpdateResults = new Runnable() {
			public void run() {
				updateResultsInUi();
			}
		};
		parseDirs();
	}

	protected void parseDirs() 
	{
		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		Thread t = new Thread() {
			public void run() {
				DirectionHandler dirHandler = new DirectionHandler();
				// Blocking fetch keyed by the route's id and type, run off the main thread.
				mDirectionList = dirHandler.getDirections(CTATrackerApplication.mUserRouteUnderCreation.getRouteId(), CTATrackerApplication.mUserRouteUnderCreation.getType());

				// Posting to mHandler makes updateResultsInUi run on the main thread, where views
				// may be changed.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	protected void updateResultsInUi() 
	{
		HighlightedArrayAdapter<Direction> dirAdapter = new HighlightedArrayAdapter<Direction>(this, android.R.layout.simple_list_item_1, mDirectionList);
		setListAdapter(dirAdapter);

		getListView().setTextFilterEnabled(true);
		getListView().setClickable(true);
		getListView().setEnabled(true);
		setProgressBarIndeterminateVisibility(false);

		// When editing an existing route, highlight its current direction
		if (CTATrackerApplication.mUserRouteUnderCreationState == 1)
		{
			// indexOf relies on Direction equality; -1, when the current direction is not in the
			// list, skips the highlight.
			int userSelectedDirectionIndex = mDirectionList.indexOf(CTATrackerApplication.mUserRouteUnderCreation.getDirection());
			if (userSelectedDirectionIndex >= 0)
			{
				dirAdapter.setHighlightedPosition(userSelectedDirectionIndex); 
				getListView().setSelection(userSelectedDirectionIndex);
			}
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		Intent myIntent = new Intent(this, StopChooser.class);

		try {
			// If the placeholder String is still showing, this cast fails; the click is only
			// logged.
			Direction selectedDirection = (Direction) getListView().getItemAtPosition(position);
			
			// Found this direction. Add to temp user route:
			CTATrackerApplication.mUserRouteUnderCreation.setDirection(selectedDirection);
			
			// Request code 0; the result comes back in onActivityResult.
			startActivityForResult(myIntent, 0);	
		}
		catch(ClassCastException e) {
			Log.v(Constants.TAG, "Clicked too soon...");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result keeps this screen open so the user can choose again.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
