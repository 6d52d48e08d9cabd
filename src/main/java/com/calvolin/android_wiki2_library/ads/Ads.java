package com.calvolin.android_wiki2_library.ads;

public class Ads
{
	// Nothing in this library records a purchase, so every user is treated as unpaid and sees ads
	public static boolean shouldSeeAds()
	{
		return true;
	}
}
