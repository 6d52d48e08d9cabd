// Stand-in for the MdotM ad SDK's install-referrer receiver: it logs the referrer it was handed.
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MdotmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("MdotM", "referrer " + intent.getStringExtra("referrer"));
	}
}
