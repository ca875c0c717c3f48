/*
 * Starts each test on the SignUp screen of a fresh install. It fills name, email, number and
 * region, clicks register, and checks the toast and what the backend stored.
 */
package com.wallet.ncent.mobile.recharge;

import static org.junit.Assert.assertEquals;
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
public class SignUpTest {
	@Rule
	public final Harness harness = new Harness();
	MainActivity activity;

	@Before
	public void start() {
		activity = harness.launch();
	}

	private void fill(String name, String email, String number, String region) {
		Harness.type(activity, R.id.name, name);
		Harness.type(activity, R.id.email, email);
		Harness.type(activity, R.id.number, number);
		Harness.type(activity, R.id.region, region);
		harness.click(activity.findViewById(R.id.register));
	}

	@Test
	public void signUpRegistersTheUser() {
		// The spaces around the name are trimmed before sending.
		fill(" Asha Rao ", "asha@example.in", "9876543210", "Kerala");
		assertEquals("Congratulations !!,Now you are member with Free Fund", ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = harness.lastCall();
		assertEquals("/FreeFund/register.php", sent.get("path"));
		assertEquals("https", sent.get("scheme"));
		assertEquals("Asha Rao", sent.get("u_name"));
		WebBackend.User user = harness.backend.user(Harness.adId());
		assertTrue(user.registered);
		assertEquals("asha@example.in 9876543210 Kerala", user.email + " " + user.number + " " + user.region);
	}

	@Test
	public void eachShortFieldHasItsToastAndSendsNothing() {
		int sent = harness.calls().size();
		fill("Ash", "asha@example.in", "9876543210", "Kerala");
		assertEquals("Enter a valid name", ShadowToast.getTextOfLatestToast());
		// A four-letter name passes, since the toast moves on to email, so a name needs at least
		// four characters; a six-character email like this one is refused.
		fill("Asha", "a@b.in", "9876543210", "Kerala");
		assertEquals("Enter a valid email", ShadowToast.getTextOfLatestToast());
		fill("Asha", "asha@example.in", "987654321", "Kerala");
		assertEquals("Enter a valid mobile number", ShadowToast.getTextOfLatestToast());
		// A region of one letter and a trailing space is refused.
		fill("Asha", "asha@example.in", "9876543210", "K ");
		assertEquals("Enter a valid region or state", ShadowToast.getTextOfLatestToast());
		// None of the refused forms reached the backend.
		assertEquals(sent, harness.calls().size());
	}

	@Test
	public void noDoneAnswerIsUnableToRegisterAndCanBeRetried() throws Exception {
		// With the backend stopped, no done answer can come back.
		harness.backend.stop();
		fill("Asha", "asha@example.in", "9876543210", "Kerala");
		assertEquals("Unable to register,please try again", ShadowToast.getTextOfLatestToast());

		// before() starts a new, empty backend and points the proxy settings at its ports again.
		harness.before(); // the backend is back
		fill("Asha", "asha@example.in", "9876543210", "Kerala");
		assertEquals("Congratulations !!,Now you are member with Free Fund", ShadowToast.getTextOfLatestToast());
	}
}
