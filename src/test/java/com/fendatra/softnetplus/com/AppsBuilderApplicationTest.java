/*
 * Tests AppsBuilderApplication's stored state through its own methods and direct reads of its
 * shared preferences. The cases cover where the app JSON comes from and how checkForIntegrity
 * judges it, walking the category tree by index paths, feed entries that can be read once, and
 * which server address is used in demo versus release.
 */
package com.fendatra.softnetplus.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatra.softnetplus.com.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppsBuilderApplicationTest extends AppTest {

	private SharedPreferences preferences() {
		return app.getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	private static ArrayList<Integer> path(Integer... positions) {
		return new ArrayList<Integer>(Arrays.asList(positions));
	}

	@Test
	public void appJsonComesFromMemoryThenPreferencesThenShippedFile()
			throws Exception {
		JSONObject shipped = AppsBuilderApplication.getJsonApp(activity);
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, shipped));
		// A passing check also stores the JSON under the json preference, which later loads fall
		// back to.
		assertEquals(shipped.toString(), preferences().getString("json", ""));

		setStatic("jsonApp", null);
		preferences().edit().putString("json", "{\"categories\":[]}").commit();
		JSONObject stored = AppsBuilderApplication.getJsonApp(activity);
		// With the in-memory copy cleared, the stored preference wins over the shipped file. A
		// categories array with no entries fails the check, and so does null.
		assertEquals(0, stored.getJSONArray("categories").length());
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, stored));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));

		preferences().edit().putString("json", shipped.toString()).commit();
		// Once loaded the object is kept in memory, so changing the preference no longer changes
		// what getJsonApp returns.
		assertSame(stored, AppsBuilderApplication.getJsonApp(activity));
	}

	@Test
	public void categoryTreeIsWalkedByPositions() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject(
				"{\"categories\":[{\"id\":1},{\"id\":2,\"child\":[{\"id\":3}]}]}"));
		// A path lists indexes into the categories array and then into child arrays. For example,
		// (1, 0) is the entry with id 3, and the added array is reached beneath it at (1, 0, 0),
		// giving id 4. A path through a category with no children gives null, and an empty path
		// gives the root.
		app.addContentToTree(activity, path(1, 0), new JSONArray("[{\"id\":4}]"));
		assertEquals(4, AppsBuilderApplication.getABCategory(activity, path(1, 0, 0))
				.getInt("id"));
		assertEquals(2, AppsBuilderApplication.getABCategory(activity, path(1))
				.getInt("id"));
		assertNull(AppsBuilderApplication.getABCategory(activity, path(0, 0)));
		assertSame(AppsBuilderApplication.getJsonApp(activity),
				AppsBuilderApplication.getABCategory(activity, path()));
	}

	@Test
	public void feedIsReadOnce() throws Exception {
		String key = app.setNextFeed(activity, new JSONObject("{\"title\":\"News\"}"));
		assertEquals("News", app.getFeed(activity, key).getString("title"));
		// Reading the feed removes its key from the preferences.
		assertFalse(preferences().contains(key));
	}

	@Test
	public void serverIsStoredInDemoAndBaseurlInRelease() throws Exception {
		setStatic("demo", true);
		app.setServer(activity, "http://localhost:9090/");
		assertEquals("http://localhost:9090/", app.getServer());
		setStatic("demo", false);
		// In release mode the stored address is ignored and the base URL is used instead, which
		// matches the port the AppServer was started on.
		assertEquals("http://localhost:8080/", app.getServer());
		assertEquals("http://localhost:9090/", preferences().getString("server", ""));
	}
}
