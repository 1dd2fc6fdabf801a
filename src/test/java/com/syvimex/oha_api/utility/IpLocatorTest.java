/*
 * Checks IpLocator's fallback against a local StubWebServer: with the geoPlugin address answering
 * 404, a locate still yields a city through the cz88 address lookup and ip-api. The lookup URLs
 * are static fields, so the test points them at the stub and restores them in finally, which keeps
 * them intact for later tests in the same JVM.
 */
package com.syvimex.oha_api.utility;

import static org.junit.Assert.*;

import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.stub.web.GeoIpHooks;
import com.syvimex.stub.web.StubWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The city lookup that IpLocator falls back on, against the geo-IP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IpLocatorTest
{
	@Test
	public void withoutGeoPluginTheCityComesFromCz88AndIpApi() throws Exception
	{
		StubWebServer web = new StubWebServer(StubWebServer.defaultRoot());
		// Saved before the try, so finally can put the addresses back even if a setup step throws.
		String[] urls = {IpLocator.geoPluginUrl, IpLocator.ipLookupUrl, IpLocator.ipApiUrl};
		try {
			GeoIpHooks.install(web);
			IpLocator.geoPluginUrl = web.url("www.geoplugin.net") + "/gone.gp"; // answered 404
			IpLocator.ipLookupUrl = web.url("www.cz88.net") + "/ip/viewip778.aspx";
			IpLocator.ipApiUrl = web.url("ip-api.com") + "/json/";
			AppPreferences.loadPreferences(RuntimeEnvironment.getApplication()); // as Home does first
			IpLocator locator = new IpLocator();
			// The listener adds each result to this queue, and poll waits up to 10 s for one,
			// returning null on timeout, which assertNotNull then reports.
			BlockingQueue<IpLocator.LocationInfo> found = new LinkedBlockingQueue<>();
			locator.setListener(found::add);
			locator.locateByGeoPlugin();
			IpLocator.LocationInfo where = found.poll(10, TimeUnit.SECONDS);
			assertNotNull(where);
			// what the stand-in's table holds for 127.0.0.1, the address cz88 reported
			assertEquals("Berlin", where.city);
			assertEquals("Germany", where.country);
			assertEquals("52.5200", where.latitude);
			assertEquals("13.4050", where.longitude);

			// cz88 reports the address with its place: the text goes into ip-api's path encoded
			web.addHook("www.cz88.net/ip/viewip778.aspx", ex -> StubWebServer.send(ex, 200, "text/html",
					"<span id=\"IPMessage\">127.0.0.1 Berlin</span>".getBytes("UTF-8")));
			// Starts at the ip-api step, with the hook now serving cz88's answer. The first result
			// was already polled out, so the next poll sees only this run's result.
			locator.locateByIpApi();
			where = found.poll(10, TimeUnit.SECONDS);
			assertNotNull(where);
			assertEquals("Berlin", where.city);
		} finally {
			IpLocator.geoPluginUrl = urls[0];
			IpLocator.ipLookupUrl = urls[1];
			IpLocator.ipApiUrl = urls[2];
			// The server is stopped last, after the static addresses are restored.
			web.stop();
		}
	}
}
