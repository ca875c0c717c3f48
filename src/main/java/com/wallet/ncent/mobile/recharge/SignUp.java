/*
 * Fragment that collects a name, email, mobile number and region, checks their minimum lengths
 * when the register button is tapped, and posts them as a form to a registration endpoint on a
 * background task. onResume prepares a fresh RegisterTask, the click handler reuses it or builds a
 * new one, and onPostExecute reads the server's reply text to choose a success or failure toast.
 * The progress dialog built in onViewCreated is shared with the task and is dismissed in
 * onPostExecute or onDestroy.
 */
package com.wallet.ncent.mobile.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class SignUp extends Fragment {
	/**
	 * Bound in onViewCreated and read again by RegisterTask on its background thread, so they must
	 * still refer to this view's fields when the task runs.
	 */
	EditText name, email, number, region;
	ImageButton register;
	AsyncTask<Void, Void, String> registerTask;
	ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.signup_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Sending request,please wait for a moment");
		dialog.setCancelable(false);

		name = (EditText) view.findViewById(R.id.name);
		email = (EditText) view.findViewById(R.id.email);
		number = (EditText) view.findViewById(R.id.number);
		region = (EditText) view.findViewById(R.id.region);
		register = (ImageButton) view.findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in field order and stop at the first short field, so only one toast
				// shows; lengths are of trimmed text, e.g. "  Al  " counts as 2 and is rejected.
				if (name.getText().toString().trim().length() < 4) {
					Toast.makeText(getActivity(), "Enter a valid name",
							Toast.LENGTH_SHORT).show();
				} else if (email.getText().toString().trim().length() < 7) {
					Toast.makeText(getActivity(), "Enter a valid email",
							Toast.LENGTH_SHORT).show();
				} else if (number.getText().toString().trim().length() < 10) {
					Toast.makeText(getActivity(),
							"Enter a valid mobile number", Toast.LENGTH_SHORT)
							.show();
				} else if (region.getText().toString().trim().length() < 2) {
					Toast.makeText(getActivity(),
							"Enter a valid region or state", Toast.LENGTH_SHORT)
							.show();
				} else {
					// An AsyncTask instance can be executed only once, so a task that has already
					// started or finished is replaced by a new one; this lets a second tap after a
					// failure run again instead of throwing IllegalStateException.
					if (registerTask.getStatus() != AsyncTask.Status.PENDING) {
						registerTask = new RegisterTask();
					}
					registerTask.execute();
				}

			}
		});
	}

	public void onResume() {
		super.onResume();
		// A fresh task on every resume means the click handler normally finds one still in PENDING
		// state.
		registerTask = new RegisterTask();
	}

	class RegisterTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is not cancelable, so it blocks the screen until onPostExecute or
			// onDestroy dismisses it.
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> info = new ArrayList<NameValuePair>();
			info.add(new BasicNameValuePair("u_name", name.getText()
					.toString().trim()));
			info.add(new BasicNameValuePair("u_number", number.getText()
					.toString().trim()));
			// Sent as u_ad_id: the value stored under "google_key" in the private "free_fund_pref"
			// preferences, or an empty string if nothing was stored.
			info.add(new BasicNameValuePair("u_ad_id",
					getActivity()
							.getSharedPreferences(
									"free_fund_pref",
									Activity.MODE_PRIVATE).getString(
									"google_key", "")));
			info.add(new BasicNameValuePair("u_email", email.getText()
					.toString().trim()));
			info.add(new BasicNameValuePair("u_region", region.getText()
					.toString().trim()));
			// Yields the response body, or null on a network failure or a non-200 status;
			// onPostExecute treats null as failure.
			return makeHttpRequest(
					"https://api.example/FreeFund/register.php", info);
		}

		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			dialog.dismiss();
			// Only a body equal to "Done", ignoring case, counts as success; null or any other
			// text shows the retry toast.
			if (response != null && response.equalsIgnoreCase("Done")) {
				Toast.makeText(
						getActivity(),
						"Congratulations !!,Now you are member with Free Fund",
						Toast.LENGTH_SHORT).show();

			} else {

				Toast.makeText(getActivity(),
						"Unable to register,please try again",
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Posts params as a URL-encoded form body and returns the whole body as text on HTTP 200; any
	 * other status is turned into an IOException that is caught below, so callers get null rather
	 * than an exception. A new client is created for each call and closed before returning.
	 */
	private String makeHttpRequest(String url, List<NameValuePair> params) {
		AndroidHttpClient httpclient = AndroidHttpClient
				.newInstance("Android");
		HttpPost postRequest = new HttpPost(url);
		try {
			postRequest.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String responseString = null;
		try {
			HttpResponse response = httpclient.execute(postRequest);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// Caught by the IOException handler below, leaving responseString null.
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}

		httpclient.close();
		return responseString;
	}

	@Override
	public void onDestroy() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// cancel(true) interrupts a request in progress; a cancelled task does not call
		// onPostExecute, so no toast or dialog call follows destruction.
		registerTask.cancel(true);
		super.onDestroy();
	}

}
