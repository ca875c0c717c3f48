/*
 * Derives a fixed per-device string by hashing the secure setting ANDROID_ID, and returns the same
 * result on every call.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Ids {

	/** The hex MD5 digest of the device's ANDROID_ID, sent as "auth" beside the advertising id. */
	public static String getHash(Context context) {
		// String.valueOf turns a null setting into the text "null", so a missing id still gets
		// hashed and nothing throws.
		String id = String.valueOf(Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8))) {
				// %02x prints a byte as two digits even when it is negative: -1 gives ff and 10
				// gives 0a. The 16 digest bytes therefore make 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
