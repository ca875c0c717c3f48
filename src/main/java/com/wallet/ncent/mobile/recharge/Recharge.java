/*
 * Collects a mobile number, amount, operator and circle, validates them and sends a recharge
 * request. The stored `google_key` id is sent as the user id. `RechargeTask` posts the form
 * through `makeHttpRequest` while a non-cancelable progress dialog blocks the screen. A reply of
 * "done" lowers the stored wallet credit by the amount sent. `walletCredit` is read once when the
 * view is created and refreshed after each success. It bounds the amount check and is the base for
 * the deduction.
 */
package com.wallet.ncent.mobile.recharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class Recharge extends Fragment
{
	Typeface normal, bold;
	TextView mobileNumberText, amountText, operatorText, circleText;
	EditText mobileNumberEdit, amountEdit, operatorEdit, circleEdit;
	ImageButton recharge;
	/**
	 * Snapshot of the stored credit: the upper bound for the amount and the base for the deduction
	 * after success.
	 */
	float walletCredit;
	ProgressDialog dialog;
	
	AsyncTask<Void, Void, String> rechargeTask;

	public Recharge()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.recharge, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		normal = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto_Regular.ttf");
		bold = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto_Bold.ttf");
		
		// Not cancelable, so it closes only in `onPostExecute` or `onDestroy`.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Sending request,please wait for a moment");
		dialog.setCancelable(false);
		
		walletCredit = getActivity()
				.getSharedPreferences(MainActivity.my_pref_name,
						Context.MODE_PRIVATE).getFloat(
						MainActivity.wallet_credit, 0f);

		mobileNumberEdit = (EditText) view.findViewById(R.id.number_edit);
		amountEdit = (EditText) view.findViewById(R.id.amount_edit);
		operatorEdit = (EditText) view.findViewById(R.id.operator_edit);
		circleEdit = (EditText) view.findViewById(R.id.circle_edit);
		mobileNumberText = (TextView) view.findViewById(R.id.number_text);
		amountText = (TextView) view.findViewById(R.id.amount_text);
		operatorText = (TextView) view.findViewById(R.id.operator_text);
		circleText = (TextView) view.findViewById(R.id.circle_text);

		mobileNumberText.setTypeface(bold);
		amountText.setTypeface(bold);
		operatorText.setTypeface(bold);
		circleText.setTypeface(bold);
		mobileNumberEdit.setTypeface(normal);
		amountEdit.setTypeface(normal);
		operatorEdit.setTypeface(normal);
		circleEdit.setTypeface(normal);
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
		recharge = (ImageButton) view.findViewById(R.id.recharge);
		recharge.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the trimmed length is checked, at least 10 characters; the characters
				// themselves are not.
				if (mobileNumberEdit.getText().toString().trim().length() < 10)
				{
					Toast.makeText(getActivity(), "Fill Valid mobile number",
							Toast.LENGTH_SHORT).show();
				} else
				{
					try
					{
					// The amount must parse as an int between 50 and `walletCredit` inclusive.
					// With a credit of 120.0, "100" passes, "150" and "49" fail. "50.5" makes
					// `parseInt` throw, and the catch below shows the same toast.
					if (amountEdit.getText().toString().trim()
							.equalsIgnoreCase("")
							|| amountEdit.getText().toString().trim().length() < 1
							|| Integer.parseInt(amountEdit.getText().toString()
									.trim()) > walletCredit
							|| Integer.parseInt(amountEdit.getText().toString()
									.trim()) < 50)
					{
						Toast.makeText(
								getActivity(),
								"Fill Valid amount.You can make recharge of min Rs.50",
								Toast.LENGTH_SHORT).show();
						return;
					}
					}catch(Exception e)
					{
						
						Toast.makeText(
								getActivity(),
								"Fill Valid amount.You can make recharge of min Rs.50",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Operator and circle each need at least 2 characters after trimming.
					if (operatorEdit.getText().toString().trim().length() < 2)
					{
						Toast.makeText(getActivity(),
								"Fill Valid operator", Toast.LENGTH_SHORT)
								.show();
					} else
					{
						if (circleEdit.getText().toString().trim()
								.length() < 2)
						{
							Toast.makeText(getActivity(),
									"Fill Valid circle", Toast.LENGTH_SHORT)
									.show();
						} else
						{
							// An `AsyncTask` can execute only once, so a new `RechargeTask` is
							// made unless the current one has never started. The first click uses
							// the instance created when the view was set up.
							if (rechargeTask.getStatus() != AsyncTask.Status.PENDING)
							{
								rechargeTask = new RechargeTask();
							}
							rechargeTask.execute((Void)null);
						}
					}
				}
			}
		});
		// Must exist before the first click, because the listener calls `getStatus()` on it.
		rechargeTask = new RechargeTask();
	}

	class RechargeTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params)
		{
			List<NameValuePair> info = new ArrayList<NameValuePair>();
			// Falls back to an empty id when no `google_key` was stored.
			info.add(new BasicNameValuePair("u_id", getActivity()
					.getSharedPreferences(MainActivity.my_pref_name,
							Context.MODE_PRIVATE).getString(
							MainActivity.google_key, "")));
			info.add(new BasicNameValuePair("u_number", mobileNumberEdit
					.getText().toString().trim()));
			info.add(new BasicNameValuePair("u_op_code", operatorEdit
					.getText().toString().trim()));
			info.add(new BasicNameValuePair("u_amount", amountEdit
					.getText().toString().trim()));
			info.add(new BasicNameValuePair("u_circle", circleEdit
					.getText().toString().trim()));

			return makeHttpRequest(
					"https://api.example/FreeFund/recharge.php", info);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			dialog.dismiss();
			// Success is only the exact body "done", in any case. A null result from a network or
			// status failure goes to the failure toast.
			if (result != null && result.equalsIgnoreCase("done"))
			{
				Toast.makeText(getActivity(), "sent successfully.",
						Toast.LENGTH_SHORT).show();
				// Deducts the sent amount from the snapshot, e.g. 120.0 − 100 = 20.0, then rereads
				// the stored value so the next check uses it.
				getActivity()
						.getSharedPreferences(MainActivity.my_pref_name,
								Context.MODE_PRIVATE)
						.edit()
						.putFloat(
								MainActivity.wallet_credit,
								walletCredit
										- Float.parseFloat(amountEdit
												.getText().toString()
												.trim())).commit();
				walletCredit = getActivity()
						.getSharedPreferences(MainActivity.my_pref_name,
								Context.MODE_PRIVATE).getFloat(
								MainActivity.wallet_credit, 0f);
				
			} else
			{
				Toast.makeText(getActivity(),
						"Sending failed.Please try again later",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Dismissed before the fragment goes away so the dialog window is not left attached.
		if (dialog.isShowing())
        {
            dialog.dismiss();
        }
		// After `cancel(true)` the task gets `onCancelled` instead of `onPostExecute`, so no toast
		// or preference update runs once the fragment is destroyed.
		rechargeTask.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Returns the response body only for HTTP 200. Any other status or I/O error yields null,
	 * which `onPostExecute` treats as a failure.
	 */
	private String makeHttpRequest(String url, List<NameValuePair> nameValuePair)
	{
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
		HttpPost postRequest = new HttpPost(url);

		try
		{
			postRequest.setEntity(new UrlEncodedFormEntity(nameValuePair));
		} catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		String responseString = null;
		try
		{
			HttpResponse response = httpclient.execute(postRequest);
			StatusLine statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
			} else
			{
				// close the connection
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e)
		{

		} catch (IOException e)
		{
		}
		httpclient.close();
		return responseString;
	}
	
}
