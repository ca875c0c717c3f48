/*
 * Drives the offers screen of a registered install through the Harness. It reads the wallet text,
 * the ring's progress and offer rows built by the adapter, clicks row and menu buttons, and checks
 * the intents, toasts and page loads that follow.
 */
package com.wallet.ncent.mobile.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ElementTest.LastWebView.class)
public class ElementTest {
	@Rule
	public final Harness harness = new Harness();

	/** Keeps the last WebView that loaded a url: the offer's browser is never attached to a screen. */
	@Implements(WebView.class)
	public static class LastWebView extends ShadowWebView {
		/**
		 * This field is static, so it keeps its value from one test to the next; read it only
		 * right after a click that loads a page.
		 */
		static WebView last;
		@RealObject WebView real;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			last = real;
			super.loadUrl(url);
		}
	}


	/** The offer rows, newest stored first as the screen lists them. */
	private static View row(MainActivity activity, int index) {
		ListView list = (ListView) activity.findViewById(R.id.element_list);
		// Passing no recycled view makes the adapter inflate and bind a fresh row.
		return list.getAdapter().getView(index, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int progress(MainActivity activity) {
		// Reads the widget's private field by name, so renaming currentValue breaks these tests.
		return ReflectionHelpers.getField(activity.findViewById(R.id.circular_seek), "currentValue");
	}

	@Test
	public void offersScreenShowsCreditProgressAndOffers() {
		MainActivity activity = harness.launchRegistered(20);
		assertEquals("20.0", Harness.text(activity, R.id.wallet_amount));
		// These assertions put the recharge threshold at 50: a credit of 20 fills 40 percent and
		// leaves 30 to earn.
		assertEquals(40, progress(activity));
		assertEquals("You need to earn more Rs.30.0", Harness.text(activity, R.id.status_text));
		View row = row(activity, 3);
		assertEquals("Cricket Live", text(row, R.id.element_name));
		assertEquals("Install and open the app once", text(row, R.id.element_description));
		assertEquals("Get up to Rs.24", text(row, R.id.amount_hint));
		assertEquals("Get up to Rs.36", text(row(activity, 2), R.id.amount_hint));

		// Only the backend's copy changes here, and the relaunch fetches it. A credit of 75 is
		// above the 50 needed, and it still draws a full ring because the widget clamps at 100.
		harness.backend.user(Harness.adId()).wallet = 75;
		activity = harness.launch();
		assertEquals(100, progress(activity));
		assertEquals("You can make recharge now", Harness.text(activity, R.id.status_text));
	}

	@Test
	public void getOpensTheOfferUrlOrTheApk() {
		MainActivity activity = harness.launchRegistered(0);
		// An offer with a page loads its tracking address into the offer browser; that address
		// carries this install's advertising id as the source.
		harness.click(row(activity, 2).findViewById(R.id.get_element));
		assertEquals("http://api.example/track?offer_id=7&url=https://play.google.com/store/apps/details?id="
				+ "com.example.recipebook&source=" + Harness.adId() + "&aff_sub=appdiscovery",
				shadowOf(LastWebView.last).getLastLoadedUrl());

		// Row 0's offer is an APK link, so it goes out as an ACTION_VIEW intent instead of into
		// the browser.
		harness.click(row(activity, 0).findViewById(R.id.get_element));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://api.example/apps/quizmaster.apk", opened.getDataString());
	}

	@Test
	public void storeRedirectsOpenOnlyAllowedOffers() {
		MainActivity activity = harness.launchRegistered(0);
		String store = "https://play.google.com/store/apps/details?id=com.example.cricketlive";
		harness.click(row(activity, 3).findViewById(R.id.get_element));
		WebView browser = LastWebView.last;
		// Calls the browser's client as a redirect would. A result of true means the app took over
		// the store address and started an activity for it.
		assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, store));
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());

		harness.click(row(activity, 1).findViewById(R.id.get_element));
		browser = LastWebView.last;
		// The return value is not checked here; what matters is that for this offer nothing starts
		// and the toast appears.
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://api.example/a.apk");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Unable to open this offer..Please make request after some time",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheOfferText() {
		MainActivity activity = harness.launchRegistered(0);
		harness.click(row(activity, 3).findViewById(R.id.element_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Rs.24 On Cricket Live"));
	}

	@Test
	public void menuOpensAccountRechargeAndSharesTheReferral() {
		MainActivity activity = harness.launchRegistered(20);
		harness.menu(activity, 0);
		assertTrue(Harness.screen(activity) instanceof MyAccount);
		harness.click(activity.findViewById(R.id.back));

		harness.menu(activity, 1);
		// A credit of 20 is refused with a toast, and the offers screen stays.
		assertEquals("Please Earn up to Rs.50 to make recharge request", ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.screen(activity) instanceof Element);

		harness.menu(activity, 2);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The referral link ends with the same encoded referrer that ReceiversTest sends in its
		// install referrer broadcast, with this install's advertising id as the medium.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"referrer=utm_source%3Dandroidapp%26utm_medium%3D" + Harness.adId()));

		// Writes the credit straight to preferences without relaunching, and the next menu click
		// then opens Recharge. So the check reads the stored credit at click time, and 50 itself
		// is enough.
		Harness.prefs().edit().putFloat(MainActivity.wallet_credit, 50f).commit();
		harness.menu(activity, 1);
		assertTrue(Harness.screen(activity) instanceof Recharge);
	}
}
