/*
 * Shows the stops for the route and direction already stored in
 * CTATrackerApplication.mUserRouteUnderCreation and records the stop the user taps. onCreate shows
 * a disabled "Loading..." placeholder and starts parseStops, which fetches the stops on a
 * background thread and posts updateResultsInUi back to the main thread. A tap stores the Stop on
 * the shared route and opens UserRouteNameActivity. A RESULT_OK from that screen is passed back up
 * the same way as in the other choosers.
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

import com.ralmetec.ctatrackerpro.data.Stop;
import com.ralmetec.ctatrackerpro.data.StopsHandler;
import com.ralmetec.widget.HighlightedArrayAdapter;

import java.util.LinkedList;

public class StopChooser extends ListActivity {

    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     */
    final Handler mHandler = new Handler();
    
    private Runnable mUpdateResults;
    
    private LinkedList<Stop> mStopList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CTATrackerApplication.shouldUseDarkMode) {
            setTheme(R.style.BlackTheme);
        }
        else {
            setTheme(R.style.LightTheme);
        }

        // The progress feature is requested before setListAdapter adds the list content, which is
        // the point after which window features can no longer be requested.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);

        if (CTATrackerApplication.mUserRouteUnderCreationState == 0)
            setTitle(R.string.str_stopchooser_title);
        else if (CTATrackerApplication.mUserRouteUnderCreationState == 1)
            setTitle(R.string.str_stopchooser_edit_title);
        
        // This placeholder is a String, not a Stop, so the cast in onListItemClick would throw
        // ClassCastException if it were tapped; the list is also disabled until the stops arrive.
        String[] sl = {"Loading..."};
        
        setListAdapter(new HighlightedArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, sl));
        getListView().setClickable(false);
        getListView().setEnabled(false);
        
        mUpdateResults = new Runnable() {
            public void run() {
                updateResultsInUi();
            }
        };
        
        parseStops();
    }

    /**
     * Before this runs, the shared route must have a direction set, because its id and name are
     * read here; the route's type is passed along as well.
     */
    protected void parseStops() {
        Thread t = new Thread() {
            public void run() {
                StopsHandler stopsHandler = new StopsHandler();

                mStopList = stopsHandler.getStops(CTATrackerApplication.mUserRouteUnderCreation.getRouteId(),
                        CTATrackerApplication.mUserRouteUnderCreation.getDirection().getDirectionId(),
                        CTATrackerApplication.mUserRouteUnderCreation.getDirection().getDirectionName(),
                        CTATrackerApplication.mUserRouteUnderCreation.getType());                
                
                mHandler.post(mUpdateResults);
            }
        };
        t.start();        
    }

    /**
     * Swaps in a real adapter, turns clicks back on and hides the spinner. In state 1 the
     * previously chosen stop is found with Stop.equals and is highlighted and scrolled to.
     */
    protected void updateResultsInUi() { 
        HighlightedArrayAdapter<Stop> adapter = new HighlightedArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, mStopList);
        setListAdapter(adapter);
        getListView().setTextFilterEnabled(true);
        getListView().setClickable(true);
        getListView().setEnabled(true);
        setProgressBarIndeterminateVisibility(false);
        
        if (CTATrackerApplication.mUserRouteUnderCreationState == 1) {
            int matchIndex = mStopList.indexOf(CTATrackerApplication.mUserRouteUnderCreation.getStop());
            
            
            if (matchIndex >= 0) {
                adapter.setHighlightedPosition(matchIndex);
                
                getListView().setSelection(matchIndex);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, UserRouteNameActivity.class);

        try {
            Stop s = (Stop)getListView().getItemAtPosition(position);
            
            // The chosen Stop is written to the shared route so UserRouteNameActivity can show its
            // name.
            CTATrackerApplication.mUserRouteUnderCreation.setStop(s);

            startActivityForResult(i, 0);
        }
        catch (ClassCastException cce) {
            Log.v(Constants.TAG, "Clicked too soon...");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Passes a completed setup up to RouteChooser; a cancel leaves this list open for another
        // pick.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
