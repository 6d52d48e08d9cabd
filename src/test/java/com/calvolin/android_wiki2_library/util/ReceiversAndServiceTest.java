/*
 * Tests the install-referrer and boot receivers, the recurring alarm and
 * NotificationTrayAlertService under Robolectric. A JDK HttpServer on a free local port plays the
 * notification server at /es/s/Ctrl and is set as the HTTP proxy, so the service's requests reach
 * it whatever host they name. The server records each query in mQuery and replies with mAnswer;
 * both are static because the server thread and the tests share them. Answer() builds the binary
 * reply the service reads.
 */
package com.calvolin.android_wiki2_library.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.wikiApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReceiversAndServiceTest
{
	static byte[] mAnswer;	// null: the server fails the request
	/**
	 * Raw query of the last request; tests set it to null first when they check that no request
	 * was made.
	 */
	static String mQuery;
	Application mApp;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/es/s/Ctrl", ex -> {
			mQuery = ex.getRequestURI().getRawQuery();
			// A length of -1 sends the 500 with no body; a 200 carries exactly the answer's bytes.
			ex.sendResponseHeaders(mAnswer == null ? 500 : 200, mAnswer == null ? -1 : mAnswer.length);
			if (mAnswer != null)
				ex.getResponseBody().write(mAnswer);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@Before
	public void SetUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		// bForce makes wikiApplication reload its static fields from this test's Application
		// instead of keeping the previous test's.
		wikiApplication.Initialize(mApp, true);
	}

	@After
	public void TearDown()
	{
		// Frees the static wake lock so a lock left by one test doesn't turn the next test's
		// acquire into a no-op.
		AlarmAlertWakeLock.release();
	}

	void Broadcast(Intent intent)
	{
		mApp.sendBroadcast(intent);
		// Delivers the broadcast to the receivers before returning, so tests can check their
		// effects right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void Referral(String referrer)
	{
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		// A null referrer sends the intent with no referrer extra at all.
		Broadcast(referrer == null ? intent : intent.putExtra("referrer", referrer));
	}

	String SavedReferrer()
	{
		return mApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("referrer", null);
	}

	boolean Tracked(String action)
	{
		// Matches the stub tracker's log line "event App / action / label / value".
		return ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.startsWith("event App / " + action + " /"));
	}

	ScheduledAlarm Alarm()
	{
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	boolean WakeLockHeld()
	{
		// getLatestWakeLock is null when no wake lock was ever created.
		return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	// Starts the service as Android does after the alarm, and waits for it to stop
	void RunService(byte[] answer) throws Exception
	{
		mAnswer = answer;
		// Takes the wake lock as the alarm path would, since the service is started directly here.
		AlarmAlertWakeLock.acquire(mApp);
		ShadowService service = shadowOf(Robolectric.buildService(NotificationTrayAlertService.class).create().startCommand(0, 1).get());
		// The service works on another thread, so this polls every 20 ms for up to 20 s until it
		// stops itself.
		for (long end = System.currentTimeMillis() + 20000; !service.isStoppedBySelf() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertTrue(service.isStoppedBySelf());
		// The service is expected to release the wake lock when it stops.
		assertFalse(WakeLockHeld());
	}

	/**
	 * Reply layout: status byte, int id, and only for id >= 0 an int icon and three writeUTF
	 * strings; Answer(0, -1, 0) is just 5 bytes.
	 */
	static byte[] Answer(int status, int id, int icon) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(status);
		out.writeInt(id);
		if (id >= 0)
		{
			out.writeInt(icon);
			out.writeUTF("Ticker " + id);
			out.writeUTF("Panel " + id);
			out.writeUTF("http://wiki.example/" + id);
		}
		return bytes.toByteArray();
	}

	Notification[] Notifications()
	{
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
	}

	@Test
	public void InstallReferralIsDecodedSavedAndTrackedAsNewInstall()
	{
		// The referrer arrives URL-encoded once; the assertion below expects it decoded once.
		Referral("utm_source%3Dads%26utm_campaign%3Dspring");

		assertEquals("utm_source=ads&utm_campaign=spring", SavedReferrer());
		assertEquals(SavedReferrer(), wikiApplication.mMarketInstallReferrer);
		// No EULA_Agreed pref is set here, which the test expects to count as a new install.
		assertTrue(Tracked("New Install with referrer saved"));
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.startsWith("dispatching")));
	}

	@Test
	public void ReferrerWithoutSourceIsPrefixedAndLaterOnesAreUpdates()
	{
		Referral("campaign42");
		// A referrer without utm_source is stored after a fixed Other/Unknown prefix as the
		// campaign.
		assertEquals("utm_source=Other&utm_medium=Unknown&utm_campaign=campaign42", SavedReferrer());

		// "%zz" is not a valid escape; it is expected to be kept as it is rather than rejected.
		Referral("campaign%zz");
		assertEquals("utm_source=Other&utm_medium=Unknown&utm_campaign=campaign%zz", SavedReferrer());

		Referral(null);
		assertEquals("", SavedReferrer());
		assertTrue(Tracked("Update Install with blank referrer saved"));
	}

	@Test
	public void AgreedEulaWithoutReferrerIsAnUpdate()
	{
		// An agreed EULA marks an existing user, so the referral is expected to count as an
		// update.
		mApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("EULA_Agreed", true).commit();
		Referral("utm_source=x");
		assertTrue(Tracked("Update Install with referrer saved"));
		assertFalse(Tracked("New Install with referrer saved"));
	}

	@Test
	public void BootStartsPushAdsAndArmsTheDailyAlarm()
	{
		// Taken before the broadcast so the trigger-time bound below can't miss by the time the
		// receiver took.
		long now = System.currentTimeMillis();
		Broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertFalse(ShadowLog.getLogsForTag("Airpush").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("Leadbolt").isEmpty());
		ScheduledAlarm alarm = Alarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() >= now && alarm.getTriggerAtMs() < now + 24 * 3600 * 1000L);
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(alarm.getTriggerAtMs());
		// The first firing is expected between 11:00 and 15:59 local time.
		assertTrue(first.get(Calendar.HOUR_OF_DAY) >= 11 && first.get(Calendar.HOUR_OF_DAY) <= 15);
	}

	@Test
	public void AlarmHoldsTheWakeLockAndStartsTheService() throws Exception
	{
		// Arms the alarm directly, with no boot broadcast.
		NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm(mApp);
		Alarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(NotificationTrayAlertService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertTrue(WakeLockHeld());
	}

	@Test
	public void PushNotificationsOffDoesNothing() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("PushNotifications", false).commit();
		Broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(Alarm());

		// An explicit broadcast to the receiver, as the alarm would send it.
		Broadcast(new Intent(mApp, NotificationTrayAlertBroadcastReceiver.class));
		assertNull(shadowOf(mApp).getNextStartedService());

		mQuery = null;
		RunService(Answer(0, 1, 0));
		assertNull(mQuery);
		assertEquals(0, Notifications().length);
	}

	@Test
	public void ServiceShowsTheServersNotificationAndCountsIt() throws Exception
	{
		RunService(Answer(0, 7, 4));

		// With nothing shown yet, the count is 0 and last id and last time are -99.
		assertEquals("Command=Wiki2_GetNotificationTrayAlert&nt_num=0&nt_lastid=-99&nt_lasttime=-99", mQuery);
		Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		// Icon number 4 is expected to map to star_green_48x48, and 40 in the second reply to the
		// default icon.
		assertEquals(R.drawable.star_green_48x48, n.icon);
		assertEquals("Ticker 7", n.tickerText);
		assertEquals("http://wiki.example/7", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		SharedPreferences stats = mApp.getSharedPreferences("NotificationStats", Context.MODE_PRIVATE);
		assertEquals(1, stats.getInt("mNumNotificationsShown", 0));
		assertEquals(7, stats.getInt("mLastNotificationIdShown", 0));

		RunService(Answer(0, 8, 40));
		// The second request carries the count and the last id that the first notification stored.
		assertTrue(mQuery.contains("&nt_num=1&nt_lastid=7&"));
		assertEquals(R.drawable.icon, Notifications()[1].icon);
	}

	@Test
	public void NothingToShowOrAFailedRequestPostsNothing() throws Exception
	{
		// An id of -1 means nothing to show, a status of 1 is a refusal, and null makes the server
		// answer 500.
		RunService(Answer(0, -1, 0));
		RunService(Answer(1, 5, 0));
		RunService(null);

		assertEquals(0, Notifications().length);
		assertFalse(mApp.getSharedPreferences("NotificationStats", Context.MODE_PRIVATE).contains("mNumNotificationsShown"));
	}
}
