/*
 * Robolectric tests for the app's on-screen helpers: the message bar, and the promo popup, which
 * shows the message returned for the current app id.
 */
package com.fendatra.softnetplus.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.fendatra.softnetplus.com.AppsBuilderApplication.ABResult;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ViewsTest extends AppTest {

	@Test
	public void messageBarShowsTextAndClickCallsListener() {
		Result result = new Result();
		app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, result);
		View button = activity.findViewById(R.id.mbButton);
		assertEquals("Saved", text(activity, R.id.mbMessage));
		assertEquals("UNDO", text(activity, R.id.mbButton));
		button.performClick();
		assertEquals(true, result.value);
		// The click passes true to the listener and hides the bar's parent container, not just the
		// button.
		assertEquals(View.GONE, ((View) button.getParent()).getVisibility());
	}

	@Test
	public void promoPopupShowsServerMessageAndOkReportsSuccess()
			throws Exception {
		Result result = new Result();
		app.promoPopup(activity, result);
		// The popup is added only after its message arrives, so the test polls for the container
		// instead of looking for it at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.promopopupContainer) != null;
			}
		});
		View popup = activity.findViewById(R.id.promopopupContainer);
		assertEquals(View.VISIBLE, popup.getVisibility());
		WebView web = (WebView) popup.findViewById(R.id.content);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
				.contains("Welcome"));
		// Nothing is reported while the popup is open. SUCCESS comes only with the OK click, which
		// leaves the popup in place but INVISIBLE.
		assertNull(result.value);
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(ABResult.SUCCESS, result.value);
		assertEquals(View.INVISIBLE, popup.getVisibility());
	}

	@Test
	public void promoPopupWithoutMessageReportsSuccessOnly() throws Exception {
		// App id 2 has no promo message, so promoPopup must report SUCCESS without ever adding the
		// popup view.
		app.setAppId(activity, 2);
		Result result = new Result();
		app.promoPopup(activity, result);
		assertEquals(ABResult.SUCCESS, result.await());
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}
}
