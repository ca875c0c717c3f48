/*
 * Builds a focusable popup whose content is a LinearLayout with one text row for each ActionItem
 * added, and shows it below an anchor view. A click on a row closes the popup, then passes the
 * popup, the row's position and the item's id to the single listener. That listener may be set at
 * any time before the click.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup at an anchor view that lists action items; a click on one reports it and closes the popup. */
public class Action {

	public interface OnActionItemClickListener {
		void onItemClick(Action source, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout list;
	private final PopupWindow window;
	private OnActionItemClickListener listener;

	/** @param orientation LinearLayout.HORIZONTAL lays the items out in a row, LinearLayout.VERTICAL in a list */
	public Action(Context context, int orientation) {
		this.context = context;
		list = new LinearLayout(context);
		list.setOrientation(orientation);
		// The last argument makes the popup focusable, so it takes key input such as back while it
		// is open.
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void addActionItem(final ActionItem item) {
		// The position is the child count before this row is added, so rows are numbered 0, 1, 2
		// in the order they were added.
		final int pos = list.getChildCount();
		TextView view = new TextView(context);
		view.setText(item.title);
		view.setTextColor(Color.BLACK);
		view.setPadding(24, 24, 24, 24);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup closes first, so it is already gone when the listener acts; with no
				// listener set, a click only closes it.
				window.dismiss();
				if (listener != null) {
					listener.onItemClick(Action.this, pos, item.actionId);
				}
			}
		});
		list.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
