/*
 * Wraps a WebView supplied by the caller, configures its settings and user agent at construction,
 * and forwards page-start, page-finish and load-error events to three listener interfaces. The
 * constructor calls webAccessInit, which installs the internal client. Callers then register
 * listeners through the setonWeb setters. The client calls those listeners without null checks, so
 * all three must be set before the WebView starts loading a page.
 */
package com.syvimex.webctrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.AppConfig;

public class WebViewController	{
    
    
    private PageFinishListener listener;
    
	public interface PageFinishListener{

		public void onPageFinish(String url);
	}
	
	private PageStartListener listener_webStart;
	
	public interface PageStartListener{

		public void onPageStart(String url);
	}
	
	private ReceivedErrorListener listener_UrlLoading;
	
	public interface ReceivedErrorListener{
		public void onLoadError(WebView webView, int errorCode, String description, String failingUrl);
	}

	
	/**
	 * The wrapped view; its settings and client are applied once, in the constructor.
	 */
	public WebView _webView=null;
	Context mContext ;
	boolean isWebLoading ;
	WebViewClient webViewClient= new WebViewClient() {
		
		// This is the API 21+ form that receives a request object; older devices call the String
		// overload below.
		@Override
		@SuppressLint("NewApi")
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			if(AppConfig.showTips){
				Log.d("webview",String.format("HomePageWebView.shouldInterceptRequest:request url=%s",request.getUrl().toString()));
			}
			// For this one asset URL the method returns null directly, which tells WebView to load
			// the resource itself. Every other request gets the base class result, so the branch
			// differs only by its log line.
			if(request.getUrl().toString().equalsIgnoreCase("file:///android_asset/html/home_page/jquery.fullPage.css")){
				if(AppConfig.showTips){
					Log.d("webview",String.format("HomePageWebView.shouldInterceptRequest:request url=%s return null;",request.getUrl().toString()));
				}
				return null;
			}
			return super.shouldInterceptRequest(view, request);
		}
		@Override
		@Deprecated
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			if(AppConfig.showTips){
				Log.d("webview","HomePageWebView.shouldInterceptRequest:url="+url);
			}
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}
		@Override
		public void onPageFinished(WebView view, String url) {

			// Calls the listener without a null check, so setonWebFinishClick must run before the
			// first page finishes.
			listener.onPageFinish(url);	
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// setonWebStart must have run before any page starts loading, or this call has no
			// listener.
			listener_webStart.onPageStart(url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedError(WebView webView, int errorCode ,String description, String failingUrl) {

			listener_UrlLoading.onLoadError( webView, errorCode , description,  failingUrl);
		}
		
	};
	
	/**
	 * Settings are applied right away, so the context must already support package and locale
	 * lookups.
	 */
	public WebViewController(WebView webView,Context mContext){	
		this._webView=webView;
		this.mContext=mContext;
		isWebLoading=false;
		webAccessInit();
	}
	
	
	
    public void setonWebFinishClick(PageFinishListener listener){
    	
    	this.listener=listener;
    	
    }
    
    public void setonWebStart(PageStartListener listener){
    	
    	this.listener_webStart=listener;
    	
    }
    
 public void setonWebUrlLoading(ReceivedErrorListener listener){
    	
	 this.listener_UrlLoading=listener;
    	
    }
    
    
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void webAccessInit(){

    	this._webView.getSettings().setJavaScriptEnabled(true);
    	
		WebSettings settings = _webView.getSettings();

		settings.setSaveFormData(true);
		// Zoom is enabled with both built-in pinch controls and on-screen zoom buttons.
		settings.setSupportZoom(true);
		settings.setDisplayZoomControls(true);
		settings.setBuiltInZoomControls(true);
		// Attaching the internal client here routes this view's page events to the listeners.
		_webView.setWebViewClient(webViewClient);

		if(Build.VERSION.SDK_INT >= 16){
			_webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
				
		String countryCode = LanguageSettings.getCountryCode(mContext);
 		String localeTag =LanguageSettings.getLocaleTag(mContext);
 		// With locale tag en-US and country code US this gives
 		// ;oLangN:en-US;oLang:US;oVer:01;oPlateform:Android, because %02d pads 1 to 01.
 		String ohaUserAgent = ";oLangN:"
 						+ localeTag
 						+ ";oLang:"
		                + countryCode
		                + ";oVer:"
		                + String.format("%02d", 1)
		                + ";oPlateform:Android";
 		// -1 marks a failed package lookup; in that case appVer is left out and the suffix ends at
 		// ;oPlateform:Android.
 		int versionCode = -1;
         try {
             // Reads the integer version code of this package, so a code of 500 adds ;appVer:500.
             versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
         }

         if( versionCode  != -1){
         	ohaUserAgent += (";appVer:" + versionCode);
         }

         // Appended to the default agent, so servers can read the app fields while the standard
         // browser identification stays intact.
         settings.setUserAgentString( settings.getUserAgentString() + ohaUserAgent );
         if(AppConfig.showTips){
         	Log.d("mass web", "ohaUserAgent: "+ohaUserAgent);
         }

	}
    
}
