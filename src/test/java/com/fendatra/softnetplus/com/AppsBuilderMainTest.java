/*
 * Runs AppsBuilderMain end to end against the AppServer. It covers a release start, a launch from
 * a push notification, and starts with damaged app JSON. Views are read from the launched activity
 * once the main looper has run what was posted.
 */
package com.fendatra.softnetplus.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsBuilderMainTest extends AppTest {

	@Test
	public void releaseStartRegistersDeviceAndShowsPromo() throws Exception {
		// Id 0 is set before launch; the start is expected to leave id 1 and release mode, and to
		// register the device on the server by the time the promo popup shows.
		app.setAppId(activity, 0);
		final AppsBuilderMain main = Robolectric.buildActivity(
				AppsBuilderMain.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View popup = main.findViewById(R.id.promopopupContainer);
				return popup != null && popup.getVisibility() == View.VISIBLE
						&& server.devices.containsKey(AppsBuilderApplication
								.getAppsBuilderId(main));
			}
		});
		assertFalse(AppsBuilderApplication.isDemoApp());
		assertEquals(1, AppsBuilderApplication.getAppId());
		WebView web = (WebView) main.findViewById(R.id.content);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
				.contains("Welcome"));
	}

	@Test
	public void pushLaunchShowsPushedText() {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(
				AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class,
				intent).setup().get();
		// Push mode shows the text synchronously, without running any startup job.
		assertEquals("Sale today", text(main, R.id.mbMessage));
	}

	@Test
	public void brokenAppJsonStopsStart() throws Exception {
		// An empty JSON object fails checkForIntegrity, so start stops before the login dialog is
		// ever inflated.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject());
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The app data is missing or damaged.",
				text(main, R.id.mbMessage));
		assertNull(main.findViewById(R.id.login));

		setStatic("jsonApp", null);
		app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				0).edit().putString("json", "{broken").commit();
		main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The app data is missing or damaged.",
				text(main, R.id.mbMessage));
	}
}
