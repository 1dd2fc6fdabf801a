package com.syvimex.OHA.WebCtrl;

import static com.syvimex.home.VendorServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.syvimex.OHA.OhaCtrl;
import com.syvimex.home.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * A new UI version on the vendor server is downloaded in the background, cached on the phone and
 * becomes the page's current UI; the older one stays as a version the page can list and pick.
 * Robolectric's WebView loads nothing, so the test makes the requests that the hidden web view's
 * page makes.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest
{
	Home home;

	@Before
	public void openHome() throws Exception
	{
		start();
		home = startHome();
	}

	static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void newUiVersionIsDownloadedCachedAndKeptAsAVersion() throws Exception
	{
		FragmentOhaWebCtrl page = plugInPage(home, "oThermo");
		OhaCtrl pages = ohaCtrl(home);
		String oldVersion = pages.getPageVersion(page.ohaId);

		// the vendor publishes a new UI
		Files.write(root.resolve("www.vendor.example/OHA/oThermo/config.js"),
				new String(Files.readAllBytes(root.resolve("www.vendor.example/OHA/oThermo/config.js")), "UTF-8")
						.replace("202601150800", "202602010900").getBytes("UTF-8"));
		Files.write(root.resolve("www.vendor.example/OHA/oThermo/default.html"), "<html><body>v2</body></html>".getBytes("UTF-8"));

		// the device is plugged in again: the loader's hidden web view loads the new page
		pages.getOhaApi().onDevPlugOut(1, false);
		idle();
		plugIn(home, 1, "oThermo");
		PageLoader loader = (PageLoader) field(pages, "ohaLoadPageBg");
		WebView hidden = (WebView) field(loader, "webView");
		CachingWebViewClient client = (CachingWebViewClient) field(loader, "client");
		waitFor(() -> page.softUrl.equals(shadowOf(hidden).getLastLoadedUrl()));
		client.onPageStarted(hidden, page.softUrl, null);
		client.shouldInterceptRequest(hidden, page.softUrl);
		client.shouldInterceptRequest(hidden, vendor + "/OHA/oThermo/main.js");
		client.onPageFinished(hidden, page.softUrl);

		// the new UI waits as a pending update; the next plug-in makes it the current one
		waitFor(() -> page.pageUpdating);
		pages.getOhaApi().onDevPlugOut(1, false);
		idle();
		plugIn(home, 1, "oThermo");
		waitFor(() -> "202602010900".equals(pages.getPageVersion(page.ohaId)));
		File cache = new File(home.getFilesDir(), "OhaPage_" + page.ohaId + "/Cur/Cache/www.vendor.example/OHA/oThermo");
		assertEquals("<html><body>v2</body></html>", new String(Files.readAllBytes(new File(cache, "default.html").toPath()), "UTF-8"));
		assertTrue(new File(cache, "main.js").exists());

		// the page's version commands: the current UI, the kept one, lock, and a switch back
		String current = pages.runUrlCmd(-1, page.ohaId, "oha://setCurVer");
		assertTrue(current, current.matches("\\d{12}:202602010900:N"));
		assertEquals("default:" + oldVersion + ":N", pages.runUrlCmd(-1, page.ohaId, "oha://getUiList"));
		assertEquals("OK", pages.runUrlCmd(-1, page.ohaId, "oha://setUiLock_current:true"));
		assertTrue(pages.runUrlCmd(-1, page.ohaId, "oha://setCurVer").endsWith(":Y"));
		assertEquals("OK", pages.runUrlCmd(-1, page.ohaId, "oha://setUiVerdefault"));
		assertEquals("default:" + oldVersion + ":N", pages.runUrlCmd(-1, page.ohaId, "oha://setCurVer"));
		String kept = current.substring(0, 12);
		assertEquals(kept + ":202602010900:Y", pages.runUrlCmd(-1, page.ohaId, "oha://getUiList"));
		assertEquals("false", pages.runUrlCmd(-1, page.ohaId, "oha://delUiVer_" + kept)); // a locked version stays
		// unplugged, the run that the updated page's lock started ends
		pages.getOhaApi().onDevPlugOut(1, false);
		waitFor(() -> !com.syvimex.home.HomeManager.runState.active);
	}
}
