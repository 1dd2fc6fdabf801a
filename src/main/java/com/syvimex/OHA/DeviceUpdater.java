/*
 * Writes a URL to a device through a UrlChannel and reports the outcome. updateDevice trims or
 * shortens the URL, then starts an UpdateWorker thread that writes it, reads it back after 100 ms
 * and compares the two, making up to three attempts. Success goes to the UpdateCallback set by
 * setTarget plus a toast; after three failed attempts an error dialog appears. All UI work is
 * posted to a Handler on the main looper, because the worker runs on its own thread.
 */
package com.syvimex.OHA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.shortener.UrlShortener;

import com.dallafen.alpha.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.util.concurrent.Semaphore;

public class DeviceUpdater
{
	Context context = null;
	
	private EditText passwordField = null;
	private EditText confirmField = null;
	private TextView statusView = null;
	private TextView messageView = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private AlertDialog dialog = null;
	private EditText serialField = null;
	private EditText modelField = null;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	/**
	 * Default channel writes nothing and reads back null, so every attempt fails until setChannel
	 * supplies a real channel.
	 */
	UrlChannel channel = new UrlChannel()
	{
		public String readUrl() { return null; }
		public void writeUrl(String url) { }
	};
	Object lock = null;
	String resultUrl = "";
	Semaphore done = new Semaphore(0);
	UpdateCallback callback = null;
	Handler handler;
	public String deviceUrl="";
	public String deviceName="";
	abstract class UpdateTask implements Runnable
	{
		String url;
		String label;
		
		public UpdateTask(String url, String label)
		{
			this.url = url;
			this.label = label;
		}
	}
	
	class UpdateWorker extends UpdateTask
	{
		UpdateWorker(String url, String label) { super(url, label); }

		public void run()
		{
			int retry = 0;
			boolean finished = false;
			while (!finished)
			{
				try // write Url
				{
					// retry counts finished attempts, so the dialog appears after attempts 0, 1
					// and 2 have all failed.
					if (retry == 3)
					{
						finished = true;
						// dialogs must be created on the main thread
						handler.post(new Runnable() {
							public void run()
							{
								showWriteFailDialog();
							}
						});
						break;
					}
					boolean wok=false;
					String url1 = null;
					if(url!=null)
					{
						if(AppConfig.showTips) Log.i("TENS", "updateDevice : begin to write url start ");
						channel.writeUrl(url);						
						if(AppConfig.showTips) Log.i("TENS", "updateDevice : begin to write url end ");
						Thread.sleep(100);
						if(AppConfig.showTips) Log.i("TENS", "updateDevice : begin to readUrl  start ");					
						url1 = channel.readUrl();
						if(AppConfig.showTips) Log.i("TENS", "updateDevice : begin to readUrl  end ");
						// A null read-back is raised as an exception so it takes the same
						// reporting and retry path as channel errors.
						if (url1 == null) throw new Exception(context.getString(R.string.read_err_msg) + "(URL)");
						// Success needs the read-back text to equal the written URL exactly; a
						// mismatch counts as a failed attempt without an exception.
						if(url1.compareTo(url)==0){wok=true;resultUrl = url1;}
					}
					if(wok)
					{
						// a failure while reporting success ends the loop without another write
						finished = true;
						callback.onResult(true, resultUrl, null, null, null);
						
						handler.post(new Runnable() {
							public void run()
							{
								Toast.makeText(context, R.string.oha_burn_ok_msg, Toast.LENGTH_SHORT).show();
							}
						});
						if(AppConfig.showTips) Log.i("TENS", "updateDevice : burn ok :"+resultUrl);
						break;
					}
					else retry++;
					if(AppConfig.showTips) Log.i("TENS", "updateDevice : burn nok :"+url1);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The exception path casts context to Home, so this updater needs a Home as
					// its context.
					Home home=(Home)context;
					home.homeManager.sendCommand("A_EX","OhaBurnDialog.updateDevice Exception:"+e.toString(),true);
					retry++;
				}

			}// end while
			if(AppConfig.showTips) Log.i("TENS", "updateDevice : end"+resultUrl);
			done.release();
		}// end run
	}
	
	public DeviceUpdater(Context context)
	{
		this.context = context;
		
		prefs = this.context.getSharedPreferences("Developer", 0);
		prefsEditor = prefs.edit();
		// Main-looper Handler lets the worker thread show toasts and dialogs.
		handler=new Handler(Looper.getMainLooper());
	}
	
	public String updateDevice(String label, String url)
	{
		// A fresh semaphore for each call; the worker releases it once when its loop ends.
		done = new Semaphore(0);
		
		//Shorten the url
		if(url!=null)
		{
			if(!url.equals(""))
			{
				if (url.length() < 128){
					if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
				} else {
					try {
						url = UrlShortener.getShortenUrl(url);
					}catch(Exception e){
						e.printStackTrace();
						url="";
					}
					if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
				}
			}
		}
		else url="";
		if(AppConfig.showTips)
			Log.i("TENS","updateDevice : begin to start "+url);
		
		Thread workThread = new Thread(new UpdateWorker(url, label));
		workThread.start();

		if(AppConfig.showTips)
			Log.i("TENS","updateDevice : wait done return ");
		// The worker runs on its own thread, so the confirmed URL reaches callers through
		// UpdateCallback.onResult; this returns whatever resultUrl holds at this moment.
		return resultUrl;
	}
	
	/**
	 * Called through the Handler so it runs on the main thread; the Cancel button only closes the
	 * dialog.
	 */
	final void showWriteFailDialog()
	{
		new AlertDialog.Builder(context)
				.setMessage("Write fail, retry 3 times!!")
				.setIcon(R.drawable.error)
				.setTitle(context.getString(R.string.developer_title))
				.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		})
				.setCancelable(true)
				.create()
				.show();
	}
	
	public static interface UpdateCallback
	{
		/**
		 * The worker passes true and the confirmed URL, with the other three arguments null.
		 */
		void onResult(boolean result, String url, String localUrl, String cfg, String sn);
	}
	
	public void setTarget(UpdateCallback callback, String url, String name)
	{
		this.callback = callback;
		this.deviceUrl = url;
		this.deviceName = name;
	}
	
	/**
	 * Replaces the default channel; takes effect for the next worker that runs.
	 */
	public void setChannel(UrlChannel channel)
	{
		this.channel = channel;
	}
}
