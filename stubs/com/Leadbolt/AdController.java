// Stand-in for the Leadbolt ad SDK: it logs that push notifications were started, with the section id it was given.
package com.Leadbolt;

import android.content.Context;
import android.util.Log;

public class AdController
{
	private final String mSectionId;
	private boolean mAsynch = false;

	public AdController(Context context, String sectionId)
	{
		mSectionId = sectionId;
	}

	public void setAsynchTask(boolean asynch)
	{
		mAsynch = asynch;
	}

	public void loadNotification()
	{
		Log.i("Leadbolt", "push ads started: section " + mSectionId + (mAsynch ? ", asynch" : ""));
	}
}
