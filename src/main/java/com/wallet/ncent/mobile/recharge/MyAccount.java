/*
 * Shows the stored wallet balance and the locally stored transaction history. It offers a button
 * to open `Recharge`. The balance comes from the `wallet_credit` preference written by the
 * launcher and reduced by `Recharge`. Transactions are loaded once per view from `databaseHandler`
 * into `allTransactions`, which `TransAdapter` reads by position.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MyAccount extends Fragment
{
	Typeface normal, bold;
	Callback databaseHandler;
	TextView balanceTextView;
	ArrayList<TransactionItem> allTransactions;
	ListView transactionList;

	public MyAccount()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.my_accounts, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		normal = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto_Regular.ttf");
		bold = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto_Bold.ttf");

		balanceTextView = (TextView) view.findViewById(R.id.balance_text);
		// Float concatenation keeps the decimal, e.g. a stored 120 shows "Balance is Rs.120.0",
		// and a missing value shows "Rs.0.0".
		balanceTextView.setText("Balance is Rs."
				+ getActivity()
						.getSharedPreferences(MainActivity.my_pref_name,
								Context.MODE_PRIVATE).getFloat(
								MainActivity.wallet_credit, 0f));
		balanceTextView.setTypeface(normal);
		view.findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						getActivity().getSupportFragmentManager()
								.popBackStack();
					}
				});

		view.findViewById(R.id.get_it).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Same 50 minimum that `Recharge` enforces: a credit of 49.5 is refused,
						// 50 opens the form.
						if (getActivity()
								.getSharedPreferences(
										MainActivity.my_pref_name,
										Context.MODE_PRIVATE).getFloat(
										MainActivity.wallet_credit, 0f) < 50)
						{
							Toast.makeText(
									getActivity(),
									"Sorry!! insufficient amount to make recharge",
									Toast.LENGTH_SHORT).show();
						} else
						{
							// Added to the back stack so `Recharge`'s back button, via
							// `popBackStack`, returns to this screen.
							getActivity()
									.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.container, new Recharge(),
											Recharge.class.getName())
									.addToBackStack(Element.class.getName())
									.commit();
						}
					}
				});

		databaseHandler = new Callback(getActivity());
		// Must be filled before the adapter is set, since `TransAdapter` reads `allTransactions`
		// for its count and rows.
		allTransactions = databaseHandler.getAllTransactions();
		transactionList = (ListView) view.findViewById(R.id.transaction_list);
		transactionList.setAdapter(new TransAdapter());
		transactionList.setDivider(getResources().getDrawable(
				R.drawable.divider_thin));

		// The empty-state view is only ever made visible here, when there are no transactions.
		if(allTransactions.size() == 0)
		{
			view.findViewById(R.id.no_transaction).setVisibility(View.VISIBLE);
		}
	}

	class TransAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return allTransactions.size();
		}

		@Override
		public Object getItem(int position)
		{
			return allTransactions.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when given one and inflates a new row only otherwise.
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				convertView = inflater.inflate(R.layout.transaction_item,
						null);
			}
			TextView type = (TextView) convertView.findViewById(R.id.type);
			TextView number = (TextView) convertView
					.findViewById(R.id.number);
			ImageButton status = (ImageButton) convertView
					.findViewById(R.id.status);

			type.setText("Recharge of "
					+ allTransactions.get(position).amount);
			number.setText(allTransactions.get(position).number
					+ "(" + allTransactions.get(position).operator + ")");
			// Only a "pending" status, in any case, shows the pending icon; every other status
			// shows the done icon.
			if (allTransactions.get(position).status
					.equalsIgnoreCase("pending"))
			{
				status.setImageResource(R.drawable.pending);
			} else
			{
				status.setImageResource(R.drawable.status_done);
			}

			return convertView;
		}
	}
}
