/*
 * Posts notification 7 on a channel, then starts NotificationActivity with the intent a tapped
 * notification sends. It checks that the screen shows the MSG text, cancels the notification whose
 * id came in NOTIFICATION_ID, and sets its static handled flag.
 */
package com.syvimex.OHA.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dallafen.alpha.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification screen, started with its MSG and NOTIFICATION_ID extras as a tapped notification starts it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest
{
	@Test
	public void showsTheMessageAndClearsItsNotification()
	{
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A Notification.Builder given a channel id needs that channel created first on API 26 and
		// later.
		manager.createNotificationChannel(new NotificationChannel("run", "Run", NotificationManager.IMPORTANCE_DEFAULT));
		manager.notify(7, new Notification.Builder(app, "run").setContentText("Run finished").build());

		Intent intent = new Intent(app, NotificationActivity.class).putExtra("MSG", "Run finished").putExtra("NOTIFICATION_ID", 7);
		// setup() drives create, start and resume, so all the screen does on opening has run by
		// the checks.
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
		assertEquals("Run finished", ((TextView) screen.findViewById(R.id.NotiMsg)).getText().toString());
		// Null here shows the screen cancelled id 7, the id it got as an extra.
		assertNull(shadowOf(manager).getNotification(7));
		assertTrue(NotificationActivity.handled);
	}
}
