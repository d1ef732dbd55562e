package com.seldezo.listanywhere;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the latest location from the enabled providers. The constructor already asks for it, so
 * callers can read canGetLocation, getLatitude and getLongitude right away.
 */
public class GPSTracker implements LocationListener {

	// The minimum distance and time between updates
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
	private static final long MIN_TIME_BW_UPDATES = 60000; // 1 minute

	private final Context mContext;
	private LocationManager locationManager;
	private Location location;
	private boolean canGetLocation = false;
	// Every tracker that asked for updates, so that stopping the GPS stops them all
	private static final Set<GPSTracker> requesting = new HashSet<GPSTracker>();

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	// Requests updates from every enabled provider and takes the last known fix, GPS over network
	public Location getLocation() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Network comes first, so when both providers have a last fix, the GPS fix wins.
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			if (locationManager.isProviderEnabled(provider)) {
				// Set by an enabled provider even when there is no fix yet, so getLatitude can
				// still give 0.
				canGetLocation = true;
				locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				// Being a set, it keeps one entry even when both providers add the same tracker.
				requesting.add(this);
				Location lastKnown = locationManager.getLastKnownLocation(provider);
				if (lastKnown != null) {
					location = lastKnown;
				}
			}
		}
		return location;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	// 0 until there is a fix
	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public void stopUsingGPS() {
		for (GPSTracker tracker : requesting) {
			// Each tracker is removed from its own LocationManager.
			tracker.locationManager.removeUpdates(tracker);
		}
		requesting.clear();
	}

	public void onLocationChanged(Location location) {
		this.location = location;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
