/*
 * Opens the account screen from the offers menu. It checks the balance line, the transaction list
 * built by the adapter, and that the get button opens Recharge only when the credit reaches 50.
 */
package com.wallet.ncent.mobile.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
	@Rule
	public final Harness harness = new Harness();


	@Test
	public void accountListsHistoryAndGatesRecharge() {
		// History is given oldest first, and the list shows newest first, so row 0 is the later
		// entry.
		MainActivity activity = harness.launchRegistered(60,
				new String[] {"9123456780", "Jio", "100", "done"},
				new String[] {"9876543210", "Airtel", "50", "pending"});
		harness.menu(activity, 0);
		assertEquals("Balance is Rs.60.0", Harness.text(activity, R.id.balance_text));
		assertEquals(View.GONE, activity.findViewById(R.id.no_transaction).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.transaction_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Recharge of 50", ((TextView) row.findViewById(R.id.type)).getText().toString());
		assertEquals("9876543210(Airtel)", ((TextView) row.findViewById(R.id.number)).getText().toString());
		assertEquals(R.drawable.pending,
				shadowOf(((ImageButton) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
		// Passing the first row back as the recycled view checks that binding replaces both the
		// text and the status icon.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Recharge of 100", ((TextView) row.findViewById(R.id.type)).getText().toString());
		assertEquals(R.drawable.status_done,
				shadowOf(((ImageButton) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());

		harness.click(activity.findViewById(R.id.get_it));
		assertTrue(Harness.screen(activity) instanceof Recharge);
		harness.click(activity.findViewById(R.id.back));
		// The first back leaves Recharge for the account screen, and the second returns to the
		// offers screen.
		harness.click(activity.findViewById(R.id.back));
		assertTrue(Harness.screen(activity) instanceof Element);
	}

	@Test
	public void emptyAccountShowsNoTransactionAndRefusesRecharge() {
		// A credit of 49 is one short of the 50 that recharge needs, and no history is given.
		MainActivity activity = harness.launchRegistered(49);
		harness.menu(activity, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_transaction).getVisibility());
		harness.click(activity.findViewById(R.id.get_it));
		assertEquals("Sorry!! insufficient amount to make recharge", ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.screen(activity) instanceof MyAccount);
	}
}
