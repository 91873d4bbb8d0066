/*
 * Shows the user's saved routes as an expandable list, and remembers which groups are expanded
 * through CTATrackerApplication. An empty-state view starts route creation when tapped.
 * onCreateView builds the adapter, reapplies the stored expanded groups and then attaches expand
 * and collapse listeners that keep the stored set in step with the list. onResume and a broadcast
 * receiver both refresh the list, the footer's last-load time and the empty view. The load time is
 * only stamped by updateLastLoadDate and appears on the next updateUiWithResults call.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class MyRoutesFragment extends Fragment {
    /**
     * Bound to the looper of the thread that constructs the fragment, so the receiver's refresh
     * runs later as a message on that thread.
     */
    private final Handler mHandler = new Handler();
    private ExpandableListView myRoutesListView;
    private MyRoutesExpandableAdapter myRoutesListViewRouteAdapter;
    private View myRoutesEmptyView;

    private CTATracker ctaTrackerActivity = null;
    private TextView mLastLoadDateView;
    private Date mLastLoadDate;
    private SimpleDateFormat mDateFormat;

    /**
     * Both posted calls use views created in onCreateView, so this must only fire once the view
     * exists.
     */
    protected BroadcastReceiver preferenceHasChangedDoReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.post(() -> {
                MyRoutesFragment.this.updateMyRoutesEmptyViewVisibility();
                MyRoutesFragment.this.updateUiWithResults();
            });
        }
    };

    View.OnClickListener myRoutesEmptyViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createUserRoute();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_routes_fragment, container, false);
        // A new view has a footer of its own, looked up on the next update.
        mLastLoadDateView = null;
        // The cast requires the host activity to be CTATracker; the adapter and setUserVisibleHint
        // use this reference.
        ctaTrackerActivity = (CTATracker) getActivity();
        mDateFormat = new SimpleDateFormat(getResources().getString(R.string.date_format));

        myRoutesEmptyView = v.findViewById(R.id.myroutes_empty);
        myRoutesEmptyView.setOnClickListener(myRoutesEmptyViewOnClickListener);

        myRoutesListView = (ExpandableListView) v.findViewById(R.id.main_inner_userroutelist);
        myRoutesListViewRouteAdapter = new MyRoutesExpandableAdapter(getActivity(), ctaTrackerActivity);
        myRoutesListView.setAdapter(myRoutesListViewRouteAdapter);

        // Reapplies the stored expanded groups, skipping any index at or past the current group
        // count. For example, with 3 groups a stored 5 is ignored while 0 to 2 are expanded.
        Iterator<Integer> it = CTATrackerApplication.getExpandedGroupsFromPrefs().iterator();
        int count = myRoutesListViewRouteAdapter.getGroupCount();
        int groupNum;
        while (it.hasNext()){
            groupNum = it.next();
            if (groupNum < count){
                myRoutesListView.expandGroup(groupNum);
            }
        }

        // These listeners are attached after the restore loop, so the restore's expandGroup calls
        // do not write the same indexes back to prefs.
        myRoutesListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                CTATrackerApplication.addExpandedMyRoutesGroupToPrefs(groupPosition);
            }
        });
        myRoutesListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                CTATrackerApplication.removeExpandedMyRoutesGroupFromPrefs(groupPosition);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMyRoutesEmptyViewVisibility();
        updateUiWithResults();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Can run before onCreateView has set the activity reference; in that case the visibility
        // flag is not forwarded.
        if (ctaTrackerActivity != null) {
            ctaTrackerActivity.setMyRoutesFragmentVisible(visible);
        }
    }

    /**
     * Does nothing until onCreateView has created the adapter. The footer view is looked up once
     * per view and cached. Until updateLastLoadDate has run, the footer shows only its label.
     */
    public void updateUiWithResults() {
        if (myRoutesListViewRouteAdapter != null) {
            myRoutesListViewRouteAdapter.notifyDataSetChanged();

            if (mLastLoadDateView == null) {
                mLastLoadDateView = (TextView) getView().findViewById(R.id.main_footer_last);
            }

            String base = getResources().getString(R.string.main_footer_last);

            String toSet;
            if (mLastLoadDate != null)
                toSet = base + " " + mDateFormat.format(mLastLoadDate);
            else
                toSet = base;
            mLastLoadDateView.setText(toSet);

            updateMyRoutesEmptyViewVisibility();
        }
    }

    /**
     * Only records the time. The footer text changes on the next updateUiWithResults.
     */
    public void updateLastLoadDate() {
        mLastLoadDate = new Date();
    }

    /**
     * The empty view is hidden only when mUserRoutes holds two or more entries; with zero or one
     * it stays visible. onCreateView must have run first, because the view is dereferenced here.
     */
    public void updateMyRoutesEmptyViewVisibility() {
        if (CTATrackerApplication.mUserRoutes.size() > 1) {
            myRoutesEmptyView.setVisibility(View.GONE);
        } else {
            myRoutesEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps in a fresh adapter; the expand and collapse listeners stay attached to the list view.
     */
    public void recreateMyRoutesExpandableAdapter(Context context, CTATracker ctaTrackerActivity) {
        myRoutesListViewRouteAdapter = new MyRoutesExpandableAdapter(context, ctaTrackerActivity);
        myRoutesListView.setAdapter(myRoutesListViewRouteAdapter);
    }

    public void expandGroup(int group) {
        myRoutesListView.expandGroup(group);
    }

    /**
     * Each collapseGroup fires the collapse listener, which removes that index from prefs. The
     * clear afterwards also drops any stored index at or beyond the current count.
     */
    public void collapseAllGroups() {
        int count = myRoutesListViewRouteAdapter.getGroupCount();
        for(int i=0; i<count; i++){
            myRoutesListView.collapseGroup(i);
        }
        CTATrackerApplication.clearExpandedMyRoutesGroups();
        myRoutesListViewRouteAdapter.notifyDataSetChanged();
    }

    /**
     * The creation state is reset before the chooser opens. The result goes to the host activity's
     * onActivityResult under REQUEST_CREATE_OR_EDIT_ROUTE, not to this fragment.
     */
    void createUserRoute() {
        CTATrackerApplication.mUserRouteUnderCreationState = 0;

        Intent intent = new Intent(getActivity(), RouteChooser.class);
        getActivity().startActivityForResult(intent, CTATracker.REQUEST_CREATE_OR_EDIT_ROUTE);
    }
}
