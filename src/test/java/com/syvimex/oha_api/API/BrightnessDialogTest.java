package com.syvimex.oha_api.API;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.SeekBar;

import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.home.VendorServer;
import com.syvimex.oha_api.R2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Executors;

/** A device page's oha://settings, sent on the page's own thread, opens the brightness and volume dialog; oha://lightness_ sets the window's brightness. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessDialogTest
{
	@Test
	public void settingsCommandOpensTheDialogAndPagesSetTheBrightness() throws Exception
	{
		Home home = HomeHost.start();
		// get() blocks until the command has run on the executor's thread, so an exception thrown
		// by runUrlCmd fails the test here as an ExecutionException.
		Executors.newSingleThreadExecutor().submit(() -> VendorServer.ohaCtrl(home).runUrlCmd(-1, -1, "oha://settings")).get();
		HomeHost.run(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((SeekBar) dialog.findViewById(R2.id.seekBar2)).setProgress(128);
		// seekBar2 is the brightness slider: its progress is expected to be written unchanged into
		// the system setting, so 128 reads back as 128.
		assertEquals(128, Settings.System.getInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		((SeekBar) dialog.findViewById(R2.id.seekBar1)).setProgress(3);
		AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));

		// a page dims the window during its run, and resets it afterwards
		VendorServer.ohaCtrl(home).runUrlCmd(-1, -1, "oha://lightness_-1");
		HomeHost.run(0);
		// lightness_-1 is expected to give 1/255, the lowest nonzero level on the window's 0-to-1
		// brightness scale; the 0.0001 tolerance only absorbs float rounding.
		assertEquals(1 / 255f, home.getWindow().getAttributes().screenBrightness, 0.0001f);
		VendorServer.ohaCtrl(home).runUrlCmd(-1, -1, "oha://lightness_-2");
		HomeHost.run(0);
		// -1 is the window's "no override" brightness, so after lightness_-2 the window follows
		// the system setting again.
		assertEquals(-1f, home.getWindow().getAttributes().screenBrightness, 0f);
	}
}
