/*
 * Exercises the authentication flows against the AppServer: password login and logout, rejecting
 * and declining, the mailing list prompt, and login through a Facebook Session. Helpers drive the
 * shared login view by filling its fields and clicking yes. Results arrive through Result and are
 * read at once where the flow is synchronous, and through await or waitFor where a server call
 * runs on a thread.
 */
package com.fendatra.softnetplus.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.fendatra.softnetplus.com.AppsBuilderApplication.ABResult;
import com.fendatra.softnetplus.com.AppsBuilderApplication.DownloadData;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class AuthTest extends AppTest {

	/**
	 * App JSON with the mailing list enabled, carrying the prompt and thanks texts that
	 * mailingList shows.
	 */
	private static final String MAILING_LIST = "{\"mailing_list\":{\"enable\":true,"
			+ "\"message\":\"Join us\",\"message_thx\":\"Thanks\"}}";

	private View login(Result result, String password) throws Exception {
		// A pageoption holding an auth block makes checkAuthApp ask for a login; the view argument
		// is passed as null.
		app.checkAuthApp(activity, null, new JSONObject(
				"{\"pageoption\":{\"auth\":{}}}"), result, true);
		View v = activity.findViewById(R.id.login);
		((EditText) v.findViewById(R.id.email)).setText("alice");
		((EditText) v.findViewById(R.id.password)).setText(password);
		// The click only starts the server call, so callers must wait for the result.
		v.findViewById(R.id.yes).performClick();
		return v;
	}

	private View mailingList(Result result) throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject(MAILING_LIST));
		app.mailingList(activity, result);
		assertEquals("Join us", text(activity, R.id.message));
		return activity.findViewById(R.id.login);
	}

	@Test
	public void loginKeepsProfileAndLogoutClearsIt() throws Exception {
		Result result = new Result();
		View v = login(result, "wonderland");
		// A login with onHome true also sets the home logout flag, a positive auth timeout and the
		// profile returned by the server.
		assertEquals(ABResult.SUCCESS, result.await());
		assertEquals(View.GONE, v.getVisibility());
		assertTrue(app.getButtonLogoutEnabled(activity));
		assertTrue(app.isButtonMenuLogoutHome(activity));
		assertTrue(app.getTimeoutAuthentication(activity) > 0);
		assertEquals("Alice Liddell", new JSONObject(app.getUserProfile(activity))
				.getString("name"));

		Result out = new Result();
		// logout hands on the raw server response, so its success field is read from _result.
		app.logout(activity, out);
		assertTrue(new JSONObject(((DownloadData) out.await())._result)
				.getBoolean("success"));
		assertFalse(app.getButtonLogoutEnabled(activity));
		assertFalse(app.enabledUserProfile(activity));
		assertEquals(-1, app.getTimeoutAuthentication(activity));
	}

	@Test
	public void wrongLoginRetriesDeclineFailsLoggedInPasses() throws Exception {
		Result result = new Result();
		final View v = login(result, "wrong");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.message).startsWith("Login failed");
			}
		});
		assertEquals(View.VISIBLE, v.getVisibility());
		// A rejected login leaves the dialog open and does not call the listener; only the no
		// button ends the flow, with FAILED.
		assertNull(result.value);
		v.findViewById(R.id.no).performClick();
		assertEquals(ABResult.FAILED, result.value);
		assertFalse(app.getButtonLogoutEnabled(activity));

		// With the logout button already shown, checkAuthApp reports SUCCESS synchronously, so the
		// value is set before the click inside login.
		app.setButtonLogout(activity, true, false);
		Result again = new Result();
		login(again, "");
		assertEquals(ABResult.SUCCESS, again.value);
	}

	@Test
	public void mailingListRegistersEmail() throws Exception {
		Result result = new Result();
		View v = mailingList(result);
		((EditText) v.findViewById(R.id.email)).setText("bob@example.com");
		v.findViewById(R.id.yes).performClick();
		// A valid address hides the prompt and shows the thanks message. The job listener runs
		// only when that message's button is clicked, while the address reaches the server in the
		// background.
		assertEquals(View.GONE, v.getVisibility());
		assertEquals("Thanks", text(activity, R.id.mbMessage));
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(ABResult.SUCCESS, result.value);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.mailingList.contains("bob@example.com");
			}
		});
	}

	@Test
	public void mailingListRefusesInvalidEmailAndAsksOnce() throws Exception {
		Result result = new Result();
		View v = mailingList(result);
		((EditText) v.findViewById(R.id.email)).setText("bob@");
		v.findViewById(R.id.yes).performClick();
		// An invalid address keeps the prompt open; declining still reports SUCCESS to the job
		// listener.
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
		assertEquals(View.VISIBLE, v.getVisibility());
		v.findViewById(R.id.no).performClick();
		assertEquals(ABResult.SUCCESS, result.value);

		Result again = new Result();
		// Once the prompt has been answered, a second mailingList call succeeds at once without
		// showing it again.
		app.mailingList(activity, again);
		assertEquals(ABResult.SUCCESS, again.value);
		assertEquals(View.GONE, v.getVisibility());
	}

	@Test
	public void facebookLoginKeepsServerProfileAndLogoutClosesIt()
			throws Exception {
		Result result = new Result();
		// The listener gets SUCCESS at once, while the profile is fetched from the server
		// afterwards, hence the wait.
		app.facebookLoginClicked(activity, "4242", null, result);
		assertEquals(ABResult.SUCCESS, result.value);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.enabledUserProfile(activity);
			}
		});
		String token = Session.getActiveSession().getAccessToken();
		// The stored profile id must match the user the server maps to the session's access token.
		assertEquals((int) server.facebookUsers.get(token), new JSONObject(
				app.getUserProfile(activity)).getInt("id"));
		assertTrue(app.getFacebookAuthenticate());

		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginWithoutNetworkSaysSo() throws Exception {
		// With no active network, the login shows a message and never calls the listener.
		shadowOf((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Result result = new Result();
		app.facebookLoginClicked(activity, "4242", null, result);
		assertEquals("Check your internet connection",
				text(activity, R.id.mbMessage));
		assertNull(result.value);
	}
}
