/*
 * Loads queued pages one at a time in an invisible WebView driven by a CachingWebViewClient, then
 * unpacks an optional UI zip and notifies a PageListener. addPage skips duplicates of pending
 * pages, checks for a UI.zip next to the config URL, queues the page and starts a worker thread if
 * none is running. The worker takes the newest pending page, fetches its config.js when present,
 * and posts the WebView load to the main thread. It then blocks on syncLock until the client's
 * listener reports a completion or a stop. pendingPages and workerThread are shared by callers and
 * the worker, and both are guarded by the pendingPages monitor.
 */
package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.AppConfig;
import com.syvimex.OHA.PageInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PageLoader {
	
	// ---------------------------------------------------------------
	// Utility
	// ---------------------------------------------------------------
	private static int bufferSize = 128;
	
    // ---------------------------------------------------------------
    // Global variables
    // ---------------------------------------------------------------
    private Context context = null;
	/**
	 * Pages shared by addPage and the worker. A page stays in the list while it loads and is
	 * removed only after the wait ends, so addPage's duplicate check also sees the page in
	 * progress.
	 */
	private ArrayList<PendingPage> pendingPages = new ArrayList<>();
	private CachingWebViewClient client = null;
	private WebView webView = null;
	/**
	 * The worker waits on this lock while a page loads, and onDownloadComplete or onLoadingStopped
	 * notifies it.
	 */
	private byte[] syncLock = new byte[] {};
	/**
	 * Set by onDownloadComplete or onLoadingStopped under syncLock, so an end before the wait is
	 * not missed.
	 */
	private boolean loadDone = false;
	private WebSettings settings = null;
	private Timer timer = null;
	private Long pageStartTime = 0L;
	private Long lastProgressTime = 0L;
	/**
	 * Non-null while a LoadRunnable runs. It is read and written only under the pendingPages
	 * monitor, so addPage starts at most one worker at a time.
	 */
	private Thread workerThread = null;
	/**
	 * Set true only by onDownloadComplete; after the wait, the worker reads it to decide whether
	 * to unpack and report the page.
	 */
	private boolean pageReady = false;
	/**
	 * Loads started but not yet finished: onPageStarted sets it to 1, each URL let through by
	 * shouldOverrideUrlLoading adds one, and each onPageFinished takes one away.
	 */
	protected int pendingLoads = 0;

	/**
	 * No-op default, so the worker can call the listener before setListener has been used.
	 */
	private PageListener listener = new PageListener() {
		@Override
		public void onPageReady(String url, PageInfo info) {}

		@Override
		public void onPageError(int error, String url) {}
	};

	private Handler handler;
	/**
	 * Records the wall-clock time of the latest progress event in lastProgressTime.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			PageLoader.this.lastProgressTime = System.currentTimeMillis();
    	}
	};

	// ---------------------------------------------------------------
	// Interfaces & Inner classes
	// ---------------------------------------------------------------
	private class PendingPage {
		public String url = null;
		public boolean loaded = false;
		public PageInfo config = null;

		public PendingPage(String url, PageInfo info) {
			this.url = url;
			this.config = info;
		}
	}

	/**
	 * Runnable that carries a page's info, and optionally a name, into the anonymous tasks posted
	 * to the main thread.
	 */
	private abstract class PageTask implements Runnable {
		protected PageInfo config = null;
		protected String pageName = "NA";

		PageTask(PageInfo info) {
			this.config = info;
		}

		PageTask(String url, PageInfo info) {
			this.pageName = url;
			this.config = info;
		}
	}

	
	// ---------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------
	public PageLoader(Context context) {
		
		this.context = context;
		
		// Create a new handler for UI thread
		this.handler = new Handler(Looper.getMainLooper());

		initWebView();

	}

	// ---------------------------------------------------------------
	// Method: Initialize WebView
	// ---------------------------------------------------------------
	@SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
		
		// Create a webview with client & settings
		// (Used to load page in background, i.e. the webview is always invisible)
		webView = new WebView(context);
		settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(true);
		settings.setSupportZoom(true);
		// LOAD_NO_CACHE makes the WebView fetch from the network instead of its own HTTP cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		String country = LanguageSettings.getCountryCode(context);
		String language = LanguageSettings.getLocaleTag(context);
		// API version 0 replaces the whole user agent with the country code. Version 1 appends
		// language, country and version to the default agent, and "%2d" pads to two columns, so
		// version 1 yields ";oVer: 1". Any other version keeps the default agent.
		switch (OhaCtrl.OhaApiVersion) {
			case 0:
				settings.setUserAgentString(country);
				break;
			case 1:
				settings.setUserAgentString(settings.getUserAgentString() +
	    				";oLangN:" + String.format("%s", language) +
	    				";oLang:" + String.format("%s", country) +
	    				";oVer:" + String.format("%2d",  OhaCtrl.OhaApiVersion));
				break;
			default:
		}

		client = new CachingWebViewClient(context, webView, settings) {
			
			// Forward the finish event only when every started load has finished.
			@Override
			public void onPageFinished(WebView view, String url) {
				
				pendingLoads--;

				// Example: with one extra load let through and no new onPageStarted in between,
				// the count goes 1, 2, 1, 0; only the finish that reaches 0 is passed to the base
				// class.
				if (pendingLoads == 0) {
					super.onPageFinished(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				
			    pageReady = false;
				// A new page start resets the count and clears pageReady before any completion can
				// set it again.
				pendingLoads = 1;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if (url.startsWith("omass://")) {
					
					// Ignore this event
					return true;
				}
				else
				if (url.startsWith("oha://")) {
					
					return true;
				}
				else {

					// Any other URL is loaded by the WebView and will produce its own
					// onPageFinished, so it is counted.
					pendingLoads++;
					return false;
				}
			}
		};
		
		// Override callback functions for PageLoadListener
	    client.setPageListener(new PageLoadListener() {
			
			@Override
			public void onLoadingStopped() {
				// A stop ends the worker's wait without marking the page ready, so the worker
				// neither unpacks nor reports it.
				pageReady = false;
				synchronized(syncLock) {
					loadDone = true;
					syncLock.notify();
				}
			}
			
			@Override
			public void onLoadingReset() {
			}
			
			@Override
			public void onLoadingCancelled(boolean reset) {
				// Unlike a stop, a cancel does not set loadDone, so it does not end the worker's
				// wait by itself.
				pageReady = false;
			}
			
			@Override
			public void onDownloadComplete() {
    			// Written before the signal, so the worker sees true once its wait returns.
    			pageReady = true;

				synchronized(syncLock) {
					loadDone = true;
					syncLock.notify();
				}
			}
		});

	    client.setLoadMode(CachingWebViewClient.MODE_BG);
	    
		webView.setWebViewClient(client);
		
		webView.setWebChromeClient(chromeClient);
		
		CookieManager cm = CookieManager.getInstance();
		// CookieManager is process-wide, so cookies are refused for every WebView in the app, not
		// only this one.
		cm.setAcceptCookie(false);
		
		Logger.info("OhaLoadPageBg.initWebView end");
	}

	public void stopLoading() {
		client.stopBgThread();
	}

	/**
	 * Listeners for indicating new page is ready or error occurred.
	 */
	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	/**
	 * Unzip a file into the folder that contains it.
	 * @param zipFile the zip file
	 * @throws IOException file I/O exception
	 */
    public void unzip(File zipFile) throws IOException
    {
		int bytesRead = 0;
		byte[] buffer = new byte[bufferSize];
		ZipInputStream zipInputStream = null; 

		Logger.info("OhaLoadPageBg.Unzip(" + zipFile.getAbsolutePath() + ") start");
		
		try {
			zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), bufferSize));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		try {
			// Canonical form of the zip's folder. Each entry's canonical path must equal it or
			// start with basePrefix; for example, with base /data/f, entry ../x resolves to
			// /data/x and is rejected, while a/b.html gives /data/f/a/b.html and is kept.
			String basePath = new File(zipFile.getParent() + "/").getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/foo from passing as inside
			// /data/f.
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			 
			ZipEntry zipEntry = null;
			while ( (zipEntry = zipInputStream.getNextEntry()) != null) {
				
				// Only an entry named exactly config.js at the archive root is skipped; a
				// config.js in a subfolder has a longer name and is extracted.
				if (zipEntry.getName().compareTo("config.js") == 0) {
					Logger.info("OhaLoadPageBg.Unzip, ignore file config.js");
					continue;
				}

                String fileName = zipFile.getParent() + "/" + zipEntry.getName();
				File file = new File(fileName);
				String canonicalPath = file.getCanonicalPath();
				if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePrefix)) {
					// The exception is rethrown by the outer catch after the stream closes;
					// entries already extracted stay on disk.
					throw new IOException("Zip entry outside target folder: " + zipEntry.getName());
				}

				if (zipEntry.isDirectory()) {
					
					if (!file.isDirectory()) {
						file.mkdirs();
					}
					continue;
				}
     
				File folder = file.getParentFile();
				if ((folder != null) && (!folder.isDirectory())) {
					folder.mkdirs();
				}
				
				// Existing files are overwritten rather than appended to.
				FileOutputStream outputStream = new FileOutputStream(file, false);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, bufferSize);
				try {
					// Copies at most bufferSize (128) bytes per read until read returns -1 at the
					// end of the entry.
					while ( (bytesRead = zipInputStream.read(buffer, 0, bufferSize)) != -1 ) {

						 bufferedOutputStream.write(buffer, 0, bytesRead);
					}
					zipInputStream.closeEntry();
					
				} finally {
					// Flushes and closes the output even when a read throws.
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes the zip stream on both success and failure.
			zipInputStream.close();
		}
    }

	/**
	 * Worker body: each pass of the loop handles one page, and the worker exits once the list is
	 * empty.
	 */
	private class LoadRunnable implements Runnable {

	    @Override
	    public void run() {

		// Loop pending URL's
	    while (true) {
	    	final PendingPage pendingPage;
	    	synchronized (pendingPages) {
	    		if (pendingPages.isEmpty()) {
	    			workerThread = null;
	    			break;
	    		}
	    		// Takes the newest entry, so the most recently added page loads first; the entry
	    		// is not removed here.
	    		pendingPage = pendingPages.get(pendingPages.size()-1);
	    	}
	    	
			final PageInfo config = pendingPage.config;
	    	
	    	client.setPageId(config.pageId);

	    	timer = new Timer();

	    	//
			// For page JSON configuration
			//
	    	String configURL = config.configUrl.substring(0, config.configUrl.lastIndexOf("/") + 1) + "config.js";
	    	
	    	Logger.info("OhaLoadPageBg.loadRunnable, Json config URL=" + configURL);

	    	try {
		    	// Runs on the worker thread, as checkFileExist requires. Failures are only logged,
		    	// and the page still loads.
		    	boolean isExists = checkFileExist(configURL);
	    		if (isExists) {
		    		Logger.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork start(" + configURL + ")");
		    		
		    		// Download Json config to cache
					if (config.modelName.startsWith("&") && config.apiUiEnabled) {
						// The flag is true only for pages whose modelName starts with "&" and
						// whose apiUiEnabled is set, the same test that selects the zip branch
						// below.
						client.cacheManager.loadByNetwork(configURL, true);
					}
					else {
						client.cacheManager.loadByNetwork(configURL, false);
					}

		    		Logger.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork end(" + configURL + ")");		    		
	    		}
	    	}
	    	catch (Exception e) {
	    		Logger.error("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork exception(" + e.getMessage() + ")");
	    		e.printStackTrace();
	    	}
	    	
	    	synchronized(syncLock) {
	    		// Cleared before the load is posted, so a signal left over from the previous page
	    		// cannot end this page's wait.
	    		loadDone = false;
	    	}

	    	// Start loading in UI thread
			handler.post(new PageTask(config) {
				public void run() {

					webView.clearCache(false);

					// Reset for every page; only the zip branch sets it back to true before
					// loading. After the wait, the worker reads it to pick the cache folder.
					client.setLoadCancelled(false);

					String route = config.modelName;
					
					if (route.startsWith("&") && config.apiUiEnabled) {

					    String loadUrl = "";

						String zipUrl = config.configUrl;
					    if (config.zipUrl != null) {

						    loadUrl = config.zipUrl;
						    
						    Logger.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file exists, loadUrl=" + loadUrl);
						}
					    else {

					    	int i = zipUrl.lastIndexOf("/");
						    loadUrl = zipUrl.substring(0, i+1) + "default.html";
						    Logger.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist, loadUrl=" + loadUrl);
					    }
					    client.setLoadCancelled(true);
					    webView.loadUrl(loadUrl);

					    if (com.syvimex.home.AppConfig.showTips) {
					        handler.post(new BaseTask(loadUrl) {
						        public void run() {						            
						            Toast.makeText(context, "OhaLoadPageBg("
                                        + name + ")", Toast.LENGTH_SHORT).show();
						   		}
					    	});
					    }
					}
					else {
			    		pageReady = false;
			    		
						// Start loading
			    		Logger.info("OhaLoadPageBg.loadRunnable, cp loadUrl(" + config.softUrl + ")");
						webView.loadUrl(config.softUrl);

						if (com.syvimex.home.AppConfig.showTips) {
						    handler.post(new BaseTask(config.softUrl) {
							    public void run() {							        
							        Toast.makeText(context, "OhaLoadPageBg("
                                        + name + ")", Toast.LENGTH_SHORT).show();
							    }
						    });
						}
					}
				}
			});
			
			// Wait for page load complete
			synchronized(syncLock) {
				try {
					// Returns when the load ends or stops. If interrupted, the page stays in
					// the list and is taken again on the next pass.
					while (!loadDone) {
						syncLock.wait();
					}

					synchronized (pendingPages) {
						// Removed only after the load ends, so the duplicate check in addPage
						// covers the page for its whole load.
						pendingPages.remove(pendingPage);
					}

					if (com.syvimex.home.AppConfig.showTips) {
						Log.i("TENS", "loadRunnable after _syncObj.wait(0), URL=(" 
							+ config.softUrl + ")");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}// synchronized lock
					    	
			// False after a stop, so nothing is unpacked or reported for that page.
			if (pageReady) {
	    		// Unpack the downloaded zip file
	    		try {
		    		if (config.zipUrl != null) {
                        // Example: if the flag is not set, page 7 gives <filesDir>/OhaPage_7;
                        // otherwise the shared AppConfig.cacheDir under filesDir is used.
                        String cacheDir = (client.getLoadCancelled()) ?
                                context.getFilesDir().getPath() + AppConfig.cacheDir :
                                context.getFilesDir().getPath() + File.separator + "OhaPage_" + config.pageId;

				        String newCacheDir = AppConfig.newCacheDir;
                        
	                    URL _url = new URL(config.zipUrl);
				        String filePath = _url.getFile();

                        if (AppConfig.testMode && client.getLoadCancelled()) {
                            // Example: /OHA/OHA_API/Test/x/UI.zip becomes /OHA/OHA_API/x/UI.zip.
                            filePath = filePath.replace("OHA/OHA_API/Test", "OHA/OHA_API");
                        }

				        String urlHost = _url.getHost();
		    			File newFile = new File(cacheDir + newCacheDir + "/" + urlHost + filePath);
			        	try {
		    				unzip(newFile);	
		        		} finally {
		        			// The zip is deleted even if unzip throws. The exception then reaches
		        			// the outer catch, which skips onPageReady.
		        			newFile.delete();
		        		}
		    		}
		    		else {
		    			try {
		    				// When no zip was found, onPageError receives the page id and the
		    				// config URL, and onPageReady still follows.
		    				listener.onPageError(config.pageId, config.configUrl);
		    			}
		    			catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}

					listener.onPageReady(pendingPage.url, config);

				    if (com.syvimex.home.AppConfig.showTips) {
				        handler.post(new PageTask(pendingPage.url, config) {
					    	public void run() {					    	    
					    	    Toast.makeText(context,
                                    "Page DownLoad OK(V" + pageName + "," + config.modelName + ", " + config.configUrl + ")",
                                    Toast.LENGTH_SHORT).show();
					    	   }
					    });
				    }
	    		}
	    		catch (Exception e){
	    			e.printStackTrace();
	    		}
			}
			
	    } // while the last item

	    // workerThread was cleared under the list lock when the list was found empty.
	    
	    } // run()
	} // class LoadRunnable

	/**
	 * Add page to the pending list to be loaded.
	 * @param url the page URL
	 * @param info the page configuration
	 */
	public void addPage(String url, PageInfo info) {

		Logger.info("OhaLoadPageBg.addPage start");

		if (com.syvimex.home.AppConfig.showTips) {
		    handler.post(new BaseTask(url, info.title) {
			    public void run() {			        
			        Toast.makeText(context, "OhaLoadPageBg("
                        + name + ": " + label + ")", Toast.LENGTH_LONG).show();
			   }
		    });
		}

		// Check the pending list to avoid redundant requests
		synchronized (pendingPages) {

			// A new page with an "&" model and apiUiEnabled is dropped if any pending page's model
			// starts with "&". Any other page is dropped only if a pending page has the same
			// softUrl and modelName.
			boolean containOhaCache = (info.modelName.startsWith("&") && info.apiUiEnabled);
			for (int i = 0; i < pendingPages.size(); i++) {
				PendingPage pendingPage = pendingPages.get(i);
				PageInfo tmpInfo = pendingPage.config;
				boolean isOHACache = (tmpInfo.modelName.startsWith("&"));
				boolean needCheckInExisted = containOhaCache && isOHACache;

				if(containOhaCache){
					if(needCheckInExisted)
						return;
				}else{
					// if suggested URL is already in one of the pending URLs, do nothing & return
					if ((tmpInfo.softUrl.compareTo(info.softUrl) == 0 ) &&
													(tmpInfo.modelName.compareTo(info.modelName) == 0 )) {
						return;
					}
				}
			}
		}

		String configURL = info.configUrl;
		Logger.info("OhaLoadPageBg.addPage ConfigUrl=" + configURL);

		// UI.zip is looked for in the same folder as the config file, the same way config.js is
		// derived in the worker.
		String zipURL = configURL.substring(0, configURL.lastIndexOf("/") + 1) + "UI.zip";
		Logger.info("OhaLoadPageBg.addPage, zipUrl=" + zipURL);

		boolean isZipExist = false;
		try {
			// If addPage runs on the main thread, checkFileExist throws. The exception is logged
			// and the page is queued without zipUrl.
			isZipExist = checkFileExist(zipURL);
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.warn("checkFileExist, zipURL=" + zipURL + " exception, message=" + e.getMessage());
		}

		Logger.info("OhaLoadPageBg.addPage, isZipExist=" + isZipExist);
		
		if (isZipExist) {
			// Writes into the caller's PageInfo. zipUrl is set only when the zip exists.
			info.zipUrl = zipURL;
		}

		synchronized (pendingPages) {
			pendingPages.add(new PendingPage(url, info));

			// The check and the start share the lock the worker holds when it clears workerThread,
			// so a page added as the worker exits still gets a new worker.
			if (workerThread == null) {
				// Create a thread to load the pending pages sequentially.
				workerThread = new Thread(new LoadRunnable());
				workerThread.start();
			}
		}
	}	
	
	/**
	 * Check if a file exists or not
	 * @param url the file URL.
	 * @return true if the file exists.
	 * @throws Exception when run from the UI thread.
	 */
	public boolean checkFileExist(final String url) throws Exception {

		Logger.info("OhaLoadPageBg.checkFileExist(" + url + ") start");

		// Rejects the main thread before doing any lookup.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception("checkFileExist can't be run at UI thread");
		}

		// The constructor's context must be a Home, or this cast throws ClassCastException.
		return ((Home)context).getWebCtrlManager().exists(url);
	}
}
