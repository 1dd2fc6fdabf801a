package com.syvimex.home;

import static org.junit.Assert.*;

import com.dallafen.alpha.oMassageApp;
import com.syvimex.devmanager.DevManagerFragment;
import com.syvimex.usermanual.fra_user_manual_main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app starts to Home with its tabs. */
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
		assertEquals(home.fragments.size(), home.viewPager.getAdapter().getCount());
		assertNotNull(home.getActionBar());
		assertNotNull(home.homeManager.pageProvider.getOhaApi());
		assertTrue(home.fragments.get(0).isResumed());
	}
}
