package com.wallet.ncent.mobile.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	Harness harness;

	@Before
	public void start() throws Exception {
		harness = new Harness();
	}

	@After
	public void stop() {
		harness.close();
	}

	@Test
	public void newInstallShowsLauncherThenSignsUp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Harness.screen(activity) instanceof LauncherFragment);
		assertNotNull(activity.findViewById(R.id.loadview));
		assertTrue(harness.executor.hasQueuedTasks());

		harness.settle();
		assertTrue(Harness.screen(activity) instanceof SignUp);
		Map<String, String> request = harness.backend.requests.get(0);
		assertEquals("/FreeFund/bridge.php", request.get("path"));
		assertEquals(Harness.adId(), request.get("ad_id"));
		assertEquals(Ids.getHash(activity), request.get("auth"));
	}
}
