/*
 * Launches the app once through the Harness, takes the fragment in the activity's container, and
 * prints its class name and then its views, walked depth-first.
 */
package com.wallet.ncent.mobile.recharge;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): runs the app's launch against the backend stand-in, as a fresh install,
 * and prints the screen that it reached. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public final Harness harness = new Harness();

	@Test
	public void start() {
		Fragment screen = Harness.screen(harness.launch());
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getView());
	}

	private static void print(View view) {
		// TextView is checked first, so buttons and edit fields, which extend it, print as text
		// and not as groups.
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets, so unfilled inputs still show up.
			System.out.println(text.getText().length() > 0 ? "  " + text.getText() : "  [" + text.getHint() + "]");
		} else if (view instanceof ImageButton) {
			// Prints the resource name of the button's id, so the button must carry an id from the
			// app's resources.
			System.out.println("  (" + view.getResources().getResourceEntryName(view.getId()) + " button)");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
