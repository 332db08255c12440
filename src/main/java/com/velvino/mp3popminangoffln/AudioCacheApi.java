/*
 * Declares the cache operations, each keyed by a URL, that a bound caller can invoke, plus a
 * callback for status changes.
 */
package com.velvino.mp3popminangoffln;

import android.app.PendingIntent;

import com.velvino.mp3popminangoffln.CacheItem.CacheStatus;

/**
 * What a caller bound to AudioCacheService can ask of the cache.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap.setStatus calls this with the URL as key on every status set,
		 * setProgressAndStatus included, even when the status is unchanged.
		 */
		void onStatusChanged(String key,CacheStatus status);
	}

	void markCached(String url,boolean isCached);

	boolean downloadFile(String url);

	boolean deleteCachedFile(String url);

	CacheItem getCacheItem(String url);

	boolean isCached(String url);

	boolean hasEntry(String url);

	String getCacheDirectory();

	String getCachePath(String url);

	String getCacheFileName(String url);

	boolean download(String url,boolean overwrite,boolean autoplay,PendingIntent pendingIntent);
}
