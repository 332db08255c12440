package com.velvino.mp3popminangoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker service of the audio cache: it handles one request at a time on a worker thread, is
 * cancelled when destroyed, and replies through LocalBroadcastManager with the request's extras.
 */
abstract class AudioCacheWorker extends IntentService
{
	/**
	 * Set when the service is destroyed: work not yet finished is CANCELLED.
	 */
	volatile boolean cancelled;

	AudioCacheWorker(String name)
	{
		super(name);
	}

	@Override
	public void onDestroy()
	{
		this.cancelled = true;
		super.onDestroy();
	}

	/**
	 * For a service started with startForegroundService, on the "audio_cache" channel.
	 */
	final void startForeground(int id)
	{
		startForeground(id,new NotificationCompat.Builder(this,"audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
	}

	final void reply(Intent request,Intent reply)
	{
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
