package com.velvino.mp3popminangoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME with AudioCacheService to that file in the app's files
 * folder. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Set when the service is destroyed: a save not yet written is CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_save_notification,new NotificationCompat.Builder(this,"audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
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
		Intent reply = new Intent("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast."+result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.velvino.mp3popminangoffln.extra.FILENAME",filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
