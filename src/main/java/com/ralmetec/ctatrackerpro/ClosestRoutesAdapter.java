/*
 * Feeds an expandable list of nearby routes: each group is a ClosestRoute, shown as a bold name,
 * an optional alert button and a distance in miles, and each child is one of its DirectionStop
 * entries, shown with stop, direction, distance and arrival predictions. setClosestRoutesData
 * swaps in a new list and asks the list to redraw, after which the get methods read that list by
 * position. Text sizes come from a resource base size plus a modifier chosen from the
 * "pref_key_fontsize" preference, and both are kept in static fields shared by every instance.
 * When a stop's predictions are marked new, its row flips a ViewFlipper to the other face for one
 * second and clears the mark.
 */
package com.ralmetec.ctatrackerpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralmetec.ctatrackerpro.data.ClosestRoute;

import java.text.DecimalFormat;
import java.util.LinkedList;

public class ClosestRoutesAdapter extends BaseExpandableListAdapter
{
    private CTATracker mActivity;
    private LayoutInflater mLayoutInflater;
    /**
     * Static, so a call to setClosestRoutesFontSize on any instance changes the sizes every
     * adapter uses; 10 holds only until the resource value is read in the constructor.
     */
    private static float mResourceFontSize = 10;
    private static int mFontSizeModifier;
    private static String mStrExtensionFromResource = "";
    /**
     * Offsets in sp added to the resource base size, e.g. a base of 16 gives 12 for Small, 16 for
     * Medium and 20 for Large.
     */
    private static final int PREFERENCE_FONT_SIZE_MODIFIER_SMALL = -4;
    private static final int PREFERENCE_FONT_SIZE_MODIFIER_MEDIUM = 0;
    private static final int PREFERENCE_FONT_SIZE_MODIFIER_LARGE = 4;
    /**
     * Prints at most two decimals and drops trailing zeros, e.g. 0.256 becomes "0.26" and 2.0
     * becomes "2".
     */
    private static DecimalFormat df = new DecimalFormat("###.##");
    /**
     * Created with the constructing thread's looper, so the delayed flip-back in getChildView runs
     * on that thread.
     */
    private Handler mHandler = new Handler();


    public ClosestRoutesAdapter(CTATracker activity)
    {

        mActivity = activity;
        mLayoutInflater = activity.getLayoutInflater();

        setClosestRoutesFontSize();

        // Converts 36 dp to pixels, e.g. a density of 2.0 gives 72, replacing the field's initial
        // 36 because field initializers run before this body.
        leftMargin = (int)(36 * CTATracker.screenDensity);
    }

    /**
     * Null until the first data arrives; getGroupCount, getChildrenCount and getGroupView treat
     * null as an empty list.
     */
    private LinkedList<ClosestRoute> closestRoutes = null;

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes to that list
     * appear on the next redraw.
     */
    public synchronized void setClosestRoutesData(LinkedList<ClosestRoute> routes)
    {
        closestRoutes = routes;
        notifyDataSetChanged();
    }

    /**
     * Call again after the font preference changes; the base size resource must parse as a float
     * or Float.parseFloat throws NumberFormatException.
     */
    public synchronized void setClosestRoutesFontSize()
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        String fontSize = prefs.getString("pref_key_fontsize", "Medium");
        String strResourceFontSize = mActivity.getResources().getString(R.string.useroute_name_font_size);
        mResourceFontSize = Float.parseFloat(strResourceFontSize);
        mStrExtensionFromResource = mActivity.getResources().getString(R.string.str_prediction_extension);
        setFontSizeModifier(fontSize);
    }

    /**
     * Matching is exact and case sensitive: only "Medium" and "Large" are recognised, and any
     * other value, including a misspelling, falls back to the small modifier.
     */
    public static void setFontSizeModifier(String fontSize)
    {
        if (fontSize.equals("Medium"))
        {
            mFontSizeModifier = PREFERENCE_FONT_SIZE_MODIFIER_MEDIUM;
        } else if (fontSize.equals("Large"))
        {
            mFontSizeModifier = PREFERENCE_FONT_SIZE_MODIFIER_LARGE;
        } else
        {
            mFontSizeModifier = PREFERENCE_FONT_SIZE_MODIFIER_SMALL;
        }
    }

    /**
     * Returns null when either position is beyond the list or the group entry itself is null.
     */
    public Object getChild(int groupPosition, int childPosition)
    {
        ClosestRoute closrt;
        ClosestRoute.DirectionStop dirstp = null;
        if (groupPosition < closestRoutes.size())
        {
            closrt = closestRoutes.get(groupPosition);
            if (closrt == null) return null;

            if (childPosition < closrt.directionStops.size())
            {
                dirstp = closrt.directionStops.get(childPosition);
            }
        }
        return dirstp;
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Returns 0 for a missing list, an out-of-range group or a null entry, so nothing is drawn
     * under such a group.
     */
    public int getChildrenCount(int groupPosition)
    {
        if (closestRoutes == null || groupPosition >= closestRoutes.size()) return 0;
        ClosestRoute closrt = closestRoutes.get(groupPosition);

        if (closrt != null) return closrt.directionStops.size();
        return 0;
    }

    public Object getGroup(int groupPosition)
    {
        if (groupPosition < closestRoutes.size())
        {
            return closestRoutes.get(groupPosition);
        }
        return null;
    }

    public int getGroupCount()
    {
        if (closestRoutes != null) return closestRoutes.size();
        return 0;
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    // Builds the group row in code rather than inflating a layout
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        // A fresh row is built on every call and convertView is never reused;
        // AbsListView.LayoutParams is used because the list view is the parent.
        LinearLayout ll = new LinearLayout(mActivity);
        ll.setLayoutParams(new AbsListView.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        ll.setPadding(leftMargin, 10, 10, 10);

        // Shows a "Loading..." placeholder while there is no data yet or the position is past the
        // end of the list.
        if (closestRoutes == null || groupPosition >= closestRoutes.size())
        {
            TextView tvWaiting = new TextView(mActivity);
            tvWaiting.setTextSize(mResourceFontSize + mFontSizeModifier);
            tvWaiting.setText("Loading...");
            ll.addView(tvWaiting);
            return ll;
        }
        final ClosestRoute closestRoute = closestRoutes.get(groupPosition);
        if (closestRoute == null) return ll;

        TextView tv = new TextView(mActivity);

        // Weight 1 lets the name take all space left over after the zero-weight alert button and
        // distance label.
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f));

        tv.setGravity(Gravity.CENTER_VERTICAL);

        tv.setTextSize(mResourceFontSize + mFontSizeModifier);
        // The SPANNABLE buffer type makes getText return a Spannable, which the cast on the next
        // line relies on to apply the bold span.
        tv.setText(closestRoute.getRouteDisplayName().trim(), TextView.BufferType.SPANNABLE);

        Spannable spannable = (Spannable)tv.getText();
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        spannable.setSpan(bold, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setPadding(0, 0, 10, 0);

        ll.addView(tv);

        // Add the alerts button if we should
        if (CTATrackerApplication.shouldDisplayAlertsButton && closestRoute.hasAlert) {
            // Not focusable, so the button does not take focus from the row and taps on the row
            // still reach the list for expanding.
            ImageButton button = new ImageButton(mActivity);
            button.setBackgroundResource(android.R.color.transparent);
            button.setImageResource(R.drawable.alert);
            button.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
            button.setPadding(5, 5, 5, 5);
            button.setFocusable(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show the alerts activity
                    Intent intent = new Intent(mActivity.getApplicationContext(), AlertsActivity.class);
                    // AlertsActivity receives the route id under INTENT_KEY_ROUTEID to decide
                    // which alerts to show.
                    intent.putExtra(CTATrackerApplication.INTENT_KEY_ROUTEID, closestRoute.route_id);
                    mActivity.startActivity(intent);
                }
            });

            ll.addView(button);
        }

        tv = new TextView(mActivity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // A route 0.4567 mi away is shown as "0.46 mi".
        tv.setText(df.format(closestRoute.dist) + " mi");
        ll.addView(tv);

        return ll;
    }

    /**
     * One builder is reused across child bindings to avoid allocating a new one per row; it is
     * emptied before each use.
     */
    private StringBuffer predSB = new StringBuffer(30);

    private int leftMargin = 36;

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        // Rows are inflated only when the list has none to recycle; the holder is attached once
        // and reused with the row.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.closestroutes_row, null);
            convertView.setTag(new ChildViewHolder(convertView));
        }
        ChildViewHolder holder = (ChildViewHolder)convertView.getTag();
        // Positions that no longer exist return the row unchanged, so it keeps whatever text it
        // had before.
        if (groupPosition >= closestRoutes.size()) return convertView;
        ClosestRoute closestRoute = closestRoutes.get(groupPosition);
        if (closestRoute == null) return convertView;
        if (childPosition >= closestRoute.directionStops.size()) return convertView;
        final ClosestRoute.DirectionStop dirstop = closestRoute.directionStops.get(childPosition);

        TextView stopText = holder.getStop();
        stopText.setTextSize(mResourceFontSize + mFontSizeModifier);
        stopText.setText(dirstop.stop.getStopName());

        TextView routedirText = holder.getRouteDir();
        // GONE also frees the space, so rows without a direction string close up.
        if (!TextUtils.isEmpty(dirstop.dirStr))
        {
            routedirText.setVisibility(View.VISIBLE);
            routedirText.setText(dirstop.dirStr);
            // Shrink the dir text by 4
            routedirText.setTextSize(mResourceFontSize + mFontSizeModifier - 4);
        } else
        {
            routedirText.setVisibility(View.GONE);
        }

        TextView headsignText = holder.getHeadsign();
        headsignText.setTextSize(mResourceFontSize + mFontSizeModifier - 4);
        headsignText.setText(dirstop.direction.getDirectionName());

        TextView headsigntoText = holder.getHeadsignTo();
        headsigntoText.setTextSize(mResourceFontSize + mFontSizeModifier - 4);

        TextView distanceText = holder.getDistance();
        distanceText.setText(df.format(dirstop.dist));

        predSB.setLength(0);
        // Numeric predictions get the resource suffix, other words are kept as is, with
        // APPROACHING shortened to APPRCH, and each is followed by two spaces that trim removes at
        // the end; with suffix E, the predictions 5, APPROACHING and DUE become "5E  APPRCH  DUE".
        if (dirstop.predictions.size() > 0)
        {
            for (String pred: dirstop.predictions)
            {
                String extension;
                if (CTATracker.isNumeric(pred))
                {
                    extension = mStrExtensionFromResource;
                } else
                {
                    if ("APPROACHING".equals(pred))
                    {
                        pred = "APPRCH";
                    }
                    extension = "";
                }
                predSB.append(pred).append(extension).append("  ");
            }
        } else
        {
            // With no predictions, the message depends on whether the first refresh is still under
            // way.
            if (CTATracker.mClosestRoutesFirstRefreshAttempt)
            {
                predSB.append(mActivity.getString(R.string.str_prediction_loadingpredictions));
            } else
            {
                predSB.append(mActivity.getString(R.string.str_prediction_nopredictionsfound));
            }
        }
        String predstr = predSB.toString().trim();

        // Both flipper faces get the same text and size, so flipping changes which face is shown,
        // never the text.
        TextView predictionsOnText = holder.getPredictionsOn();
        predictionsOnText.setTextSize(mResourceFontSize + mFontSizeModifier);
        predictionsOnText.setText(predstr);

        TextView predictionsOffText = holder.getPredictionsOff();
        predictionsOffText.setTextSize(mResourceFontSize + mFontSizeModifier);
        predictionsOffText.setText(predstr);

        // Flip to the on predictions if are new
        if (dirstop.getPredictionsAreNew())
        {
            final ViewFlipper vf = holder.getPredictionsViewFlipper();
            // Shows the "on" face, then flips back after 1000 ms. The flag is cleared at once, so
            // rebinding within that second does not flip again.
            vf.showNext();
            dirstop.setPredictionsAreNew(false);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vf.showPrevious();
                }
            }, 1000);
        }

        return convertView;
    }

    /**
     * Looks up each child view by id only on first use and caches it, so recycled rows skip
     * repeated findViewById calls.
     */
    private class ChildViewHolder
    {
        View row = null;
        TextView stop= null;
        TextView routedir= null;
        TextView headsign= null;
        TextView headsignTo= null;
        ViewFlipper predictionsViewFlipper = null;
        TextView predictionsOn = null;
        TextView predictionsOff= null;
        TextView distance= null;
        
        public ChildViewHolder(View row)
        {
            this.row=row;
        }

        public TextView getStop()
        {
            if (this.stop == null)
            {
                this.stop = (TextView)row.findViewById(R.id.stop);
            }
            return this.stop;
        }

        public TextView getRouteDir()
        {
            if (this.routedir == null)
            {
                this.routedir = (TextView)row.findViewById(R.id.routedir);
            }
            return this.routedir;
        }
        
        public TextView getHeadsignTo()
        {
            if (headsignTo == null)
            {
                headsignTo = (TextView)row.findViewById(R.id.headsign_to);
            }
            return headsignTo;
        }
        
        public TextView getHeadsign()
        {
            if (headsign == null)
            {
                headsign = (TextView)row.findViewById(R.id.headsign);
            }
            return headsign;
        }
        
        public ViewFlipper getPredictionsViewFlipper()
        {
            if (predictionsViewFlipper == null)
            {
                predictionsViewFlipper = (ViewFlipper)row.findViewById(R.id.predictions_view_flipper);
                // The fade animations are installed once, on the first lookup, and then apply to
                // every showNext and showPrevious on this flipper.
                predictionsViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        ClosestRoutesAdapter.this.mActivity, android.R.anim.fade_in));
                predictionsViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        ClosestRoutesAdapter.this.mActivity, android.R.anim.fade_out));
            }
            return predictionsViewFlipper; 
        }
        
        public TextView getPredictionsOn()
        {
            if (predictionsOn == null)
            {
                predictionsOn = (TextView)row.findViewById(R.id.predictions_on);
            }
            return predictionsOn;
        }
        
        public TextView getPredictionsOff()
        {
            if (predictionsOff == null)
            {
                predictionsOff = (TextView)row.findViewById(R.id.predictions_off);
            }
            return predictionsOff;
        }
        
        public TextView getDistance()
        {
            if (distance == null)
            {
                distance = (TextView)row.findViewById(R.id.distance);
            }
            return distance;
        }
    }

    /**
     * Clears the new-prediction mark on every DirectionStop of every route and then redraws, so no
     * row flips on its next bind.
     */
    private Runnable mUnHighlightPredictions = new Runnable()
    {
        @Override
        public void run()
        {
            ClosestRoute closrt;
            ClosestRoute.DirectionStop dirstp = null;

            int tot = closestRoutes.size();
            synchronized(this)
            {
                for (int i = 0; i < tot; i++)
                {
                    closrt = closestRoutes.get(i);
                    int totc = closrt.directionStops.size();
                    for (int j = 0; j < totc; j++)
                    {
                        dirstp = closrt.directionStops.get(j);
                        dirstp.setPredictionsAreNew(false);
                    }
                }                
            }
            ClosestRoutesAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Ids are positions, which change whenever the list is replaced, so they cannot be stable.
     */
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Lets taps on stop rows reach the list's child click handling.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }


}
