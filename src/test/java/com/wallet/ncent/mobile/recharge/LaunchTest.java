/*
 * Covers how a launch handles the backend's answer. A new install queues a bridge request and
 * lands on SignUp. A registered install lands on the offers screen with its offers and history
 * stored. An unreadable answer, a missing answer or no network gives a toast and the launcher
 * stays.
 */
package com.wallet.ncent.mobile.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webstub.WebBackend;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public final Harness harness = new Harness();


	@Test
	public void newInstallShowsLauncherThenSignsUp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Harness.screen(activity) instanceof LauncherFragment);
		assertNotNull(activity.findViewById(R.id.loadview));
		// Right after setup the bridge request is queued but has not run, so the launcher is still
		// showing.
		assertTrue(harness.executor.hasQueuedTasks());

		harness.settle();
		assertTrue(Harness.screen(activity) instanceof SignUp);
		// The first call goes over HTTPS and carries the advertising id and the device hash that
		// Ids computes.
		Map<String, String> request = harness.calls().get(0);
		assertEquals("/FreeFund/bridge.php", request.get("path"));
		assertEquals("https", request.get("scheme"));
		assertEquals(Harness.adId(), request.get("ad_id"));
		assertEquals(Ids.getHash(activity), request.get("auth"));
	}

	@Test
	public void launchLeftBeforeTheAnswerShowsSignUpOnReturn() {
		ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
		// Leaves the screen with its state saved before the answer arrives. The answer is then
		// handled while the activity is stopped, and SignUp must still show on return.
		launch.pause().saveInstanceState(new Bundle()).stop();
		harness.settle();
		launch.start().resume();
		assertTrue(Harness.screen(launch.get()) instanceof SignUp);
	}

	@Test
	public void registeredUserLandsOnOffersWithStoredOffersAndHistory() {
		harness.launch();
		WebBackend.User user = harness.backend.user(Harness.adId());
		user.registered = true;
		user.wallet = 12.5;
		// A history entry reads number, operator, amount, status.
		user.history.add(new String[] {"9876543210", "Airtel", "50", "pending"});

		MainActivity activity = harness.launch();
		assertTrue(Harness.screen(activity) instanceof Element);
		assertEquals("12.5", ((TextView) activity.findViewById(R.id.wallet_amount)).getText().toString());
		// Callback, built on the activity, reads back the four offers and the one transaction that
		// the launch stored locally.
		Callback database = new Callback(activity);
		assertEquals(4, database.getAllElements().size());
		assertEquals("Cricket Live", database.getAllElements().get(3).name);
		TransactionItem entry = database.getAllTransactions().get(0);
		assertEquals("9876543210 Airtel 50 pending",
				entry.number + " " + entry.operator + " " + entry.amount + " " + entry.status);
	}

	@Test
	public void unreadableOrMissingAnswerWarnsAndStays() {
		harness.launch();
		// A null status makes the answer one the app cannot read.
		harness.backend.user(Harness.adId()).history.add(new String[] {"9876543210", "Airtel", "50", null});
		MainActivity activity = harness.launch();
		assertEquals("Sending failed.Please try again later", ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.screen(activity) instanceof LauncherFragment);

		harness.backend.stop();
		// Clears the first toast, so the next assertion can pass only on a new one.
		ShadowToast.reset();
		activity = harness.launch();
		assertEquals("Sending failed.Please try again later", ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.screen(activity) instanceof LauncherFragment);
	}

	@Test
	public void offlineLaunchWarnsAndSendsNothing() {
		// No active network, so the launch must stop before sending any request.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = harness.launch();
		assertEquals("Internet connection Error.! Connect internet and relaunch application",
				ShadowToast.getTextOfLatestToast());
		assertTrue(harness.calls().isEmpty());
		assertTrue(Harness.screen(activity) instanceof LauncherFragment);
	}
}
