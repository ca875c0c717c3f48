/*
 * Shows a spinning loader while it gets an advertising id, posts that id to the server and
 * switches to the sign-up or element screen. The id is cached in shared preferences under
 * `google_key`. Only the first launch runs `googleKeyTask` to fetch and store it; later launches
 * go straight to `makeRequest`. `makeRequest` sends the id through `makeHttpRequest` and saves the
 * reply's registration flag, wallet credit and value into the same preferences. It refills
 * `databaseHandler` with elements and transactions, then picks the next fragment. `onDestroy`
 * cancels both tasks so no callback runs after the fragment is gone.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherFragment extends Fragment
{

	/**
	 * Stays null when a cached id already exists; `onDestroy` null-checks both task fields for
	 * that reason.
	 */
	AsyncTask<Void, Void, String> googleKeyTask;
	AsyncTask<Void, Void, String> makeRequestTask;
	ImageView loadView;
	/**
	 * Created in `onViewCreated` before any task starts, because `makeRequest` calls it from
	 * `onPreExecute` onward.
	 */
	Callback databaseHandler;

	public LauncherFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.launcher_fragment, container, false);
	}

	/**
	 * Counts as online only when an active network exists and is both available and connected.
	 * Otherwise it shows a toast and returns false. Callers then stop, so the loader keeps
	 * spinning until the app is relaunched.
	 */
	public boolean checkInternet(Context ctx)
	{
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected())
		{
			connected = true;
		} else
		{
			Toast.makeText(ctx,
					"Internet connection Error.! Connect internet and relaunch application",
					Toast.LENGTH_SHORT).show();
		}

		return connected;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		databaseHandler = new Callback(getActivity());
		loadView = (ImageView) view.findViewById(R.id.loadview);
		// Any stored non-null string skips the lookup, including the empty id that `getAdsID`
		// returns when no advertising id is available.
		if (getActivity()
				.getSharedPreferences(MainActivity.my_pref_name,
						Context.MODE_PRIVATE)
				.getString(MainActivity.google_key, null) != null)
		{
			if (checkInternet(getActivity()))
			{
				makeRequest(getActivity()
						.getSharedPreferences(MainActivity.my_pref_name,
								Context.MODE_PRIVATE)
						.getString(MainActivity.google_key, null));
			}

		} else
		{
			// The advertising id lookup blocks, so it runs in `doInBackground`; `onPostExecute`
			// then continues on the UI thread.
			googleKeyTask = new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					String id = "";
					try
					{
						id = getAdsID();
					} catch (GooglePlayServicesAvailabilityException e)
					{
						e.printStackTrace();
					}
					return id;
				}

				@Override
				protected void onPostExecute(String result)
				{
					super.onPostExecute(result);
					// Stored before the request, so the next launch takes the cached branch even
					// if this request fails.
					getActivity()
							.getSharedPreferences(MainActivity.my_pref_name,
									Context.MODE_PRIVATE)
							.edit()
							.putString(MainActivity.google_key, result)
							.commit();
					if (checkInternet(getActivity()))
					{
						makeRequest(result);
					}
				}

			};
			googleKeyTask.execute((Void[]) null);
		}
	}

	private void makeRequest(final String id)
	{
		makeRequestTask = new AsyncTask<Void, Void, String>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				// Runs on the UI thread before the request is sent, so the clear happens even when
				// the request later fails.
				databaseHandler.clear();
			}

			@Override
			protected String doInBackground(Void... params)
			{
				List<NameValuePair> reqParam = new ArrayList<NameValuePair>();
				reqParam.add(new BasicNameValuePair("ad_id", id));
				reqParam.add(new BasicNameValuePair("auth", Ids
						.getHash(getActivity())));
				try
				{
					// `null` here means a non-200 status or an I/O error inside `makeHttpRequest`.
					String response = makeHttpRequest(
							"https://api.example/FreeFund/bridge.php", reqParam);
					if (response == null)
					{
						return "no answer from the server";
					}
					// The reply must be an object holding `FreeFundV1`. A missing key or wrong
					// type throws `JSONException` and ends in the "unreadable answer" result.
					// Preferences written before that point keep their new values.
					JSONObject freeFundObj = new JSONObject(response)
							.getJSONObject("FreeFundV1");

					putString(freeFundObj.getString("Registered"),
							MainActivity.is_user_registered);
					putFloat(
							(float) freeFundObj.getDouble("WalletCredit"),
							MainActivity.wallet_credit);
					// `Value` arrives as a JSON string and is parsed to a float before it is
					// stored.
					putFloat(
							Float.parseFloat(freeFundObj.getString("Value")),
							MainActivity.value);

					JSONArray allOffer = freeFundObj.getJSONArray("Elements");
					for (int i = 0; i < allOffer.length(); i++)
					{
						JSONObject offerItem = allOffer.getJSONObject(i);
						ElementOptions elementOptions = new ElementOptions();
						elementOptions.name = offerItem
								.getString("element_name");
						elementOptions.allow = offerItem.getString("allow");
						elementOptions.des = offerItem.getString("description");
						elementOptions.payout = offerItem.getString("payout");
						elementOptions.red_url = offerItem
								.getString("red_url");
						elementOptions.ic_url = offerItem
								.getString("icon_url");
						elementOptions.hasoffer = offerItem
								.getString("has_offer");
						databaseHandler.addElement(elementOptions);

					}
					JSONArray allTransaction = freeFundObj
							.getJSONArray("History");
					// History is cleared only after every element was read. A failure inside the
					// `Elements` loop therefore leaves the old transactions in place.
					databaseHandler.clearTransaction();
					for (int i = 0; i < allTransaction.length(); i++)
					{
						JSONObject transItem = allTransaction.getJSONObject(i);
						TransactionItem transOption = new TransactionItem();
						transOption.number = transItem
								.getString("mobile_number");
						transOption.operator = transItem.getString("operator");
						transOption.amount = transItem.getString("amount");
						transOption.status = transItem.getString("status");
						databaseHandler.addTransaction(transOption);
					}
					// Null signals success; any non-null string marks a failure, and only its
					// non-null-ness is used afterwards.
					return null;
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				return "unreadable answer from the server";
			}

			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				// The returned message itself is not shown; every failure gets the same toast.
				if (result != null)
				{
					Toast.makeText(getActivity(),
							"Sending failed.Please try again later",
							Toast.LENGTH_SHORT).show();
				} else
				{
					// A missing flag counts as "NO". Any other value, compared case-insensitively,
					// leads to `Element`.
					if (getActivity()
							.getSharedPreferences(MainActivity.my_pref_name,
									Context.MODE_PRIVATE)
							.getString(MainActivity.is_user_registered, "NO")
							.equalsIgnoreCase("NO"))
					{
						// `commitAllowingStateLoss` avoids the exception `commit()` throws if the
						// activity has already saved its state when the task finishes.
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, new SignUp(),
										SignUp.class.getName()).commitAllowingStateLoss();
					} else
					{
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, new Element(),
										Element.class.getName()).commitAllowingStateLoss();
					}
				}
			}

		};
		makeRequestTask.execute((Void[]) null);
	}

	// google ads id
	private String getAdsID() throws GooglePlayServicesAvailabilityException
	{
		AdvertisingIdClient.Info adInfo = null;
		try
		{
			// Blocking call, reached only from `googleKeyTask`'s background thread. Every caught
			// failure leaves `adInfo` null.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
		} catch (IOException | GooglePlayServicesNotAvailableException e)
		{
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e)
		{
			e.printStackTrace();
		}
		// no advertising id available: fall back to an empty id
		return adInfo != null ? adInfo.getId() : "";
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Pivots on the view's centre (0.5 of its width and height) and turns 360° every 2000 ms
		// at constant speed. It repeats until `onPause` clears it.
		RotateAnimation anim = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(2000);
		loadView.setAnimation(anim);

		loadView.startAnimation(anim);
	}

	@Override
	public void onPause()
	{
		// Cleared here and rebuilt in `onResume`, so each visible period starts a fresh animation.
		loadView.clearAnimation();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{

		// A task cancelled with `cancel(true)` gets `onCancelled` instead of `onPostExecute`, so
		// no toast or fragment swap runs against a destroyed fragment.
		if (googleKeyTask != null) googleKeyTask.cancel(true);
		if (makeRequestTask != null) makeRequestTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Posts the pairs as a form-encoded body and returns the body only for HTTP 200. Any other
	 * status is turned into an `IOException` that is caught just below, so the caller receives
	 * null. The client is closed before returning.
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
				// Decodes the bytes with the platform default charset.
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

	/**
	 * Uses a synchronous `commit()`. `makeRequest` calls these helpers from `doInBackground`, so
	 * the disk write stays off the UI thread.
	 */
	public void putString(String value, String key)
	{
		getActivity()
				.getSharedPreferences(MainActivity.my_pref_name,
						Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public void putBoolean(boolean value, String key)
	{
		getActivity()
				.getSharedPreferences(MainActivity.my_pref_name,
						Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).commit();
	}

	public void putFloat(float value, String key)
	{
		getActivity()
				.getSharedPreferences(MainActivity.my_pref_name,
						Context.MODE_PRIVATE).edit()
				.putFloat(key, value).commit();
	}

}
