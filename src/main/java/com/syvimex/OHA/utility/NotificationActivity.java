/*
 * Shows the text from the "MSG" extra, removes the notification whose id came in
 * "NOTIFICATION_ID", and raises the static handled flag.
 */
package com.syvimex.OHA.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dallafen.alpha.R;

/**
 * This is to show a notification activity display.
 *
 */
public class NotificationActivity extends Activity {

	/**
	 * Static, so once any instance is created it stays true for the process; nothing here resets
	 * it.
	 */
	public static boolean handled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification);
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		NotificationManager nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		TextView notiMsg = (TextView) findViewById(R.id.NotiMsg);
		Bundle b = getIntent().getExtras();
		String msg = b.getString("MSG");
		notiMsg.setText(msg);
		// Bundle.getInt returns 0 for a missing key, so in that case notification 0 is cancelled.
		nmgr.cancel(b.getInt("NOTIFICATION_ID"));
		handled = true;
	}
}
