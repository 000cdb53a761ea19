/*
 * onCreate hands device setup to the application, and its mode callback either shows a pushed text
 * or runs start. start checks the app JSON and then authentication. A successful auth result
 * enters callback, and each job receives this activity as its listener, so every finished job
 * calls callback again and step moves to the next job.
 */
package com.fendatra.softnetplus.com;

import android.app.Activity;
import android.os.Bundle;

import com.fendatra.softnetplus.com.AppsBuilderApplication.ABMode;
import com.fendatra.softnetplus.com.AppsBuilderApplication.ABResult;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnABAuthListener;
import com.fendatra.softnetplus.com.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * Launcher: sets the device up, then runs the startup jobs one after the other (mailing list,
 * promo popup, beacons), each started by the callback of the one before.
 */
public class AppsBuilderMain extends Activity implements OnJobCompleteListener,
		OnABAuthListener {

	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	private AppsBuilderApplication app;
	/**
	 * Index of the next startup job, read and then incremented by callback; values past 2 match no
	 * case, so later callbacks do nothing.
	 */
	private int step;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			public void callback(ABMode mode) {
				// A push launch only shows the intent's text, with a null click listener, so start
				// and the startup jobs never run on this path.
				if (mode == ABMode.PUSH)
					app.getAbMessageBar(AppsBuilderMain.this, false).show(
							getIntent().getStringExtra(
									AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT),
							"OK", -1, null);
				else
					start();
			}
		});
	}

	/**
	 * Check the app json, then the authentication
	 */
	private void start() {
		JSONObject json = AppsBuilderApplication.getJsonApp(this);
		// On a failed check only the message is shown; authentication and the jobs are skipped.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, false).show(
					"The app data is missing or damaged.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, findViewById(android.R.id.content), json, this,
				true);
	}

	public void onAuthListener(ABResult response) {
		if (response == ABResult.SUCCESS)
			callback(response);
		else
			finish();
	}

	/**
	 * Next startup job
	 */
	public void callback(ABResult response) {
		// Post-increment: the first call runs case 0 and leaves step at 1, so the mailing list's
		// completion runs the promo popup, and the popup's completion runs the beacons.
		switch (step++) {
		case 0:
			app.mailingList(this, this);
			break;
		case 1:
			app.promoPopup(this, this);
			break;
		case 2:
			app.beacons(this, this);
			break;
		}
	}
}
