/*
 * Wakes on a daily alarm and hands the work to NotificationTrayAlertService. Its static fields
 * hold the notification stats that the service reports and updates; ReadNotificationStats loads
 * them from the "NotificationStats" prefs, and the service writes them back there. When push
 * notifications are enabled, onReceive takes a wake lock and starts the service, which releases
 * the lock when it finishes.
 */
package com.calvolin.android_wiki2_library.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Calendar;

public class NotificationTrayAlertBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * A value of -99 in the last id and last time means no notification has been shown yet,
	 * matching the defaults used when the prefs are empty.
	 */
	static public int mNumNotificationsShown = 0;
	static public int mLastNotificationIdShown = -99;
	static public long mLastNotificationShownTime = -99;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		    // Make sure the necessary static variables are initialized
		    wikiApplication.Initialize(context.getApplicationContext(), false);
		    wikiApplication.ReadManualPrefs(context.getApplicationContext());
    	    wikiApplication.ReadAutomatedPrefs(context.getApplicationContext());
    	    
    	    ReadNotificationStats(context.getApplicationContext());
    	    
	    	if (wikiApplication.mPushNotifications)
	    	{
	    	    // The lock is held across the hand-off so the device cannot sleep before the
	    	    // service has fetched and shown the notification.
	    	    AlarmAlertWakeLock.acquire(context);
	
	    	    wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertBroadcastReceiver.onReceive", wikiApplication.mPackageName, wikiApplication.mSiteId);
	            Intent intentforAlert = new Intent(context, NotificationTrayAlertService.class);
	            context.startService(intentforAlert);
	    	}
	}
	
	public static void ReadNotificationStats(Context context)
	{
  	    SharedPreferences sp = context.getSharedPreferences("NotificationStats", Context.MODE_PRIVATE);
  	    mNumNotificationsShown = sp.getInt("mNumNotificationsShown", 0);
  	    mLastNotificationIdShown = sp.getInt("mLastNotificationIdShown", -99);
  	    mLastNotificationShownTime = sp.getLong("mLastNotificationShownTime", -99);
	}

	public static void SetRecurringNotificationCheckAlarm(Context context)
	{			
		// Only check if notifications are enabled
    	if (wikiApplication.mPushNotifications)
    	{
		    wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm", wikiApplication.mPackageName, wikiApplication.mSiteId);
		    ReadNotificationStats(context);
		
	 	    int HOUR_TO_FIRE = 11;  // start from 11am local time
	 	    // The current time modulo 5 is 0 to 4, so the target hour falls between 11 and 15.
	 	    HOUR_TO_FIRE += ((System.currentTimeMillis() % 5));   // fuzz out by 0-4 more hours so not everyone shows notifications at the same local time

	 	    int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); 
	 	    int numHoursUntilNoonish = HOUR_TO_FIRE - currentHour; 
	 	    // Example: target hour 13 at hour 16 gives -3, and adding 24 gives 21 hours. The
	 	    // offset counts whole hours from now, so at 16:40 the first alarm comes at 13:40 the
	 	    // next day, and at hour 13 itself it fires at once.
	 	    if (numHoursUntilNoonish < 0)
	 	    {
	 	    	numHoursUntilNoonish += 24;
	 	    }
	 	    
	 	    long wallTimeInMSToFireFirstOne = System.currentTimeMillis() + numHoursUntilNoonish * 3600L * 1000L; // X hours in ms
	        Intent intentforAlert = new Intent(context, NotificationTrayAlertBroadcastReceiver.class);

	        int requestCode = 0;
		    // The same context, request code 0 and an equal intent give the same PendingIntent
		    // each time, so the cancel below removes an alarm set by an earlier call.
		    PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intentforAlert, 0);
		
		    // cancel the previous alarm since we are about to create a new one
		    AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    mAlarmManager.cancel(pi);		
 
		    // 24 hours is 86,400,000 ms, and RTC_WAKEUP wakes the device at each wall-clock
		    // firing.
		    long INTERVAL = 24 * 3600L * 1000L;
		    mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, wallTimeInMSToFireFirstOne, INTERVAL, pi);
    	}
	}

}
