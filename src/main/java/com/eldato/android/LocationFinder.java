package com.eldato.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.eldato.android.v2.R;
import com.eldato.sdk.client.core.model.GeoFix;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A class to handle getting device location.  A progress dialog can be shown while waiting.
 * If fine location permission is missing or no provider is available, a "none" location is reported.
 * A fix younger than two minutes is reused, and a request that takes longer than the timeout
 * reports a "none" location.
 */
public class LocationFinder
{
	/**
	 * Shared by every LocationFinder, so a fix delivered by one request is reused by any request
	 * started within the next two minutes.
	 */
	private static FixCache sharedCache = new FixCache();	
	
	/**
	 * Returns a fix object representing "no fix"
	 */
	public static GeoFix noFix() {
		// The provider "NONE" marks this fix. Latitude and longitude are both zero, so callers
		// should test the provider rather than the coordinates.
		GeoFix fix = new GeoFix();
		fix.setAccuracy(new BigDecimal(999999999));
        fix.setLatitude(new BigDecimal(0));
        fix.setLongitude(new BigDecimal(0));
        fix.setProvider("NONE");
		return fix;
	}
	
	/**
	 * Returns a fix object created from an android location.
	 */
	private static GeoFix fixFrom(Location location) {
		GeoFix fix = new GeoFix();
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827... and is not rounded to 0.1.
		fix.setAccuracy(new BigDecimal(location.getAccuracy()));
        fix.setLatitude(new BigDecimal(location.getLatitude()));
        fix.setLongitude(new BigDecimal(location.getLongitude()));
        fix.setProvider(location.getProvider());
		return fix;
	}	
	
	private boolean finished;
	private FixListener callback;
	private Context context;
	private LocationManager locationManager;
	private ProgressDialog progressDialog;
	private LocationListener listener;
	
	private Timer timer;
	private int timeoutSeconds;

	/**
	 * The request starts at construction. A cached fix, missing permission or no enabled provider
	 * calls back synchronously before the constructor returns, and in those cases no timer is
	 * started.
	 */
	public LocationFinder(Context context, FixListener callback, int timeoutSeconds) {
		this.context = context;
		this.callback = callback;
		this.timeoutSeconds = timeoutSeconds;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Must run after the fields above are set, because the request uses the context, the
		// callback and the location manager.
		boolean startTimer = startLocationRequest();
		if(startTimer)
			startTimer();
	}
	
	/** 
	 * Show a progress dialog, if location wasn't already delivered.
	 */
	public synchronized void showProgressDialog() {
		// Skips the dialog when the fix or timeout was already delivered.
		if(!finished) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Location");
			progressDialog.setMessage("Waiting on location");
			progressDialog.setCancelable(false);
			progressDialog.setIcon(R.drawable.gps_72);
			// The maximum is in seconds, matching the whole seconds the timeout task passes to
			// setProgress.
			progressDialog.setMax(timeoutSeconds);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show(); 
		}
	}
	
	
	private LocationListener createListener() {
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliverFix(fixFrom(location));
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onProviderDisabled(String providerName) {
			}
		};
		return listener;
	}
	
	/**
	 * Called if or when the fix is received
	 */
	private synchronized void deliverFix(GeoFix fix) {
		// The listener and the timer thread can both get here. The flag lets only the first of fix
		// or timeout through, and synchronized keeps the check and the set together.
		if(!finished) {
			finished = true;
			timer.cancel();
			locationManager.removeUpdates(listener);
			// A timeout stores noFix() too, so for two minutes later requests receive "no fix"
			// from the cache without asking a provider.
			sharedCache.store(fix);
			callback.onFix(fix);
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	/** 
	 * Returns true if a timer needs to be started
	 */
	private boolean startLocationRequest() {
		boolean result = false;
		// check to make sure fine access is avail
		boolean fineAccessAvail = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
		if(fineAccessAvail) {
			GeoFix fix = sharedCache.getRecent();
			if(fix != null) {
				callback.onFix(fix);
			}
			else {
				// Only enabled providers are returned. Network is preferred over GPS.
				List<String> providers = locationManager.getProviders(true);
				String provider = null;
				if(providers.contains(LocationManager.NETWORK_PROVIDER))
					provider = LocationManager.NETWORK_PROVIDER;
				else if (providers.contains(LocationManager.GPS_PROVIDER))
					provider = LocationManager.GPS_PROVIDER;
				
				if(provider != null) {
					// A null looper delivers the update on the calling thread's looper.
					listener = createListener();
					locationManager.requestSingleUpdate(provider, listener, null);
					result = true;
				}
				else
					// no provider is avail
					callback.onFix(noFix());
			}
		}
		else {
			// access not granted
			callback.onFix(noFix());
		}
		finished = !result;
		return result;
	}
	
	/** 
	 * Starts a timer that updates the progress meter and later times out.
	 */
	private void startTimer() {
		timer = new Timer();
		// The first run is immediate, then every 250 ms. With a 10 second timeout, the timeout
		// fires at 11.0 s elapsed, since 10.9 s truncates to 10 and 10 is not greater than 10.
		timer.schedule(new FixTimeoutTask(), 0, 250);		
	}
	
	public interface FixListener
	{
		public void onFix(GeoFix fix);
	}
	
	private static class FixCache
	{
		/**
		 * fixTime 0 makes getRecent return null until the first store, so this initial noFix() is
		 * never handed out.
		 */
		private GeoFix fix = noFix();
		private long fixTime = 0;
	
		/**
		 * Store this fix for later recollection.
		 */
		private synchronized void store(GeoFix fix) {
			this.fix = fix;
			fixTime = System.currentTimeMillis();
		}

		/**
		 * Return a fix stored less than two minutes ago, or null.
		 */
		private synchronized GeoFix getRecent() {
			// 120000 ms is two minutes.
			boolean valid = System.currentTimeMillis() - fixTime < 120000L;
			GeoFix result = valid ? fix : null;
			return result;
		}
	}
	
	/**
	 * A task to update the progress dialog and also timeout the location request.
	 */
	private class FixTimeoutTask extends TimerTask
	{
		// the elapsed time is measured from the creation of this task; the task fires
		// every quarter of a second.
		private long startTime = System.currentTimeMillis();
		
		@Override
		public void run() {
			int seconds = (int)((System.currentTimeMillis() - startTime) / 1000);
			if(seconds > timeoutSeconds) {
				// cancel the request
				deliverFix(noFix());
			}
			else {
				synchronized(LocationFinder.this) {
					if(progressDialog != null)
						progressDialog.setProgress(seconds);
				}
			}
		}
	}
}
