package com.velvino.mp3popminangoffln;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME with AudioCacheService to that file in the app's files
 * folder. Started as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_save_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent==null)
			return;
		String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if (map==null)
			result = "ERROR";
		else if (this.cancelled)
			result = "CANCELLED";
		else
		{
			try
			{
				map.writeTo(getFileStreamPath(filename));
			} catch (IOException e)
			{
				result = "ERROR";
			}
		}
		reply(intent,new Intent("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast."+result));
	}
}
