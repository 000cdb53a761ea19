/*
 * Robolectric tests for the device-side services of AppsBuilderApplication: syncing beacons into
 * the local database, loading images through the shared Volley loader, and the location client
 * that init sets up. Each test works on the app and activity fields inherited from AppTest. Each
 * callback is collected in a Result, whose value or await() result is checked afterwards.
 */
package com.fendatra.softnetplus.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.fendatra.softnetplus.com.AppsBuilderApplication.ABMode;
import com.fendatra.softnetplus.com.AppsBuilderApplication.ABResult;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceTest extends AppTest {

	/**
	 * Replaces the app's JSON with one that holds only the given beacons array, runs the beacon
	 * sync and requires SUCCESS. Each call is one sync round against whatever rows earlier calls
	 * left in the database.
	 */
	private void sync(String beacons) throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject(
				"{\"beacons\":" + beacons + "}"));
		Result result = new Result();
		app.beacons(activity, result);
		assertEquals(ABResult.SUCCESS, result.value);
	}

	@Test
	public void beaconsSyncAddsUpdatesAndDisables() throws Exception {
		sync("[{\"id\":1,\"enabled\":true,\"message\":\"a\"},"
				+ "{\"id\":2,\"enabled\":true,\"message\":\"b\"}]");
		sync("[{\"id\":2,\"enabled\":false,\"message\":\"c\",\"major\":7},"
				+ "{\"id\":3,\"enabled\":true,\"message\":\"d\"}]");
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		Cursor c = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getInt(c.getColumnIndex("_id")))
					.append(c.getInt(c.getColumnIndex("enabled")))
					.append(c.getString(c.getColumnIndex("message")))
					.append(c.getInt(c.getColumnIndex("major"))).append(' ');
		db.close();
		// Each row reads as id, enabled, message and major run together. Beacon 1, missing from
		// the second list, stays but with enabled 0 (10a0). Beacon 2 takes its new values (20c7).
		// Beacon 3 is added (31d0). A major that was never sent reads as 0.
		assertEquals("10a0 20c7 31d0 ", rows.toString());
	}

	@Test
	public void imagesLoadFromServerThenFromCache() throws Exception {
		String url = app.getServer() + "images/placeholder.png";
		ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
		Result first = new Result();
		loader.get(url, first);
		Bitmap bitmap = (Bitmap) first.await();
		assertEquals(16, bitmap.getWidth());
		// A second get for the same URL must hand back the very same Bitmap object, so it comes
		// from the loader's cache rather than a new fetch.
		assertSame(bitmap, loader.get(url, new Result()).getBitmap());

		Result sent = new Result();
		// This request goes straight onto the app's queue. In Volley, a maximum width and height
		// of 0 means no scaling, so the full 16-pixel image must come back.
		AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url,
				sent, 0, 0, Bitmap.Config.ARGB_8888, sent));
		assertEquals(16, ((Bitmap) sent.await()).getHeight());
	}

	@Test
	public void initConnectsLocationClientToDeviceLocation() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.46);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// The client is a static field, so it is reset before init runs. The check below then
		// reads the simulated GPS fix through whatever client init left in that field.
		AppsBuilderApplication.mLocationClient = null;
		Result result = new Result();
		app.init(activity, result);
		assertEquals(ABMode.RELEASE, result.value);
		assertEquals(45.46, AppsBuilderApplication
				.getGoogleServicesLocationClient(activity).getLastLocation()
				.getLatitude(), 0);
	}
}
