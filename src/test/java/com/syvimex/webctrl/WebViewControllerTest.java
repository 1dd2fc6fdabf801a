/*
 * Wraps a fresh WebView from a started Home in WebViewController, hooks three listeners onto one
 * shared list, then drives the shadow's WebViewClient by hand. The settings checks show the
 * controller turns on JavaScript and ends the agent with app version 1, and the list shows each
 * client callback reaching its listener in call order.
 */
package com.syvimex.webctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A web view set up by WebViewController carries the app's agent and reports its pages. */
@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest
{
	@Test
	public void controllerSetsUpTheViewAndReportsItsPages()
	{
		Home home = HomeHost.start();
		WebView web = new WebView(home);
		WebViewController controller = new WebViewController(web, home);
		List<String> events = new ArrayList<>();
		controller.setonWebStart(url -> events.add("start " + url));
		controller.setonWebFinishClick(url -> events.add("finish " + url));
		// The four-argument listener set through setonWebUrlLoading is the one onReceivedError
		// reaches; only its code is kept, so the error call below records "error -2".
		controller.setonWebUrlLoading((view, code, text, url) -> events.add("error " + code));

		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getUserAgentString().endsWith(";oVer:01;oPlateform:Android;appVer:1"));
		shadowOf(web).getWebViewClient().onPageStarted(web, "file:///android_asset/html/home_page/index.html", null);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", "http://x.example/");
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/html/home_page/index.html");
		assertEquals(List.of("start file:///android_asset/html/home_page/index.html", "error -2",
				"finish file:///android_asset/html/home_page/index.html"), events);
	}
}
