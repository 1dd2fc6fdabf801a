package com.syvimex.OHA.utility;

import static org.junit.Assert.*;

import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The test tone (the Pro panel's width slider in debug builds) plays at the asked frequency beside its 120 Hz base. */
@RunWith(RobolectricTestRunner.class)
public class ToneGeneratorTest
{
	@Test
	public void toneFollowsItsHz()
	{
		Home home = HomeHost.start();
		ToneGenerator tone = new ToneGenerator(home);
		tone.playTone(440);
		try {
			for (int n : new int[] {1, 7, 100}) {
				assertEquals((short) (5000 * Math.sin(2 * Math.PI * 440 * n / 22050)), tone.waveC[n], 1);
				assertEquals((short) (5000 * Math.sin(2 * Math.PI * 120 * n / 22050)), tone.waveA[n], 1);
			}
		} finally {
			tone.stopPlayback();
		}
	}
}
