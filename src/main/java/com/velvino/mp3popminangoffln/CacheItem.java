package com.velvino.mp3popminangoffln;

/**
 * What an AudioCacheMap keeps for one URL: the path of its cached file, whether the file is
 * cached, the download progress and the status.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public boolean cached;
	public int progress;
	public CacheStatus status = CacheStatus.READY;

	/**
	 * A new item for a URL the cache holds nothing for.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
