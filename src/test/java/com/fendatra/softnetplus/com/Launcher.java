/*
 * Runs the app's main activity outside of any assertion and dumps the visible screen as plain text
 * lines.
 */
package com.fendatra.softnetplus.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start, run by the README's start command: launches AppsBuilderMain,
 * lets its main looper run for three seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class)
				.setup().get();
		// Each of the 300 rounds advances the paused main looper by 10 ms and also sleeps 10 ms of
		// real time. This lets work from background threads arrive before the next round.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		print(main.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. A hidden view is skipped together with its whole subtree,
	 * and a WebView is printed only once data has been loaded into it with a base URL.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView
				&& shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
			System.out.println("[page] "
					+ shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		else if (view instanceof TextView)
			System.out.println("[text] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
