package com.syvimex.OHA;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.syvimex.home.AppConfig;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class OhaDownloadService extends IntentService 
{
	public OhaDownloadService() 
	{
		super("OhaDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(AppConfig.showTips) Log.i("TENS", "onHandleIntent start");
		String url = intent.getStringExtra("url");
		String outputPath = intent.getStringExtra("outputPath");
		String fileName = intent.getStringExtra("fileName");
		ResultReceiver receiver = intent.getParcelableExtra("receiver");

		InputStream input = null;
		OutputStream output = null;

		try
		{
			URL url2 = new URL(url);

			// download the file
			boolean isLocal = false;
			long totalSize = 0;
			String protocol = url2.getProtocol().toLowerCase(Locale.ENGLISH);
			String file = url2.getFile();
			// Only file URLs under /android_asset/ count as local; other file URLs still go
			// through openConnection.
			if (protocol.compareTo("file") == 0)
				if (file.startsWith("/android_asset/")) {
					isLocal = true;
					file = file.substring("/android_asset/".length());
					input = this.getAssets().open(file);
					// For assets, available() stands in as the total size that the percentage
					// divides by.
					totalSize = input.available();
				}
			if (!isLocal)
			{
				URLConnection connection = url2.openConnection();
				// Connecting times out after 2 s and each read after 8 s; either timeout throws
				// into the error report.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(8000);
				connection.connect(); // may throw exception
				// getContentLength gives -1 when the size is unknown, which keeps the reported
				// progress at 0.
				totalSize = connection.getContentLength();

				input = new BufferedInputStream(connection.getInputStream());
			}

			// An existing file with this name is overwritten.
			output = new FileOutputStream(outputPath + "/" + fileName);
			byte data[] = new byte[1024];
			long count, total = 0;

			receiver.send(8343, new Bundle());

			while ((count = input.read(data)) != -1)
			{
				total += count;
				Bundle resultData = new Bundle();
				// Example: totalSize 2048 with 1024 bytes read so far gives 50.
				int progress = totalSize > 0 ? (int) (total * 100 / totalSize) : 0;
				resultData.putInt("progress", progress);
				// Send callback information to the main thread
				receiver.send(8344, resultData);
				output.write(data, 0, (int) count);
				if(AppConfig.showTips) Log.d("update",String.format("Update_apk:OhaDownloadService%d",progress));
			}

			output.flush();
			output.close();
			input.close();

			// Send callback information to the main thread
			Bundle resultData = new Bundle();
			resultData.putInt("progress", 100);
			resultData.putString("filename", fileName);
			// Signals that task has completed
			receiver.send(8345, resultData);
		}
		catch (Exception e)
		{
			if(AppConfig.showTips) Log.w("TENS", "onHandleIntent(" + e.getMessage() + ")");

			e.printStackTrace();
			// Sends error information to the receiver
			Bundle resultData = new Bundle();
			resultData.putString("filename", fileName);
			resultData.putString("message", e.toString());
			receiver.send(8346, resultData);
		}
	}

}
