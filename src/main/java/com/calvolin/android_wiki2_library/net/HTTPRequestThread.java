/*
 * Runs one HTTP GET on its own thread and calls the listener from that thread. run() sends the
 * request and buffers the body, reporting the running byte count. It then stores the bytes and
 * sets STATE_DONE, or on any exception reports its text and sets STATE_FAILED, and then calls
 * onHTTPRequestDone.
 */
package com.calvolin.android_wiki2_library.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Makes one HTTP GET on a thread of its own and tells the listener how it went
public class HTTPRequestThread extends Thread
{
	public static final int STATE_FAILED = 2;
	public static final int STATE_DONE = 4;

	private final HTTPResultListener mListener;
	private final String mUrl;
	private final int mTimeoutMS;
	private final boolean mUseCaches;
	/**
	 * 0 means not finished: neither STATE_DONE nor STATE_FAILED has been set yet.
	 */
	private int mRunningState = 0;
	private byte[] mReturnedData = null;

	private HTTPRequestThread(HTTPResultListener listener, String strUrl, boolean bUseCaches, int nTimeoutMS)
	{
		mListener = listener;
		mUrl = strUrl;
		mUseCaches = bUseCaches;
		mTimeoutMS = nTimeoutMS;
	}

	// tag, headers and nRequestId are not needed by the one call made here; bLowPriority runs it "at its convenience"
	public static HTTPRequestThread MakeHTTPCall(HTTPResultListener listener, Object tag, String strUrl, String strVars, Object headers, boolean bLowPriority, boolean bUseCaches, int nTimeoutMS, long nRequestId)
	{
		// strVars is appended as given with nothing between, so any separator must already be in
		// one of the two strings.
		HTTPRequestThread hrt = new HTTPRequestThread(listener, strUrl + strVars, bUseCaches, nTimeoutMS);
		hrt.setPriority(bLowPriority ? Thread.MIN_PRIORITY : Thread.NORM_PRIORITY);
		hrt.start();
		return hrt;
	}

	@Override
	public void run()
	{
		try
		{
			mListener.onHTTPStatusMessage(this, "Connecting to " + mUrl);
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setUseCaches(mUseCaches);
			conn.setConnectTimeout(mTimeoutMS);
			conn.setReadTimeout(mTimeoutMS);
			// getResponseCode sends the request; for a status of 400 or more getInputStream then
			// throws, so the request ends as STATE_FAILED.
			mListener.onHTTPStatusMessage(this, "HTTP " + conn.getResponseCode());

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try (InputStream in = conn.getInputStream())
			{
				for (int n; (n = in.read(buf)) > 0; )
				{
					body.write(buf, 0, n);
					mListener.onHTTPNotifyProgress(this, body.size());
				}
			}
			mReturnedData = body.toByteArray();
			mRunningState = STATE_DONE;
		}
		catch (Exception e)
		{
			mListener.onHTTPStatusMessage(this, e.toString());
			mRunningState = STATE_FAILED;
		}
		mListener.onHTTPRequestDone(this);
	}

	public int getRunningState()
	{
		return mRunningState;
	}

	public DataInputStream getReturnedData()
	{
		// Each call gives a new stream over the same bytes, read from the start; null until a
		// request has succeeded.
		return (mReturnedData == null) ? null : new DataInputStream(new ByteArrayInputStream(mReturnedData));
	}
}
