/*
 * Sends system broadcasts to the manifest's receivers for a registered install with no credit, and
 * counts the backend calls each broadcast causes. An install referrer with a utm_medium reports
 * that medium as the user's referrer. The install of a known offer's package reports its payout
 * and raises the credit.
 */
package com.wallet.ncent.mobile.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Rule
	public final Harness harness = new Harness();

	@Before
	public void start() {
		harness.launchRegistered(0);
	}

	/** Sends a broadcast as the system would, to the receivers that the manifest registers. */
	private int broadcast(Intent intent) throws InterruptedException {
		// Counting from the calls already made keeps the launch's own requests out of the result.
		int before = harness.calls().size();
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		harness.settle();
		// apee hands its work to a thread of its own: give it a bounded while to queue its request
		for (int i = 0; i < 50 && !harness.executor.hasQueuedTasks(); i++) {
			// At most 50 sleeps of 20 ms, about one second, so a broadcast that sends nothing
			// waits the whole second.
			Thread.sleep(20);
		}
		harness.settle();
		return harness.calls().size() - before;
	}

	private static Intent referrer(String referrer) {
		return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
	}

	/**
	 * Robolectric registers the manifest's receivers with their actions alone, so a package
	 * broadcast, which carries package data, reaches apee only when it names apee.
	 */
	private static Intent packageIntent(String action, String packageName) {
		return new Intent(action, Uri.parse("package:" + packageName))
				.setClassName(RuntimeEnvironment.getApplication(), apee.class.getName());
	}

	@Test
	public void installReferrerReportsTheReferral() throws Exception {
		// The referrer's encoded & separates out utm_medium, and its value becomes the user's
		// referrer.
		assertEquals(1, broadcast(referrer("utm_source%3Dandroidapp%26utm_medium%3Dfriend-key")));
		assertEquals("friend-key", harness.backend.user(Harness.adId()).referrer);
		assertEquals("https", harness.lastCall().get("scheme"));
		// Empty and unnamed parameters in between are skipped.
		assertEquals(1, broadcast(referrer("utm_source%3Dandroidapp%26%26debug%26utm_medium%3Dother-key")));
		assertEquals("other-key", harness.backend.user(Harness.adId()).referrer);
	}

	@Test
	public void referrerWithoutPlayServicesReportsTheDefaultId() throws Exception {
		AdvertisingIdClient.servicesAvailable = false;
		assertEquals(1, broadcast(referrer("utm_medium%3Dfriend-key")));
		// Without Play services the id reported is default, so the referral lands on the user with
		// that name.
		assertEquals("friend-key", harness.backend.user("default").referrer);
	}

	@Test
	public void referrerWithoutMediumSendsNothing() throws Exception {
		assertEquals(0, broadcast(referrer("utm_source%3Dandroidapp")));
	}

	@Test
	public void installedOfferCreditsTheWallet() throws Exception {
		assertEquals(1, broadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.cricketlive")));
		Map<String, String> sent = harness.lastCall();
		assertEquals("/hasoffer_post.php", sent.get("path"));
		assertEquals("https", sent.get("scheme"));
		// The offer's payout goes up as 0.8, and the relaunch shows a credit of 24.0.
		assertEquals("0.8", sent.get("payout"));
		assertEquals(Harness.adId(), sent.get("s"));
		assertEquals("24.0", Harness.text(harness.launch(), R.id.wallet_amount));
	}

	@Test
	public void otherPackagesAndRemovalsSendNothing() throws Exception {
		assertEquals(0, broadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.unknown")));
		assertEquals(0, broadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.cricketlive")));
		// Neither the unknown package nor the removal changed the credit from the 0 it was
		// launched with.
		assertTrue(harness.backend.user(Harness.adId()).wallet == 0);
	}
}
