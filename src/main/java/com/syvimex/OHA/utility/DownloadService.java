package com.syvimex.OHA.utility;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a zip file of html and javascript code into the app's data directory and reports
 * the download progress in percent to the ResultReceiver passed with the intent.
 */
public class DownloadService extends IntentService {
	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra("url");
		ResultReceiver receiver = (ResultReceiver) intent
				.getParcelableExtra("receiver");
		try {
			URL url = new URL(urlToDownload);
			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = connection.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(connection.getInputStream());
			// result is not used
			String.valueOf(this.getExternalFilesDir(null));
			String finalPath=Environment.getDataDirectory()+"/data/com.dallafen.alpha/html.zip";
			OutputStream output = new FileOutputStream(finalPath);
			
			byte data[] = new byte[1024];
			long total = 0;
			int count = 0;
			
			while ((count = input.read(data)) != -1) {
				total += count;
				
				int percentage = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
				Bundle resultData = new Bundle();
				resultData.putInt("progress", percentage);
				receiver.send(8344, resultData);

				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// return a 100 indicates whole update finished
		 Bundle resultData = new Bundle();
		 resultData.putInt("progress",100);
		 receiver.send(8344, resultData);
	}
}
