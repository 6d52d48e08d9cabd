/*
 * Plays Android's side under Robolectric and prints results, asserting nothing. It broadcasts an
 * install referral taken from the referrer system property (empty when unset) and then a boot. It
 * reads back the saved referrer and the alarm the boot scheduled, then fires that alarm twice and
 * runs the service each firing started. At the end it prints the posted notifications, the
 * NotificationStats prefs and the log lines the ad and analytics stubs wrote.
 */
package com.calvolin.android_wiki2_library;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvolin.android_wiki2_library.util.NotificationTrayAlertService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.Date;

// Does Android's part: the store's referral, a boot, then the daily alarm firing twice; prints what the library did.
// Run as the README says: mvn test -Dtest=Example -Dreferrer=... with the notification server's stand-in behind the proxy setting.
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void Run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", System.getProperty("referrer", "")));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the queued broadcasts on the main looper so both receivers have finished before the
		// preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Referrer saved: " + app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("referrer", null));

		// Null when the boot scheduled no alarm, in which case the next line throws.
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// A daily interval prints as 86400000 / 3600000 = 24 hours.
		System.out.println("Alarm: first at " + new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs() / AlarmManager.INTERVAL_HOUR + " hours");

		for (int firing = 1; firing <= 2; firing++)
		{
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records the receiver's startService, so the service is built from
			// that intent and started by hand, with the firing number as startId.
			Intent started = shadowOf(app).getNextStartedService();
			ShadowService service = shadowOf(Robolectric.buildService(NotificationTrayAlertService.class, started).create().startCommand(0, firing).get());
			// Waits up to 70 s, polling every 50 ms, and moves on even if the service never
			// stopped itself.
			for (long end = System.currentTimeMillis() + 70000; !service.isStoppedBySelf() && System.currentTimeMillis() < end; )
				Thread.sleep(50);
		}

		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("Notification: " + n.tickerText + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + shadowOf(n.contentIntent).getSavedIntent().getDataString() + " | " + app.getResources().getResourceEntryName(n.icon));
		System.out.println("NotificationStats: " + app.getSharedPreferences("NotificationStats", Context.MODE_PRIVATE).getAll());
		for (ShadowLog.LogItem log : ShadowLog.getLogs())
			if (Arrays.asList("GoogleAnalytics", "Tapjoy", "MdotM", "Airpush", "Leadbolt").contains(log.tag))
				System.out.println(log.tag + ": " + log.msg);
	}
}
