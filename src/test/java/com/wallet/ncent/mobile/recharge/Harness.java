/*
 * Gives each test a new WebBackend and points the JVM's HTTP and HTTPS proxy settings at it on the
 * loopback address, so the app's requests reach it. AsyncTasks go onto a paused executor, and
 * settle() alternates running them with idling the main looper, so every launch and click finishes
 * before the test goes on. It also reads the app's preferences, screens and the calls the backend
 * recorded.
 */
package com.wallet.ncent.mobile.recharge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webstub.WebBackend;

/** The host's part, for the tests and the start: the backend stand-in, the proxy settings, launches. */
class Harness extends ExternalResource {
	WebBackend backend;
	final PausedExecutorService executor = new PausedExecutorService();

	@Override
	protected void before() throws Exception {
		backend = new WebBackend();
		// Both schemes go through the loopback proxy, HTTPS on its own port. These settings apply
		// to the whole JVM and stay until the next before() call.
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(backend.httpsPort()));
		// Background tasks now wait on this executor until settle() runs them, which lets
		// LaunchTest see the launch request still queued.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Starts MainActivity as the launcher would and lets the launch finish. */
	MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/**
	 * Launches once, lets the stand-in hold this install's user as registered with this credit and
	 * history, and launches again.
	 */
	MainActivity launchRegistered(double wallet, String[]... history) {
		// The first launch stores the advertising id in preferences, and adId() needs that id to
		// find this install's user on the backend.
		launch();
		WebBackend.User user = backend.user(adId());
		user.registered = true;
		user.wallet = wallet;
		// Each history entry is a number, an operator, an amount and a status, in that order.
		user.history.addAll(Arrays.asList(history));
		return launch();
	}

	/** Clicks a view and lets what it started finish. */
	void click(View view) {
		view.performClick();
		settle();
	}

	/** Opens the offers screen's menu and clicks its item at this position. */
	void menu(MainActivity activity, int position) {
		click(activity.findViewById(R.id.menu_icon));
		// The popup's content view holds the menu items in order, so the position indexes them:
		// ElementTest uses 0 for account, 1 for recharge and 2 for share.
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		click(items.getChildAt(position));
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the queued background tasks and the main looper until neither has work left. */
	void settle() {
		do {
			// Finished tasks post to the main looper, and that may queue more tasks. The loop
			// therefore ends only after an idle pass leaves the executor with nothing to run.
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}

	/** The app's calls that reached the stand-in, less the image loader's icon fetches, which run on their own. */
	List<Map<String, String>> calls() {
		List<Map<String, String>> calls = new ArrayList<>();
		for (Map<String, String> request : backend.requests) {
			if (!request.get("path").startsWith("/icons/")) {
				calls.add(request);
			}
		}
		return calls;
	}

	/** The last of those calls. */
	Map<String, String> lastCall() {
		List<Map<String, String>> calls = calls();
		// With no calls recorded, this asks for index -1 and throws.
		return calls.get(calls.size() - 1);
	}

	static String adId() {
		return prefs().getString(MainActivity.google_key, null);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(MainActivity.my_pref_name, Context.MODE_PRIVATE);
	}

	static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Override
	protected void after() {
		backend.stop();
		executor.shutdown();
		// ReceiversTest turns this static flag off; resetting it here keeps later tests from
		// running without Play services.
		AdvertisingIdClient.servicesAvailable = true;
	}
}
