package com.velvino.mp3popminangoffln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands on its Context in
 * onCreate; until then no network is known.
 */
public class NetworkChecker
{
	private static Context context;

	public static void init(Context context)
	{
		NetworkChecker.context = context.getApplicationContext();
	}

	public static boolean isAvailable()
	{
		if (context==null)
			return false;
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}
}
