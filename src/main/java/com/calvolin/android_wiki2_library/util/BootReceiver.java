/*
 * Runs at boot. It initializes the shared wikiApplication state, logs the event and starts the
 * Airpush and Leadbolt notification SDKs when their conditions hold. It then re-arms the daily
 * notification-check alarm, since alarms set with AlarmManager do not survive a reboot.
 */
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Leadbolt.AdController;
import com.airpush.android.Airpush;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	      wikiApplication.Initialize(context.getApplicationContext(), false);
	      wikiApplication.ReadManualPrefs(context.getApplicationContext());
	      wikiApplication.ReadAutomatedPrefs(context.getApplicationContext());
	    	
          if (wikiApplication.mGoogleAnalyticsTracker != null)
          {
             wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "BootReceiver.onReceive", wikiApplication.mPackageName, wikiApplication.mSiteId);
          }		

          // All four checks must pass. Because this branch needs an SDK level above 3 and the
          // Leadbolt branch below needs at least 7, a device at levels 4 to 6 gets only Airpush.
          if (wikiApplication.mFanApp && (wikiApplication.mSDKLevel > 3) && (Ads.shouldSeeAds()) && (wikiApplication.mPushNotifications) )
	      {
             // Android 1.6+: Kick Airpush
		     new Airpush((wikiApplication.mContext == null ? context.getApplicationContext() : wikiApplication.mContext), wikiApplication.mFanApp ? "AIRPUSH_APP_ID_FAN" : "AIRPUSH_APP_ID", "AIRPUSH_API_KEY", false,true,true);     
	    	  
	      }
	      
          // Both SDKs and the alarm get wikiApplication.mContext when it is set, and the
          // application context otherwise.
          if (wikiApplication.mFanApp && (wikiApplication.mSDKLevel >= 7) && (Ads.shouldSeeAds()) && (wikiApplication.mPushNotifications) )
	      {
              // Android 2.1+: Kick Leadbolt notifications
              AdController mycontroller = new AdController((wikiApplication.mContext == null ? context.getApplicationContext() : wikiApplication.mContext), "LEADBOLT_SECTION_ID");
              mycontroller.setAsynchTask(true);
              mycontroller.loadNotification();
	      }
          
          // Restart the NotificationTrayAlertBroadcastReceiver alarms after a reboot
          NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm(wikiApplication.mContext == null ? context.getApplicationContext() : wikiApplication.mContext);
	}
}
