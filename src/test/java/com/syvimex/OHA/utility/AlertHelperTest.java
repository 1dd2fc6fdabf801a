/*
 * Starts Home, clears any alert already up, raises the USB certificate error and checks that a
 * second error sent while it still shows leaves that same dialog as the latest one.
 */
package com.syvimex.OHA.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dallafen.alpha.R;
import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home's error popups (AlertHelper) show one alert at a time. */
@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest
{
	@Test
	public void homeShowsOneErrorAlertAtATime()
	{
		Home home = HomeHost.start();
		// Dismisses whatever alert Home's start put up, so the USB error below is not the one
		// dropped.
		AlertHelper.dismissDialog(home.mainHandler, home);
		// Lets the posted dismissal run before the next error is raised.
		HomeHost.run(0);
		home.showUsbError();
		HomeHost.run(0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(home.getString(R.string.UsbCertErrorMsg), shadowOf(alert).getMessage().toString());

		// a second error while the first is showing is dropped
		AlertHelper.showErrorAlert(home.mainHandler, home, "", "second", home.getString(R.string.OK));
		HomeHost.run(0);
		// The same instance means no new dialog was built for the second error.
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}
}
