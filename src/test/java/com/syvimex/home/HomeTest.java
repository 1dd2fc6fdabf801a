package com.syvimex.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.dallafen.alpha.R;
import com.dallafen.alpha.oMassageApp;
import com.syvimex.devmanager.DevManagerFragment;
import com.syvimex.usermanual.fra_user_manual_main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app starts to Home with its tabs (and the daily update notice). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	@Test
	public void appStartsToHomeWithItsTabs()
	{
		Home home = HomeHost.start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof oMassageApp);
		assertNotNull(oMassageApp.version);
		assertTrue(home.fragments.get(0) instanceof DevManagerFragment);
		assertTrue(home.fragments.get(1) instanceof fra_user_manual_main);
		// The pager's adapter must offer one page per fragment in home.fragments.
		assertEquals(home.fragments.size(), home.viewPager.getAdapter().getCount());
		assertNotNull(home.getActionBar());
		assertNotNull(home.homeManager.pageProvider.getOhaApi());
		assertTrue(home.fragments.get(0).isResumed());
	}

	@Test
	public void startShowsTheDailyUpdateNoticeWhenTheServerOffersANewerVersion() throws Exception
	{
		VendorServer.start();
		Home home = VendorServer.startHome();

		// the stand-in's version file offers version code 2 on the notice line; this app is 1
		String later = home.getString(R.string.RemindLater);
		// The notice comes only after the server's answer arrives, so the test polls until a
		// showing alert dialog has the remind-later text on its neutral button.
		VendorServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& later.equals(String.valueOf(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText())));
		assertEquals(home.getString(R.string.UpdateApp), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}
}
