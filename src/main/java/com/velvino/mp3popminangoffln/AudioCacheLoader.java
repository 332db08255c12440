package com.velvino.mp3popminangoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap and
 * registers it with AudioCacheService. The reply carries the request's extras back, FILENAME and
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set when the service is destroyed: a load still running is CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent==null)
			return;
		String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "LOADED";
		if (!file.exists())
			result = "FILE_NOT_FOUND";
		else
		{
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(),null);
			try
			{
				map.readFrom(file);
				if (this.cancelled)
					result = "CANCELLED";
				else
					AudioCacheService.registerCacheMap(filename,map);
			} catch (IOException e)
			{
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast."+result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
