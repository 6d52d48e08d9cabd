/*
 * Fetches one tray notification from a server and shows it. onStart reloads the shared state and
 * then either stops at once, when push notifications are off, or sends an HTTP request built from
 * the stats in NotificationTrayAlertBroadcastReceiver, with this service as the listener.
 * HTTPRequestThread then calls onHTTPRequestDone, which parses the binary reply, shows the
 * notification only if every field is valid, saves the updated stats and stops the service. Both
 * ways out release the wake lock that the receiver took before starting the service.
 */
package com.calvolin.android_wiki2_library.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.util.Hashtable;

public class NotificationTrayAlertService extends Service implements HTTPResultListener
{
	/**
	 * Passed as the last argument of MakeHTTPCall; onHTTPRequestDone does not read it back.
	 */
	private static final long HTTP_RESPONSE_NOTIFICATION_TRAY_ALERT = 1L;
	
	class ParameterSet
	{
	}
		
	/**
	 * onTransact only defers to the default Binder, so a bound client gets no calls of its own.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
		        int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
			
	private static Hashtable<Long, ParameterSet> mParameterSets = new Hashtable<Long, ParameterSet>();

	@Override
	public void onStart(Intent intent, int startId)
	{
		  super.onStart(intent, startId);

		  wikiApplication.Initialize(getApplication(), false);
		  wikiApplication.ReadManualPrefs(getApplication());
 		  wikiApplication.ReadAutomatedPrefs(getApplication());
 		  // The query string is built from these static fields, so they are refreshed first. With
 		  // nothing shown yet, the query carries nt_num=0&nt_lastid=-99&nt_lasttime=-99.
 		  NotificationTrayAlertBroadcastReceiver.ReadNotificationStats(getApplication());
 		  			    
	      // Exit if push notifications are disabled
	      if (!wikiApplication.mPushNotifications)
	      {
		        // Release the WakeLock
		        AlarmAlertWakeLock.release();

		        // No request is made on this path, so no callback will arrive; the service ends
		        // here.
		        stopSelf();
	       }
	      else
	      {
	    	  // Bookkeeping
	    	  wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertService.onStart", wikiApplication.mPackageName, wikiApplication.mSiteId);
  		 	  
  		 	  // Build the query parameters from the notification stats
  		 	  String httpVars = "Command=Wiki2_GetNotificationTrayAlert&nt_num=" + NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown + "&nt_lastid=" +  NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown + "&nt_lasttime=" + NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime;
	  		  // Make the HTTP call at its convenience
	  		  HTTPRequestThread.MakeHTTPCall(this, null, "http://wm2.notifications.example/es/s/Ctrl?", httpVars, null, true, false, 60*1000, HTTP_RESPONSE_NOTIFICATION_TRAY_ALERT);
	      }
	}
	
	@Override
	public void onDestroy()
	{
		  super.onDestroy();
	}
	
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int totalBytes)
	{
	}
	
	/**
	 * The icon id picks one of 32 drawables for values 0 to 31, and any other value keeps the app
	 * icon. The notification id is also the PendingIntent request code, so notifications with
	 * different ids keep separate intents, and tapping one opens its URL with ACTION_VIEW.
	 */
	private void showNotification(int nNotificationId, int nIconId, String strTickerText, String strPanelMessage, String strUrlToOpen) 
	{
			long nowTime = System.currentTimeMillis();
	        
	        int nIconResourceId = R.drawable.icon;
	        switch (nIconId)
	        {
      	      case 0:
      		    nIconResourceId = R.drawable.checkmark_48x48;
      		    break;
      	      case 1:
      		    nIconResourceId = R.drawable.download_icon_48x48;
      		    break;
      	      case 2:
      		    nIconResourceId = R.drawable.android_market_48x48;
      		    break;
      	      case 3:
        		nIconResourceId = R.drawable.android_48x48;
      		    break;
      	      case 4:
        		nIconResourceId = R.drawable.star_green_48x48;
      		    break;
      	      case 5:
          		nIconResourceId = R.drawable.star_blue_48x48;
        		    break;
      	      case 6:
            	nIconResourceId = R.drawable.star_purple_48x48;
          		    break;
      	      case 7:
            	nIconResourceId = R.drawable.star_red_48x48;
          		    break;
      	      case 8:
                nIconResourceId = R.drawable.star_yellow_48x48;
          		    break;
      	      case 9:
          		nIconResourceId = R.drawable.jewel_red_48x48;
        		    break;
      	      case 10:
            	nIconResourceId = R.drawable.jewel_green_48x48;
            	 break;
      	      case 11:
                nIconResourceId = R.drawable.candy_48x48;
           		    break;
      	      case 12:
            	nIconResourceId = R.drawable.heart_red_48x48;
              	break;
      	      case 13:
                nIconResourceId = R.drawable.heart_blue_48x48;
           		    break;
      	      case 14:
            	nIconResourceId = R.drawable.button_green_48x48;
            	break;
      	      case 15:
                nIconResourceId = R.drawable.smiley_48x48;
           		 break;
      	      case 16:
            	nIconResourceId = R.drawable.checkmark_modern_48x48;
            	break;
      	      case 17:
                nIconResourceId = R.drawable.video_blue_48x48;
          		 break;
      	      case 18:
            	nIconResourceId = R.drawable.eightball_48x48;
            	break;
      	      case 19:
                nIconResourceId = R.drawable.gamepad_48x48;
          		 break;
      	      case 20:
            	nIconResourceId = R.drawable.basketball_48x48;
        		 break;
      	      case 21:
            	 nIconResourceId = R.drawable.question_mark_green_48x48;
                    break;
        	  case 22:
        	     nIconResourceId = R.drawable.money_bag_48x48;
          		break;
        	  case 23:
          	     nIconResourceId = R.drawable.offer1_48x48;
        		 break;
        	  case 24:
          	     nIconResourceId = R.drawable.offer2_48x48;
        		break;
        	  case 25:
          	     nIconResourceId = R.drawable.offer3_48x48;
        		break;
        	  case 26:
            	 nIconResourceId = R.drawable.fruit_48x48;
                  break;
        	  case 27:
            	 nIconResourceId = R.drawable.chat_bubble_48x48;
          		 break;
        	  case 28:
          	     nIconResourceId = R.drawable.playing_cards_48x48;
        		 break;
        	  case 29:
          		 nIconResourceId = R.drawable.trophy_48x48;
        		 break;
        	  case 30:
          		 nIconResourceId = R.drawable.gift_48x48;
        		 break;
        	  case 31:
          		 nIconResourceId = R.drawable.gift2_48x48;
        		 break;
	        }
	        	      
	        
	        Notification notification = new Notification(nIconResourceId, strTickerText, nowTime);
	        // Auto-cancel removes the notification from the tray once it is tapped.
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        Intent theIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrlToOpen));
	        PendingIntent contentIntent = PendingIntent.getActivity(this, nNotificationId, theIntent, 0);
	        
	        notification.setLatestEventInfo(this, strTickerText, strPanelMessage, contentIntent);
	        // Assigning defaults does not touch flags, so auto-cancel stays set, and the
	        // notification uses the default sound and lights.
	        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
	        
            wikiApplication.mNM.notify(nNotificationId, notification);
    }
	
	/**
	 * The reply is read with DataInputStream: one status byte; when that is 0, an int notification
	 * id; when the id is not negative, an int icon id followed by three modified UTF-8 strings for
	 * the ticker text, panel message and URL. Any other status, a negative id or a state other
	 * than STATE_DONE leaves the sentinels in place, so nothing is shown.
	 */
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		byte nStatus = 0;

		DataInputStream dis = hrt.getReturnedData();
		int running_state = hrt.getRunningState();

		// No data counts as a failed request
		if (dis == null)
			running_state = HTTPRequestThread.STATE_FAILED;
 			
		// The value -98 and the null strings are sentinels that fail the check before
		// showNotification.
		int nNotificationId = -98;
		int nIconId = -98;
		String strTickerText = null;
		String strPanelMessage = null;
		String strUrlToOpen = null;
		
		try
		{
			switch (running_state)
			{
			case HTTPRequestThread.STATE_DONE:
	        	nStatus = dis.readByte();
	        	if (nStatus == 0)
	        	{
	        	    nNotificationId = dis.readInt();
	        		if (nNotificationId >= 0)
	        		{
	        	       nIconId = dis.readInt();
	        		   strTickerText = dis.readUTF();
	        		   strPanelMessage = dis.readUTF();
	        		   strUrlToOpen = dis.readUTF();
	        		}
	        	}
				break;	
			}
		}
		catch (Exception e)
		{
            // A truncated reply makes a read throw EOFException. Fields read before the failure
            // keep their values, but the later ones stay null, so the check below still rejects
            // the reply.
            wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error", "NotificationTrayAlertService.onHTTPRequestDone", e.toString(), nNotificationId);
		}
			
        // Icon ids above 31 pass this check and are shown with the default icon.
        if ((nNotificationId >= 0) && (nIconId >= 0) && (strTickerText != null) && (strPanelMessage != null) && (strUrlToOpen != null) )
        {
        	showNotification(nNotificationId, nIconId, strTickerText, strPanelMessage, strUrlToOpen);
			
			// Record that this notification was shown
			NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown++;
			NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown = nNotificationId;
			NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime = System.currentTimeMillis();			
			
			// These are the same prefs file and keys that ReadNotificationStats reads, so the next
			// request reports this notification; commit writes them synchronously.
			SharedPreferences sp = getSharedPreferences("NotificationStats", MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			spe.putInt("mNumNotificationsShown", NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown);
			spe.putInt("mLastNotificationIdShown", NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown);
			spe.putLong("mLastNotificationShownTime", NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime);
            spe.commit();
            
            wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertService.showNotification", strPanelMessage, nNotificationId);            
        }
			
		// Release the WakeLock
        AlarmAlertWakeLock.release();

		// This runs on every outcome of the request, so each started service ends after one reply.
		stopSelf();
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String strStatusMessage)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

}
