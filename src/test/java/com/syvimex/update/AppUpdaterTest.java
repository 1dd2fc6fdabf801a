package com.syvimex.update;

import static com.syvimex.home.VendorServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dallafen.alpha.R;
import com.syvimex.home.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app update check from the settings menu, against the version file on the stand-in vendor server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest
{
	@Test
	public void checkReadsTheVersionFileAndOpensTheNewAppInTheBrowser() throws Exception
	{
		start();
		Home home = startHome();

		// what the About panel's "check for update" calls
		home.initReporter();

		// the server's version file offers version code 2; this app is 1
		String title = home.getString(R.string.UpdateApp);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(vendor + "/app/android_app_update/OHA.apk", browser.getDataString());
	}
}
