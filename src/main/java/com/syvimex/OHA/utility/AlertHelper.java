/*
 * Shows error alerts and dismisses them through a caller-supplied Handler, so the dialog work runs
 * on that handler's thread after the call returns. All methods share one static dialog and one
 * static context. showErrorAlert builds a new dialog only when none is visible. showErrorAlertOnce
 * reuses the dialog built for the same context. Both show methods cast the context to Home, so any
 * other context makes the show fail, and that failure is only logged.
 */
package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.dallafen.alpha.R;
import com.syvimex.home.Home;

public class AlertHelper {
	/**
	 * Last context given to any method here, and also written by DialogHelper.showProgressMessage.
	 * Posted runnables read it when they run, so a later call can change the context that a
	 * pending runnable uses.
	 */
	static Context context;

	static AlertDialog.Builder dialogBuilder;
	/**
	 * The single dialog that both show methods and dismissDialog use. Whichever show method built
	 * it last owns it.
	 */
	static AlertDialog dialog;
	private static Context dialogContext;

	/**
	 * The dismiss is posted to the handler, so it happens after this returns. A dialog that is not
	 * showing when this is called is left alone.
	 */
	public static void dismissDialog(Handler handler, Context ctx) {
		context = ctx;
		if (dialog == null)
			return;
		if (dialog != null && dialog.isShowing()) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void showErrorAlert(Handler handler, Context ctx,
			final String title, final String msg, final String buttonText) {
		AlertHelper.context = ctx;
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// A request that arrives while a dialog is visible is dropped, not queued.
					if (dialog == null || !dialog.isShowing()) {
						dialogBuilder = new AlertDialog.Builder(
								AlertHelper.context)
								.setIcon(R.drawable.error)
								.setTitle(title)
								.setMessage(msg)
								.setPositiveButton(buttonText,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}

										});
						dialog = dialogBuilder.create();

						// If the context is not a Home activity, this cast throws and the catch
						// below skips the show.
						if (!((Home) AlertHelper.context).isFinishing()) {
							dialog.show();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	public static void showErrorAlertOnce(Handler handler,Context ctx,
			final String title, final String msg, final String buttonText){
		AlertHelper.context = ctx;
		// The dialog is built once per context. Later calls with the same context show it again with
		// the title and message of the first call.
		if (dialog==null || dialogContext!=ctx)
		{
		try {
				AlertDialog.Builder builder = new AlertDialog.Builder(AlertHelper.context)
						.setIcon(R.drawable.error)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(buttonText,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}

								});
				if (builder!=null)
				 dialog = builder.create();
				dialogContext = AlertHelper.context;

		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		
			if (dialog!=null&&!dialog.isShowing())
			{
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							if (!((Home) AlertHelper.context).isFinishing())
							try {
								dialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				
			}
		
	}
}
