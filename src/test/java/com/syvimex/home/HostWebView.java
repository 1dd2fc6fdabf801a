package com.syvimex.home;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: a web view takes the size and place that its layout gives it, as on a device
 * (Robolectric's web view has no renderer, which measures and places it), and a javascript: URL runs
 * in the page shown, whose address getUrl() keeps giving. Nothing here is the app's own logic.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView
{
	@RealObject
	WebView webView;

	@ForType(View.class)
	interface AsView
	{
		@Direct
		void onMeasure(int widthSpec, int heightSpec);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@ForType(ShadowWebView.class)
	interface Page
	{
		@Accessor("originalUrl")
		void setUrl(String url);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers)
	{
		String page = getUrl();
		super.loadUrl(url, headers);
		if (url.startsWith("javascript:"))
			reflector(Page.class, this).setUrl(page);
	}

	@Implementation
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		reflector(AsView.class, webView).onMeasure(widthSpec, heightSpec);
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom)
	{
		return reflector(AsView.class, webView).setFrame(left, top, right, bottom);
	}
}
