/*
 * Downloads a file into a folder under the app's files directory and unzips archives into a
 * folder. downloadFile starts OhaDownloadService with a DownloadReceiver, then blocks on a
 * semaphore until the receiver's listener reports success or failure. It then returns the written
 * File or throws the recorded error. unzip2 extracts each zip entry into the output folder and
 * skips any entry whose canonical path falls outside it.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.ApiConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UrlDownloader
{
	private Context context;
	private Handler handler;
	private Semaphore done;

	private String outputDir = "";
	private String filesDir;
	private Intent intent;
	private DownloadReceiver receiver;
	protected File file;
	protected Exception error;

	public UrlDownloader(Context context)
	{
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
		this.done = new Semaphore(0);
		filesDir = this.context.getFilesDir().getPath();
	}

	/**
	 * Synchronized per instance because outputDir, done, file and error are fields reused by every
	 * call; two downloads at once would mix them.
	 */
	public synchronized File downloadFile(String url, String outputPath, String name, boolean displayProgress) throws Exception
	{
		// convert relative output path to absolute path
		outputDir = resolvePath(outputPath);
		// create output folder
		File outputDirFile = new File(outputDir);
		outputDirFile.mkdirs();
		
		intent = new Intent(context, OhaDownloadService.class);
		intent.putExtra("url", url);
		intent.putExtra("outputPath", outputDir);
		intent.putExtra("fileName", name);

		// A one-element array lets the anonymous listener set a flag that the method reads after
		// waiting.
		final boolean[] ok = new boolean[1];

		// A new semaphore for each call, so a release left over from an earlier download can't
		// satisfy this wait.
		done = new Semaphore(0);
		receiver = new DownloadReceiver(context, handler, displayProgress);
		receiver.setListener(new DownloadListener2()
		{
			public void onSuccess(String filename)
			{
				// The path joins the resolved folder with the name the service sends back.
				file = new File(outputDir + "/" + filename);
				if(AppConfig.showTips) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir.onReceived");
				ok[0] = true;
				done.release();
			}
			
			public void onError(String filename, String error)
			{
				if(AppConfig.showTips) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir.onError(" + error + ")");
				UrlDownloader.this.error = new Exception(filename + " download error!!(" + error + ")");
				done.release();
			}
		});
		intent.putExtra("receiver", receiver);
		context.startService(intent);

		// wait for the download service to report
		if(AppConfig.showTips) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir(0), isFileDownloadOK=" + ok[0]);
		// Blocks until the listener releases; the report is delivered through a main-looper
		// Handler, so this must not be called on the main thread.
		done.acquire();
		if(AppConfig.showTips) Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir(1), isFileDownloadOK=" + ok[0]);
		if (!ok[0])
		{
			throw error;
		}
		else return file;
	}
	
	/**
	 * Always appends to the files directory, e.g. "updates" becomes filesDir + "/updates"; an
	 * argument starting with "/" is still appended, not treated as absolute.
	 */
	public String resolvePath(String aPath) { return filesDir + "/" + aPath; }
	
	static int bufferSize = 128;
	protected static boolean unzipping;

	/**
	 * The archive is read from input + "/" + name, so input is a folder, not the zip file itself.
	 */
	public void unzip2(String name, String input, String output) throws Exception
	{
		BufferedOutputStream dest = null;
		ZipInputStream in = null;
		try
		{
			byte data[] = new byte[bufferSize];

			File dirFile = new File(input);
			// The base is canonical so that the containment check compares canonical paths on both
			// sides.
			File outputBase = new File(output).getCanonicalFile();
			String filepath = input + "/" + name;
			in = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(filepath), 128));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				String zipFileName = output + "/" + entry.getName();
				if(zipFileName.contains("Config.html"))
				{
					Log.i(com.syvimex.oha_api.API.AppConfig.logTag,"unzip(Config.html)");
					File sdx=new File(zipFileName);
					File sdx1=sdx.getParentFile();
					if(sdx1.exists())
					{
						Log.i(com.syvimex.oha_api.API.AppConfig.logTag,"unzip(Config root exist"+"("+sdx1.getPath()+")");
					}
				}
				File file = new File(zipFileName);
				// Example: an entry "../x" resolves outside the output folder and is skipped,
				// while "a/b.txt" stays inside.
				if (!isInsideDir(outputBase, file))
				{
					Log.w("test", "Unzip skipped entry outside output folder: " + entry.getName());
					continue;
				}
				// Directory entries only create folders; a file's parent folder is also created
				// below, because an archive need not list its directories.
				if (entry.isDirectory())
				{
					if (!file.isDirectory()) file.mkdirs();
					continue;
				}
				File zipFilePath = file.getParentFile();
				if (zipFilePath != null && !zipFilePath.isDirectory())
				{
					zipFilePath.mkdirs();
				}
				int count;
				// false overwrites any existing file of the same name.
				FileOutputStream fos = new FileOutputStream(file, false);
				dest = new BufferedOutputStream(fos, bufferSize);
				try
				{
					while ((count = in.read(data, 0, bufferSize)) != -1)
					{
						dest.write(data, 0, count);
					}
					in.closeEntry();
				}
				finally
				{
					// Each output file is flushed and closed even when a read or write fails.
					dest.flush();
					dest.close();
				}
			}
		}
		catch(Exception e)
		{
			// Any failure ends the unzip and reaches the caller; files already written are left in place.
			Log.e("test","Unzip exception",e);
			throw e;
		}
		finally
		{
			// in is still null if opening the archive failed; this catch swallows that and any
			// close error.
			try{in.close();}catch(Exception e){}
		}
	}

	private static boolean isInsideDir(File baseDir, File target) throws IOException
	{
		// The base path is used as given, so callers must pass an already canonical base, as
		// unzip2 does.
		String basePath = baseDir.getPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) return true;
		// Appending the separator keeps a sibling such as "/data/out2" from passing as inside
		// "/data/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
}
