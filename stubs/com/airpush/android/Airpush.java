// Stand-in for the Airpush push-ad SDK: it logs that push ads were started, with the ids it was given.
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush
{
	public Airpush(Context context, String appId, String apiKey, boolean flag1, boolean flag2, boolean flag3)
	{
		Log.i("Airpush", "push ads started: appId " + appId + ", apiKey " + apiKey + ", flags " + flag1 + " " + flag2 + " " + flag3);
	}
}
