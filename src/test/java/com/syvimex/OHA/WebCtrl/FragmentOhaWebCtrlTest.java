package com.syvimex.OHA.WebCtrl;

import static com.syvimex.home.VendorServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallafen.alpha.R;

import com.syvimex.home.Home;
import com.syvimex.home.HostWebView;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.stub.usb.OmassPlug;
import com.syvimex.stub.usb.OmassStandIn;
import com.syvimex.stub.usb.ShadowOmassConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * A device page tab's JS bridge and oha:// commands, with the stand-in oThermo (product 0x0800)
 * plugged in. Robolectric's WebView runs no script and takes no frame, so the test calls the
 * bridge as the page's script does, on a script thread of its own, and tells the web view client
 * what the web view would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowOmassConnection.class, HostWebView.class})
public class FragmentOhaWebCtrlTest
{
	Home home;
	FragmentOhaWebCtrl page;
	OmassStandIn thermo = new OmassStandIn("/dev/bus/usb/002/008", 0x0800, 1, 3, "101");

	@Before
	public void openDevicePage() throws Exception
	{
		start();
		home = startHome();
		OmassPlug.plugIn(home, thermo);
		waitFor(() -> webPage(home) != null && home.fragments.indexOf(webPage(home)) == home.viewPager.getCurrentItem()
				&& webPage(home).isResumed());
		page = webPage(home);
	}

	/** Runs a call on a thread of its own, as the page's script and the device layer do. */
	static <T> T onThread(Callable<T> call) throws Exception
	{
		return Executors.newSingleThreadExecutor().submit(call).get();
	}

	static String lastScript(WebView view)
	{
		return String.valueOf(shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pageScriptReachesTheAppThroughItsBridgeAndCommands() throws Exception
	{
		JsBridge js = (JsBridge) shadowOf(page.bgWebView).getJavascriptInterface("OhaJsInterface");
		assertNotNull(js);

		// loopback answers at once and echoes to the page's OHA_TEST
		assertEquals("hello", onThread(() -> js.CMD("oha://loopback_hello")));
		waitFor(() -> lastScript(page.bgWebView).contains("OHA_TEST(\"hello\")"));

		// cookies of the page
		onThread(() -> js.CMD("oha://cookie_write_color_red"));
		assertEquals("red", onThread(() -> js.CMD("oha://cookie_read_color_blue")));
		onThread(() -> js.CMD("oha://cookie_remove_color"));
		assertEquals("blue", onThread(() -> js.CMD("oha://cookie_read_color_blue")));

		// a toast the page asks for
		onThread(() -> js.CMD("oha://showToast_Hi%20there"));
		waitFor(() -> "Hi there".equals(ShadowToast.getTextOfLatestToast()));

		// other commands go through Home to the page manager: the current UI version
		assertEquals("default:202601150800:N", onThread(() -> js.CMD("oha://setCurVer")));

		// the app's events reach the page's script; OHA_Lock holds the page's commands until OHA_Unlock
		onThread(() -> { page.runJavaCmd("OHA_Lock", new String[0]); return null; });
		assertNull(onThread(() -> js.CMD("oha://setCurVer")));
		onThread(() -> { page.runJavaCmd("OHA_Unlock", new String[0]); return null; });
		waitFor(() -> lastScript(page.mainWebView).contains("OHA_Unlock("));
		assertNotNull(onThread(() -> js.CMD("oha://setCurVer")));
	}

	@Test
	public void pluggedDevicesPageLoadsItsUiGetsDevReadyAndReachesItsDevice() throws Exception
	{
		// the tab, once laid out, asks for its UI: it loads from the vendor server
		waitFor(() -> page.softUrl.equals(lastScript(page.bgWebView)));
		assertEquals(vendor + "/OHA/oThermo/default.html", page.softUrl);
		assertTrue(page.pageLoaded);

		// the page, an OHA UI, finishes loading and gets DevReady with its device's id
		int devId = ((ParamList) ohaCtrl(home).getOhaApi().getDevices().get(0)).maxValue;
		JsBridge js = (JsBridge) shadowOf(page.bgWebView).getJavascriptInterface("OhaJsInterface");
		WebViewClient client = shadowOf(page.bgWebView).getWebViewClient();
		onThread(() -> js.CMD("oha://ohaUI"));
		client.onPageStarted(page.bgWebView, page.softUrl, null);
		client.onPageFinished(page.bgWebView, page.softUrl);
		waitFor(() -> lastScript(page.bgWebView).contains("OHA_DevReady(" + devId + ", \"oThermo\")"));

		// its commands reach its device; its raw writes and reads reach the stand-in
		assertEquals("OK", onThread(() -> js.CMD("oha://polling_on")));
		assertEquals("OK", onThread(() -> js.CMD("oha://lightness_100")));
		onThread(() -> { js.OHA_CMDW(devId, new byte[] {0x20, 0x01, 0x0A, 0x0B}); return null; });
		assertEquals(0x0B, thermo.register(0x20, 0x01)[1]);
		assertEquals("a:b", onThread(() -> js.OHA_CMDR(devId, (byte) 0x20, (byte) 0x01, 2)));

		// plugged in again, the page goes through its page cache, which answers with the server down
		OmassPlug.unplug(home, thermo);
		waitFor(() -> lastScript(page.bgWebView).contains("OHA_DevOff("));
		OmassPlug.plugIn(home, thermo);
		waitFor(() -> client.shouldInterceptRequest(page.bgWebView, page.softUrl) != null);
		// a page file whose name holds a plus sign is fetched under that name
		Files.write(root.resolve("www.vendor.example/OHA/oThermo/a+b.js"), "ab".getBytes("UTF-8"));
		assertEquals("ab", new Scanner(client.shouldInterceptRequest(page.bgWebView, vendor + "/OHA/oThermo/a+b.js").getData(), "UTF-8").useDelimiter("\\A").next());
		web.stop();
		String html = new String(Files.readAllBytes(root.resolve("www.vendor.example/OHA/oThermo/default.html")), "UTF-8");
		assertEquals(html, new Scanner(client.shouldInterceptRequest(page.bgWebView, page.softUrl).getData(), "UTF-8").useDelimiter("\\A").next());
	}

	@Test
	public void unreachablePageShowsTheErrorBarAndReloadTriesAgain() throws Exception
	{
		// the server is down when the page's UI loads: the web view reports the failure
		web.stop();
		WebViewClient client = shadowOf(page.bgWebView).getWebViewClient();
		client.onReceivedError(page.bgWebView, WebViewClient.ERROR_CONNECT, "Connection refused", page.softUrl);
		idle();
		assertEquals(View.VISIBLE, page.rlErrorLayout.getVisibility());
		assertEquals("about:blank", lastScript(page.bgWebView));

		// the user taps Reload on the error bar
		page.getView().findViewById(R.id.tvweb_reload).performClick();
		assertEquals(View.INVISIBLE, page.rlErrorLayout.getVisibility());
		assertEquals(page.softUrl, lastScript(page.bgWebView));
	}
}
