package com.seldezo.listanywhere;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks the enabled providers for a location and hands the first fix to a LocationResult.
 */
public class MyLocation {

	private LocationManager lm;
	private LocationResult locationResult;

	/**
	 * When no provider is enabled, gotLocation is never called.
	 */
	public void init(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are asked with 0 time and 0 distance, so the first fix from either one
		// comes through.
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			if (lm.isProviderEnabled(provider)) {
				// The main looper delivers the fix, as callers may run on a worker thread
				lm.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
			}
		}
	}

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Removing the listener ends the requests on both providers after the first fix.
			lm.removeUpdates(this);
			locationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Callers subclass this to receive the fix on the main thread.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
