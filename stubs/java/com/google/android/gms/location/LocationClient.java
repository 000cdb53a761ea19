/*
 * Stand-in for Google Play services' LocationClient (a device service that is not rebuilt here):
 * only the members the app calls, handed on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {

	private final Context context;
	private LocationManager manager;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void connect() {
		manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Reads only the GPS provider's last fix, whereas Play services fuses all providers.
	 */
	public Location getLastLocation() {
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
