/*
 * Starts each test on the Recharge screen of a registered install holding 120. It fills the four
 * fields and clicks recharge, then checks the toast, the credit stored in preferences and the
 * backend's user.
 */
package com.wallet.ncent.mobile.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webstub.WebBackend;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	@Rule
	public final Harness harness = new Harness();
	MainActivity activity;

	@Before
	public void start() {
		activity = harness.launchRegistered(120);
		harness.menu(activity, 1);
	}

	private void fill(String number, String amount, String operator, String circle) {
		Harness.type(activity, R.id.number_edit, number);
		Harness.type(activity, R.id.amount_edit, amount);
		Harness.type(activity, R.id.operator_edit, operator);
		Harness.type(activity, R.id.circle_edit, circle);
		harness.click(activity.findViewById(R.id.recharge));
	}

	private static float storedCredit() {
		return Harness.prefs().getFloat(MainActivity.wallet_credit, 0f);
	}

	@Test
	public void rechargeIsSentAndLowersTheCredit() {
		fill("9876543210", "50", "Airtel", "Delhi");
		assertEquals("sent successfully.", ShadowToast.getTextOfLatestToast());
		// 120 less the 50 sent leaves 70, both in preferences and on the backend.
		assertEquals(70f, storedCredit(), 0f);
		Map<String, String> sent = harness.lastCall();
		assertEquals("/FreeFund/recharge.php", sent.get("path"));
		assertEquals("https", sent.get("scheme"));
		assertEquals(Harness.adId(), sent.get("u_id"));
		assertEquals("Delhi", sent.get("u_circle"));
		WebBackend.User user = harness.backend.user(Harness.adId());
		assertEquals(70, user.wallet, 0);
		assertEquals("9876543210 Airtel 50 pending", String.join(" ", user.history.get(0)));

		fill("9123456780", "50", "Jio", "Delhi");
		assertEquals("sent successfully.", ShadowToast.getTextOfLatestToast());
		// A second recharge of 50 takes the 70 down to 20 and adds a second history entry.
		assertEquals(20f, storedCredit(), 0f);
		assertEquals(2, user.history.size());
	}

	@Test
	public void eachInvalidFieldHasItsToastAndSendsNothing() {
		int sent = harness.calls().size();
		String amount = "Fill Valid amount.You can make recharge of min Rs.50";
		// The amount must be at least 50 and at most the 120 held: 49 and 121 fail, while the last
		// case's 120 gets through to the circle check. A nine-digit number fails, and so do an
		// operator or circle of one character.
		String[][] cases = {
				{"987654321", "50", "Airtel", "Delhi", "Fill Valid mobile number"},
				{"9876543210", "", "Airtel", "Delhi", amount},
				{"9876543210", "fifty", "Airtel", "Delhi", amount},
				{"9876543210", "49", "Airtel", "Delhi", amount},
				{"9876543210", "121", "Airtel", "Delhi", amount},
				{"9876543210", "50", "A", "Delhi", "Fill Valid operator"},
				{"9876543210", "120", "Airtel", "D", "Fill Valid circle"}};
		for (String[] c : cases) {
			fill(c[0], c[1], c[2], c[3]);
			// The amount doubles as the failure message, so a failure shows which case it was.
			assertEquals(c[1], c[4], ShadowToast.getTextOfLatestToast());
		}
		// None of the cases reached the backend.
		assertEquals(sent, harness.calls().size());
	}

	@Test
	public void refusedRechargeKeepsTheCredit() {
		// Only the backend's copy drops to 30. The app still holds 120, so it passes its own
		// check, sends the request and is refused.
		harness.backend.user(Harness.adId()).wallet = 30;
		fill("9876543210", "50", "Airtel", "Delhi");
		assertNotEquals("sent successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals(120f, storedCredit(), 0f);
		assertEquals(30, harness.backend.user(Harness.adId()).wallet, 0);
		assertTrue(harness.backend.user(Harness.adId()).history.isEmpty());
	}
}
