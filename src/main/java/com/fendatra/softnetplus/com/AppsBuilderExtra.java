/*
 * Starts location retrieval for the app. initUserLocationRetrieve goes on only when the
 * application reports GPS enabled. setUserLocationRetrieve builds a LocationClient, starts its
 * connection and publishes it in the application's shared static mLocationClient field.
 */
package com.fendatra.softnetplus.com;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * User location
 */
public class AppsBuilderExtra {

	/**
	 * Start retrieving the user location when the app has GPS enabled
	 * 
	 * @param activity
	 * @param app
	 */
	public void initUserLocationRetrieve(Activity activity,
			AppsBuilderApplication app) {
		if (app.getGpsEnabled())
			AppsBuilderApplication.getGoogleServicesLocationClient(activity);
	}

	/**
	 * Create and connect the location client
	 * 
	 * @param context
	 */
	public void setUserLocationRetrieve(Context context) {
		LocationClient client = new LocationClient(context);
		client.connect();
		AppsBuilderApplication.mLocationClient = client;
	}
}
