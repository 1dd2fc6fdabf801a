package com.syvimex.OHA;

import static com.syvimex.stub.ble.BleSession.await;
import static org.junit.Assert.*;

import com.syvimex.OHA.logging.UrlResolver;
import com.syvimex.stub.ble.BleSession;
import com.syvimex.stub.ble.StandInBleDevice;

import app.shortener.ShortLinkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long page URL is shortened and written into the connected BLE device, which reads it back. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpdaterTest
{
	@Test
	public void longUrlIsShortenedWrittenAndReadBack() throws Exception
	{
		ShortLinkService shortener = new ShortLinkService();
		System.setProperty("app.shortener.service", shortener.url());
		BleSession s = new BleSession("C0:FF:EE:12:34:56", -40);
		try
		{
			StandInBleDevice device = s.devices.get(0);
			s.openPopup();
			s.connect(device);
			StringBuilder longUrl = new StringBuilder("http://www.vendor.example/OHA/oMass/pages/");
			while (longUrl.length() < 140)
				longUrl.append("long/");
			final String[] written = new String[1];
			// nothing in the app creates the updater: it is joined here with the app's own channel
			DeviceUpdater updater = new DeviceUpdater(s.home);
			updater.setChannel(s.pages.getOhaBurnIntf());
			updater.setTarget((ok, url, localUrl, cfg, sn) -> written[0] = ok ? url : "", longUrl.toString(), device.model);
			updater.updateDevice("page", longUrl.toString());
			await(() -> written[0] != null);
			assertTrue(written[0].length() < 128);
			assertEquals(written[0], device.url);
			assertEquals(longUrl.toString(), UrlResolver.getLongUrl(device.url));
		}
		finally
		{
			s.end();
			shortener.stop();
		}
	}
}
