/*
 * Stand-in for Google Play services' advertising id (an ad service that can't be had here):
 * the id is a random UUID made once per install and kept in the app's own preferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	/** False stands for a device without Play services; only a test sets it. */
	public static boolean servicesAvailable = true;

	/**
	 * Unlike the library's, this never throws IllegalStateException when called on the main
	 * thread.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (!servicesAvailable) {
			throw new GooglePlayServicesNotAvailableException();
		}
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id);
	}

	/**
	 * Unlike the library's Info, this has no isLimitAdTrackingEnabled().
	 */
	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
