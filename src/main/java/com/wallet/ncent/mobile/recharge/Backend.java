/*
 * Turns a Play Store install-referrer broadcast into one background form POST to the backend.
 * onReceive checks that the intent's extras can be read, URL-decodes the referrer string and
 * splits it into key/value pairs. When a utm_medium value is present, an AsyncTask reads the
 * advertising id through getAdsID off the main thread and sends it with that medium through
 * makeHttpRequest. The share link built in Element.shareApp carries the stored google_key as its
 * utm_medium, so that key is the value reported here after an install from the link.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class Backend extends BroadcastReceiver {
	
	public static final String[] PARAM = new String[] {"utm_source","utm_medium","utm_term","utm_content","utm_campaign"};
	/**
	 * Created anew on each matching broadcast; an AsyncTask instance can be executed only once.
	 */
	AsyncTask<String,Void, Void> backEnd;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// Asking the bundle about any key makes it unpack its contents, so a malformed extras
		// bundle fails inside this try and the receiver returns quietly.
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				extras.containsKey(null);
			}
		} catch (Exception ex) {
			return;
		}
		
		String referrer=null;
		Map<String, String> referralParams;
		referralParams = new HashMap<String, String>();
		
		// Only the install-referrer action is handled; every other action leaves the method
		// without doing anything.
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			referrer = intent.getStringExtra("referrer");
			if (referrer == null || referrer.length() == 0) return;
			try {
				// The referrer arrives percent-encoded, for example
				// "utm_source%3Dandroidapp%26utm_medium%3Dabc", which decodes to
				// "utm_source=androidapp&utm_medium=abc".
				referrer = URLDecoder.decode(referrer, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
			
			// Pairs missing a value are skipped: "utm_medium=" splits into one piece because Java
			// drops trailing empty strings. For "k=a=b" only "a" is kept. A repeated key keeps its
			// last value.
			String[] split = referrer.split("&");
			for (int i = 0; i < split.length; i++) {
				String[] pairs = split[i].split("=");
				if (pairs.length > 1) referralParams.put(pairs[0], pairs[1]);
			}
			// Reports the advertising id together with the referring utm_medium
			backEnd = new AsyncTask<String, Void, Void>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(String... medium) {
					// "default" is what is sent when no advertising id can be read.
					String adId="default";
					try {
						adId = getAdsID(context);
					} catch (GooglePlayServicesAvailabilityException e) {
						e.printStackTrace();
					}

					//Collect POST DATA//
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("u_setter", adId));
					// medium[0] is the utm_medium string passed to execute below.
					nameValuePairs.add(new BasicNameValuePair("u_getter", medium[0]));
					makeHttpRequest("https://backend.example/FreeFund/settergetter.php", nameValuePairs);
					return null;
				}
			};

			// Without a utm_medium pair no request is made.
			if (referralParams.get("utm_medium") != null) {
				backEnd.execute(referralParams.get("utm_medium"));
			}
		}
	}

	/**
	 * Reading the advertising id blocks and must not run on the main thread, so it is called only
	 * from doInBackground. Every failure of the lookup is caught here and leads to "default".
	 */
	private String getAdsID(Context context) throws GooglePlayServicesAvailabilityException {
		AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (IOException | GooglePlayServicesNotAvailableException e) {
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			}
			return adInfo != null ? adInfo.getId() : "default";
	}

	/**
	 * Posts the pairs as a URL-encoded form and returns the response body as a string. It returns
	 * null on a non-200 status or on any I/O or protocol error. The caller ignores the result.
	 */
	private String makeHttpRequest(String url, List<NameValuePair> postData) {
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
		HttpPost postRequest = new HttpPost(url);
		try {
			// If encoding fails, the request is still sent, but without a body.
			postRequest.setEntity(new UrlEncodedFormEntity(postData));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String response = null;
		try {
			HttpResponse httpResponse = httpclient.execute(postRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			// On a non-200 status the content stream is closed so the connection is released. The
			// IOException thrown next is caught below, and response stays null.
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				httpResponse.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
			ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(responseBuffer);
			responseBuffer.close();
			response = responseBuffer.toString();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// The client is closed on every path, because each call creates its own AndroidHttpClient.
		httpclient.close();
		return response;
	}
}
