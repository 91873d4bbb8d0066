/*
 * Lets the user pick a transit route from a filterable list and then opens the next step of route
 * setup. onCreate applies the theme and title and starts parseRoutes, which loads every route on a
 * background thread and sorts it into bus and subway lists. When loading finishes, the main thread
 * runs updateResultsInUi, which builds the list, text filter and radio buttons. Tapping a route
 * copies its id, name and type into the shared CTATrackerApplication.mUserRouteUnderCreation and
 * opens DirChooser or DirStopChooser. When the child returns RESULT_OK, this activity also
 * finishes with RESULT_OK.
 */
package com.ralmetec.ctatrackerpro;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralmetec.ctatrackerpro.data.Route;
import com.ralmetec.ctatrackerpro.data.RouteHandler;
import com.ralmetec.widget.HighlightedArrayAdapter;

import java.util.LinkedList;

public class RouteChooser extends AppCompatActivity implements AdapterView.OnItemClickListener {

    HighlightedArrayAdapter<Route> adapter;
    
    /**
     * The Handler is built while the activity is constructed on the main thread, so runnables
     * posted to it from the loader thread run on the UI thread.
     */
    final Handler mHandler = new Handler();
    
    private Runnable mUpdateResults;
    
    EditText filterText;
    ListView listView;
    RadioButton rbAll;
    RadioButton rbBuses;
    RadioButton rbLTrains;
    
    /**
     * Written once by the loader thread and read only after mUpdateResults has been posted, so the
     * UI never sees these lists half filled.
     */
    private LinkedList<Route> mFullRouteList;
    private LinkedList<Route> mBusesRouteList;
    private LinkedList<Route> mLTrainsRouteList;
    
    /**
     * The adapter only ever sees this list; the radio buttons clear and refill it in place, so the
     * adapter keeps the same list object.
     */
    private LinkedList<Route> mWorkingRouteList;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so that the inflated views use it.
        if (CTATrackerApplication.shouldUseDarkMode) {
            setTheme(R.style.BlackTheme);
        }
        else {
            setTheme(R.style.LightTheme);
        }

        // From API 30 (R) the window draws behind the system bars, and the listener below pads the
        // decor view by the bar insets to keep content clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        setContentView(R.layout.routechooser);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener( (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

                return insets;
            });
        }

        // A state of 0 uses the normal title and 1 uses the edit title; any other value keeps the
        // default title.
        if (CTATrackerApplication.mUserRouteUnderCreationState == 0)
            setTitle(R.string.str_routechooser_title);
        else if (CTATrackerApplication.mUserRouteUnderCreationState == 1)
            setTitle(R.string.str_routechooser_edit_title);
        
        mUpdateResults = new Runnable() {
            public void run() {
                updateResultsInUi();
            }
        };
        
        parseRoutes();
    }
    
    /**
     * Runs the route load off the main thread so the screen is not blocked while RouteHandler
     * works; routes of any other type end up only in the full list.
     */
    protected void parseRoutes() {
        Thread t = new Thread() {
            public void run() {
                RouteHandler routeHandler = new RouteHandler();

                mFullRouteList = routeHandler.getRoutes();    
                
                // A separate copy is needed because the radio listeners clear mWorkingRouteList,
                // and clearing the same object as mFullRouteList would empty it for good.
                mWorkingRouteList = new LinkedList<>(mFullRouteList);
                
                mBusesRouteList = new LinkedList<>();
                mLTrainsRouteList = new LinkedList<>();
                
                // 3 is bus, 1 is train
                for (Route r: mFullRouteList) {
                    if (r.getRouteType() == Route.TYPE_BUS) {
                        mBusesRouteList.add(r);
                    }
                    else if (r.getRouteType() == Route.TYPE_SUBWAY) {
                        mLTrainsRouteList.add(r);
                    }
                }
                        
                // Hands control back to the main thread, since views may only be touched there.
                mHandler.post(mUpdateResults);
            }
        };
        t.start();
    }
    
    /**
     * Runs on the main thread once loading is done; it finds the views here because the lists only
     * exist at this point.
     */
    protected void updateResultsInUi() {
        listView = findViewById(android.R.id.list);
        filterText = findViewById(R.id.filter);
        
        rbAll = findViewById(R.id.showall);
        rbBuses = findViewById(R.id.showbuses);
        rbLTrains = findViewById(R.id.showltrains);

        // Checked before the listeners are attached, so this does not start a reload; the working
        // list already holds every route.
        rbAll.setChecked(true);
        adapter = new HighlightedArrayAdapter<>(this, android.R.layout.simple_list_item_1, mWorkingRouteList);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setClickable(true);
        listView.setEnabled(true);
        listView.setOnItemClickListener(this);
        
        // Soft keyboards send no key events, so the filter follows the text itself.
        filterText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // Passing the typed text to the ListView makes it run the adapter's filter.
                listView.setFilterText(filterText.getText().toString());
            }
        });
        
        rbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clearing and refilling keeps the list object that the adapter already holds.
                    mWorkingRouteList.clear();
                    mWorkingRouteList.addAll(mFullRouteList);
                }
                // Unchecking a button also calls this, so one switch between buttons notifies
                // twice; the second call carries the new contents.
                adapter.notifyDataSetChanged();
            }
        });
        
        rbBuses.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mWorkingRouteList.clear();
                    mWorkingRouteList.addAll(mBusesRouteList);
                }
                adapter.notifyDataSetChanged();
            }
        });
        
        rbLTrains.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mWorkingRouteList.clear();
                    mWorkingRouteList.addAll(mLTrainsRouteList);
                }
                adapter.notifyDataSetChanged();
            }
        });
        
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.main).setVisibility(View.VISIBLE);
        
        // In state 1 the earlier choice is highlighted and scrolled to.
        if (CTATrackerApplication.mUserRouteUnderCreationState == 1) {
            Route sampleRoute = new Route();
            sampleRoute.setRouteId(CTATrackerApplication.mUserRouteUnderCreation.getRouteId());
            sampleRoute.setRouteName(CTATrackerApplication.mUserRouteUnderCreation.getRouteName());
            // indexOf relies on Route.equals, here with a probe that carries only the id and name.
            // A result of -1 means no match and leaves the list as it is.
            int matchIndex = mWorkingRouteList.indexOf(sampleRoute);
            
            
            if (matchIndex > -1) {
                adapter.setHighlightedPosition(matchIndex);
                
                listView.setSelection(matchIndex);
            }
        }
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from the next screen means setup is complete, so it is passed up and this
        // screen closes. Any other result keeps the user here to choose again.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }        
    }

    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Route r = (Route) listView.getItemAtPosition(position);
        
        Intent i;
        // Only subway routes go to DirStopChooser; bus routes and any other type go to DirChooser.
        // Both branches store the same three fields first, so the next screen can read them.
        if (r.getRouteType() != Route.TYPE_SUBWAY) {
            i = new Intent(this, DirChooser.class);
            
            try {
                CTATrackerApplication.mUserRouteUnderCreation.setRouteId(r.getRouteId());
                CTATrackerApplication.mUserRouteUnderCreation.setRouteName(r.getRouteName());
                CTATrackerApplication.mUserRouteUnderCreation.setType(r.getRouteType());
            
                startActivityForResult(i, 0);
            }
            catch (ClassCastException cce) {
                Log.v(Constants.TAG, "Clicked too soon...");
            }
            
        }
        else {
            i = new Intent(this, DirStopChooser.class);
            
            try {
                CTATrackerApplication.mUserRouteUnderCreation.setRouteId(r.getRouteId());
                CTATrackerApplication.mUserRouteUnderCreation.setRouteName(r.getRouteName());
                CTATrackerApplication.mUserRouteUnderCreation.setType(r.getRouteType());
            
                startActivityForResult(i, 0);                
            }
            catch (ClassCastException cce) {
                Log.v(Constants.TAG, "Clicked too soon...");
            }
        }
    }
}
