package com.velvino.mp3popminangoffln;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with and hands the outcome to its listener on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface ResultListener
	{
		void onResult(boolean result);
	}

	private final ResultListener listener;

	public FileDeleteTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		this.listener.onResult(result);
	}
}
