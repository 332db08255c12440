/*
 * Runs as an Android service that keeps an in-memory map of audio URLs to cached files, starts
 * downloads, and stores that map in named cache files through separate saver, loader and updater
 * services. Requests arrive through onStartCommand or the bound AudioCacheApi methods. Download,
 * save and load results come back as local broadcasts, which four inner receivers handle by
 * updating the map and rebroadcasting AudioCache events. activeTaskCount counts downloads started
 * here and pendingUrls holds their keys. When the count returns to zero, the map is saved if it
 * changed since the last save and the foreground notification is removed. A static registry maps
 * cache filenames to maps, so a map that is already loaded can be reused when switching files.
 */
package com.velvino.mp3popminangoffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velvino.mp3popminangoffln.AudioCacheMap.DeleteCallback;
import com.velvino.mp3popminangoffln.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Process-wide registry of maps by cache filename, shared by every instance of this service.
	 * It is created on the first registerCacheMap call and read by getCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename of the save in progress, or empty. Saver replies for any other filename are
	 * ignored, and startSaving will not start a second save for the same name while this one is
	 * recorded.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Filename of the load in progress, or empty. Loader CANCELLED, FILE_NOT_FOUND and ERROR
	 * replies act only when their filename matches it.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * lastChangeTime and lastSaveTime are millisecond clock values compared by isDirty. Every
	 * status change through cacheStatusCallback and every finished load moves lastChangeTime
	 * forward.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Downloads started here that still await a final reply. startForegroundNotification raises
	 * it, the receivers lower it, and it is clamped so it never drops below zero.
	 */
	private int activeTaskCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file the current map belongs to. While it is empty, startSaving and
	 * registerCacheMap both ignore it, so nothing is stored.
	 */
	String currentFilename = "";
	/**
	 * A load to run once the current save ends; the saver receiver starts it on SAVED, CANCELLED
	 * or ERROR and then clears it.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Keys of downloads this service is waiting on. It is set back to null rather than left empty
	 * once the last key is removed, so every reader checks for null first.
	 */
	private Set<String> pendingUrls;
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It is declared before
	 * cacheMap because field initializers run in textual order, so the map below receives this
	 * callback rather than null.
	 */
	private DeleteCallback deleteCallback = new DeleteCallback()
		{
			public void onDeleteResult(String key,String path,boolean succeeded)
			{
				if (succeeded)
					broadcastDeleted(key,path);
				else
					broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
			}
		};
	/**
	 * The initial map has no status listener; onCreate attaches cacheStatusCallback before any
	 * receiver is registered.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(),deleteCallback);
	/**
	 * Installed as statusListener on whichever map is current. It stamps lastChangeTime so isDirty
	 * reports unsaved changes, rebroadcasts the status, and forwards it to the optional external
	 * listener.
	 */
	private AudioCacheApi.StatusListener cacheStatusCallback = new AudioCacheApi.StatusListener()
		{
			public void onStatusChanged(String key,CacheStatus status)
			{
				lastChangeTime = System.currentTimeMillis();
				broadcastStatus(key,status);
				if (statusListener!=null)
					statusListener.onStatusChanged(key,status);
			}
		};

	/**
	 * Handles FileDownloader replies. A reply is this cache's own when its AUDIO_CACHE_FILENAME
	 * equals currentFilename, which download puts into every request. Any other reply is applied
	 * to the current map only if the key already has an entry there.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.AUDIO_CACHE_FILENAME");
			// ownCache is false when the reply carries no filename, so such replies only touch
			// keys the map already holds.
			boolean ownCache = filename!=null && filename.equals(AudioCacheService.this.currentFilename);

			if ("com.velvino.mp3popminangoffln.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FROM_URI");
				if (key!=null && key.length()>0 && (ownCache || AudioCacheService.this.cacheMap.hasEntry(key)))
				{
					String path = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.TO_PATH");

					AudioCacheService.this.cacheMap.setStatus(key,CacheStatus.DOWNLOADING);
					// Records the key in pendingUrls, so the later DOWNLOADED, CANCELLED or ERROR
					// reply for it passes the isPending checks.
					AudioCacheService.this.addPendingDownload(key);
					AudioCacheService.this.broadcastDownload(key,path);
				}
			}
			if ("com.velvino.mp3popminangoffln.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FROM_URI");
				if (key!=null && key.length()>0)
				{
					if (ownCache || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						String path = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.TO_PATH");

						AudioCacheService.this.cacheMap.setCached(key,true);
						AudioCacheService.this.cacheMap.setStatus(key,CacheStatus.DOWNLOADED);
						// Autoplay fires the PendingIntent the caller gave to download; if that
						// intent was cancelled, nothing is played and no error is reported.
						if (intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY",false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY_INTENT");
							if (pendingIntent!=null)
							{
								try
								{
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// notify must be read before the key is removed from pendingUrls below,
						// because isPending returns false for it afterwards.
						boolean notify = ownCache || AudioCacheService.this.isPending(key);
						if (AudioCacheService.this.pendingUrls!=null)
						{
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						AudioCacheService.this.broadcastDownloaded(key,path);
						// When the last counted download ends, the map is saved if dirty and the
						// foreground notification is removed. The count is reset to zero, so extra
						// replies cannot drive it negative.
						if (notify)
						{
							AudioCacheService.this.activeTaskCount--;
							if (AudioCacheService.this.activeTaskCount<=0)
							{
								AudioCacheService.this.activeTaskCount = 0;
								AudioCacheService.this.saveCurrentCache();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					if (!ownCache)
					{
						// The download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.TO_PATH");
						if (filename!=null && filename.length()>0 &&
								key!=null && key.length()>0 &&
								path!=null && path.length()>0)
						{
							// All of the reply's extras, including any autoplay PendingIntent, are
							// copied into the AudioCacheUpdater request. The updater's replies are
							// handled by AudioCacheUpdaterReceiver.
							Intent i = new Intent("com.velvino.mp3popminangoffln.AudioCacheUpdater.action.SET_DOWNLOADED",null,
									AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
							i.putExtras(intent.getExtras());
							i.putExtra("com.velvino.mp3popminangoffln.extra.AUDIO_CACHE_FILENAME",filename);
							i.putExtra("com.velvino.mp3popminangoffln.extra.KEY",key);
							i.putExtra("com.velvino.mp3popminangoffln.extra.PATH",path);
							// The updater is started as a foreground service, the form Android O
							// and later require for starting a service from the background.
							ContextCompat.startForegroundService(AudioCacheService.this,i);
						}
					}
				}
			}
			else if ("com.velvino.mp3popminangoffln.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FROM_URI");
				if (key!=null && key.length()>0)
				{
					if (ownCache || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						// Both byte counts default to 0 when missing, and are cast to int for the
						// progress bar's maximum and current value.
						long downloaded = intent.getLongExtra("com.velvino.mp3popminangoffln.extra.PROGRESS_BYTES",0);
						long expectedTotalBytes = intent.getLongExtra("com.velvino.mp3popminangoffln.extra.TOTAL_BYTES",0);
						String name = "";
						String path = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.TO_PATH");
						if (path!=null) name = path;
						// Shows only the last path segment, splitting on '/' and falling back to
						// '\\'. For "/files/audio/a1.mp3" the text becomes "a1.mp3"; a path with
						// neither separator is shown whole.
						int pos = name.lastIndexOf('/');
						if (pos<0) pos = name.lastIndexOf('\\');
						if (pos>=0)
							name = name.substring(pos+1);

						Notification notification = AudioCacheService.this
								.getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) expectedTotalBytes, (int) downloaded,false)
								.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification with one that carries the progress bar.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
								notification);
					}
				}
			}
			if ("com.velvino.mp3popminangoffln.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FROM_URI");
				if (key!=null && key.length()>0)
				{
					if (ownCache || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						// The status changes for any key the map holds, but the pending entry and
						// the task count are released only for this cache's own or pending
						// downloads, in the same way as a finished download.
						AudioCacheService.this.cacheMap.setStatus(key,CacheStatus.CANCELLED);
						if (ownCache || AudioCacheService.this.isPending(key))
						{
							if (AudioCacheService.this.pendingUrls!=null)
							{
								AudioCacheService.this.pendingUrls.remove(key);
								if (AudioCacheService.this.pendingUrls.isEmpty())
									AudioCacheService.this.pendingUrls = null;
							}
							AudioCacheService.this.activeTaskCount--;
							if (AudioCacheService.this.activeTaskCount<=0)
							{
								AudioCacheService.this.activeTaskCount = 0;
								AudioCacheService.this.saveCurrentCache();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.velvino.mp3popminangoffln.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FROM_URI");
				if (key!=null && key.length()>0)
				{
					if (ownCache || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						AudioCacheService.this.cacheMap.setStatus(key,CacheStatus.ERROR);
						String errorMsg = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.ERROR_MESSAGE");
						// The downloader's message is sent in ERROR_MESSAGE with the key in FILE.
						// Without one, broadcastError sends an empty FILE.
						if (errorMsg!=null && errorMsg.length()>0)
							AudioCacheService.this.broadcastErrorMessage(key,errorMsg);
						else
							AudioCacheService.this.broadcastError();
						// Same release as for a cancelled download; without it the service would
						// stay in the foreground after a failed download.
						if (ownCache || AudioCacheService.this.isPending(key))
						{
							if (AudioCacheService.this.pendingUrls!=null)
							{
								AudioCacheService.this.pendingUrls.remove(key);
								if (AudioCacheService.this.pendingUrls.isEmpty())
									AudioCacheService.this.pendingUrls = null;
							}
							AudioCacheService.this.activeTaskCount--;
							if (AudioCacheService.this.activeTaskCount<=0)
							{
								AudioCacheService.this.activeTaskCount = 0;
								AudioCacheService.this.saveCurrentCache();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies. A normal load counts only when it is for currentFilename.
	 * A MERGE_AND_DELETE load folds another cache file into the current one and then removes that
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			if ("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				boolean unlink = false;
				String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
				boolean mergeAndDel = intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.MERGE_AND_DELETE",false);
				// The map registered for the loaded file becomes current, absorbs the previous
				// current map, and is registered under currentFilename. The loaded file is then
				// deleted in the background, flagged as not found, and dropped from the registry.
				// If no map is registered for it, nothing happens and no LOADED is sent.
				if (mergeAndDel)
				{
					if (filename!=null&&filename.length()>0)
					{
						// A merge of the current file into itself is ignored.
						if (!filename.equals(AudioCacheService.this.currentFilename))
						{
							AudioCacheMap map = getCacheMap(filename);
							if (map!=null)
							{
								map.deleteCallback = AudioCacheService.this.deleteCallback;
								map.statusListener = AudioCacheService.this.cacheStatusCallback;
								if (map!=AudioCacheService.this.cacheMap &&
										AudioCacheService.this.cacheMap!=null)
									map.mergeFrom(AudioCacheService.this.cacheMap);
								AudioCacheService.this.cacheMap = map;
								registerCacheMap(AudioCacheService.this.currentFilename,AudioCacheService.this.cacheMap);
								File file = AudioCacheService.this.getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The delete result is discarded, and markNotFound below runs
									// without waiting for the delete to finish.
									FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.ResultListener()
										{
											public void onResult(boolean result)
											{
											}
										});
									delTask.execute(path);
								}
								markNotFound(AudioCacheService.this,filename);
								if (filename!=null && filename.length()>0 && cacheMaps!=null)
									cacheMaps.remove(filename);
								unlink = true;
							}
						}
					}
				}
				else if (filename!=null && filename.length()>0 &&
						filename.equals(AudioCacheService.this.currentFilename))
				{
					// With merging on, switchToCache reuses the map registered for this file and
					// merges the previous map into it unless they are the same object. It then
					// clears the matching queued load.
					AudioCacheService.this.switchToCache(filename,true);
					if (filename.equals(AudioCacheService.this.queuedLoadFilename))
						AudioCacheService.this.queuedLoadFilename = "";
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastLoaded(filename);
					AudioCacheService.this.loadingFilename = "";
				}
				// After a merge, LOADED carries the name of the file that was merged away, not
				// currentFilename.
				if (unlink)
				{
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastLoaded(filename);

				}
			}
			else if ("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
				boolean mergeAndDel = intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.MERGE_AND_DELETE",false);
				// A missing file during a merge is only flagged in preferences; no error is
				// broadcast.
				if (mergeAndDel)
				{
					markNotFound(AudioCacheService.this,filename);
				}
				else if (filename!=null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
				boolean mergeAndDel = intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.MERGE_AND_DELETE",false);
				// Errors during a merge are dropped without a broadcast.
				if (!mergeAndDel && filename!=null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver replies for the save recorded in savingFilename. Each outcome clears
	 * savingFilename and then starts any queued load, so a queued load always waits for the
	 * running save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			if ("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Only a successful save clears dirtiness, up to the time that save started.
					AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.velvino.mp3popminangoffln.extra.TIMESTAMP",System.currentTimeMillis());
					AudioCacheService.this.broadcastSaved(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedLoadFilename!=null &&
							AudioCacheService.this.queuedLoadFilename.length()>0)
					{
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
			else if ("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.savingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedLoadFilename!=null &&
							AudioCacheService.this.queuedLoadFilename.length()>0)
					{
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
			else if ("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.savingFilename))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedLoadFilename!=null &&
							AudioCacheService.this.queuedLoadFilename.length()>0)
					{
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into another cache file. SAVED
	 * always fires any autoplay intent and rebroadcasts DOWNLOADED. For pending keys, every
	 * outcome also releases the pending entry and the task count as the downloader receiver does.
	 * CANCELLED and ERROR for keys that are not pending are ignored.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.mp3popminangoffln.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.KEY");
				// A reply without a key is ignored.
				if (key==null || key.length()==0) return;
				String path = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.PATH");
				if (intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY",false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY_INTENT");
					if (pendingIntent!=null)
					{
						try
						{
							pendingIntent.send();
						} catch (PendingIntent.CanceledException ignored)
						{
						}
					}
				}
				if (AudioCacheService.this.isPending(key))
				{
					if (AudioCacheService.this.pendingUrls!=null)
					{
						AudioCacheService.this.pendingUrls.remove(key);
						if (AudioCacheService.this.pendingUrls.isEmpty())
							AudioCacheService.this.pendingUrls = null;
					}
					AudioCacheService.this.broadcastDownloaded(key,path);
					AudioCacheService.this.activeTaskCount--;
					if (AudioCacheService.this.activeTaskCount<=0)
					{
						AudioCacheService.this.activeTaskCount = 0;
						AudioCacheService.this.saveCurrentCache();
						AudioCacheService.this.stopForeground(true);
					}
				}
				else
					AudioCacheService.this.broadcastDownloaded(key,path);
				return;
			}
			if ("com.velvino.mp3popminangoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.KEY");
				if (key==null || key.length()==0) return;
				if (!AudioCacheService.this.isPending(key)) return;
				if (AudioCacheService.this.pendingUrls!=null)
				{
					AudioCacheService.this.pendingUrls.remove(key);
					if (AudioCacheService.this.pendingUrls.isEmpty())
						AudioCacheService.this.pendingUrls = null;
				}
				AudioCacheService.this.activeTaskCount--;
				if (AudioCacheService.this.activeTaskCount<=0)
				{
					AudioCacheService.this.activeTaskCount = 0;
					AudioCacheService.this.saveCurrentCache();
					AudioCacheService.this.stopForeground(true);
				}
				return;
			}
			if ("com.velvino.mp3popminangoffln.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.KEY");
				if (key==null || key.length()==0) return;
				if (!AudioCacheService.this.isPending(key)) return;
				if (AudioCacheService.this.pendingUrls!=null)
				{
					AudioCacheService.this.pendingUrls.remove(key);
					if (AudioCacheService.this.pendingUrls.isEmpty())
						AudioCacheService.this.pendingUrls = null;
				}
				AudioCacheService.this.activeTaskCount--;
				if (AudioCacheService.this.activeTaskCount<=0)
				{
					AudioCacheService.this.activeTaskCount = 0;
					AudioCacheService.this.saveCurrentCache();
					AudioCacheService.this.stopForeground(true);
				}
			}
		}
	}

	/**
	 * Builds the builder once; every later call returns the same instance. Content text and
	 * progress set by one caller therefore stay on it until the next caller changes them.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder==null)
		{
			// Posts to the audio_cache channel, which onCreate creates on Android O and later.
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Each call raises activeTaskCount by one. The service leaves the foreground only after a
	 * matching number of decrements in the receivers.
	 */
	private void startForegroundNotification(Notification notification)
	{
		this.activeTaskCount++;
		startForeground(R.id.audio_download_notification,notification);
	}

	private void addPendingDownload(String url)
	{
		// ArraySet keeps keys unique, so a key added twice needs only one removal.
		if (this.pendingUrls==null)
			this.pendingUrls = new ArraySet<>();
		this.pendingUrls.add(url);
	}

	final boolean isPending(String url)
	{
		// download uses this to return true at once for a key already being fetched.
		return this.pendingUrls!=null && url!=null && this.pendingUrls.contains(url);
	}

	private void broadcastDownload(String key,String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FROM_URI",key);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key,String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.ERROR_MESSAGE",errorMessage);
		// The key travels under FILE, the same extra broadcastStatus uses for its URL.
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FILE",key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key,String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FROM_URI",key);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key,String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FROM_URI",key);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatus(String url,CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name string, not as the enum value.
		intent.putExtra("com.velvino.mp3popminangoffln.extra.STATUS",status.name());
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FILE",url);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Registers the map under the filename before starting AudioCacheSaver, whose request carries
	 * only the filename and the start time. That start time comes back in SAVED and becomes
	 * lastSaveTime. An empty name, a null map, or a save already running for the same name starts
	 * nothing.
	 */
	private void startSaving(String filename,AudioCacheMap cacheMap)
	{
		if (filename!=null && filename.length()>0 && cacheMap!=null &&
				!filename.equals(this.savingFilename))
		{
			Intent intent = new Intent(this,AudioCacheSaver.class);
			registerCacheMap(filename,cacheMap);
			intent.putExtra("com.velvino.mp3popminangoffln.extra.FILENAME",filename);
			intent.putExtra("com.velvino.mp3popminangoffln.extra.TIMESTAMP",System.currentTimeMillis());
			this.savingFilename = filename;
			ContextCompat.startForegroundService(this,intent);
		}
	}

	// True when the cache changed after it was last saved
	private boolean isDirty()
	{
		// Example: a change at 1000 ms, a save started at 1200 and another change at 1300 leave
		// lastSaveTime at 1200 after SAVED arrives, so this stays true and the next idle point
		// saves again.
		return this.lastChangeTime>this.lastSaveTime;
	}

	/**
	 * Runs when the last download ends and during onDestroy. It skips the save when nothing
	 * changed since the last successful one.
	 */
	private void saveCurrentCache()
	{
		if (isDirty())
		{
			startSaving(this.currentFilename,this.cacheMap);
		}
	}

	final void saveCache(String filename)
	{
		// Saves the current map under the given name without a dirty check, even when that name
		// differs from currentFilename.
		startSaving(filename,this.cacheMap);
	}

	final void loadFile(String filename)
	{
		// A repeat request for a file that is already loading is ignored; the result arrives
		// through AudioCacheLoaderReceiver.
		if (filename!=null && filename.length()>0 &&
				!filename.equals(this.loadingFilename))
		{
			Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.velvino.mp3popminangoffln.extra.FILENAME",filename);
			this.loadingFilename = filename;
			startService(intent);
			// A queued load of the same file is cleared because it is now running.
			if (filename.equals(this.queuedLoadFilename))
				this.queuedLoadFilename = "";
		}
	}

	/**
	 * Makes filename the current cache. If no map is registered for it, a new empty map is
	 * registered and a load is started to fill it, and the old map is not merged in. If a map is
	 * registered, the callbacks move onto it and, when mergeCurrent is set, the old map's entries
	 * are merged into it.
	 */
	final void switchToCache(String filename,boolean mergeCurrent)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map==null)
		{
			this.cacheMap = new AudioCacheMap(getCacheCapacity(),this.deleteCallback);
			this.cacheMap.statusListener = this.cacheStatusCallback;
			registerCacheMap(filename,this.cacheMap);
			loadFile(filename);
		}
		else
		{
			map.deleteCallback = this.deleteCallback;
			map.statusListener = this.cacheStatusCallback;
			if (mergeCurrent && this.cacheMap!=null && map!=this.cacheMap)
				map.mergeFrom(this.cacheMap);
			this.cacheMap = map;
		}
		this.currentFilename = filename;
	}

	public static void registerCacheMap(String filename,AudioCacheMap map)
	{
		// A null map removes the entry, and an empty filename is ignored. The static registry
		// lives as long as the process, so maps outlast a destroyed and recreated service
		// instance.
		if (filename==null || filename.length()==0) return;
		if (cacheMaps==null)
			cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		if (map!=null)
			cacheMaps.put(filename,map);
		else
			cacheMaps.remove(filename);
	}

	private static void markNotFound(Context context,String filename)
	{
		if (filename==null || filename.length()==0) return;
		// Sets notfound_<filename> to true in the service's private preferences; apply writes to
		// disk asynchronously.
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if (sp==null) return;
		SharedPreferences.Editor ed = sp.edit();
		if (ed==null) return;
		ed.putBoolean("notfound_"+filename,true);
		ed.apply();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Sets the storage directory shared by all maps to "audio" under the app's private files
		// directory, before any map computes a path.
		AudioCacheMap.setDirectory(new File(getFilesDir(),"audio").getAbsolutePath());
		NetworkChecker.init(this);
		// Notification channels exist only from Android O. Low importance and disabled lights,
		// vibration and badge keep the progress notification quiet.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// Replaces the map if it is missing or is the shared AudioCacheMap.emptyMap, then attaches
		// the status callback.
		if (this.cacheMap==null || this.cacheMap==AudioCacheMap.emptyMap)
			this.cacheMap = new AudioCacheMap(getCacheCapacity(),deleteCallback);
		this.cacheMap.statusListener = this.cacheStatusCallback;

		// Each receiver is registered at most once per instance. savingFilename and
		// loadingFilename are reset along with their receivers, so a leftover name cannot block
		// new requests.
		if (this.downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.velvino.mp3popminangoffln.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.velvino.mp3popminangoffln.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.velvino.mp3popminangoffln.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.velvino.mp3popminangoffln.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.velvino.mp3popminangoffln.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver(this.downloaderReceiver,downloaderFilter);
		}

		if (this.saverReceiver==null)
		{
			IntentFilter saverFilter = new IntentFilter("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.velvino.mp3popminangoffln.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(this.saverReceiver,saverFilter);
			this.savingFilename = "";
		}

		if (this.loaderReceiver==null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.velvino.mp3popminangoffln.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.broadcastManager.registerReceiver(this.loaderReceiver,loaderFilter);
			this.loadingFilename = "";
		}

		if (this.updaterReceiver==null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.velvino.mp3popminangoffln.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.velvino.mp3popminangoffln.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.velvino.mp3popminangoffln.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.broadcastManager.registerReceiver(this.updaterReceiver,updaterFilter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// The intent and its action must be non-null, because both are dereferenced. START and
		// SET_ITEM do nothing beyond starting the service.
		String action = intent.getAction();

		if (action.equals("com.velvino.mp3popminangoffln.AudioCache.action.START"))
			;
		else if (action.equals("com.velvino.mp3popminangoffln.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
			// A missing FILENAME falls back to currentFilename. With ONLY_IF_CHANGED set, the save
			// runs only when isDirty is true.
			if ((filename==null||filename.length()==0) &&
					this.currentFilename!=null && this.currentFilename.length()>0)
				filename = this.currentFilename;
			boolean testDirty = intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.ONLY_IF_CHANGED",false);
			if (!testDirty || isDirty())
				saveCache(filename);
		}
		else if (action.equals("com.velvino.mp3popminangoffln.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FILENAME");
			if ((filename==null||filename.length()==0) &&
					this.currentFilename!=null && this.currentFilename.length()>0)
				filename = this.currentFilename;
			// A different filename switches to it, which starts a load only if no map is
			// registered for it. The current filename is reloaded from its file.
			if (filename!=null && !filename.equals(this.currentFilename))
				switchToCache(filename,false);
			else
				loadFile(filename);
		}
		else if (action.equals("com.velvino.mp3popminangoffln.AudioCache.action.SET_ITEM"))
		;
		else if (action.equals("com.velvino.mp3popminangoffln.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY",false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY_INTENT");
			download(url,overwrite,autoplay,pendingIntent);
		}
		else if (action.equals("com.velvino.mp3popminangoffln.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.velvino.mp3popminangoffln.extra.FROM_URI");
			deleteCachedFile(url);
		}
		// START_NOT_STICKY means the system does not restart the service after its process is
		// killed until a new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save, so this instance does not handle the
		// saver's reply to that save.
		if (this.downloaderReceiver !=null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver !=null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver !=null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver !=null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		saveCurrentCache();

		if (this.cacheMap!=null)
		{
			// The map may stay in the static registry, so its callbacks are cleared to stop it
			// calling into the destroyed service.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteCallback = null;
		}

		this.cacheMap = null;

		super.onDestroy();
	}

	static int getCacheCapacity()
	{
		// The capacity given to every AudioCacheMap this service creates.
		return 1024;
	}

	public final void setProgress(String url,int value)
	{
		// These setters do nothing once onDestroy has cleared cacheMap.
		if (this.cacheMap!=null)
			this.cacheMap.setProgress(url,value);
	}

	public final void setStatus(String url,CacheStatus value)
	{
		if (this.cacheMap!=null)
			this.cacheMap.setStatus(url,value);
	}

	public final void setProgressAndStatus(String url,int progress,CacheStatus status)
	{
		if (this.cacheMap!=null)
			this.cacheMap.setProgressAndStatus(url,progress,status);
	}

	//AudioCacheApi implementation

	@Override
	public final void markCached(String url,boolean isCached)
	{
		if (this.cacheMap!=null)
			this.cacheMap.setCached(url,isCached);
	}

	@Override
	public final boolean downloadFile(String url)
	{
		return download(url,false,false,null);
	}

	@Override
	public final boolean deleteCachedFile(final String url)
	{
		// Returns false for an empty or uncached URL, and also when NetworkChecker reports no
		// network. Otherwise it returns true at once; the file is deleted on a background task,
		// and the result arrives as DELETED or ERROR.
		if (this.cacheMap==null || url==null || url.length()==0 ||
				!NetworkChecker.isAvailable() || !this.cacheMap.isCached(url))
			return false;
		final String path = this.cacheMap.getCachePath(url);
		// With no recorded path, nothing changes, though true is still returned.
		if (path!=null && path.length()>0)
		{
			if (new File(path).exists())
			{
				FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.ResultListener()
					{
						public void onResult(boolean result)
						{
							if (result)
							{
								AudioCacheService.this.cacheMap.setCached(url,false);
								AudioCacheService.this.cacheMap.setStatus(url,CacheStatus.READY);
								AudioCacheService.this.broadcastDeleted(url,path);
							}
							else
								AudioCacheService.this.broadcastErrorMessage(url,getString(R.string.unable_to_delete_file,path));
						}
					});
				delTask.execute(path);
			}
			else
			{
				// A file already gone from disk is only unmarked in the map, and no DELETED
				// broadcast is sent.
				this.cacheMap.setCached(url,false);
				this.cacheMap.setStatus(url,CacheStatus.READY);
			}
		}
		return true;
	}

	@Override
	public final CacheItem getCacheItem(String url)
	{
		if (this.cacheMap!=null)
			return this.cacheMap.getCacheItem(url);
		// Returns CacheItem.empty() rather than null after destroy.
		return CacheItem.empty();
	}

	@Override
	public final boolean isCached(String url)
	{
		return this.cacheMap!=null && this.cacheMap.isCached(url);
	}

	@Override
	public final boolean hasEntry(String url)
	{
		return this.cacheMap!=null && this.cacheMap.hasEntry(url);
	}

	@Override
	public final String getCacheDirectory()
	{
		if (this.cacheMap!=null)
			return this.cacheMap.getDirectory();
		return "";
	}

	@Override
	public final String getCachePath(String url)
	{
		if (this.cacheMap!=null)
			return this.cacheMap.getCachePath(url);
		return "";
	}


	@Override
	public final String getCacheFileName(String url)
	{
		if (this.cacheMap!=null)
			return this.cacheMap.getCacheFileName(url);
		return "";
	}

	@Override
	public final boolean download(String url,boolean overwrite,boolean autoplay,PendingIntent pendingIntent)
	{
		// A key already pending returns true without a second request, so repeated calls start one
		// download.
		if (isPending(url))
			return true;
		if (this.cacheMap==null || url==null || url.length()==0)
			return false;
		// Unless overwrite is set, a cached entry whose file still exists is reported through
		// ALREADY_IN_CACHE and returns true. An entry marked cached but missing from disk is
		// downloaded again.
		if (!overwrite)
		{
			if (this.cacheMap.isCached(url))
			{
				String path = this.cacheMap.getCachePath(url);
				if (new File(path).exists())
				{
					this.cacheMap.setStatus(url,CacheStatus.READY);
					broadcastAlreadyInCache(url,path);
					return true;
				}
			}
		}
		// With no network, false is returned and the status is left unchanged.
		if (!NetworkChecker.isAvailable())
			return false;
		this.cacheMap.setStatus(url,CacheStatus.QUEUED);
		// Creates the cache directory and assigns a fresh path before the request is sent, so the
		// request's TO_PATH is the path the map records.
		new File(this.cacheMap.getDirectory()).mkdirs();
		String path = this.cacheMap.getNewCachePath(url);
		this.cacheMap.setCachePath(url,path);
		Intent intent = new Intent(this,FileDownloader.class);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FROM_URI",url);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.TO_PATH",this.cacheMap.getCachePath(url));
		intent.putExtra("com.velvino.mp3popminangoffln.extra.ACCEPT_HEADER","audio/*");
		intent.putExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY",autoplay);
		// Tags the request with currentFilename; FileDownloaderReceiver compares this extra in
		// replies against currentFilename to decide ownCache.
		intent.putExtra("com.velvino.mp3popminangoffln.extra.AUDIO_CACHE_FILENAME",this.currentFilename);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.TIMESTAMP",System.currentTimeMillis());
		if (pendingIntent!=null)
			intent.putExtra("com.velvino.mp3popminangoffln.extra.AUTOPLAY_INTENT",pendingIntent);
		// The downloader is always asked not to overwrite; the overwrite argument only skips the
		// already-cached check above.
		intent.putExtra("com.velvino.mp3popminangoffln.extra.OVERWRITE",false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		// HTML responses are listed as unacceptable for this audio request.
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.velvino.mp3popminangoffln.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
		// Raises activeTaskCount and shows the foreground notification with empty text only for a
		// download that starts, so each raise is balanced by the downloader's reply.
		this.startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
		this.startService(intent);
		// The key is recorded only after the request is sent; the earlier returns leave
		// pendingUrls untouched.
		addPendingDownload(url);
		return true;
	}

	private void broadcastAlreadyInCache(String key,String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvino.mp3popminangoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.FROM_URI",key);
		intent.putExtra("com.velvino.mp3popminangoffln.extra.TO_PATH",path);
		this.broadcastManager.sendBroadcast(intent);
	}

	public static AudioCacheMap getCacheMap(String filename)
	{
		// Returns null for an empty name, for an unknown name, or before any map is registered.
		if (filename!=null && filename.length()>0 && cacheMaps!=null)
			return cacheMaps.get(filename);
		return null;
	}
}
