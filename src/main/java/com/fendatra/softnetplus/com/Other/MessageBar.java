/*
 * Shows a message bar over an activity's content. getInstance keeps one static instance and
 * replaces it when asked for a different activity, so a bar view inflated into one activity is
 * never reused in another. init can reset the activity and the fade setting afterwards. show does
 * all view work on the UI thread, inflating the bar on first use and reusing it for later
 * messages.
 */
package com.fendatra.softnetplus.com.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.fendatra.softnetplus.com.R;

/**
 * A bar at the bottom of the activity with a message and an action button
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	private static MessageBar instance;
	private Activity activity;
	private View bar;
	private boolean disableAlphaAnimation;

	public static MessageBar getInstance(Activity activity) {
		// Compared by identity: a new activity object, even of the same class, gets a fresh
		// instance and a fresh bar.
		if (instance == null || instance.activity != activity) {
			instance = new MessageBar();
			instance.activity = activity;
		}
		return instance;
	}

	public void init(Activity activity, boolean disableAlphaAnimation) {
		this.activity = activity;
		this.disableAlphaAnimation = disableAlphaAnimation;
	}

	/**
	 * Show the message; a click on the button hides the bar, then calls the listener
	 * 
	 * @param icon
	 *            drawable shown beside the action, -1 for none
	 */
	public void show(final String message, final String action,
			final int icon, final OnMessageClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (bar == null) {
					ViewGroup content = (ViewGroup) activity
							.findViewById(android.R.id.content);
					bar = activity.getLayoutInflater().inflate(
							R.layout.messagebar, content, false);
					content.addView(bar);
				}
				((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
				TextView button = (TextView) bar.findViewById(R.id.mbButton);
				button.setText(action);
				// Zero clears the left drawable, so -1 shows the action text alone.
				button.setCompoundDrawablesWithIntrinsicBounds(
						icon == -1 ? 0 : icon, 0, 0, 0);
				// Replaced on every show, so a click runs only the latest message's listener.
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bar.setVisibility(View.GONE);
						if (listener != null)
							listener.onMessageClick();
					}
				});
				bar.setVisibility(View.VISIBLE);
				bar.bringToFront();
				if (!disableAlphaAnimation) {
					AlphaAnimation animation = new AlphaAnimation(0, 1);
					animation.setDuration(300);
					bar.startAnimation(animation);
				}
			}
		});
	}
}
