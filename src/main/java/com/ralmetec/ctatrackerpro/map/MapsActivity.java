/*
 * Shows a map centred on one bus stop and redraws bus markers for a route and direction about
 * every ten seconds. onCreate reads the route, direction and stop coordinates from the launching
 * intent, asks for the map asynchronously and starts a background fetch thread. Each pass of that
 * thread gets a bus list from BusHandler, stores it in mBuses, then posts a Runnable to mHandler
 * that clears the map and redraws the stop and bus markers on the main thread. Drawing is skipped
 * until onMapReady has set mMap, and onDestroy sets a volatile flag that ends the loop.
 */
package com.ralmetec.ctatrackerpro.map;

import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowInsets;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralmetec.ctatrackerpro.CTATrackerApplication;
import com.ralmetec.ctatrackerpro.Constants;
import com.ralmetec.ctatrackerpro.R;
import com.ralmetec.ctatrackerpro.data.Bus;
import com.ralmetec.ctatrackerpro.data.BusHandler;

import java.util.LinkedList;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
	// Bundle keys
	public static final String BUNDLE_KEY_ROUTE = "route",
			BUNDLE_KEY_DIRECTION = "direction",
			BUNDLE_KEY_LATITUDE = "busstoplat",
			BUNDLE_KEY_LONGITUDE = "busstoplon",
			BUNDLE_KEY_USERROUTENAME = "routename";

	private GoogleMap mMap;
	private Runnable mProgressLoadingIndicatorOn, mProgressLoadingIndicatorOff;
	
	/**
	 * mShutdownRequested is written by onDestroy on the main thread and read by the fetch thread's
	 * loop; volatile makes that write visible to the loop.
	 */
	private volatile boolean mShutdownRequested = false, mPauseRequested = false;

	// Transit data
	private String mRoute = "", mDirection = "";
	
	// Map data
	private LatLng mBusStopLatLng;
	/**
	 * Replaced on each fetch by the background thread and read later by the drawing Runnable on
	 * the main thread.
	 */
	private LinkedList<Bus> mBuses = null;
	private BusHandler mBusHandler = null;
	
	private BitmapDescriptor busStopBitmap, busBitmap;

	/**
	 * Set in the SDK initialization callback to record whether the SDK reported the LATEST
	 * renderer.
	 */
	private boolean isUsingLatestRenderer = false;

	/**
	 * Built during construction on the main thread, so Runnables posted from the fetch thread run
	 * on the UI thread, where map and progress-indicator calls are made.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks for the latest map renderer before the map fragment is used; the callback reports
		// which renderer the SDK chose.
		MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
			@Override
			public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
				isUsingLatestRenderer = renderer.equals(MapsInitializer.Renderer.LATEST);

				switch (renderer) {
					case LATEST:
						Log.d(Constants.TAG, "The latest version of the renderer is used.");
						break;
					case LEGACY:
						Log.d(Constants.TAG, "The legacy version of the renderer is used.");
						break;
				}
			}
		});
		// Set theme
		if (CTATrackerApplication.shouldUseDarkMode)
			setTheme(R.style.BlackTheme);
		else
			setTheme(R.style.LightTheme);

		// From API 30 the window draws behind the system bars; the listener below pads the decor
		// view by the bar insets so content is not hidden under them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			getWindow().setDecorFitsSystemWindows(false);
        setContentView(R.layout.activity_maps);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets)->{
				final Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
				v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
				return insets;
			});

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady arrives later on the main thread; until then mMap stays null.
		mapFragment.getMapAsync(this);

		// Get data
		setTitle(getIntent().getStringExtra(BUNDLE_KEY_USERROUTENAME));
		mRoute = getIntent().getStringExtra(BUNDLE_KEY_ROUTE);
		mDirection = getIntent().getStringExtra(BUNDLE_KEY_DIRECTION);

		// Coordinates are passed as microdegrees; 1E6 = 1 * 10^6
		double latitude = getIntent().getIntExtra(BUNDLE_KEY_LATITUDE, 41878800)
				/ 1E6;
		double longitude = getIntent().getIntExtra(BUNDLE_KEY_LONGITUDE, -87635800)
				/ 1E6;
		
		// With no extras the defaults give 41878800 / 1E6 = 41.8788 and -87635800 / 1E6 =
		// -87.6358.
		mBusStopLatLng = new LatLng(latitude, longitude);
		
		// Created once and reused for every redraw of the stop and bus markers.
		busStopBitmap = BitmapDescriptorFactory.fromResource(R.drawable.busstopmarker);
		busBitmap = BitmapDescriptorFactory.fromResource(R.drawable.busmarker);

		// Set up progress bar animation
		mProgressLoadingIndicatorOn = new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(true);
			}
		};
		mProgressLoadingIndicatorOff = new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		};
		
		// Started last so the route, direction, stop position, bitmaps and indicator Runnables are
		// all set before the thread reads them.
		startFillDataThread();
	}

	/**
	 * Called once the map is available. Moves the camera to the bus stop
	 * and marks the stop on the map.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		mMap = googleMap;

		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mBusStopLatLng, 14.0f));
		mMap.addMarker(new MarkerOptions().icon(busStopBitmap).position(mBusStopLatLng).flat(true));
	}

	@Override
	protected void onDestroy() {
		// Ends the fetch loop when the screen is closed.
		mShutdownRequested = true;
		super.onDestroy();
	}
	
	private void startFillDataThread()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				mShutdownRequested = false;
				mPauseRequested = false;
				
				while (! mShutdownRequested)
				{
					if (! mPauseRequested)
					{
						// Run progress bar animation
						mHandler.post(mProgressLoadingIndicatorOn);
						
						// A new BusHandler is made on each pass, and getBuses runs on this
						// background thread rather than the main thread.
						mBusHandler = new BusHandler(true);
						mBuses = mBusHandler.getBuses(mRoute, mDirection);
						
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Until the map has arrived, there is nothing to draw on; the next
								// fetch draws the buses.
								if (mMap == null)
									return;
								// clear() also removes the stop marker, so it is added back before
								// the buses.
								mMap.clear();
								mMap.addMarker(new MarkerOptions().icon(busStopBitmap).position(mBusStopLatLng).flat(true));
								
								// Reads mBuses as it stands when this Runnable runs on the main
								// thread.
								for (Bus bus : mBuses)
								{
									mMap.addMarker(new MarkerOptions().icon(busBitmap)
																	  .position(new LatLng(bus.getLatitudeDbl(), bus.getLongitudeDbl()))
																	  .flat(true));
								}
							}
						});
						
						// Stop progress bar animation
						mHandler.post(mProgressLoadingIndicatorOff);
					}
					try
					{
						// Ten seconds between fetches; the shutdown flag is checked only after the
						// sleep ends, and an interrupt is logged and the loop carries on.
						Thread.sleep(10000);
					}
					catch (InterruptedException e)
					{
						Log.e(Constants.TAG, "MapViewActivity: Thread InterruptedException");
					}
				}
			}
		}.start();
	}
}
