/*
 * Base class of the Robolectric tests. setUp starts the AppServer once, then clears the
 * application's static jsonApp and demo fields through reflection so that state from an earlier
 * test cannot leak in. Result collects whatever any listener receives into one volatile value.
 * await polls that value through waitFor, which advances the main looper so that posted work runs
 * while worker threads finish in real time.
 */
package com.fendatra.softnetplus.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.fendatra.softnetplus.com.AppsBuilderApplication.ABMode;
import com.fendatra.softnetplus.com.AppsBuilderApplication.ABResult;
import com.fendatra.softnetplus.com.AppsBuilderApplication.DownloadData;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnABAuthListener;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnJobCompleteListener;
import com.fendatra.softnetplus.com.Other.MessageBar.OnMessageClickListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/**
 * Each test gets a fresh application and activity, the app server stand-in on the baseurl port
 * and the release app id; the app JSON is loaded anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static AppServer server;
	AppsBuilderApplication app;
	Activity activity;

	@Before
	public void setUp() throws Exception {
		// Static, so one server stays bound to its port across all tests and test classes instead
		// of being restarted each time.
		if (server == null)
			server = AppServer.start(8080, new File("stubs/server/data"));
		setStatic("jsonApp", null);
		setStatic("demo", false);
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app.setAppId(activity, 1);
	}

	/**
	 * Writes a private static field of AppsBuilderApplication by name; a wrong name throws
	 * NoSuchFieldException and fails the test.
	 */
	static void setStatic(String name, Object value) throws Exception {
		Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Let the main looper and its clock run until done, at most five seconds
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of a 10 ms looper idle plus a 10 ms sleep, so the looper clock advances
		// by at most 5 s. The final assert fails the test if done never becomes true.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/**
	 * Keeps what the app hands to any of its listeners
	 */
	static class Result implements OnJobCompleteListener, OnABAuthListener,
			OnAsyncDownloadCompleteListener, AppsBuilderMain.OnABModeListener,
			OnMessageClickListener, ImageListener, Response.Listener<Bitmap> {
		/**
		 * Volatile because download listeners write it from worker threads while the test thread
		 * reads it; each call overwrites the previous value.
		 */
		volatile Object value;

		public void callback(ABResult response) {
			value = response;
		}

		public void callback(ABMode mode) {
			value = mode;
		}

		public void onAuthListener(ABResult response) {
			value = response;
		}

		public void onAsyncDownloadComplete(DownloadData response) {
			value = response;
		}

		public void onMessageClick() {
			value = true;
		}

		public void onResponse(ImageContainer response, boolean isImmediate) {
			// ImageLoader can first report a container without a bitmap; skipping that response
			// keeps await waiting for the loaded image.
			if (response.getBitmap() != null)
				value = response.getBitmap();
		}

		public void onResponse(Bitmap response) {
			value = response;
		}

		public void onErrorResponse(VolleyError error) {
			value = error;
		}

		Object await() throws Exception {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Any non-null result ends the wait, errors included; a listener called with
					// null keeps it waiting.
					return value != null;
				}
			});
			return value;
		}
	}
}
