package com.syvimex.oha_api.API;

import static org.junit.Assert.*;

import android.app.Activity;

import com.syvimex.oha_api.oMass.MassTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The oMass text commands' bounds, which keep levels inside the output tables. */
@RunWith(RobolectricTestRunner.class)
public class OmassApi2Test
{
	@Test
	public void strengthPastItsTablesIsRefused() throws Exception
	{
		OmassApi2 api = new OmassApi2(Robolectric.buildActivity(Activity.class).setup().get());
		int last = MassTables.sizeLevels.length - 1;
		assertTrue(api.runUrlCmd(0, "str_" + last, false));
		try
		{
			api.runUrlCmd(0, "str_" + (last + 1), false);
			fail("strength " + (last + 1) + " is past the 16-entry tables");
		}
		catch (Exception refused)
		{
			assertTrue(refused.getMessage().contains("illegal parameter"));
		}
	}

	@Test
	public void aCustomPatternIsTaken() throws Exception
	{
		OmassApi2 api = new OmassApi2(Robolectric.buildActivity(Activity.class).setup().get());
		api.skipPatternCmds = false; // as the conductor sets it once a pattern or opmode command came
		assertTrue(api.runUrlCmd(0, "custPat_0_1-2-3", false));
	}
}
