package com.syvimex.OHA.WebCtrl;

import static com.syvimex.home.VendorServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallafen.alpha.R;

import com.syvimex.home.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * A device page tab's JS bridge and oha:// commands. Robolectric's WebView runs no script, so the
 * test calls the bridge as the page's script does, on a script thread of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentOhaWebCtrlTest
{
	Home home;
	FragmentOhaWebCtrl page;

	@Before
	public void openDevicePage() throws Exception
	{
		start();
		home = startHome();
		page = plugInPage(home, "oThermo");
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
