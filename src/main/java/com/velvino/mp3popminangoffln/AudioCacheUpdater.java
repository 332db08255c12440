package com.velvino.mp3popminangoffln;

import android.content.Intent;

import com.velvino.mp3popminangoffln.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in cache file AUDIO_CACHE_FILENAME that KEY is cached at PATH, in the
 * map registered for that file or else the one read from it, and writes the file. The reply
 * carries the request's extras back. Started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_update_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent==null)
			return;
		String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.KEY");
		String result = "SAVED";
		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map==null)
			{
				map = new AudioCacheMap(AudioCacheService.getCacheCapacity(),null);
				if (file.exists())
					map.readFrom(file);
			}
			map.setCachePath(key,intent.getStringExtra("com.velvino.mp3popminangoffln.extra.PATH"));
			map.setCached(key,true);
			map.setStatus(key,CacheStatus.DOWNLOADED);
			if (this.cancelled)
				result = "CANCELLED";
			else
				map.writeTo(file);
		} catch (IOException e)
		{
			result = "ERROR";
		}
		reply(intent,new Intent("com.velvino.mp3popminangoffln.AudioCacheUpdater.broadcast."+result));
	}
}
