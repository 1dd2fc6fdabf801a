/*
 * Maxes the ring stream, turns the end sound on with a chosen asset, sends the page command
 * loudness_50 and fires Home's timer end, then checks the playing player's left volume against
 * half the ring range.
 */
package com.syvimex.OHA.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.home.VendorServer;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The end sound plays the chosen asset at the volume a page set, on the player's 0.0 to 1.0 scale. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest
{
	@Test
	public void endSoundPlaysAtThePagesVolumeScaledToThePlayer() throws Exception
	{
		// Robolectric's player needs media info for any source it prepares; this gives every
		// source a 200 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Home home = HomeHost.start();
		AudioManager audio = (AudioManager) home.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		AppPreferences.setEnableEndSound(true);
		AppPreferences.setSoundName("select01.ogg");

		VendorServer.ohaCtrl(home).runUrlCmd(-1, -1, "oha://loudness_50");
		HomeHost.run(0);
		home.onTimerFinished();
		MediaPlayer player = home.deviceHelper.mediaPlayer;
		assertTrue(player.isPlaying());
		// Halving uses integer division before the float divide: with a maximum of 7 it gives 3 /
		// 7.0, about 0.4286, not 0.5.
		float half = (audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		assertEquals(half, shadowOf(player).getLeftVolume(), 0.0001f);
		// AppPreferences fields are static and outlast the test, so the end sound is turned off
		// again.
		AppPreferences.setEnableEndSound(false);
	}
}
