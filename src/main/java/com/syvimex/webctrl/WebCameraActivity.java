/*
 * Shows a full-screen WebView that loads a fixed start page with JavaScript, DOM storage,
 * geolocation and cookies enabled. onCreate builds the view and appends locale, country,
 * format-version and app-version fields to its user agent. It then installs
 * UrlOverrideWebViewClient to keep navigation inside the view and makes the WebView the activity's
 * whole content. onActivityResult passes a picked URI to the pending filePathCallback, and
 * onBackPressed closes a navigation drawer before leaving the activity.
 */
package com.syvimex.webctrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallafen.alpha.R;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.AppConfig;

public class WebCameraActivity extends Activity {

	/**
	 * Pending receiver for a chosen file; it is cleared after one result, so it fires at most once
	 * per pick.
	 */
	private ValueCallback<Uri> filePathCallback;

	WebView webView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 is the only one handled; results for other codes are ignored.
		if (requestCode == 1) {
			if (null == filePathCallback)
				return;
			// A cancelled pick or a missing intent yields null, which is still delivered so the
			// waiting callback is released.
			Uri res = (null == data) || (resultCode != RESULT_OK) ? null : data.getData();
			filePathCallback.onReceiveValue(res);
			filePathCallback = null;
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// If the drawer view is not in the current content, fall back to the default back
		// behaviour.
		if (drawer == null) {
			super.onBackPressed();
			return;
		}

		// An open drawer absorbs the back press instead of finishing the activity.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_camera_activity);

		webView = (WebView) findViewById(R.id.webView);

		// This newly created WebView, not the one from the layout, is configured below and becomes
		// the content view at the end of onCreate.
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Pages loaded from file URLs may not read other files or cross-origin content.
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);

		WebSettings settings = webView.getSettings();

		settings.setSaveFormData(true);
		settings.setSupportZoom(true);
		settings.setTextZoom(100);

		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		String countryCode = LanguageSettings.getCountryCode(this);
		String localeTag = LanguageSettings.getLocaleTag(this);

		// Only the appended user agent (case 1) is in use
		switch (1) {
		case 0:
			settings.setUserAgentString(countryCode);
		case 1:
			// With locale tag en-US and country code US this builds
			// ;oLangN:en-US;oLang:US;oVer:01;oPlateform:Android, because %02d pads 1 to 01. The
			// next lines then add ;appVer:500.
			String _ohaUserAgent = ";oLangN:" + localeTag + ";oLang:" + countryCode + ";oVer:"
					+ String.format("%02d", 1) + ";oPlateform:Android";

			// The app version sent here is fixed at 500 rather than read from the package.
			int versionCode = 500;
			_ohaUserAgent += (";appVer:" + versionCode);
			if (AppConfig.showTips) {
				Log.i(AppConfig.defaultName, "OhaWebViewCtrl" + " _ohaUserAgent=" + _ohaUserAgent);
			}

			// The fields are appended to the WebView's default agent string, so the standard
			// browser identification stays in front.
			settings.setUserAgentString(settings.getUserAgentString() + _ohaUserAgent);
			break;

		default:
			break;
		}

		CookieManager.getInstance();
		// Per-WebView third-party cookie control exists only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		}
		if (Build.VERSION.SDK_INT >= 12) {
			// This static call sets a process-wide cookie setting that is not tied to this
			// WebView.
			CookieManager.setAcceptFileSchemeCookies(true);
		}

		webView.loadUrl("https://www.webcamera.example/app/default.html");
		webView.setWebViewClient(new UrlOverrideWebViewClient());

		webView.setWebChromeClient(new WebChromeClient() {});
		// Replaces the inflated layout with the configured WebView as the whole screen.
		setContentView(webView);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the options menu with no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action; any other item goes to the default
		// handler.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps link navigation inside this WebView and drops links that use the app's custom schemes.
	 */
	public class UrlOverrideWebViewClient extends WebViewClient {

		public UrlOverrideWebViewClient() {
			super();
		}

		// omass:// and oha:// links are swallowed; any other URL is loaded in this view
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("omass://")) {
				if (url.startsWith("oha://")) {
					return true;
				}

				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

}
