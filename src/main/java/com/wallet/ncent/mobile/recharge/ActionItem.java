/*
 * Pairs the id that a click reports with the title that the popup row shows.
 */
package com.wallet.ncent.mobile.recharge;

/** One entry of an {@link Action} popup. */
public class ActionItem {
	final int actionId;
	final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}
}
