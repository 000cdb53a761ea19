/*
 * Application subclass that boots the app and holds its shared state: init picks demo, release or
 * push mode, and most settings live in one private SharedPreferences file named by
 * AB_SHARED_PREFERENCES. The app definition JSON is cached in a static field and reloaded lazily
 * from preferences or a cache file; category lookups walk its nested "categories" and "child"
 * arrays by an index path. Startup steps such as mailingList, promoPopup, beacons and checkAuthApp
 * finish by calling a completion listener, so callers can chain them. Images go through one lazily
 * built static Volley queue and loader, and Facebook login keeps the calling activity and listener
 * in fields until the session callback fires.
 */
package com.fendatra.softnetplus.com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.fendatra.softnetplus.com.Other.MessageBar;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the status callback of the Facebook sessions it opens, so call receives every
 * state change of those sessions.
 */
public class AppsBuilderApplication extends Application implements
		Session.StatusCallback {

	/**
	 * Set to true whenever facebookLoginClicked asks a session to open; nothing in this class
	 * resets it.
	 */
	public boolean facebookSessionStarted = false;

	public static final String AB_BROADCAST = "com.fendatra.softnetplus.com.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.fendatra.softnetplus.com.intent.action.beacons_services";
	public static final String AB_SERVICES = "com.fendatra.softnetplus.com.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SHARED_PREFERENCES = "com.fendatra.softnetplus.com.AB_SHARED_PREFERENCES";
	public final static String AB_NOTIFICATION_PUSH_INTENT = "com.fendatra.softnetplus.com.PUSH_INTENT";
	public final static int AB_NOTIFICATION_AUDIO = 0;
	public final static int AB_NOTIFICATION_PUSH = 1;
	private final static String TAG = "AppsBuilderApplication";
	/**
	 * Layout flags are held in memory only and reset to false by every non-push init.
	 */
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	private boolean noLandscape;
	private boolean gpsEnabled;
	/**
	 * Static so isDemoApp works without an instance; set on each non-push init from the demo
	 * string resource.
	 */
	private static boolean demo;
	/**
	 * Stays 0 until setAppId runs, which init does only in release mode; getJsonApp uses 0 to
	 * decide not to persist the JSON it loads.
	 */
	private static int APP_ID;
	/**
	 * Holds the JSON most recently parsed by getFeed.
	 */
	private JSONObject feeds;
	/**
	 * Resolved server base URL; getServer decides whether it is reused or replaced.
	 */
	private String server;
	private static RequestQueue requestImgQueue;

	/**
	 * 4,194,304 (1024 * 1024 * 4), handed to BitmapLruImageCache when the image loader is first
	 * built.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	/**
	 * In-memory app definition shared across activities; getJsonApp refills it from storage
	 * whenever it is null, for example after the process restarts.
	 */
	private static JSONObject jsonApp;
	private static WebView advWebView;
	private MediaPlayer player;
	public static LocationClient mLocationClient;
	/**
	 * Menu item ids: 0xFFFFFF - 14 = 16777201 and 0xFFFFFF - 13 = 16777202, two adjacent values
	 * just below the 24-bit maximum.
	 */
	public static final int MENU_LOGOUT = 0xFFFFFF - 14;
	public static final int MENU_PROFILE = 0xFFFFFF - 13;

	/**
	 * AppsBuilderDemo: setup the device before the inflater
	 * 
	 */
	public void init(Activity parent,
			AppsBuilderMain.OnABModeListener callback) {
		// A non-null push extra means the activity was opened from a push notification, so all
		// device setup below is skipped and only PUSH is reported.
		Intent intent = parent.getIntent();
		String sIntent = intent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
		if (sIntent != null) {
			callback.callback(ABMode.PUSH);
		} else {
			// Layout flags start false on each run; the demo flag must be set before the branch
			// below reads isDemoApp.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1")); // If the mode is release or demo
			// A null value makes setServer fall back to the baseurl resource and store it in
			// preferences.
			setServer(parent, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));

			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(parent, this);
			Utilities.registerDevice(parent); // register this device
			// Turns beacon Bluetooth notifications on at every non-push start, overwriting a
			// stored false.
			enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp())
				callback.callback(ABMode.DEMO);
			else { // set appId
				// The app_id resource must parse as an int, or parseInt throws before RELEASE is
				// reported; setting the id also lets getJsonApp persist the JSON it loads.
				setAppId(parent, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}

	}

	/**
	 * True only when the app JSON has a "beacons" array with at least one element; both getJsonApp
	 * calls return the same cached object once it is loaded.
	 */
	public static boolean hasBeacons(Activity activity) {

		boolean beacons = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if (b.length() > 0) {
				beacons = true;
			}
		}

		return beacons;
	}

	/**
	 * MessageBar.getInstance supplies the bar for this activity and it is re-initialised on every
	 * call, so the animation flag follows the latest caller.
	 */
	public MessageBar getAbMessageBar(Activity parent,
			boolean disableAlphaAnimation) {
		MessageBar mb = MessageBar.getInstance(parent);
		mb.init(parent, disableAlphaAnimation);
		return mb;
	}

	/**
	 * Setup to retrieve the GPS coordinates
	 * 
	 */
	public static LocationClient getGoogleServicesLocationClient(Context parent) {
		// When the static client is null, creation is handed to
		// AppsBuilderExtra.setUserLocationRetrieve, and whatever the field holds afterwards is
		// returned.
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(parent);
		}
		return mLocationClient;
	}

	/**
	 * Demo
	 * 
	 * @param value
	 */
	private void setAppDemo(boolean value) {
		AppsBuilderApplication.demo = value;
	}

	/**
	 * Demo
	 */
	public static boolean isDemoApp() {
		return AppsBuilderApplication.demo;
	}

	/**
	 * Images
	 * 
	 * @return
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		// Built once per process and shared by all activities; the disk cache lives under the
		// activity cache directory at the path_cache format filled with the app_id string, plus
		// "/images".
		if (AppsBuilderApplication.requestImgQueue == null) {
			String filename = String.format(
					activity.getString(R.string.path_cache),
					activity.getString(R.string.app_id));
			AppsBuilderApplication.requestImgQueue = new RequestQueue(
					new DiskBasedCache(new File(activity.getCacheDir(),
							filename + "/images")), new BasicNetwork(
							new HurlStack()));
			// A RequestQueue built by hand must be started before its dispatchers process added
			// requests.
			AppsBuilderApplication.requestImgQueue.start();
		}
		return AppsBuilderApplication.requestImgQueue;
	}

	public static void addImageRequest(Activity activity,
			ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * Images
	 * 
	 * @return
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		// The loader and its memory cache are created together on the first call; later calls
		// ignore the activity and return the same loader.
		if (AppsBuilderApplication.mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			AppsBuilderApplication.mImageLoader = new ImageLoader(
					getRequestImgQueue(activity), mImageCache);
		}
		return AppsBuilderApplication.mImageLoader;
	}

	/**
	 * Screen layout
	 * 
	 */
	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean value) {
		noLandscape = value;
	}

	private void setGpsEnabled(Boolean value) {
		this.gpsEnabled = value;
	}

	/**
	 * GPS
	 * 
	 * @return
	 */
	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}

	/**
	 * Set the authentication status in the app
	 * 
	 * @param value
	 */
	public void setButtonLogout(Context activity, boolean value,
			boolean onHome) {
		// Two keys record whether the logout entry is shown and whether it is shown on the home
		// screen; the two getters below read them back with false as default.
		SharedPreferences settings = activity.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor inSettings = settings.edit();
		inSettings.putBoolean("auth_buttonMenuLogout", value).commit();
		inSettings.putBoolean("auth_buttonMenuLogoutHome", onHome).commit();
	}

	/**
	 * Fetch the authentication status in the app
	 * 
	 * @param activity
	 * @return
	 */
	public boolean getButtonLogoutEnabled(Context activity) {
		return activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
	}

	/**
	 * Fetch the authentication status for the menu
	 * 
	 * @param activity
	 * @return
	 */
	public boolean isButtonMenuLogoutHome(Context activity) {
		return activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE)
				.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	/**
	 * Beacons bluetooth notification
	 * 
	 * @param context
	 * @param enable
	 */
	public void enableBluetoothNotification(Context context, boolean enable) {
		// Kept in preferences so it survives restarts; isEnabledBluetoothNotification reads it
		// with false as default, though init writes true on each non-push start.
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enable)
				.commit();
	}

	/**
	 * Beacons bluetooth notification
	 * 
	 * @param context
	 * @return
	 */
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	/**
	 * Notify the app layout
	 */
	public boolean isAppLayoutTab() {
		return this.isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean value) {
		this.isLayoutFixedMenu = value;
	}

	public boolean isAppLayoutFixedMenu() {
		return this.isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean value) {
		this.isLayoutTab = value;
	}

	public boolean isAppLayoutTabSlide() {
		return this.isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean value) {
		this.isLayoutTabSlide = value;
	}

	/**
	 * Set timeout authentication
	 * 
	 * @param activity
	 */
	public void setTimeoutAuthentication(Context activity) {
		// Stores the current wall-clock time in milliseconds under auth_timeout;
		// getTimeoutAuthentication returns -1 when nothing was stored.
		SharedPreferences settings = activity.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor inSettings = settings.edit();
		inSettings.putLong("auth_timeout", new Date().getTime()).commit();
	}

	/**
	 * Fetch the timeout authentication
	 * 
	 * @param activity
	 */
	public long getTimeoutAuthentication(Context activity) {
		return activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getLong("auth_timeout", -1);
	}

	/*
	 * First start
	 */
	public boolean isFirstStart(Context activity) {
		// Reads first_start with default true and writes false at once, so only the first call on
		// a fresh preferences file returns true and every later call returns false.
		SharedPreferences settings = activity.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean value = settings.getBoolean("first_start", true);
		if (value)
			settings.edit().putBoolean("first_start", false).commit();
		return value;
	}

	/**
	 * Stored as a string; getAppsBuilderId returns an empty string when none was saved.
	 */
	public static void setAppsBuilderId(Context act, String value) {
		SharedPreferences settings = act.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", value).commit();
	}

	public static String getAppsBuilderId(Context act) {
		return act.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getString("appsbuilderid", "");
	}

	/**
	 * Apps Builder Id
	 * 
	 * @param value
	 */
	public void setAppId(Activity parent, int value) {
		// Writes the static APP_ID read by getAppId and checked by getJsonApp.
		AppsBuilderApplication.APP_ID = value;
	}

	/**
	 * Server
	 * 
	 * @param parent
	 * @param value
	 */
	public void setServer(Activity parent, String value) {
		// Null or empty input falls back to the baseurl resource; the chosen value is persisted
		// under "server" so a later demo-mode getServer can restore it.
		if (value == null || TextUtils.isEmpty(value))
			this.server = parent.getString(R.string.baseurl);
		else
			this.server = value;
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor inSettings = settings.edit();
		inSettings.putString("server", this.server).commit();
	}

	public String getServer() {
		// In release mode the field is overwritten with the baseurl resource on every call,
		// whatever setServer stored; in demo mode the field is used as is, or restored from
		// preferences with baseurl as default when null.
		if (!isDemoApp()) {
			this.server = this.getString(R.string.baseurl);
		} else {
			if (server == null) {
				SharedPreferences settings = this.getSharedPreferences(
						AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				this.server = settings.getString("server",
						this.getString(R.string.baseurl));
			}
		}
		return server;
	}

	/**
	 * Apps Builder Id
	 */
	public static int getAppId() {
		return AppsBuilderApplication.APP_ID;
	}

	/**
	 * Prepare the next page for the activity avoiding parcelable bundles
	 * 
	 * @param json
	 * @return
	 */
	public String setNextFeed(Activity activity, JSONObject json) {
		// The current time in milliseconds becomes the key, e.g. "1400000000000"; the caller
		// passes it to the next activity, which hands it to getFeed. Two calls in the same
		// millisecond get the same key, and the second JSON replaces the first.
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES,
					Context.MODE_PRIVATE).edit()
					.putString(key, json.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return key;
	}

	/**
	 * Get next feed
	 * 
	 * @param key
	 * @return
	 */
	public JSONObject getFeed(Activity activity, String key) {
		// The entry is read and then removed, so each key is consumed once; a second getFeed with
		// the same key reads an empty string, which JSONObject rejects.
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).edit().remove(key).commit();
		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this.feeds;
	}

	/**
	 * Json App
	 * 
	 * @param json
	 */
	public static void setJsonApp(Context context, JSONObject json) {
		// Updates the static copy first, then stores its string form under "json" for later
		// getJsonApp loads.
		AppsBuilderApplication.jsonApp = json;
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor inSettings = settings.edit();
		String sJson = AppsBuilderApplication.jsonApp.toString();
		inSettings.putString("json", sJson).commit();
	}

	public static JSONObject getJsonApp(Context context) {
		// Load order: static field, then the "json" preference, then Utilities.getCacheJsonFile
		// when the preference is empty. If parsing throws, the field stays null, null is returned
		// and the next call tries again.
		if (AppsBuilderApplication.jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(
					AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");
			if (TextUtils.isEmpty(sInfos))
				sInfos = Utilities.getCacheJsonFile(context);
			try {
				AppsBuilderApplication.jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// It is written back to preferences only once it parsed and an app id has been set,
			// which happens only in release mode.
			if (getAppId() != 0 && AppsBuilderApplication.jsonApp != null)
				setJsonApp(context, AppsBuilderApplication.jsonApp);
		}

		return AppsBuilderApplication.jsonApp;
	}

	/**
	 * Facebook sharedpreferences
	 * 
	 * @param authentication
	 */
	public void setFacebookPreferences(boolean authentication) {
		// Records whether a Facebook login is active; getFacebookAuthenticate reads it with false
		// as default.
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	/**
	 * Facebook authentication
	 */
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	/**
	 * Set to true both when an email is submitted and when the user declines, so mailingList stops
	 * asking either way.
	 */
	public void setMailingListRegistered(boolean value) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", value).commit();
	}

	/**
	 * Mailing list
	 */
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	public MediaPlayer getMediaPlayer() {
		// One MediaPlayer is created lazily and reused for the life of the application object.
		if (player == null)
			player = new MediaPlayer();
		return player;
	}

	/**
	 * Check that the app json has at least one category
	 * 
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		// Only a non-null JSON whose "categories" array has at least one entry gives SUCCESS; a
		// null JSON, a missing key or an empty array gives FAILED.
		ABResult action = ABResult.FAILED;
		if (json != null && json.has("categories")
				&& json.optJSONArray("categories").length() > 0)
			action = ABResult.SUCCESS;
		return action;
	}

	/**
	 * Logout from the app
	 * 
	 */
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}

	/**
	 * Authentication handler
	 * 
	 */
	public void checkAuthApp(final Activity activity, final View view,
			final JSONObject json, final OnABAuthListener listener,
			final boolean onHome) {
		// Auth applies when json.pageoption.auth is an object; its "enable" flag defaults to true,
		// so an auth object without that flag still requires authentication.
		JSONObject pageoption = null;
		JSONObject auth = null;
		boolean enabled = false;
		try {
			if (json != null && json.has("pageoption")) {
				pageoption = json.optJSONObject("pageoption");
				auth = pageoption.optJSONObject("auth");
			}
			if (auth != null) {
				enabled = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// With auth, the check runs on the UI thread and reporting to the listener is left to
		// Utilities.checkForAppAuth; otherwise SUCCESS is reported at once on the calling thread.
		if (auth != null && enabled)
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, onHome);
				}
			});
		else
			listener.onAuthListener(ABResult.SUCCESS);
	}

	/**
	 * Main activity thread
	 * 
	 * Main thread
	 */
	public static void prepareRunnableMainThread(final Activity parent,
			final Runnable runnable) {
		// With a null activity the runnable is dropped silently, so any callback it would trigger
		// never fires.
		if (parent != null)
			parent.runOnUiThread(runnable);
	}

	public void checkForAuth(Activity activity) {
		// Clears both logout flags only when pageoption exists without an auth entry; if
		// pageoption itself is absent the stored flags stay as they were.
		JSONObject filejson = getJsonApp(activity);
		try {
			JSONObject pageoption = filejson.optJSONObject("pageoption");
			if (pageoption != null) {
				if (!pageoption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mailing list
	 */
	public void mailingList(final Activity activity,
			final OnJobCompleteListener callback) {
		// The prompt appears only when the mailing list config exists, has enable true and the
		// user has neither registered nor declined; otherwise the callback gets SUCCESS
		// immediately and nothing is shown.
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		final String mailingListMessageThanks;
		final String mailingListMessage;
		if (mailingList != null
				&& mailingList.optBoolean("enable", false)
				&& !getMailingListRegistered()) {
			mailingListMessageThanks = mailingList.optString("message_thx", "");
			mailingListMessage = mailingList.optString("message", "");
		} else {
			callback.callback(ABResult.SUCCESS);
			return;
		}

		// Runs from the dialog's positive action and looks up R.id.email through the activity, not
		// through the inflated view v.
		final Runnable yesClick = new Runnable() {
			public void run() {
				Utilities.hideSoftwareKeyboard(activity);
				boolean cancel = false;
				EditText email = (EditText) activity.findViewById(R.id.email);
				String emailSet = email.getText().toString();
				EmailValidator ev = EmailValidator.getInstance();
				// Empty input or an address EmailValidator rejects shows a RETRY bar whose click
				// does nothing; the callback is not called, so the chain waits for another
				// attempt.
				if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet))
					cancel = true;

				MessageBar mMessageBar = getAbMessageBar(activity, false);
				if (cancel) {
					mMessageBar.show("Please insert a valid email.", "RETRY",
							-1, new MessageBar.OnMessageClickListener() {
								public void onMessageClick() {
								}
							});

				} else {
					// On a valid email the user is marked registered, the login view is hidden and
					// the address is posted as "email" to the server plus mailing_list_register
					// with no completion listener; the callback fires only when the thanks bar's
					// OK is clicked.
					setMailingListRegistered(true);
					activity.findViewById(R.id.login)
							.setVisibility(View.GONE);
					HashMap<String, String> postData = new HashMap<String, String>();
					String sUrl = getServer()
							+ activity.getString(R.string.mailing_list_register);
					postData.put("email", emailSet);
					Utilities.getRemoteFile(activity, sUrl, postData, null,
							false);
					mMessageBar.show(mailingListMessageThanks, "OK", -1,
							new MessageBar.OnMessageClickListener() {
								public void onMessageClick() {
									callback.callback(ABResult.SUCCESS);
								}
							});
				}
			}

		};

		// Declining also marks the user registered so the prompt is not shown again, then
		// completes with SUCCESS.
		final Runnable noClick = new Runnable() {
			public void run() {
				setMailingListRegistered(true);
				callback.callback(ABResult.SUCCESS);
			}
		};

		// The dialog is built on the UI thread; prepareRunnableAuth wires yesClick and noClick to
		// it.
		prepareRunnableMainThread(activity, new Runnable() {
			public void run() {
				View v = Utilities.inflateLoginView(activity);
				Utilities.prepareDialogStyle(activity, v);

				TextView message = (TextView) v.findViewById(R.id.message);
				EditText email = (EditText) v.findViewById(R.id.email);

				message.setText(mailingListMessage);
				email.setHint("email@");
				email.setText("");
				email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				email.setVisibility(View.VISIBLE);
				Utilities.prepareRunnableAuth(activity, v, yesClick, noClick,
						false);
			}
		});

	}

	/*
	 * Popup
	 */
	public void promoPopup(final Activity activity,
			final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = ((AppsBuilderApplication) activity
				.getApplication());
		// The URL is the server plus get_promo_popup formatted with the app id; the response is
		// handled in the listener below.
		String url = app.getServer()
				+ String.format(activity.getString(R.string.get_promo_popup),
						getAppId());
		Utilities.getRemoteFile(activity, url, null,
				new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData response) {
						try {
							JSONObject json = new JSONObject(response._result);
							final String content = json.optString("message");
							// An empty or missing "message" means there is no promo, so the chain
							// continues with SUCCESS without touching the UI.
							if (TextUtils.isEmpty(content)) {
								listener.callback(ABResult.SUCCESS);
								return;
							}
							final ViewGroup container = (ViewGroup) activity
									.findViewById(android.R.id.content);
							// UI work is posted to the content view so it runs on the UI thread
							// whichever thread delivered the download.
							container.post(new Runnable() {
								public void run() {
									AppsBuilderApplication app = ((AppsBuilderApplication) activity
											.getApplication());
									// Inflate one more view hierarchy
									// to the content view
									LayoutInflater inflater = activity
											.getLayoutInflater();
									// Passing container as root attaches the promopopup layout to
									// the content view and returns container, so the lookups below
									// search the whole content tree.
									View overlay = inflater.inflate(
											R.layout.promopopup, container);

									final View mContainer = overlay
											.findViewById(R.id.promopopupContainer);
									mContainer.setVisibility(View.VISIBLE);
									final WebView mWebView = (WebView) mContainer
											.findViewById(R.id.content);
									final TextView mButton = (TextView) mContainer
											.findViewById(R.id.mbButton);
									mButton.setText("OK");
									mButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Log.i("XXX", "OK CALLBACK");
											// Hiding the popup and calling the listener happen
											// only on OK, so the chain waits until the user
											// dismisses it.
											mContainer.setVisibility(View.INVISIBLE);
											listener.callback(ABResult.SUCCESS);
										}
									});
									// The HTML loads with the server URL as base, so relative
									// links and images in the message resolve against the server.
									mWebView.loadDataWithBaseURL(
											app.getServer(), content,
											"text/html", "utf-8", null);

								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure, such as an unparsable response, still reports SUCCESS
							// so the startup chain is not blocked.
							listener.callback(ABResult.SUCCESS);
						}
					}
				}, false);

	}

	/**
	 * Two outcomes only; several steps in this class report SUCCESS even when they skip their work
	 * or fail.
	 */
	public static enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * Update the children of a specific category
	 * 
	 * @param positions
	 * @param childCategories
	 */
	public void addContentToTree(Activity activity,
			ArrayList<Integer> positions, JSONArray childCategories) {
		JSONArray categories = null;
		// positions is an index path: every entry but the last picks a category whose "child"
		// array is entered, and the last picks the category whose "child" is replaced. For
		// [2,0,5]: categories[2].child, then its [0].child, then element [5] gets childCategories.
		// The change affects only the cached JSON in memory and is not saved to preferences here.
		if (positions == null || positions.size() == 0)
			return;
		try {
			categories = getJsonApp(activity).getJSONArray("categories");
			int i;
			for (i = 0; i < positions.size() - 1; i++) {
				categories = (categories.getJSONObject(positions.get(i)))
						.getJSONArray("child");
			}
			// After the loop i equals positions.size() - 1, the index of the last path entry.
			categories.getJSONObject(positions.get(i)).put("child",
					childCategories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetch the main categories
	 * 
	 * @return
	 */
	public static JSONObject getABCategory(Activity activity,
			ArrayList<Integer> positions) {
		JSONObject ret = null;
		JSONArray categories = null;
		JSONObject json = getJsonApp(activity);
		// A null or empty path returns the whole app JSON; otherwise the same index walk as
		// addContentToTree returns the addressed category, or null when an index or a "child"
		// array is missing.
		if (positions == null || positions.size() == 0)
			return json;
		try {
			categories = json.getJSONArray("categories");
			int i;
			for (i = 0; i < positions.size() - 1; i++) {
				categories = (categories.getJSONObject(positions.get(i)))
						.getJSONArray("child");
			}
			ret = categories.getJSONObject(positions.get(i));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * FACEBOOK
	 */
	private OnABAuthListener authCallback;
	/**
	 * The activity and listener from the latest facebookLoginClicked are kept here because the
	 * session callback call receives neither.
	 */
	private Activity activity;

	public void facebookLoginClicked(Activity activity, String facebookId,
			Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		this.authCallback = callback;
		Session session = null;
		// A saved instance state lets the SDK restore the earlier session with this object as
		// callback; otherwise a new session is built for the given Facebook app id.
		if (savedInstanceState != null) {
			session = Session.restoreSession(activity, null, this,
					savedInstanceState);
		}
		if (session == null) {
			session = new Session.Builder(activity).setApplicationId(
					facebookId).build();
		}
		Session.setActiveSession(session);
		// A token loaded from the SDK cache lets the session open for read directly, without the
		// login prompt.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(activity)
					.setCallback(this));
		}
		// New, failed or closed sessions are opened only when the network is available; a closed
		// session cannot be reopened, so openActiveSession creates a fresh active one instead.
		if (session.getState().equals(SessionState.CREATED)
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity)
							.setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				((AppsBuilderApplication) activity.getApplication())
						.getAbMessageBar(activity, true).show(
								"Check your internet connection", "OK", -1,
								null);
			}

		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	private void facebookView(final Session session) {
		// Only an opened session acts: it stores the auth flag, then a background thread posts the
		// access token as "token" to facebook_register formatted with the app id, and stores the
		// response's user_profile as a string; errors while handling the response are ignored.
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				public void run() {
					final AppsBuilderApplication app = ((AppsBuilderApplication) activity
							.getApplication());
					HashMap<String, String> postData = new HashMap<String, String>();
					String sUrl = app.getServer()
							+ String.format(
									getString(R.string.facebook_register),
									AppsBuilderApplication.getAppId());
					postData.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), sUrl,
							postData, new OnAsyncDownloadCompleteListener() {
								public void onAsyncDownloadComplete(
										DownloadData response) {
									String sResponse = response._result;
									try {
										JSONObject jResponse = new JSONObject(
												sResponse);
										app.setUserProfile(
												getApplicationContext(),
												jResponse.opt("user_profile")
														.toString());
									} catch (Exception e) {

									}
								}
							}, false);
				}
			}).start();
			// SUCCESS is reported right after the thread starts, without waiting for the
			// registration response, so the profile may not be stored yet when the listener runs.
			authCallback.onAuthListener(ABResult.SUCCESS);
		}
	}

	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity
				.getApplication();
		Session session = Session.getActiveSession();
		// Only a session that is not closed is cleared; clearing the token information keeps the
		// next login from reusing the cached token.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	/**
	 * Beacons
	 * 
	 * @param activity
	 * @param callback
	 */
	public void beacons(final Activity activity,
			final OnJobCompleteListener callback) {
		// Apps without beacons complete immediately.
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
			return;
		}
		JSONObject json = AppsBuilderApplication
				.getJsonApp(getApplicationContext());
		JSONArray ibeacons = json.optJSONArray("beacons");
		if (ibeacons != null && ibeacons.length() > 0) {
			Log.i("XXX", "beacon");
			List<Integer> ids = new ArrayList<Integer>();
			int x;
			DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
			// The local beacon table is synced with the JSON: disableAllBeacons runs first, then
			// the stored ids are collected so each JSON beacon is updated when its id exists and
			// inserted otherwise.
			dbHelper.open();
			dbHelper.disableAllBeacons();
			Cursor c = dbHelper.getAllBeacons();
			while (c.moveToNext()) {
				ids.add(c.getInt(c.getColumnIndex("_id")));
			}
			c.close();
			for (x = 0; x < ibeacons.length(); x++) {
				JSONObject ibeacon = ibeacons.optJSONObject(x);

				// optInt returns 0 for a missing id, so entries without an id are all matched
				// against id 0.
				if (ids.contains(ibeacon.optInt("id"))) {
					dbHelper.updateBeacon(ibeacon.optInt("id"),
							ibeacon.optBoolean("enabled"),
							ibeacon.optString("uuid"),
							ibeacon.optInt("major"), ibeacon.optInt("minor"),
							ibeacon.optDouble("longitude"),
							ibeacon.optDouble("latitude"),
							ibeacon.optString("message"),
							ibeacon.optString("redirect_url"),
							ibeacon.optString("distance"),
							ibeacon.optInt("timeout"));
				} else {
					dbHelper.addBeacon(ibeacon.optInt("id"),
							ibeacon.optBoolean("enabled"),
							ibeacon.optString("uuid"),
							ibeacon.optInt("major"), ibeacon.optInt("minor"),
							ibeacon.optDouble("longitude"),
							ibeacon.optDouble("latitude"),
							ibeacon.optString("message"),
							ibeacon.optString("redirect_url"),
							ibeacon.optString("distance"),
							ibeacon.optInt("timeout"));
				}
			}
			dbHelper.close();

			// check for beacons
			Utilities.verifyBluetooth(activity, new OnSuccessListener() {
				// Whatever boolean the Bluetooth check reports, the step completes with SUCCESS.
				public void callback(boolean response) {
					callback.callback(ABResult.SUCCESS);
				}
			});
		}
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject data);
	}

	public interface OnJobCompleteListener {
		public void callback(ABResult response);
	}

	public interface OnSuccessListener {
		public void callback(boolean response);
	}

	/**
	 * 
	 * FILE
	 * 
	 * Get background file
	 * 
	 */
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue reponse);
	}

	/**
	 * 
	 * 
	 * Get remote file
	 * 
	 */
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData reponse);
	}

	/**
	 * Chosen by init: PUSH when opened from a push notification, otherwise DEMO or RELEASE from
	 * the demo resource.
	 */
	public static enum ABMode {
		DEMO, RELEASE, PUSH
	}

	/**
	 * Interface behaviour on login activity
	 */
	public interface OnABAuthListener {
		public void onAuthListener(ABResult response);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	/**
	 * Collect the data from the download request
	 * 
	 */
	final static class DownloadData {

		/**
		 * Raw response body; callers in this class parse it as JSON.
		 */
		public String _result;
		public Bundle _args;

	}

	/**
	 * Profile
	 */
	public void setUserProfile(Context activity, String value) {
		// Written from the Facebook registration response; getUserProfile returns an empty string
		// when nothing was stored.
		SharedPreferences settings = activity.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", value).commit();
	}

	public String getUserProfile(Context activity) {
		return activity.getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getString("user_profile", "");
	}

	public boolean enabledUserProfile(Context activity) {
		String profile = getUserProfile(activity);
		// A stored profile counts only if it is longer than three characters: "" and "{}" give
		// false, "{\"id\":1}" gives true.
		return profile.length() > 3;
	}
}
