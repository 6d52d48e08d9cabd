package com.calvolin.android_wiki2_library;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class wikiApplication
{
	static public Context mContext = null;
	static public String mPackageName = null;
	static public String mAppVersion = null;
	static public int mSDKLevel = 0;
	static public int mCarrier = 0;
	static public int mSiteId = 0;
	static public boolean mFanApp = true;
	static public boolean mPushNotifications = true;
	static public String mMarketInstallReferrer = null;
	static public NotificationManager mNM = null;
	static public GoogleAnalyticsTracker mGoogleAnalyticsTracker = null;

	public static void Initialize(Context context, boolean bForce)
	{
		// Keep what an earlier call filled in, unless asked to fill it afresh
		if ((mContext != null) && !bForce)
			return;

		mContext = context;
		mPackageName = context.getPackageName();
		try
		{
			mAppVersion = context.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			mAppVersion = "";
		}
		mSDKLevel = Build.VERSION.SDK_INT;

		// The network operator's MCC+MNC, 0 when there is none
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
		try
		{
			mCarrier = Integer.parseInt(operator);
		}
		catch (NumberFormatException e)
		{
			mCarrier = 0;
		}

		// Each wiki app gives its own site id and whether it is a fan app
		mSiteId = context.getResources().getInteger(R.integer.site_id);
		mFanApp = context.getResources().getBoolean(R.bool.fan_app);

		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mGoogleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		mGoogleAnalyticsTracker.startNewSession("GOOGLE_ANALYTICS_ACCOUNT_ID", context);
	}

	// What the user sets
	public static void ReadManualPrefs(Context context)
	{
		mPushNotifications = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PushNotifications", true);
	}

	// What the app saved itself
	public static void ReadAutomatedPrefs(Context context)
	{
		mMarketInstallReferrer = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("referrer", null);
	}
}
