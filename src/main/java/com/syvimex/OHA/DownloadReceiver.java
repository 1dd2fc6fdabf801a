/*
 * Turns reports from OhaDownloadService into a progress dialog and listener calls. Code 8343 opens
 * the dialog, 8344 carries a percentage, 8345 a finished file name and 8346 an error message.
 * ResultReceiver runs onReceiveResult on the given Handler's thread, and dialog work is also
 * posted to that Handler.
 */
package com.syvimex.OHA;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class DownloadReceiver extends ResultReceiver
{
	private Context context;
	private boolean showProgress = true;
	private Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * A no-op listener, so reports that arrive before setListener is called do nothing.
	 */
	private DownloadListener2 listener = new DownloadListener2()
	{
		public void onSuccess(String filename) {}
		public void onError(String filename, String error)  {}
	};
	protected int progress;
	
	public DownloadReceiver(Context context, Handler handler, boolean showProgress)
	{
		super(handler);
		this.context = context;
		this.handler = handler;
		this.showProgress = showProgress;
	}
	
	public void setListener(DownloadListener2 listener)
	{
		this.listener = listener;
	}
	
	protected void onReceiveResult(int resultCode, Bundle resultData) 
	{
		super.onReceiveResult(resultCode, resultData);
		if (resultCode == 8343)
		{
			if (!showProgress) return;
			// Start: prepare progress dialog
			this.handler.post(new Runnable() {
				public void run() {
					progressDialog = new ProgressDialog(context);
					progressDialog.show();
				}				
			});
			// End: prepare progress dialog
		} else if (resultCode == 8344) {
			// The percentage is stored even with the dialog off, so progress always holds the
			// latest value.
			progress = resultData.getInt("progress");
			if (!showProgress) return;
			this.handler.post(new Runnable() {
				public void run() {
					// The null check covers a dialog that was never created.
					if (progressDialog != null) progressDialog.setProgress(progress);
				}				
			});
		} else if (resultCode == 8345) {
			String filename = resultData.getString("filename");
			// The listener hears of success before the dismissal is posted.
			listener.onSuccess(filename);
			if (!showProgress) return;
			this.handler.post(new Runnable() {
				public void run() {
					if (progressDialog != null) progressDialog.dismiss();
				}				
			});
		} else if (resultCode == 8346) {
			// On error the progress dialog is dismissed.
			if (showProgress) this.handler.post(new Runnable() {
				public void run() {
					if (progressDialog != null) progressDialog.dismiss();
				}				
			});
			// On error the dismissal is posted before the listener is told.
			String filename = resultData.getString("filename");
			String error = resultData.getString("message");
			listener.onError(filename, error);
		}
	}
	
}
