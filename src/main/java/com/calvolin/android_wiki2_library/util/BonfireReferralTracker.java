/*
 * Handles the install referral broadcast. It initializes the shared wikiApplication state and
 * turns the "referrer" extra into a decoded string that carries utm_source whenever it is
 * non-empty. It then passes the broadcast on to the Tapjoy, MdotmReceiver and Google Analytics
 * receivers, and only the Google Analytics receiver gets the rewritten referrer. Before it
 * overwrites the stored referrer, it uses the "Prefs" file to decide whether this is a new
 * install, then logs events named after that choice and dispatches them at once.
 */
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.tapjoy.TapjoyReferralTracker;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.net.URLDecoder;
import java.util.Date;

public class BonfireReferralTracker extends BroadcastReceiver
{
	 @Override
	public void onReceive(Context context, Intent intent)
	{
		 // Make sure the necessary static variables are initialized
		 wikiApplication.Initialize(context.getApplicationContext(), false);
		 wikiApplication.ReadManualPrefs(context.getApplicationContext());
		 wikiApplication.ReadAutomatedPrefs(context.getApplicationContext());
		 
		 if (wikiApplication.mGoogleAnalyticsTracker != null)
		 {
			 wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "BonfireReferralTracker.onReceive", wikiApplication.mPackageName, wikiApplication.mSiteId);
		 }		
		 
		 // Try to set the referral as utm_source=Other&utm_medium=Unknown&utm_campaign= if necessary
		 String origReferrer = intent.getStringExtra("referrer");
		 // A missing extra becomes the empty string, so the contains and length calls below never
		 // see null.
		 if (origReferrer == null)
			 origReferrer = "";
		 String fixedReferrer = origReferrer;
		 try
		 {
			 // The one-argument decode turns %XX sequences and plus signs into characters, so an
			 // encoded "utm_source%3DX" is found by the check below.
			 fixedReferrer = URLDecoder.decode(origReferrer);
		 }
		 catch (IllegalArgumentException e)
		 {
			 // Keep the referrer as it came when its percent-encoding is malformed
		 }
		 // Example: a raw referrer "abc" becomes
		 // "utm_source=Other&utm_medium=Unknown&utm_campaign=abc". An empty referrer stays empty,
		 // and one that already names utm_source is kept as decoded.
		 if (!fixedReferrer.contains("utm_source") && fixedReferrer.length() > 0)
		 {
			 fixedReferrer = "utm_source=Other&utm_medium=Unknown&utm_campaign=" + fixedReferrer;
		 }
		 
		// Copy the intent with the fixed referrer for Google Analytics
		 Intent fixedIntent = intent.cloneFilter();
		 // cloneFilter copies only the action, data, type, component and categories, not extras,
		 // so the referrer has to be put back; no other extra of the original reaches Google
		 // Analytics.
		 fixedIntent.putExtra("referrer", fixedReferrer);		
		 
		 TapjoyReferralTracker tapjoyReferralTracker = new TapjoyReferralTracker();
		 tapjoyReferralTracker.onReceive(context, intent);    
		 
		 MdotmReceiver mMdotmReceiver = new MdotmReceiver();
		 mMdotmReceiver.onReceive(context, intent);    
		 
		 AnalyticsReceiver mGoogleAnalyticsReceiver = new AnalyticsReceiver();
		 try
		 {
			 // Any exception from the Google Analytics receiver is caught, so the referrer is
			 // still saved and the events below still run.
			 mGoogleAnalyticsReceiver.onReceive(context, fixedIntent);
		 }
		 catch (Exception e)
		 {
			 wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error", "BonfireReferralTracker.onReceive.GA - " + e.toString(), intent.toURI(), wikiApplication.mCarrier);
		 }
		 
	     // Check to see if this is a new install
		 SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	     boolean previouslyInstalled = true;
	     boolean mAgreed = sp.getBoolean("EULA_Agreed", false);
	     // This counts as a new install only when there is no saved referrer and the EULA was
	     // never agreed. A saved empty referrer still counts as present, since it is not null.
	     if ((sp.getString("referrer", null) == null) && (!mAgreed))
	    	 previouslyInstalled = false;
	     
	     // Save the referral
	     SharedPreferences.Editor spe = sp.edit();
	     // This must come after the check above, which reads the value it replaces.
	     spe.putString("referrer", fixedReferrer);
	     spe.commit();
	      
	     // Update any in-memory references to the market referrer
	     wikiApplication.mMarketInstallReferrer = fixedReferrer;
	     
		 String eventName = "Update Install";
		 if (!previouslyInstalled)
			 eventName = "New Install";
		 
		 if (wikiApplication.mGoogleAnalyticsTracker != null)
		 {
		       // The event names depend on whether the saved referrer is empty, and each event is
		       // sent twice: once plain and once with the site id appended to its name.
		       if (fixedReferrer.length() > 0)
		       {
		    	   wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with referrer saved", intent.toURI(), wikiApplication.mCarrier);
		    	   wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with referrer saved - SiteId " + wikiApplication.mSiteId, intent.toURI(), wikiApplication.mCarrier);
		       }
		       else
		       {
		    	   wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with blank referrer saved", intent.toURI(), wikiApplication.mCarrier);
		    	   wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with blank referrer saved - SiteId " + wikiApplication.mSiteId, intent.toURI(), wikiApplication.mCarrier);		    	   
		       }
		       
			   wikiApplication.mGoogleAnalyticsTracker.trackEvent("Misc", "Install Date Time ", new Date().toString() + " v" + wikiApplication.mAppVersion, wikiApplication.mCarrier);
		}
	     
        if (wikiApplication.mGoogleAnalyticsTracker != null)
        {
		     // Manually dispatch so the referral gets sent as soon as possible
	        wikiApplication.mGoogleAnalyticsTracker.dispatch();
        }
	}
}
