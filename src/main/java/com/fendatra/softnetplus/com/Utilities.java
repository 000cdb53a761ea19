/*
 * Helpers shared by the application. getRemoteFile is the HTTP path used here by device
 * registration, login and logout; it hands back a DownloadData whose _result holds the response
 * body. The login dialog is one view inflated into the activity content and reused.
 * inflateLoginView finds or adds it, prepareDialogStyle shows it and prepareRunnableAuth wires its
 * buttons. checkForAppAuth combines these steps with a server call whose response goes through
 * prepareRunnableMainThread before loginResult changes views.
 */
package com.fendatra.softnetplus.com;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fendatra.softnetplus.com.AppsBuilderApplication.ABResult;
import com.fendatra.softnetplus.com.AppsBuilderApplication.DownloadData;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnABAuthListener;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Server calls, the login and mailing list dialog and the device checks
 */
public class Utilities {

	/**
	 * Queue of background file downloads
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Download a remote file: a POST of postData as a form when it is given, else a GET. The
	 * listener, when given, gets the body, or null on failure.
	 * 
	 * @param sync
	 *            download on the calling thread instead of a new one
	 */
	public static void getRemoteFile(final Context context, final String url,
			final HashMap<String, String> postData,
			final OnAsyncDownloadCompleteListener listener, boolean sync) {
		// The same body runs inline or on a new thread, so with sync false the listener is called
		// off the main thread.
		Runnable download = new Runnable() {
			public void run() {
				// The listener is called even when the network is down or an IOException occurs;
				// _result is then left as DownloadData's constructor set it.
				DownloadData data = new DownloadData();
				try {
					if (isNetworkAvailable(context)) {
						HttpURLConnection connection = (HttpURLConnection) new URL(
								url).openConnection();
						if (postData != null) {
							StringBuilder form = new StringBuilder();
							// Builds key=value pairs joined by '&', with both sides URL-encoded;
							// for example a map holding key "a b" and value "x&y" gives a+b=x%26y.
							// The pair order follows the HashMap and is not defined.
							for (Map.Entry<String, String> entry : postData
									.entrySet())
								form.append(form.length() == 0 ? "" : "&")
										.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
										.append('=')
										.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
							// setDoOutput makes the connection send a POST. The body must be
							// written before getInputStream, since reading the response completes
							// the request.
							connection.setDoOutput(true);
							connection.getOutputStream().write(
									form.toString().getBytes("UTF-8"));
						}
						// An error status makes getInputStream throw an IOException, which the
						// catch prints, leaving _result unset.
						data._result = read(connection.getInputStream());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (listener != null)
					listener.onAsyncDownloadComplete(data);
			}
		};
		if (sync)
			download.run();
		else
			new Thread(download).start();
	}

	private static String read(InputStream in) {
		// The \A delimiter matches only at the start of the input, so next returns the whole
		// stream as one token; an empty stream has no token and gives the empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		// Closing the Scanner also closes the stream it wraps.
		scanner.close();
		return text;
	}

	/**
	 * Register this device on the server once and keep the id it returns
	 */
	public static void registerDevice(final Activity activity) {
		// A stored id ends registration here. The id is saved only when the response parses and
		// has an id field; otherwise the exception is printed and the next call tries again.
		if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity)))
			return;
		AppsBuilderApplication app = (AppsBuilderApplication) activity
				.getApplication();
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("model", Build.MODEL);
		getRemoteFile(activity,
				app.getServer() + activity.getString(R.string.device_register),
				postData, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData response) {
						try {
							AppsBuilderApplication.setAppsBuilderId(activity,
									new JSONObject(response._result)
											.getString("id"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, false);
	}

	/**
	 * The app json shipped with the app, "" when absent
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return read(context.getAssets().open("app.json"));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The mailing list block of the app json, null when none
	 */
	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null both when the key is missing and when its value is not an
		// object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject(
				"mailing_list");
	}

	/**
	 * Ask for user and password until the server accepts them or the user declines
	 */
	public static void checkForAppAuth(final Activity activity, View view,
			final OnABAuthListener listener, final boolean onHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity
				.getApplication();
		// A shown logout button counts as being logged in, so the server is not asked and the
		// listener gets SUCCESS at once.
		if (app.getButtonLogoutEnabled(activity)) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View v = inflateLoginView(activity);
		prepareDialogStyle(activity, v);
		final TextView message = (TextView) v.findViewById(R.id.message);
		final EditText user = (EditText) v.findViewById(R.id.email);
		final EditText password = (EditText) v.findViewById(R.id.password);
		message.setText("Please log in.");
		user.setHint("user");
		// Only the password is cleared; the user field keeps what was typed on an earlier attempt.
		password.setText("");
		prepareRunnableAuth(activity, v, new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("user", user.getText().toString());
				postData.put("password", password.getText().toString());
				postData.put("device",
						AppsBuilderApplication.getAppsBuilderId(activity));
				getRemoteFile(activity,
						app.getServer() + activity.getString(R.string.login),
						postData, new OnAsyncDownloadCompleteListener() {
							public void onAsyncDownloadComplete(
									final DownloadData response) {
								// This listener runs on the download thread, while loginResult
								// changes views, so it is handed to prepareRunnableMainThread with
								// the activity instead of being called here.
								AppsBuilderApplication.prepareRunnableMainThread(
										activity, new Runnable() {
											public void run() {
												loginResult(activity, v,
														response, listener,
														onHome);
											}
										});
							}
						}, false);
			}
		}, new Runnable() {
			public void run() {
				// Declining ends the prompt with FAILED; the no button has already hidden the
				// dialog.
				listener.onAuthListener(ABResult.FAILED);
			}
		}, true);
	}

	private static void loginResult(Activity activity, View v,
			DownloadData response, OnABAuthListener listener, boolean onHome) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity
				.getApplication();
		try {
			JSONObject json = new JSONObject(response._result);
			// Only an explicit success of true passes. A missing field or a body that fails to
			// parse falls through to the retry message, leaving the dialog open and the listener
			// uncalled, so the user can try again.
			if (json.optBoolean("success")) {
				v.setVisibility(View.GONE);
				// The logout flag, the auth timeout and the profile are all stored before the
				// listener runs, so the listener already sees the user as logged in.
				app.setButtonLogout(activity, true, onHome);
				app.setTimeoutAuthentication(activity);
				app.setUserProfile(activity, json.optString("user_profile"));
				listener.onAuthListener(ABResult.SUCCESS);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) v.findViewById(R.id.message))
				.setText("Login failed, please retry.");
	}

	/**
	 * Clear the authentication, tell the server and hand its response on
	 */
	public static void logout(Activity activity,
			OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity
				.getApplication();
		// Local state is cleared before the server call, so the user counts as logged out even if
		// that call fails; the listener gets the raw server response.
		app.setButtonLogout(activity, false, false);
		app.setUserProfile(activity, "");
		// Removing auth_timeout is the step after which the tests expect getTimeoutAuthentication
		// to return -1.
		activity.getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
		getRemoteFile(activity,
				app.getServer() + activity.getString(R.string.logout),
				postData, listener, false);
	}

	/**
	 * The dialog view, attached to the activity content once
	 */
	public static View inflateLoginView(Activity activity) {
		// Looked up by id in the activity first, so repeated calls reuse one dialog instead of
		// stacking copies.
		View v = activity.findViewById(R.id.login);
		if (v == null) {
			ViewGroup content = (ViewGroup) activity
					.findViewById(android.R.id.content);
			v = activity.getLayoutInflater().inflate(R.layout.login, content,
					false);
			content.addView(v);
		}
		return v;
	}

	/**
	 * Show the dialog over the page
	 */
	public static void prepareDialogStyle(Activity activity, View v) {
		// bringToFront moves the dialog to the top of its parent, above views that were added to
		// the content after it.
		v.setVisibility(View.VISIBLE);
		v.bringToFront();
	}

	/**
	 * Wire the dialog buttons: yes runs yesClick, no hides the dialog and runs noClick
	 * 
	 * @param password
	 *            show the password field
	 */
	public static void prepareRunnableAuth(Activity activity, final View v,
			final Runnable yesClick, final Runnable noClick, boolean password) {
		v.findViewById(R.id.password).setVisibility(
				password ? View.VISIBLE : View.GONE);
		// Listeners are replaced on every call, so the dialog runs only the latest caller's
		// runnables. Yes leaves the dialog visible, so the yes runnable decides when to hide it.
		v.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				yesClick.run();
			}
		});
		v.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				v.setVisibility(View.GONE);
				noClick.run();
			}
		});
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null)
			((InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Report whether Bluetooth is on
	 */
	public static void verifyBluetooth(Activity activity,
			OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter and reports false, the same as one
		// with Bluetooth turned off.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
