/*
 * Gives callers a device location through Google Play Services' fused location API, using one
 * shared instance bound to the application context. The constructor connects only when a stored
 * preference says location services are available. One-shot callers get the cached fix at once if
 * it is fresh and accurate; otherwise they are queued, and updates are requested once the client
 * is connected and the location settings check passes. Queued callers are answered when a good fix
 * arrives, when the timeout fires, when the settings check fails, or when connection fails. Two
 * flags and two listener lists are shared by all these paths.
 */
package com.evdevio.walnut.app.components;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;

public class WalnutLocationClient implements
								GoogleApiClient.ConnectionCallbacks,
								GoogleApiClient.OnConnectionFailedListener,
		com.google.android.gms.location.LocationListener
{
	private static final String TAG = WalnutLocationClient.class.getSimpleName();

	/**
	 * Created lazily by getInstance and then reused, so every caller shares the cache, flags,
	 * listener lists and the tuning set through the fluent setters.
	 */
	private static WalnutLocationClient sInstance = null;
	private Context mContext = null;
	private Handler mHandler = null;
	private Runnable mTimeoutRunnable = null;

	private Location lastKnownLocation;
	private LocationRequest mLocationRequest;
	/**
	 * mUpdatesRequested stops requestLocationUpdates from registering twice; mRequestUpdates
	 * records that callers are waiting, so onConnected starts updates once a pending connection
	 * completes.
	 */
	private boolean mUpdatesRequested = false, mRequestUpdates = false;
	private boolean locSvcAvailable = false;
	private ArrayList<LocationListener> mListeners;
	private ArrayList<UpdateLocationListener> mUpdateListeners;

	private GoogleApiClient mLocationClient;

	/**
	 * Static, so setLocationTimeout changes the value for the single instance and for every later
	 * request.
	 */
	private static int LOCATION_TIMEOUT = 10000; // in ms
	private static float LOCATION_ACCURACY_THRESHOLD = 100.0f; // in metres

	private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

	public static WalnutLocationClient getInstance(Context context) {
		if(sInstance == null) {
			// The application context is stored so the long-lived instance does not keep the
			// caller's own context.
			sInstance = new WalnutLocationClient(context.getApplicationContext());
		}
		return sInstance;
	}

	private WalnutLocationClient(Context context) {
		this.mContext = context;
		// Bound to the main looper; update registration and the timeout runnable both run there.
		mHandler = new Handler(mContext.getMainLooper());
		mListeners = new ArrayList<>();
		mUpdateListeners = new ArrayList<>();
		// When this is false, mLocationClient stays null, so each public method checks
		// locSvcAvailable before touching the client.
		locSvcAvailable = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getBoolean("Pref-LocationServicesAvailable", false);
		if(locSvcAvailable) {
			Log.d(TAG, "Location services available, connecting...");
			mLocationClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
			mLocationClient.connect();
		}
	}

	/**
	 * Blocking read of the cache. When not yet connected it sleeps in 100 ms steps, up to 50 times
	 * (about 5 s), waiting for onConnected to fill lastKnownLocation, and stops early on
	 * interrupt. The result may still be null.
	 */
	public Location getLastKnownLocation() {
		if(!hasGeolocationPermission()) {
			return null;
		}
		if(locSvcAvailable) {
			if (mLocationClient.isConnected()) {
				lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
			} else {
				int index = 0;
				while (index++ < 50 && lastKnownLocation == null) {
					try {
						Log.d(TAG, "Not connected, sleeping thread for 100ms");
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			return lastKnownLocation;
		} else {
			return null;
		}
	}

	/**
	 * One-shot request: the listener is called once, with null when services or permission are
	 * missing.
	 */
	public void getBestKnownLocation(LocationListener listener) {
		if(!locSvcAvailable){
			Log.i(TAG, "LOC not available");
			listener.onLocationChanged(null);
			return;
		}
		if(!hasGeolocationPermission()) {
			listener.onLocationChanged(null);
			return;
		}

		// last location is very recent and accurate
		if(lastKnownLocation != null && lastKnownLocation.getAccuracy() < LOCATION_ACCURACY_THRESHOLD && (System.currentTimeMillis() - lastKnownLocation.getTime()) < 5*60*1000) {
			Log.i(TAG, "Loc is accurate and recent, returning lastKnownLocation : "+lastKnownLocation);
			listener.onLocationChanged(lastKnownLocation);
		} else {
			// Example: a fix of 40 m taken 2 minutes ago is returned at once; one of 150 m, or 6
			// minutes old, queues the listener. A fix of exactly 100 m logs nothing here but is
			// still queued.
			if(lastKnownLocation == null)
				Log.i(TAG, "no lastKnownLocation, requesting updates");
			if(lastKnownLocation != null && lastKnownLocation.getAccuracy() > LOCATION_ACCURACY_THRESHOLD)
				Log.i(TAG, "lastKnownLocation not accurate, requesting updates");
			if(lastKnownLocation != null && (System.currentTimeMillis() - lastKnownLocation.getTime()) >= 5*60*1000)
				Log.i(TAG, "lastKnownLocation too old, requesting updates");
			// request location updates
			mListeners.add(listener);
			// Set before connecting so that onConnected knows to request updates.
			mRequestUpdates = true;
			if(mLocationClient.isConnected()) {
				requestLocationUpdates();
			} else {
				// Skips connect while a connection is already in progress.
				if(!mLocationClient.isConnecting())
					mLocationClient.connect();
			}
		}
	}

	/**
	 * Streaming variant with no cache shortcut: the listener is always queued, gets each good fix,
	 * and gets onUpdatesComplete when updates end.
	 */
	public void getBestKnownLocationUpdates(UpdateLocationListener listener) {
		if(!locSvcAvailable){
			Log.i(TAG, "LOC not available");
			listener.onLocationChanged(null);
			listener.onUpdatesComplete();
			return;
		}
		if(!hasGeolocationPermission()) {
			listener.onLocationChanged(null);
			listener.onUpdatesComplete();
			return;
		}
		// These checks only log; unlike getBestKnownLocation, a fresh cached fix does not end the
		// call early.
		if(lastKnownLocation == null)
			Log.i(TAG, "no lastKnownLocation, requesting updates");
		if(lastKnownLocation != null && lastKnownLocation.getAccuracy() > LOCATION_ACCURACY_THRESHOLD)
			Log.i(TAG, "lastKnownLocation not accurate, requesting updates");
		if(lastKnownLocation != null && (System.currentTimeMillis() - lastKnownLocation.getTime()) >= 5*60*1000)
			Log.i(TAG, "lastKnownLocation too old, requesting updates");
		// request location updates
		mUpdateListeners.add(listener);
		mRequestUpdates = true;
		if(mLocationClient.isConnected()) {
			requestLocationUpdates();
		} else {
			if(!mLocationClient.isConnecting())
				mLocationClient.connect();
		}
	}

	/**
	 * Either fine or coarse permission is enough; any runtime exception from the check is logged
	 * and read as no permission.
	 */
	private boolean hasGeolocationPermission() {
		boolean hasPermission = false;
		try {
			if(PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED ||
			   PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
				hasPermission = true;
			}
		} catch (SecurityException e) {
			Log.d(TAG, "e : "+e);
		} catch (RuntimeException e) {
			Log.d(TAG, "e : "+e);
		}
		return hasPermission;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Refreshes the cache as soon as the client connects, before any updates arrive.
		lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		Log.i(TAG, "Location services connected, last Location : "+lastKnownLocation);
		if(mRequestUpdates)
			requestLocationUpdates();
	}

	/**
	 * Asks for updates every 1000 ms, no faster than every 500 ms, batched for at most 3000 ms,
	 * after an asynchronous settings check. The priority is read from mPriority at this point.
	 */
	private void requestLocationUpdates(){
		if(mUpdatesRequested)
			return;
		Log.i(TAG, "Location updates requested");
		mUpdatesRequested = true;
		// request updates
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(mPriority);
		mLocationRequest.setInterval(1000);
		mLocationRequest.setFastestInterval(500);
		mLocationRequest.setMaxWaitTime(3000);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		// Check whether location settings are satisfied
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mLocationClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult locationSettingsResult) {
				final Status status = locationSettingsResult.getStatus();
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						// Registration is posted to the main-looper handler, the same thread that
						// runs the timeout.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// we got location settings
								try {
									LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, WalnutLocationClient.this);
								} catch (SecurityException e) {
									Log.d(TAG, " Security Exception while requesting location update " + e);
								}
							}
						});

						// automatically stop when timed out
						mTimeoutRunnable = new Runnable(){
							@Override
							public void run(){
								Log.i(TAG, LOCATION_TIMEOUT + " ms timeout reached");
								// stop requesting updates
								LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, WalnutLocationClient.this);
								// On timeout both flags are reset so a later call can register
								// again, and every waiting listener receives the cached fix, which
								// may be null, inaccurate or old.
								mRequestUpdates = false;
								mUpdatesRequested = false;
								for(LocationListener listener: mListeners) {
									listener.onLocationChanged(lastKnownLocation);
								}
								mListeners.clear();
								for(LocationListener listener: mUpdateListeners) {
									listener.onLocationChanged(lastKnownLocation);
								}
								for(UpdateLocationListener listener: mUpdateListeners) {
									listener.onUpdatesComplete();
								}
								mUpdateListeners.clear();
							}
						};
						// The delay is read from LOCATION_TIMEOUT when posted, so changing it
						// later does not move an already scheduled timeout.
						mHandler.postDelayed(mTimeoutRunnable, LOCATION_TIMEOUT);
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					// Settings cannot be met or were not confirmed, so nothing is registered; waiting
					// listeners are answered at once with the cached location and both flags are reset.
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					default:
						Log.i(TAG, "Location settings incorrect");
						for(LocationListener listener: mListeners) {
							listener.onLocationChanged(lastKnownLocation);
						}
						mListeners.clear();
						for(LocationListener listener: mUpdateListeners) {
							listener.onLocationChanged(lastKnownLocation);
						}
						for(UpdateLocationListener listener: mUpdateListeners) {
							listener.onUpdatesComplete();
						}
						mUpdateListeners.clear();
						mRequestUpdates = false;
						mUpdatesRequested = false;
						break;
				}
			}
		});
	}

	/**
	 * A fix without accuracy is ignored outright. Any fix with accuracy replaces the cache, even
	 * an inaccurate one, so a later timeout hands it out.
	 */
	@Override
	public void onLocationChanged(Location updatedLocation) {
		Log.i(TAG, "Updated Location: " + updatedLocation + "Last Location: " + lastKnownLocation);

		if(updatedLocation.hasAccuracy())
			lastKnownLocation = updatedLocation;
		else
			return;

		// if accuracy not enough keep listening
		if(lastKnownLocation.getAccuracy() < LOCATION_ACCURACY_THRESHOLD && (System.currentTimeMillis() - updatedLocation.getTime()) < 5*60*1000) {
			// Example: a fresh 30 m fix is delivered here, while a 250 m fix updates the cache
			// without notifying anyone and updates keep coming.
			Log.i(TAG, "Returning Location: "+lastKnownLocation);
			// With streaming listeners present, updates and the timeout are left running, so those
			// listeners keep getting fixes until the timeout completes them.
			if (mUpdateListeners == null || mUpdateListeners.size() == 0) {
				// stop requesting updates
				LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, WalnutLocationClient.this);
				if (mTimeoutRunnable != null) {
					mHandler.removeCallbacks(mTimeoutRunnable);
				}
			}
			// Both flags are cleared even when updates keep running for streaming listeners.
			mRequestUpdates = false;
			mUpdatesRequested = false;
			for (LocationListener listener : mListeners) {
				listener.onLocationChanged(lastKnownLocation);
			}
			mListeners.clear();
			for (LocationListener listener : mUpdateListeners) {
				listener.onLocationChanged(lastKnownLocation);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Every queued listener, one-shot and streaming, is answered with the cached fix, and
		// streaming listeners also get onUpdatesComplete.
		Log.i(TAG, "Location : Connection failed : "+connectionResult.toString());
		mRequestUpdates = false;
		mUpdatesRequested = false;
		for(LocationListener listener: mListeners) {
			listener.onLocationChanged(lastKnownLocation);
		}
		mListeners.clear();
		for(LocationListener listener: mUpdateListeners) {
			listener.onLocationChanged(lastKnownLocation);
		}
		for(UpdateLocationListener listener: mUpdateListeners) {
			listener.onUpdatesComplete();
		}
		mUpdateListeners.clear();
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Clears the cache and both flags; queued listeners stay in their lists.
		lastKnownLocation = null;
		mRequestUpdates = false;
		mUpdatesRequested = false;
		Log.i(TAG, "Location services suspended");
	}

	/**
	 * Takes effect the next time requestLocationUpdates builds a request.
	 */
	public WalnutLocationClient setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	/**
	 * Writes a static field, so every later accuracy check uses the new value in metres.
	 */
	public WalnutLocationClient setLocationAccuracyThreshold(float metres) {
		LOCATION_ACCURACY_THRESHOLD = metres;
		return this;
	}
	public WalnutLocationClient setLocationTimeout(int timeoutInMs) {
		LOCATION_TIMEOUT = timeoutInMs;
		return this;
	}

	public boolean isConnected() {
		if(mLocationClient != null) {
			return mLocationClient.isConnected();
		} else {
			return false;
		}

	}

	/**
	 * Adds a completion call that comes after the final onLocationChanged for a streaming request.
	 */
	public interface UpdateLocationListener extends LocationListener {
		void onUpdatesComplete();
	}
}
