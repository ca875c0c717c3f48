/*
 * Receiver for app install and removal broadcasts. On an install it matches the new package
 * against stored ElementOptions by their red_url and, if one matches, reports that offer's payout
 * with the device advertising ID to a postback endpoint. The lookup runs on a separate thread
 * because it reads from Callback, and FeedBack then makes the network call on an AsyncTask.
 * Removal broadcasts also start the thread, but nothing further happens for them.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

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

public class apee extends BroadcastReceiver {

	private String getPackageName(Intent intent) {
		// Package broadcasts carry a data URI such as package:com.example.app, so the
		// scheme-specific part is the package name.
		return intent.getData().getEncodedSchemeSpecificPart();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// install or uninstall
		if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())
				|| "android.intent.action.PACKAGE_REMOVED".equals(intent
						.getAction())) {

			// Moves the work out of onReceive, which runs on the main thread.
			new PackageChangedActionThread(context, intent).start();

		}
	}

	private class PackageChangedActionThread extends Thread {
		private Context mContext;
		private Intent mIntent;

		public PackageChangedActionThread(Context context, Intent intent) {
			mContext = context;
			mIntent = intent;
		}

		@Override
		public void run() {
			super.run();
			String packageName = getPackageName(mIntent);
			// install
			if ("android.intent.action.PACKAGE_ADDED".equals(mIntent
					.getAction())) {

				Callback databaseHandler = new Callback(mContext);
				ArrayList<ElementOptions> all_offers = databaseHandler
						.getAllElements();
				ElementOptions appContent = null;
				// The loop does not stop at the first hit, so when several red_url values contain
				// the package name the last one wins; contains is a substring test, so "com.a"
				// also matches a red_url holding "com.ab".
				for (ElementOptions checker : all_offers) {
					if (checker.red_url.contains(packageName)) {
						appContent = checker;
					}
				}
				if (appContent != null) {
					try {
						// An exception thrown while starting the task is printed and dropped, so
						// the thread ends quietly.
						new FeedBack(mContext, appContent).execute();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}

		}
	}

	
	class FeedBack extends AsyncTask<Void, Void, Boolean> {
		Context context;
		ElementOptions ele;

		public FeedBack(Context context, ElementOptions appContent) {
			this.context = context;
			ele = appContent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Boolean doInBackground(Void... params) {
			try {
				// The query string carries this app's own package name, not the installed one,
				// plus the offer's payout and the advertising ID; an empty form body is posted.
				makeHttpRequest("https://api.example/hasoffer_post.php?"
						+ "package="
						+ context.getApplicationContext().getPackageName()
						+ "&payout=" + ele.payout + "&s=" + getAdsID(context),
						new ArrayList<NameValuePair>());
			} catch (Exception e) {
				// Any exception, including one from getAdsID, gives false; network errors do not
				// land here, because makeHttpRequest returns null instead of throwing, so those
				// still give true.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean value) {
			// The result is not used; nothing follows the report.
			super.onPostExecute(value);
		}
	}

	private String getAdsID(Context context)
			throws GooglePlayServicesAvailabilityException {

		AdvertisingIdClient.Info adInfo = null;
		try {
			// getAdvertisingIdInfo blocks, so this is only called from doInBackground.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

		} catch (IOException | GooglePlayServicesNotAvailableException exception) {

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {

			e.printStackTrace();
		}

		return adInfo.getId();

	}
	/**
	 * Same form-POST helper as in SignUp: returns the body on HTTP 200 and null on any other
	 * status or on a network error, closing the client each time.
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
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}

		httpclient.close();
		return responseString;
	}

}
