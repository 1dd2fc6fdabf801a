package com.syvimex.webctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web camera screen, started as Android starts an activity. */
@RunWith(RobolectricTestRunner.class)
public class WebCameraActivityTest
{
	@Test
	public void cameraPageLoadsWithTheAppsAgentAndKeepsAppLinks()
	{
		WebCameraActivity camera = Robolectric.buildActivity(WebCameraActivity.class).setup().get();
		WebView web = camera.webView;
		assertSame(web, ((android.view.ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("https://www.webcamera.example/app/default.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getUserAgentString().endsWith(";oVer:01;oPlateform:Android;appVer:500"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// True with the loaded URL unchanged means the client handles this scheme itself rather
		// than loading it.
		assertTrue(client.shouldOverrideUrlLoading(web, "oha://settings"));
		assertEquals("https://www.webcamera.example/app/default.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://www.webcamera.example/app/next.html"));
		assertEquals("https://www.webcamera.example/app/next.html", shadowOf(web).getLastLoadedUrl());
	}
}
