/*
 * Robolectric tests of the FAQ and About screens: their titles, their link texts and the rate
 * button. They also check that a premium bought on the main screen adds " +" to both titles. The
 * premium test buys through the offer that ActivityMain shows for tryingToPurchase, then builds
 * fresh FAQ and About screens. The flag must therefore reach them through stored state rather than
 * through the main screen.
 */
package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@After
	public void unpaid() {
		BillingService.setPaid(false);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void faqAndAboutShowTitleLinksAndRate() {
		Activity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
		// "Lists" is the expected plain title when no premium is stored.
		assertEquals("Lists", faq.getTitle().toString());
		assertEquals(faq.getString(R.string.faq_link), text(faq, R.id.url3));

		Activity about = Robolectric.buildActivity(AboutListAnywhere.class).setup().get();
		assertEquals("Lists", about.getTitle().toString());
		assertEquals(about.getString(R.string.about_link1), text(about, R.id.url1));
		assertEquals(about.getString(R.string.about_link2), text(about, R.id.url2));
		about.findViewById(R.id.btn_rate).performClick();
		Intent rate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// This first click runs without Robolectric's resolvable-activity check, so the intent is
		// only recorded.
		assertEquals(Uri.parse("market://details?id=com.seldezo.listanywhere"), rate.getData());
		// with no store app to open the link, the screen stays and says so
		shadowOf(about.getApplication()).checkActivities(true);
		about.findViewById(R.id.btn_rate).performClick();
		assertEquals(about.getString(R.string.no_store), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void premiumBoughtAddsPlusToTheirTitles() {
		BillingService.setPaid(true);
		Activity main = Robolectric.buildActivity(ActivityMain.class,
				new Intent().putExtra("tryingToPurchase", true)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both screens are created after the purchase and read the premium state on their own.
		assertEquals("Lists +", Robolectric.buildActivity(FAQActivity.class).setup().get().getTitle().toString());
		assertEquals("Lists +", Robolectric.buildActivity(AboutListAnywhere.class).setup().get().getTitle().toString());
	}
}
