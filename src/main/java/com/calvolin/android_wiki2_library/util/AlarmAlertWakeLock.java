/*
 * Keeps the CPU awake through one partial wake lock held in a static field, which all callers of
 * acquire and release share.
 */
package com.calvolin.android_wiki2_library.util;

import android.content.Context;
import android.os.PowerManager;

// Keeps the phone awake from the notification-check alarm until NotificationTrayAlertService is done
public class AlarmAlertWakeLock
{
	private static PowerManager.WakeLock mWakeLock = null;

	public static void acquire(Context context)
	{
		// A second acquire before release is ignored, so one release frees the lock however many
		// acquires came first.
		if (mWakeLock != null)
			return;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wiki2:AlarmAlertWakeLock");
		mWakeLock.acquire();
	}

	public static void release()
	{
		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
