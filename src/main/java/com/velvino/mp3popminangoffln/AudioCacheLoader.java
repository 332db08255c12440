package com.velvino.mp3popminangoffln;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap and
 * registers it with AudioCacheService. The reply carries the request's extras back, FILENAME and
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		reply(intent,new Intent("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast."+result));
	}
}
