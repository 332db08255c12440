/*
 * Each request runs on the inherited worker thread. The target is checked, an HTTP connection is
 * opened and filtered by status code and MIME type, and the body is streamed into the part file
 * while PROGRESS broadcasts go out. Cancellation is read from the inherited cancelled flag, which
 * onDestroy sets, between buffer reads.
 */
package com.velvino.mp3popminangoffln;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on a worker thread. The bytes go to a
 * ".part" file that becomes TO_PATH only when complete, so a failed or cancelled download leaves
 * no partial file. Every reply carries the request's extras back.
 */
public class FileDownloader extends AudioCacheWorker
{
	private static final String BROADCAST = "com.velvino.mp3popminangoffln.FileDownloader.broadcast.";
	private static final String EXTRA = "com.velvino.mp3popminangoffln.extra.";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private void error(Intent request,String message)
	{
		reply(request,new Intent(BROADCAST+"ERROR").putExtra(EXTRA+"ERROR_MESSAGE",message));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent==null)
			return;
		File target = new File(intent.getStringExtra(EXTRA+"TO_PATH"));
		File part = new File(target.getPath()+".part");
		// An existing target is refused unless OVERWRITE is true; this ERROR is sent before
		// DOWNLOADING, so a receiver can get ERROR with no DOWNLOADING first.
		if (target.exists() && !intent.getBooleanExtra(EXTRA+"OVERWRITE",false))
		{
			error(intent,target.getPath()+" already exists");
			return;
		}
		reply(intent,new Intent(BROADCAST+"DOWNLOADING"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA+"FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA+"ACCEPT_HEADER");
			if (accept!=null)
				connection.setRequestProperty("Accept",accept);
			int code = connection.getResponseCode();
			// Codes of 400 and above end the request with ERROR naming the code and message, for
			// example "HTTP 404 Not Found".
			if (code>=400)
			{
				error(intent,"HTTP "+code+" "+connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES");
			// Parameters after ';' are cut off and the type is lower-cased, so "Audio/MPEG; x=1"
			// matches an entry "audio/mpeg"; list entries must be lower-case to match.
			if (type!=null && unacceptable!=null &&
					unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				error(intent,"Unacceptable content type "+type);
				return;
			}
			// getContentLength is -1 when the length is unknown; done then never equals total and
			// only the 64 KiB step triggers PROGRESS.
			long total = connection.getContentLength();
			long done = 0;
			long reported = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer))>=0; )
				{
					if (this.cancelled)
						break;
					out.write(buffer,0,n);
					done += n;
					// A report goes out once at least 65536 bytes have arrived since the last one,
					// or when the last byte of a known length arrives; with full 8192-byte reads
					// that is every eighth buffer.
					if (done-reported>=65536 || done==total)
					{
						reported = done;
						reply(intent,new Intent(BROADCAST+"PROGRESS")
								.putExtra(EXTRA+"PROGRESS_BYTES",done)
								.putExtra(EXTRA+"TOTAL_BYTES",total));
					}
				}
			} finally
			{
				out.close();
				in.close();
			}
			// A cancel seen in the loop leaves the part file incomplete, so it is deleted rather
			// than renamed.
			if (this.cancelled)
			{
				part.delete();
				reply(intent,new Intent(BROADCAST+"CANCELLED"));
			}
			else if (part.renameTo(target))
				reply(intent,new Intent(BROADCAST+"DOWNLOADED"));
			else
			{
				part.delete();
				error(intent,"Unable to write "+target.getPath());
			}
		} catch (IOException e)
		{
			part.delete();
			error(intent,e.toString());
		} finally
		{
			if (connection!=null)
				connection.disconnect();
		}
	}
}
