/*
 * Adapts the saved routes in CTATrackerApplication.mUserRoutes to an expandable list: entries of
 * TYPE_GROUP become group headers, and the routes after each header become its children.
 * constructRoutesAndGroups rebuilds the paired groups and routes lists from that shared list at
 * construction, in notifyDataSetChanged before observers are told, and again from a task posted by
 * the adapter's own observer. Child rows show the route name and its predictions, briefly flip a
 * ViewFlipper when predictions are new, and open the activity's route dialog on click. Text size
 * is a size from a string resource plus a static modifier taken from the font size preference.
 */
package com.ralmetec.ctatrackerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.LinkedList;

public class MyRoutesExpandableAdapter extends BaseExpandableListAdapter 
{
	/**
	 * Added to the resource font size; setTextSize(float) reads the sum in sp.
	 */
	private static final int PREFERENCE_FONT_SIZE_MODIFIER_LARGE = 4;
	private static final int PREFERENCE_FONT_SIZE_MODIFIER_MEDIUM = 0;
	private static final int PREFERENCE_FONT_SIZE_MODIFIER_SMALL = -4;
	
	/**
	 * Static, so it is bound to the looper of the thread that first loads this class and is shared
	 * by all instances.
	 */
	private static Handler mHandler = new Handler();
	private CTATracker mActivity = null;
	private Context mContext = null;
	private LayoutInflater layoutInflater = null;
	/**
	 * These statics are shared by all instances; each constructor overwrites them, so the initial
	 * values apply only until the first adapter is built.
	 */
	private static float mResourceFontSize = 10;
	private static int mFontSizeModifier = 0;
	private static String mStrExtensionFromResource = "";
	private static String mStrLoadingFromResource = "Loading...";
	private static String mStrNoPredictionsFoundFromResource = "No predictions found.";
	/**
	 * Holds pixels after the constructor scales it: a density of 2.0 gives 72.
	 */
	private static int leftMargin = 36;
	
	/**
	 * Parallel lists: groups.get(i) is the header for the routes in routes.get(i), and both are
	 * always added together.
	 */
	private LinkedList<UserRoute> groups = null;
	private LinkedList<LinkedList<UserRoute>> routes = null;
	
	public MyRoutesExpandableAdapter(Context context, CTATracker activity) 
	{
		mActivity = activity;
		mContext = activity;
		constructRoutesAndGroups();
		
		
		layoutInflater = LayoutInflater.from(mContext);
		SharedPreferences preferences = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// Throws NumberFormatException if the resource string is not a number.
		mResourceFontSize = Float.parseFloat(mActivity.getResources().getString(R.string.useroute_name_font_size));
		mStrExtensionFromResource = mActivity.getResources().getString(R.string.str_prediction_extension);
		mStrLoadingFromResource = mContext.getResources().getString(R.string.str_prediction_loadingpredictions);
		mStrNoPredictionsFoundFromResource = mContext.getResources().getString(R.string.str_prediction_nopredictionsfound);
		leftMargin = (int) (CTATracker.screenDensity*36);
		// Falls back to "Medium", a modifier of 0, when the preference is unset.
		setFontSizeModifier(preferences.getString("pref_key_fontsize", "Medium"));
		// Registers its own observer, so every change notification also queues an extra rebuild.
		registerDataSetObserver(dataSetObserver);
	}	
	
	/**
	 * Only the exact strings "Medium" (0) and "Large" (+4) are matched; any other value, such as
	 * "Small", gives -4. With a resource size of 10, "Large" makes route names 14 sp.
	 */
	public static void setFontSizeModifier(String modifier)
	{
		if (modifier.equals("Medium"))
		{
			mFontSizeModifier = PREFERENCE_FONT_SIZE_MODIFIER_MEDIUM;
		}
		else if (modifier.equals("Large"))
		{
			mFontSizeModifier = PREFERENCE_FONT_SIZE_MODIFIER_LARGE;
		}

		else
		{
			mFontSizeModifier = PREFERENCE_FONT_SIZE_MODIFIER_SMALL;
		}
	}
	
	public int getChildrenCount(int groupPosition) 
	{
		// A position past the end yields 0 children instead of throwing.
		if (groupPosition < routes.size())
			return routes.get(groupPosition).size();
		else
			return 0;
	}

	public Object getChild(int groupPosition, int childPosition) 
	{
		if (groupPosition < routes.size())
		{
			LinkedList<UserRoute> item = routes.get(groupPosition);
			if (childPosition < item.size())
				return item.get(childPosition);
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Always 0; that is acceptable only because hasStableIds returns false.
	 */
	public long getChildId(int groupPosition, int childPosition) 
	{
		return 0;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		View v = null;

		// A fresh row gets a holder in its tag; a recycled row reuses its holder and cached
		// lookups.
		if (convertView == null) 
		{
			v = layoutInflater.inflate(R.layout.myroutesexpandable_child_row, null);
			v.setTag(new ChildViewHolder(v));
		}
		else 
			v = convertView;
		
		ChildViewHolder holder = (ChildViewHolder) v.getTag();
		
		// Checks the shared list, not the built routes; when it is empty the row is returned
		// unbound.
		if (CTATrackerApplication.mUserRoutes.size() > 0) 
		{
			try
			{
				// An IndexOutOfBoundsException from these lookups is caught at the end and leaves
				// the row unbound.
				final UserRoute route = routes.get(groupPosition).get(childPosition);
				v.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) {
						mActivity.showMyRoutesDialog(route);
					}
				});
				
				TextView rName = holder.getRoute();
				rName.setTextSize(mResourceFontSize + mFontSizeModifier);
				rName.setText(route.getUserRouteName());
				
				holder.getAlarm().setVisibility(View.GONE);

				String predictions = "";
				if (route != null && route.getPredictions().size() > 0) 
				{
					// Plain values append with the extension: with an extension of "m", ["5","12"]
					// gives "5m  12m  ". A special marker replaces whatever was built so far, and
					// later plain values append to it, so ["APPROACHING","7"] gives "APPRCH7m  ".
					for (String pred : route.getPredictions()) 
					{
						if (pred.equals("APPROACHING"))
							predictions = "APPRCH";
						else if (pred.equals("No service scheduled"))
							predictions = "No service scheduled";
						else if (pred.equals("No arrival times"))
							predictions = "No arrival times";
						else
							predictions = predictions + pred + mStrExtensionFromResource + "  ";
					}
				}
				else
				{
					// If this is the first refresh, and we haven't finished getting the predictions yet, display "Loading..."
					if (CTATracker.mFirstRefreshAttempt)
						predictions = mStrLoadingFromResource;		
					else
						predictions = mStrNoPredictionsFoundFromResource;
				}
				
				// Both flipper children get the same text, so a flip shows only the fade
				// animation, not different content.
				TextView pred = holder.getPredictionsOn();
				pred.setText(predictions);
				// Predictions are drawn 2 sp larger than the route name.
				pred.setTextSize(mResourceFontSize + mFontSizeModifier + 2);
				
				TextView pred2 = holder.getPredictionsOff();
				pred2.setText(predictions);
				pred2.setTextSize(mResourceFontSize + mFontSizeModifier + 2);
				
				// If there are new predictions, flip from the current ViewFlipper child to the next one,
				// then flip back after a second. Otherwise the ViewFlipper keeps showing its current child.
				final ViewFlipper vf = holder.getPredictionsViewFlipper();
				// The flag is cleared at once, so a rebind of this row within the second does not
				// flip again.
				if (route.getPredictionsAreNew())
				{ 
					vf.showNext();
					route.setPredictionsAreNew(false);
					mHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							vf.showPrevious();
						}
					}, 1000);
				}
				int alertVisibility = View.GONE;
				// An alert shows only when the global setting is on and the route has an alert.
				if (CTATrackerApplication.shouldDisplayAlertsButton && route.hasAlert)
					alertVisibility = View.VISIBLE;
				holder.getAlerts().setVisibility(alertVisibility);
			}
			catch (IndexOutOfBoundsException e) {/* Nothing to see here */}
		}

		return v;
	}

	public Object getGroup(int groupPosition) 
	{
		if (groupPosition < groups.size())
			return groups.get(groupPosition);
		else
			return null;
	}

	public int getGroupCount() 
	{
		// Counts routes; groups always has the same size.
		return routes.size();
	}
	
	public long getGroupId(int groupPosition) 
	{
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		View v = null;
		
		if (convertView == null) 
		{
			v = layoutInflater.inflate(R.layout.myroutesexpandable_group_row, null);
			v.setTag(new GroupViewHolder(v));
			// Padding is set only when the row is inflated; recycled rows keep it.
			v.setPadding(leftMargin, 10, 10, 10);
		}
		else 
			v = convertView;
		
		GroupViewHolder holder = (GroupViewHolder) v.getTag();

		if (groupPosition < groups.size())
		{
			UserRoute route = groups.get(groupPosition);
			TextView rName = holder.getGroup();
			// Headers are 2 sp smaller than route names: a base of 10 at Medium gives 8.
			rName.setTextSize(mResourceFontSize + mFontSizeModifier - 2);
			rName.setText(route.getUserRouteName());
		}
		return v;
	}

	public boolean hasStableIds() 
	{
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		// Children are not selectable through the list; taps are handled by the row click listener
		// set in getChildView.
		return false;
	}
	
	/**
	 * Example: [G1, A, B, G2, G3, C] gives groups [G1, G3] and routes [[A, B], [C]]; G2 has no
	 * routes, so it is dropped. The last collected group is added after the loop.
	 */
	private void constructRoutesAndGroups()
	{
		routes = new LinkedList<LinkedList<UserRoute>>();
		groups = new LinkedList<UserRoute>();
		LinkedList<UserRoute> routeGroup = new LinkedList<UserRoute>(); 
		UserRoute group = null;
		for (UserRoute route : CTATrackerApplication.mUserRoutes)
		{
			// A route of type -1 is a group header; the routes following it belong to that group
			if (route.getType() == UserRoute.TYPE_GROUP)
			{
				if (routeGroup.size() > 0)
				{
					routes.add(routeGroup);
					groups.add(group);
				}
				routeGroup = new LinkedList<UserRoute>();
				group = route;
			}
			else
			{
				routeGroup.add(route);
			}

		}
		if (routeGroup.size() > 0)
		{
			routes.add(routeGroup);
			groups.add(group);
		}
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Rebuilt before the list is told, so that it counts and draws the current routes.
		constructRoutesAndGroups();
		super.notifyDataSetChanged();
	}

	DataSetObserver dataSetObserver = new DataSetObserver()
	{
		public void onChanged()
		{
			// The rebuild is posted, so it runs after the current notification returns and repeats
			// the one done in notifyDataSetChanged.
			super.onChanged();
			mHandler.post(new Runnable()
			{
				public void run()
				{
					constructRoutesAndGroups();
				}
			});
		}
	};
			
	/**
	 * The whole group row is used as the TextView, so the layout's root must be one.
	 */
	private class GroupViewHolder 
	{
		View row;
		TextView group = null;

		public GroupViewHolder(View row)
		{
			this.row = row;
		}
		
		public TextView getGroup()
		{
			if (group == null)
				group = (TextView) row;
			return group;
		}		
	}
	
	/**
	 * Caches each findViewById result, so every lookup runs at most once per row view.
	 */
	class ChildViewHolder 
	{
		View row;
		TextView route = null;
		View alarm = null;
		View alerts = null;
		ViewFlipper predictionsViewFlipper = null;
		TextView predictionsOn = null;
		TextView predictionsOff = null;

		public ChildViewHolder(View row)
		{
			this.row = row;
		}
		
		public TextView getRoute()
		{
			if (route == null)
				route = (TextView) row.findViewById(R.id.routename);
			return route;
		}

		public View getAlarm()
		{
			if (alarm == null)
				alarm = row.findViewById(R.id.alarm);
			return alarm;
		}

		public View getAlerts()
		{
			if (alerts == null)
				alerts = row.findViewById(R.id.alerts);
			return alerts;
		}
		
		public ViewFlipper getPredictionsViewFlipper()
		{
			if (predictionsViewFlipper == null)
			{
				predictionsViewFlipper = (ViewFlipper) row.findViewById(R.id.predictions_view_flipper);
				// The fade animations are attached once, on the first lookup of the flipper.
				predictionsViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
				predictionsViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out));
			}
			return predictionsViewFlipper;
		}
		
		public TextView getPredictionsOn()
		{
			ViewFlipper pred = getPredictionsViewFlipper();
			// Both prediction texts are searched for inside the flipper, not the whole row.
			if (predictionsOn == null)
				predictionsOn = (TextView) pred.findViewById(R.id.predictions_on);
			return predictionsOn;
		}
		
		public TextView getPredictionsOff()
		{
			ViewFlipper pred = getPredictionsViewFlipper();
			if (predictionsOff == null)
				predictionsOff = (TextView) pred.findViewById(R.id.predictions_off);
			return predictionsOff;
		}
	}
}
