/*
 * Hosts the fragment container, sets up the image loader with default settings and shows
 * `LauncherFragment` on a fresh start. Its constants name the preference file and keys that all
 * fragments read and write.
 */
package com.wallet.ncent.mobile.recharge;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainActivity extends FragmentActivity
{
	/**
	 * Preference file name and keys shared by every fragment; changing one breaks reads of values
	 * already stored.
	 */
	public static final String my_pref_name = "free_fund_pref";
	public static final String google_key = "google_key";
	public static final String is_user_registered = "is_user_registered";
	public static final String callback = "callback";
	public static final String wallet_credit = "wallet_credit";
	public static final String value = "value";

	com.wallet.ncent.mobile.recharge.Callback databaseHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(getApplicationContext()));
		databaseHandler = new com.wallet.ncent.mobile.recharge.Callback(this);
		// After recreation the fragment manager restores existing fragments, so adding again would
		// stack a second launcher.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, new LauncherFragment(),
							LauncherFragment.class.getName()).commit();
		}
	}
}
