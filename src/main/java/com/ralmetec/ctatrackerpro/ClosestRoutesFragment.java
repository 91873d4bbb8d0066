/*
 * Shows the closest routes in an expandable list and passes the user's actions back to the hosting
 * CTATracker activity. The route list is handed in through setClosestRoutes and reaches the
 * adapter only through updateClosestRoutesAdapter, which onResume also runs. Expanding or
 * collapsing a group records the state on that route and calls the activity's
 * interruptClosestRoutesPredictionsThread. A child tap is matched against the route's
 * directionStops and opens the activity's dialog. A preference broadcast reapplies the font size
 * and redraws the list through the handler.
 */
package com.ralmetec.ctatrackerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralmetec.ctatrackerpro.data.ClosestRoute;

import java.util.LinkedList;

public class ClosestRoutesFragment extends Fragment {
	// Activity/UI Related
	private CTATracker ctaTrackerActivity = null;
	private ExpandableListView closestRoutesListView = null;
	private ClosestRoutesAdapter closestRoutesAdapter = null;
	/**
	 * Null until setClosestRoutes is called, which is why the group listeners check for null
	 * before using it.
	 */
	private LinkedList<ClosestRoute> closestRoutes = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 */
	private final Handler mHandler = new Handler();	
	
	public ClosestRoutesFragment () {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.closest_routes_fragment, container, false);
		
		// Throws ClassCastException under any other activity; every listener below and
		// setUserVisibleHint use this reference.
		ctaTrackerActivity = (CTATracker) getActivity();

		closestRoutesListView = (ExpandableListView) rootView.findViewById(R.id.closestroutes_list);
		closestRoutesAdapter = new ClosestRoutesAdapter(ctaTrackerActivity);
		closestRoutesListView.setAdapter(closestRoutesAdapter);

		closestRoutesListView.setOnGroupExpandListener(
				new ExpandableListView.OnGroupExpandListener() 
				{
					@Override
					public void onGroupExpand(int groupPosition)
					{
						// When the list is null or the position lies past its end, no flag is set,
						// but the interrupt below still runs.
						if (closestRoutes != null && groupPosition < closestRoutes.size())
							closestRoutes.get(groupPosition).isExpanded = true;
						ctaTrackerActivity.interruptClosestRoutesPredictionsThread();
					}
				});


		closestRoutesListView.setOnGroupCollapseListener(
				new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition)
					{
						if (closestRoutes != null && groupPosition < closestRoutes.size())
							closestRoutes.get(groupPosition).isExpanded = false;
						ctaTrackerActivity.interruptClosestRoutesPredictionsThread();
					}
				});

		closestRoutesListView.setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() 
				{
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
					{
						ClosestRoute route = closestRoutes.get(groupPosition);

						if (route != null)
						{
							// A child position past the end of directionStops, or a null stop,
							// opens no dialog.
							if (childPosition < route.directionStops.size())
							{
								ClosestRoute.DirectionStop directionStop = route.directionStops.get(childPosition);
								if (directionStop != null)
									ctaTrackerActivity.showClosestRoutesDialog(route, directionStop);		
							}
						}
						// Returning true marks the click as handled even when no dialog was shown.
						return true;
					}
				});

		TextView emptyView = (TextView) rootView.findViewById(R.id.empty);
		// The list shows this view whenever the adapter reports no groups.
		closestRoutesListView.setEmptyView(emptyView);

		return rootView;
	}

	@Override 
	public void onResume() {
		super.onResume();
		updateClosestRoutesAdapter();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before onCreateView has set the activity; in that case the
		// visibility is not forwarded.
		if (ctaTrackerActivity != null)
			ctaTrackerActivity.setClosestRoutesFragmentVisible(isVisibleToUser);
	}

	public void setClosestRoutes(LinkedList<ClosestRoute> closestRoutes) 
	{
		// Only the reference is stored; the adapter sees the list on the next
		// updateClosestRoutesAdapter or onResume.
		this.closestRoutes = closestRoutes;
	}

	public LinkedList<ClosestRoute> getClosestRoutes() 
	{
		return closestRoutes;
	}

	/**
	 * Closes all the currently expanded groups and sets their respective isExpanded field to false.
	 */
	public void closeAllGroups()
	{
		if (closestRoutesAdapter != null) 
		{
			int groupCount = closestRoutesAdapter.getGroupCount();
			for(int i = 0; i < groupCount; i++) 
			{
				closestRoutesListView.collapseGroup(i);
				// Indexes closestRoutes by adapter group position, so the adapter's groups must
				// match this list one to one.
				closestRoutes.get(i).isExpanded = false;
			}
		}
	}

	public void updateClosestRoutesAdapter() 
	{
		if (closestRoutesAdapter != null) {
			// Does nothing until onCreateView has created the adapter.
			closestRoutesAdapter.setClosestRoutesData(closestRoutes);
		}
	}

	public void updateClosestRoutesAdapterFontSize()
	{
		if (closestRoutesAdapter != null) 
			closestRoutesAdapter.setClosestRoutesFontSize();

	}

	public void notifyClosestRoutesAdapterDataSetChanged()
	{
		if (closestRoutesAdapter != null) 
			closestRoutesAdapter.notifyDataSetChanged();

	}	

	/**
	 * Receives broadcasts when the preferences have changed. When called, updates the text size of the routes
	 * and refreshes the list.
	 */
	protected BroadcastReceiver preferenceHasChangedDoReload = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Posts the work to mHandler's looper instead of running it inside onReceive; the font
			// size is set before the refresh so redrawn rows use it.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateClosestRoutesAdapterFontSize();
					notifyClosestRoutesAdapterDataSetChanged();
				}
			});
		}
	};	
}
