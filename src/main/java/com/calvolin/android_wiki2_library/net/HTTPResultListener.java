/*
 * Callbacks HTTPRequestThread makes on its own thread: progress, status text, completion.
 */
package com.calvolin.android_wiki2_library.net;

public interface HTTPResultListener
{
	void onHTTPNotifyProgress(HTTPRequestThread hrt, int totalBytes);

	void onHTTPStatusMessage(HTTPRequestThread hrt, String strStatusMessage);

	void onHTTPRequestDone(HTTPRequestThread hrt);
}
