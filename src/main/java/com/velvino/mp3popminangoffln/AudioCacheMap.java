package com.velvino.mp3popminangoffln;

import com.velvino.mp3popminangoffln.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: URL to CacheItem, least recently used first. Past its capacity the least
 * recently used entry is dropped, its cached file deleted and the outcome reported to
 * deleteCallback. In a file it is a JSON array of entries in that order.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String key,String path,boolean succeeded);
	}

	/**
	 * A map that holds nothing: every entry put in it is dropped at once.
	 */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(0,null);

	/**
	 * The folder of the cached files, handed on by AudioCacheService in onCreate.
	 */
	private static String directory = "";

	public DeleteCallback deleteCallback;
	public AudioCacheApi.StatusListener statusListener;
	private final int capacity;
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16,0.75f,true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
			{
				if (size()<=AudioCacheMap.this.capacity)
					return false;
				CacheItem item = eldest.getValue();
				if (item.cached && item.path!=null && item.path.length()>0)
				{
					File file = new File(item.path);
					boolean succeeded = file.delete() || !file.exists();
					if (AudioCacheMap.this.deleteCallback!=null)
						AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(),item.path,succeeded);
				}
				return true;
			}
		};

	public AudioCacheMap(int capacity,DeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	public static void setDirectory(String directory)
	{
		AudioCacheMap.directory = directory;
	}

	public String getDirectory()
	{
		return directory;
	}

	private CacheItem entry(String url)
	{
		CacheItem item = this.items.get(url);
		if (item==null)
		{
			item = CacheItem.empty();
			this.items.put(url,item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String url)
	{
		return this.items.containsKey(url);
	}

	public synchronized boolean isCached(String url)
	{
		CacheItem item = this.items.get(url);
		return item!=null && item.cached;
	}

	public synchronized void setCached(String url,boolean cached)
	{
		entry(url).cached = cached;
	}

	public synchronized void setStatus(String url,CacheStatus status)
	{
		entry(url).status = status;
		if (this.statusListener!=null)
			this.statusListener.onStatusChanged(url,status);
	}

	public synchronized void setProgress(String url,int progress)
	{
		entry(url).progress = progress;
	}

	public synchronized void setProgressAndStatus(String url,int progress,CacheStatus status)
	{
		entry(url).progress = progress;
		setStatus(url,status);
	}

	public synchronized CacheItem getCacheItem(String url)
	{
		CacheItem item = this.items.get(url);
		return item!=null ? item : CacheItem.empty();
	}

	public synchronized String getCachePath(String url)
	{
		CacheItem item = this.items.get(url);
		return item!=null && item.path!=null ? item.path : "";
	}

	public synchronized void setCachePath(String url,String path)
	{
		entry(url).path = path;
	}

	/**
	 * A path in the cache folder named after the URL's last segment, that no other entry uses
	 * and no file holds yet; a number is put before the name until one is free.
	 */
	public synchronized String getNewCachePath(String url)
	{
		String name = url.substring(url.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9._-]","_");
		if (name.length()==0)
			name = "audio";
		File file = new File(directory,name);
		for (int i = 1; file.exists() || isUsedByOther(url,file.getPath()); i++)
			file = new File(directory,i+"_"+name);
		return file.getPath();
	}

	private boolean isUsedByOther(String url,String path)
	{
		for (Map.Entry<String,CacheItem> e : this.items.entrySet())
			if (!e.getKey().equals(url) && path.equals(e.getValue().path))
				return true;
		return false;
	}

	public String getCacheFileName(String url)
	{
		return new File(getCachePath(url)).getName();
	}

	/**
	 * Puts a copy of each of other's entries into this map, replacing this map's entry for the
	 * same URL: other holds the newer state.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other)
		{
			for (Map.Entry<String,CacheItem> e : other.items.entrySet())
			{
				CacheItem from = e.getValue();
				CacheItem item = CacheItem.empty();
				item.path = from.path;
				item.cached = from.cached;
				item.progress = from.progress;
				item.status = from.status;
				this.items.put(e.getKey(),item);
			}
		}
	}

	public synchronized void writeTo(File file) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String,CacheItem> e : this.items.entrySet())
			{
				CacheItem item = e.getValue();
				array.put(new JSONObject()
						.put("key",e.getKey())
						.put("path",item.path)
						.put("cached",item.cached)
						.put("progress",item.progress)
						.put("status",item.status.name()));
			}
		} catch (JSONException e)
		{
			throw new IOException(e);
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
		try
		{
			writer.write(array.toString());
		} finally
		{
			writer.close();
		}
	}

	/**
	 * Adds the entries of a file written by writeTo. Content that is not such a file is an
	 * IOException.
	 */
	public synchronized void readFrom(File file) throws IOException
	{
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
		try
		{
			for (String line; (line = reader.readLine())!=null; )
				text.append(line).append('\n');
		} finally
		{
			reader.close();
		}
		try
		{
			JSONArray array = new JSONArray(text.toString());
			for (int i = 0; i<array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				CacheItem item = entry(o.getString("key"));
				item.path = o.optString("path","");
				item.cached = o.optBoolean("cached");
				item.progress = o.optInt("progress");
				item.status = CacheStatus.valueOf(o.getString("status"));
			}
		} catch (JSONException|IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
}
