package com.syvimex.OHA;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.PageListener;
import com.syvimex.OHA.WebCtrl.PageLoader;
import com.syvimex.OHA.WebCtrl.ResourceCallback;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.logging.UrlResolver;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.SettingStore;
import com.syvimex.oha_api.API.ApiCallback;
import com.syvimex.oha_api.API.ResultListener;
import com.syvimex.oha_api.API.CommandListener;
import com.syvimex.oha_api.API.ListListener;
import com.syvimex.oha_api.API.OhaConductor;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.API.ReplyListener;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.oMass.OmassCtrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and keeps the OHA pages of the plugged-in devices.
 */
public class OhaCtrl {

	public static int OhaApiVersion = 1;

	public static final String _mstrMainUrl_Direct = "file:///android_asset/html/main.html";
	public static final String _mstrMainUrl_Pattern = "http://www.studio.example/omass/page.html";
	private static final String _netTestFileName = "Test.doc";
	/**
	 * Flags for sending command to OHA API.
	 */
	public static final String _strFreq = "mode_";
	public static final String _strPause_flag = "pause";
	public static final String _strPowOff_flag = "poweroff";
	public static final String _strPowOn_flag = "/poweron";
	public static final String _str_time = "time_";
	public static final String _str_timer_stop = "timeup";
	public static final String _strength_flag = "/str_";
	public static final String _urlForNetworkOk = "http://www.vendor.example/OHA/Test.doc";

	private static SharedPreferences.Editor pref_editx;
	private static SharedPreferences prefx;

	AlertDialog.Builder dialogBuilder;
	private PopupWindow errPopup;
	private Handler mainHandler;
	private UrlDownloader ohaUrlDownload;
	private ArrayList<ItemInfo> blockList;
	private WebView configWebView;
	CookieManager cookieManager;
	private View errContentView;
	private Semaphore jsFuncSemaphore;
	CookieSyncManager mcookieSyncMngr;
	private OhaConductor ohaApi;
	private ReplyListener.Marker ohaWebLoadFinishIntf;
	private OmassCtrl omassCtrl;
	private ArrayList<PageInfo> pageList;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private View progContentView;
	private View rootView;
	private String scriptJSString;
	private Timer webLoadTimer;
	private Semaphore webSemaphore;
	private WebSettings webSettings;

	private final String paramNoErrStr = "OHA Api exception!!Parameter number is not correct.";
	private final String cmdVersion = "version";
	private final String cmdTitle = "title";
	private final String cmdModel = "model";

	private String softwareVersion = null;
	private String swTitle = "";
	private String swSubtitle = "";
	private String[] modelName = new String[0];
	private ConfigHolder configHolder = null;
	/*
	 * The current hardware model name.
	 * It is set in onDevPlugIn().
	 */
	private String hwModelName = null;
	private String softwareUrl = "";
	private String configUrl = "";
	private String configUrlTmp = "";
	private boolean isDevPlugged = false;
	private boolean isLoadUrlTimeOut = false;
	protected String urlForLoad = "";
	/*
	 * This exception is for communicating between page loading threads.
	 */
	private Exception threadException = null;
	private Exception threadExceptionX = null;
	private boolean isThreadError = false;
	/*
	 * Version of API
	 */
	private String curApiVer = null;
	private int currentPageIndex = -1;
	private String locationHtmlFile = "";
	private int curPlugInDevId = -1;
	private int curPlugOutDevId = -1;
	PageInfo curPageHolder = null;
	private Thread loadPageThread = null;

	/**
	 * API callbacks
	 * a. Device
	 */
	private ApiCallback ohaPlugListener = new ApiCallback() {

		@Override
		public void onResult(int devId) {
		}

		@Override
		public void onResult(int devId, String log) {
		}

		@Override
		public void onResult(int devId, String hwModel, String caller, String ext) {
		}

		@Override
		public void onResult(int devId, boolean enabled) {
		}

		@Override
		public void onResult(String msg, String hwModel, String swPage) throws Exception {
		}

		@Override
		public void onResult(String msg, String content, String hwModel, String swPage, String devLabel, String groupName) throws Exception {
		}
	};

	/**
	 * b. Load
	 */
	private com.syvimex.OHA.ApiCallback ohaLoadIntf = new com.syvimex.OHA.ApiCallback() {

		@Override
		public PageInfo createSession(String modelName, String configUrl, String softwareUrl) {
			return null;
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onSelect(int pageIdx, boolean isOnline) {
		}

		@Override
		public void onToggle(int pageIdx, boolean isOnline, boolean reload) {
		}

		@Override
		public void onRecordSaved(String modelName, String pageName, String softwareUrl, String configUrl,
				String softVer, String newVer, String pageTitle, String pageTitle2) {
		}

		@Override
		public void onLoadError(String configUrl, boolean canShowResult, Exception exception) {
		}

		@Override
		public void onListLoaded(boolean isSuccessful, ArrayList<ItemInfo> list) {
		}

		@Override
		public void onUpdate(int pageIdx, boolean isOnline) {
		}
	};

	private LayoutInflater inflater = null;
	private boolean mbIsRunning = false;
	public boolean mbRunModeDirect = true;
	private boolean mbDetectok = false;
	private int mnRunTimeSec = 600;

	/**
	 * The background page is loaded on background by background-web-view.
	 */
	private PageLoader ohaLoadPageBg = null;

	private ResourceCallback ohaWebInterface = new ResourceCallback() {

		@Override
		public void onProgress(int pageIdx, int duration) {
		}

		@Override
		public void onResources(int pageIdx, String url, String[] headers) {
		}

		@Override
		public void onStateChanged(int pageIdx, boolean enabled, int duration) {
		}

		@Override
		public void onHeadersReceived(String name, String[] value) {
		}
	};

	private ListListener ohaAppIntf = new ListListener() {

		@Override
		public void onList(int tag, String[] vals) {
			ohaAppIntf1.onList(tag, vals);
		}
	};

	private ResultListener ohaApiIntf = new ResultListener() {

		@Override
		public void onStatus(int devId) {
		}

		@Override
		public void onStatus(int devId, String msg) {
		}

		@Override
		public void onStatus(int devId, String hwModel, String url) {
			if (AppConfig.showTips)
				Log.d(com.syvimex.oha_api.API.AppConfig.logTag, "ohaApiIntf DevPlugIn:" + url);
		}
	};

	/*
	 * OHA API lock callback
	 */
	private CommandListener omassApiIntf = new CommandListener() {

		@Override
		public void onResult(int id, boolean locked) {
			if (id == -1) {
				return;
			}
			for (int i = 0; i < ohaApi.getDevices().size(); i++) {
				ParamList device = (ParamList) ohaApi.getDevices().get(i);
				device.enabled = locked;
				pageList.get(id).locked = locked;
				ohaApi.getDevices().set(i, device);
				ohaWebInterface.onStateChanged(id, locked, device.maxValue);
			}
		}
	};

	private ListListener ohaAppIntf1 = new ListListener() {

		@Override
		public void onList(int tag, String[] vals) {
		}
	};

	private UiVersionManager versionManager = null;

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView webView, String url) {
			if (AppConfig.showTips)
				Log.i("TENS", "configWebView:OhaCtrl.onPageFinished:" + url);
			isLoadUrlTimeOut = false;
			webSemaphore.release();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (AppConfig.showTips)
				Log.i("TENS", "configWebView:OhaCtrl.onPageStarted: " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (AppConfig.showTips)
				Log.i("TENS", "configWebView:OhaCtrl.shouldInterceptRequest:" + url);
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.startsWith("oha://")) {
				if (AppConfig.showTips) Log.d(com.syvimex.oha_api.API.AppConfig.logTag, "OhaCtrl.webViewClient.shouldOverrideUrlLoading:" + url);
				try {
					return runCfgUrlCmd(url);
				} catch (Exception e) {
					e.printStackTrace();
					if (AppConfig.showTips) Log.e("TENS", "OhaCtrl.runCfgUrlCmd exception(" + e.toString() + ")");
					return true;
				}
			}
			return false;
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {

		/**
		 * Restart the load time-out on every progress step.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			if (webLoadTimer != null)
			{
				webLoadTimer.cancel();
				webLoadTimer.purge();
			}
			webLoadTimer = new Timer();
			webLoadTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					configLoadTimeOut();
				}
			}, 6000L);
		}
	};

	private String debugStr = "";
	byte[] lockObj = new byte[0];

	private Runnable rLoadConfigByZipFile = new Runnable() {

		@Override
		public void run() {
			try {
				isThreadError = false;
				ConfigHolder holder = loadConfigNew();
				if (holder == null) {
					holder = LoadConfigUrl();
				}
				String[] models = holder.models;
				if (models == null) {
					throw new Exception("rLoadConfigByUrl Exception, model name can't be read");
				}
				int pageIdx = getPageByModel(models);
				String version = holder.version;
				if (version == null) {
					throw new Exception(String.format("OhaCtrl.LoadPageByZipFile error!!Software version cannot be read!"));
				}
				String[] titles = holder.titles;
				File unzipDir = new File(ohaUrlDownload.resolvePath("unzip"));
				PageInfo page;
				boolean isNewPage;
				if (pageIdx == -1) {
					page = new PageInfo();
					page.title = titles[0];
					page.subtitle = titles[1];
					page.pageId = getNewPageIdx();
					pageList.add(page);
					pageIdx = pageList.size() - 1;
					String pagePath = ohaUrlDownload.resolvePath("OhaPage_" + page.pageId);
					page.configUrl = "file://" + pagePath + "/Config.html";
					page.softUrl = "file://" + pagePath + softwareUrl;
					softwareUrl = page.softUrl;
					page.version = version;
					isNewPage = true;
				} else {
					page = pageList.get(pageIdx);
					page.title = titles[0];
					page.subtitle = titles[1];
					isNewPage = false;
				}
				page.modelName = models[0];
				page.pageName = models[1];
				currentPageIndex = pageIdx;
				String lastVersion = pageList.get(pageIdx).version;
				boolean isUpdated;
				if (checkUpdate(lastVersion, version)) {
					page.version = version;
					if (AppConfig.showTips)
						Log.i("TENS", "rLoadPageByZipFile, version different(" + version + ", " + page.version + ")");
					isUpdated = true;
				} else {
					isUpdated = false;
				}
				SavePageTable();
				String pagePath = ohaUrlDownload.resolvePath("OhaPage_" + page.pageId);
				File pageDir = new File(pagePath);
				if (isNewPage) {
					if (pageDir.exists()) {
						removeDir(pageDir);
					}
					unzipDir.renameTo(pageDir);
					ohaLoadIntf.onSelect(pageIdx, false);
					versionManager.createUi(page, Boolean.valueOf(true));
				} else if (isUpdated) {
					if (pageDir.exists()) {
						removeDir(pageDir);
					}
					unzipDir.renameTo(pageDir);
					ohaLoadIntf.onToggle(pageIdx, false, false);
				} else {
					ohaLoadIntf.onUpdate(pageIdx, false);
				}
				if (isDevPlugged) {
					String[] params = {"S" + hwModelName};
					ohaWebInterface.onHeadersReceived("OHA_CertOK", params);
					Thread.sleep(100L);
				}
				String[] params = new String[3];
				for (int i = 0; i < ohaApi.getDevices().size(); i++) {
					ParamList device = (ParamList) ohaApi.getDevices().get(i);
					params[0] = "D" + device.maxValue;
					params[1] = "S" + device.key;
					if (pageIdx != -1) {
						params[2] = "S" + escapeJsString(SettingStore.getOhaConfig(pageIdx));
					}
					ohaWebInterface.onHeadersReceived("OHA_DevReady", params);
					Thread.sleep(100L);
				}
			} catch (Exception e) {
				threadException = e;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						threadException.printStackTrace();
						Toast.makeText(context, "OHA page loading error!!", Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			}
		}
	};

	boolean useNewConfigLoad = true;
	protected Thread jsCmdThread = null;
	protected String jsCmdStr = "";
	long preTouchTime = 0L;
	protected boolean isReturnYes = false;
	boolean mbIsDownloadHoemBlockIng = false;

	private UrlChannel ohaBurnInterface = new UrlChannel() {
		@Override
		public String readUrl() {
			return ohaApi.readDevUrl(curPlugInDevId);
		}

		@Override
		public void writeUrl(String url) throws Exception {
			ohaApi.writeDevUrl(curPlugInDevId, url);
		}
	};

	private Context context;
	private Object syncObj;
	private WindowManager winManager;
	private int sizeX;
	private int sizeY;
	private ConnectivityManager connectivityManager;

	/**
	 * Create OHA user interface object.
	 *
	 * @param context
	 *            The activity that controls this object.
	 */
	@SuppressWarnings("deprecation")
	public OhaCtrl(Context context) {
		this.context = context;
		syncObj = new Object();
		inflater = LayoutInflater.from(context);
		winManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		winManager.getDefaultDisplay().getSize(size);
		sizeX = size.x;
		sizeY = size.y;
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		versionManager = new UiVersionManager(context);
		versionManager.setCallback(new Setting() {

			@Override
			public String getValue(int pageId) {
				return getPageHolder(pageId).version;
			}

			@Override
			public void setValue(int pageId, String version) {
			}
		});
		initView();
	}

	private void DownloadHomeBlockIcon(String rootUrl, String iconPath) throws Exception {
		int indexLastSlash = iconPath.lastIndexOf("/");
		int nameStart = indexLastSlash + 1;
		String fileName = iconPath.substring(nameStart, iconPath.length());
		String iconUrl = rootUrl + "/" + iconPath;
		context.getFilesDir();
		String iconDir = indexLastSlash != -1 ? "homeblock/img/" + iconPath.substring(0, nameStart) : "homeblock/img/";
		try {
			ohaUrlDownload.downloadFile(iconUrl, iconDir, fileName, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Download the page icon into the current or the new page directory.
	 */
	private void DownloadIconNew(int pageId, String softwareUrl, boolean isNew)
			throws Exception {
		String imgRoot = softwareUrl.substring(0, softwareUrl.lastIndexOf("/")) + com.syvimex.oha_api.API.AppConfig.imgDir;
		String defaultIcon = imgRoot + "/icon.png";
		File fileDir = context.getFilesDir();
		String iconDir;
		if (isNew)
		{
			iconDir = getDirName(pageId) + com.syvimex.oha_api.API.AppConfig.newDir + com.syvimex.oha_api.API.AppConfig.imgDir;
		}
		else
		{
			iconDir = getDirName(pageId) + com.syvimex.oha_api.API.AppConfig.curDir + com.syvimex.oha_api.API.AppConfig.imgDir;
		}
		File file = new File(fileDir, iconDir);
		if (file.exists()) {
			removeDir(file);
		}
		if (AppConfig.showTips) Log.i("TENS", "DownloadIconNew cp0");
		ohaUrlDownload.downloadFile(defaultIcon, iconDir, "icon.png", false);
		if (AppConfig.showTips) Log.i("TENS", "DownloadIconNew cp1");
	}

	private int GetIdxByConfigUrl(String configUrl) {
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).configUrl.compareTo(configUrl) == 0) {
				return i;
			}
		}
		return -1;
	}

	private void LoadBgWebViewFunction(int pageIndex, String modelName, String configUrl, String softwareUrl, boolean isInitOnly)
	{
		try {
			PageInfo holder = pageList.get(pageIndex);
			if (softwareUrl.startsWith("api://"))
			{
				String modelfile = "file:///android_asset/ohaApi/bg/" + modelName.substring(1) + "/DM.html";
				String assetPath = modelfile.replace("file:///android_asset/", "");
				if (!DialogHelper.assetExists(context, assetPath))
				{
					softwareUrl = modelfile.replace("/" + modelName.substring(1), "");
				}
				else
				{
					softwareUrl = modelfile;
				}
			}
			else if (softwareUrl.contains("goo.gl"))
			{
				if (holder.longUrl != null && holder.longUrl.compareTo("null") != 0)
				{
					softwareUrl = holder.longUrl;
				}
				else if (checkNetwork())
				{
					String longUrl = UrlResolver.getLongUrl(softwareUrl);
					if (longUrl.compareTo("null") == 0)
						holder.longUrl = null;
					else
						holder.longUrl = longUrl;
				}
				else
				{
					softwareUrl = "";
				}
			}
			if (AppConfig.showTips) Log.i(AppConfig.defaultName, "Before checkApiConfigR.runJavaCmd(" + softwareUrl + ")");
			if (isInitOnly)
			{
				ohaWebInterface.onResources(holder.pageId, "!!" + softwareUrl, null);
			}
			else
			{
				ohaWebInterface.onResources(holder.pageId, "!" + softwareUrl, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ConfigHolder LoadConfigUrl() throws Exception {
		return LoadConfigUrl(configUrl);
	}

	/**
	 * Load the config page in the hidden web view and read model, title and version from its script.
	 */
	private synchronized ConfigHolder LoadConfigUrl(String url) throws Exception {
		if (com.syvimex.oha_api.API.AppConfig.verbose) {
			Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "OhaCtrl.LoadConfigUrl(" + url + ")");
		}
		configUrlTmp = url;
		ConfigHolder holder = new ConfigHolder();
		boolean isLoaded = false;
		int retryCount = 0;
		while (!isLoaded) {
			try {
				isLoadUrlTimeOut = false;
				webLoadTimer = new Timer();
				webLoadTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						configLoadTimeOut();
					}
				}, 6000L);
				webSemaphore = new Semaphore(0);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (AppConfig.showTips)
							Log.i("TENS", "configWebView:loadUrl(" + configUrlTmp + ")");
						configWebView.clearCache(false);
						configWebView.loadUrl(configUrlTmp);
					}
				});
				try {
					if (AppConfig.showTips)
						Log.i("TENS", "configWebView:LoadConfigUrl before semaphore.acquire()");
					webSemaphore.acquire();
					if (AppConfig.showTips)
						Log.i("TENS", "configWebView:LoadConfigUrl after semaphore.acquire()");
				} catch (Exception e) {
					webSemaphore.release();
					webLoadTimer.cancel();
					webLoadTimer.purge();
					throw e;
				}
				if (com.syvimex.oha_api.API.AppConfig.verbose) {
					Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "LoadConfigUrl after semaphore.acquire()");
				}
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				webLoadTimer.cancel();
				webLoadTimer.purge();
				if (isLoadUrlTimeOut) {
					if (com.syvimex.oha_api.API.AppConfig.verbose) {
						Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "Warning, LoadConfigUrl time-out");
					}
					return null;
				}
				isLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
				webSemaphore.release();
				webLoadTimer.cancel();
				webLoadTimer.purge();
				if (e instanceof ConfigRetryException) {
					if (retryCount++ == 3) {
						return null;
					}
					continue;
				}
				return null;
			}
		}
		final String[] titles = GetTitle();
		holder.models = GetModel();
		holder.version = GetVersion();
		if (titles[0] != null && !titles[0].equals("") && titles[0].length() > 1) {
			holder.titles = titles;
		}
		configHolder = holder;
		if (AppConfig.showTips) {
			Log.i("TENS", "LoadConfig(" + titles[0] + ":" + titles[1] + ")");
			Log.i("TENS", "LoadConfig(" + holder.titles[0] + ":" + holder.titles[1] + ")");
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,
							"LoadConfig, title_cur=(" + configHolder.titles[0] + "), title_newly=(" + titles[0] + ")",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		return holder;
	}

	private void SavePageTable()
	{
		String pageTible = "";
		for (int i = 0; i < pageList.size(); i++)
		{
			PageInfo holder = pageList.get(i);

			pageTible += holder.pageId +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.modelName +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.pageName +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.version +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.configUrl +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.softUrl +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.title +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.subtitle +
					com.syvimex.oha_api.API.AppConfig.etxChar +
					holder.longUrl +
					com.syvimex.oha_api.API.AppConfig.etxChar + ((holder.apiUiEnabled) ? "1" : "0") +
					com.syvimex.oha_api.API.AppConfig.eotChar;
		}

		Logger.info("OhaCtrl.SavePageTable, _pageTableStr=" + pageTible);
		prefsEditor.putString("OHAPageTable", pageTible);
		prefsEditor.commit();

		if (AppConfig.showTips) Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "webCtrlBack_Forword SavePageTable" + pageTible);
	}

	/**
	 * Remove UI versions until only three are left.
	 */
	private void checkUi(int pageIdx) {
		Logger.info("OhaCtrl.checkUi(" + pageIdx + ") start");
		int pageId = getPageId(pageIdx);
		PageInfo page = pageList.get(pageIdx);
		ArrayList uiList = versionManager.getUiInfoList(page);
		Logger.info("OhaCtrl.checkUi cp, before check UI number, _pageId=" + pageId);
		try {
			Logger.info("checkUi cp 1, list.size()=" + uiList.size() + ", uiNoMax=3");
			if (uiList.size() > 3) {
				int restUiNo = uiList.size();
				for (int i = uiList.size() - 1; i >= 0; i--) {
					Logger.info("_restUiNo=" + 3);
					if (restUiNo == 3) {
						Logger.info("_restUiNo==uiMoMax(" + 3 + "), break");
						break;
					}
					if (versionManager.removeUi2(page, ((DeviceInfo) uiList.get(i)).date)) {
						Logger.info("removeUi OK, i=" + i + ", updateTime=" + ((DeviceInfo) uiList.get(i)).date);
						restUiNo--;
					}
				}
			}
			Logger.info("checkUi OK");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean checkUpdate(String oldVersion, String newVersion) {
		return checkUpdate(oldVersion, newVersion, null, null);
	}

	private boolean checkUpdate(String oldVersion, String newVersion, String[] oldTitles, String[] newTitles) {
		Logger.info("OhaCtrl.checkUpdate(_oldVersion=" + oldVersion + ", _newVersion=" + newVersion);
		if (oldVersion == null) {
			return true;
		}
		int compareTo = oldVersion.compareTo(newVersion);
		isReturnYes = false;
		if (oldTitles != null && newTitles != null
				&& (oldTitles[0].compareTo(newTitles[0]) != 0 || oldTitles[1].compareTo(newTitles[1]) != 0)) {
			return true;
		}
		if (!isPageUpdateAlert()) {
			return compareTo != 0;
		}
		if (compareTo == 0) {
			return false;
		}
		if (oldVersion == null) {
			return true;
		}
		dialogBuilder = new AlertDialog.Builder(context);
		String format;
		Object[] args;
		if (compareTo != 0) {
			format = "" + context.getResources().getText(R.string.oha_sw_upgrade_msg);
			args = new Object[]{newVersion, oldVersion};
		} else {
			format = "" + context.getResources().getText(R.string.oha_sw_downgrade_msg);
			args = new Object[]{oldVersion, newVersion};
		}
		String msg = String.format(format, args);
		dialogBuilder.setTitle("Info:Software Update").setIcon(R.drawable.info_about).setCancelable(false)
				.setMessage(msg).setPositiveButton(R.string.yes_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				synchronized (syncObj) {
					isReturnYes = true;
					syncObj.notify();
				}
			}
		}).setNegativeButton(R.string.no_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				synchronized (syncObj) {
					isReturnYes = false;
					syncObj.notify();
				}
			}
		});
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialogBuilder.show();
			}
		});
		try {
			synchronized (syncObj) {
				syncObj.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isReturnYes;
	}

	private void checkUrlParamSize(String cmd, int readSize, int expectSize) throws Exception {
		if (readSize != expectSize) {
			throw new Exception("OHA Api exception!!Parameter number is not correct."
					+ String.format("Cmd='%s', (Expect/Read):(%d/%d)", cmd, Integer.valueOf(expectSize), Integer.valueOf(readSize)));
		}
	}

	private void configLoadTimeOut() {
		isLoadUrlTimeOut = true;
		webSemaphore.release();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				configWebView.stopLoading();
			}
		});
	}

	private String getDirName(int pageId) {
		return "OhaPage_" + pageId;
	}

	/**
	 * Escape a value for use inside a double-quoted JavaScript string of a javascript: url.
	 */
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '%': sb.append("\\u0025"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", Integer.valueOf(c)));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	private String getJsonObjByAsset(String fileName) throws IOException {
		try {
			InputStream stream = context.getAssets().open(fileName);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String str;
			while ((str = br.readLine()) != null) {
				sb.append(str);
			}
			br.close();
			return Html.fromHtml(sb.toString()).toString();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private String getLocalUrl(String path, String fileName) {
		return "file://" + ohaUrlDownload.resolvePath(path) + fileName;
	}

	private String getNewConfigUrl(String configUrl) {
		String newConfigUrl = configUrl.substring(0, configUrl.lastIndexOf("/") + 1) + "config.js";
		Logger.info("OhaCtrl.getNewConfigUrl: Input=" + configUrl + ", output=" + newConfigUrl);
		return newConfigUrl;
	}

	private int getNewPageIdx()
	{
		if (pageList.size() == 0)
		{
			return 0;
		}
		for (int i = 0; i < pageList.size(); i++)
		{
			boolean bNotContain = true;
			for (int j = 0; j < pageList.size(); j++) {
				if (pageList.get(j).pageId == i)
				{
					bNotContain = false;
					break;
				}
			}
			if (bNotContain)
			{
				return i;
			}
		}
		return pageList.size();
	}

	private PageInfo getPageHolder(int pageId) {
		for (int i = 0; i < pageList.size(); i++) {
			PageInfo holder = pageList.get(i);
			if (holder.pageId == pageId) {
				return holder;
			}
		}
		return null;
	}

	private String getPageRoot(int pageId) {
		return ohaUrlDownload.resolvePath(getDirName(pageId));
	}

	private String getSoftUrlByConfigUrl(String configUrl) {
		return configUrl.substring(0, configUrl.lastIndexOf("/") + 1) + "default.html";
	}

	private String getStringByLang(JSONObject object, String langStr) {
		Matcher matcher = Pattern.compile("^([a-zA-Z]{2})(?:-([a-zA-Z]{2}))?$").matcher(langStr);
		try {
			if (!matcher.matches()) {
				throw new Exception("Language code(" + langStr + ") is illegal format");
			}
			String lang = matcher.group(1);
			String lang2 = matcher.group(2);
			if (object.has(langStr)) {
				Logger.info("OhaCtrl.getStringByLang JSON has updateTime=" + langStr);
				return object.getString(langStr);
			}
			if (object.has(lang)) {
				Logger.info("OhaCtrl.getStringByLang JSON has updateTime=" + lang);
				return object.getString(lang);
			}
			if (object.has(lang2)) {
				Logger.info("OhaCtrl.getStringByLang JSON has updateTime=" + lang2);
				return object.getString(lang2);
			}
			if (object.has("default")) {
				Logger.info("OhaCtrl.getStringByLang JSON has default updateTime");
				return object.getString("default");
			}
			Logger.info("OhaCtrl.getStringByLang JSON don't find any updateTime");
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void initConfigWebView()
	{
		configWebView = new WebView(context);
		webSettings = configWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		final String country = LanguageSettings.getCountryCode(context);
		final String langN = LanguageSettings.getLocaleTag(context);
		final int UA_MODE = 1;
		switch (UA_MODE)
		{
			case 0:
				webSettings.setUserAgentString(country);
				break;
			case 1:
			{
				String userAgent = ";oLangN:" + langN + ";oLang:" + country + ";oVer:" + String.format("%2d", Integer.valueOf(1))
						+ ";oPlateform:Android";
				int versionCode;
				try {
					versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					versionCode = -1;
				}
				if (versionCode != -1)
					userAgent += ";appVer:" + versionCode;
				webSettings.setUserAgentString(webSettings.getUserAgentString() + userAgent);
				break;
			}
			default:
				break;
		}
		configWebView.setWebViewClient(webViewClient);
		configWebView.setWebChromeClient(webChromeClient);
	}

	private void initPageTable()
	{
		curApiVer = versionManager.getCurrentUiInfo().version;
		pageList = new ArrayList<PageInfo>();
		String pageTableStr = prefs.getString("OHAPageTable", null);
		if (pageTableStr == null)
			return;
		if (AppConfig.showTips) Log.i("TENS", "OhaCtrl: initPageTable: " + pageTableStr);
		String[] pageTibleArray = pageTableStr.split(com.syvimex.oha_api.API.AppConfig.eotChar);
		for (int i = 0; i < pageTibleArray.length; i++)
		{
			String[] pageData = pageTibleArray[i].split(com.syvimex.oha_api.API.AppConfig.etxChar);
			if (pageData.length < 8)
			{
				continue;
			}
			if ((pageData[4].indexOf("http://Config.html") == 0 &&
					pageData[5].indexOf("http://default.html") != -1) ||
					(pageData[4].indexOf("api://bg/Config.html") == 0 &&
					pageData[5].indexOf("api://bg/default.html") != -1))
			{
				continue;
			}
			if (!pageData[0].matches("[0-9]+"))
			{
				new Exception(String.format(
						"FragmentOhaWebCtrl.initPageTabe exception, " +
						"The Index entry(%s) in Page data(%s) in PageTable[%d]" +
						" is not digital",
						pageData[0], pageData, Integer.valueOf(i))
						).printStackTrace();
				continue;
			}
			int _pid = Integer.parseInt(pageData[0]);
			String verStr = pageData[3];
			PageInfo holder = new PageInfo();
			holder.pageId = _pid;
			holder.modelName = pageData[1];
			holder.pageName = pageData[2];
			holder.version = verStr;
			holder.configUrl = pageData[4];
			holder.softUrl = pageData[5];
			holder.title = pageData[6];
			holder.subtitle = pageData[7];
			if (pageData.length > 8)
				holder.longUrl = pageData[8];
			if (pageData.length > 9)
				holder.apiUiEnabled = (pageData[9].compareTo("1") == 0);
			pageList.add(holder);
		}
	}

	private ConfigHolder loadApiConfig(String modelName, boolean bLoadUrl) throws Exception
	{
		return loadApiConfig(modelName, bLoadUrl, null, false);
	}

	private ConfigHolder loadApiConfig(String modelName, boolean bLoadUrl, String configUrl) throws Exception
	{
		return loadApiConfig(modelName, bLoadUrl, configUrl, false);
	}

	/**
	 * Load the config of an API page, from the asset or from the server when no config url is given.
	 */
	private ConfigHolder loadApiConfig(String modelName, boolean bLoadUrl, String configUrl, boolean isCache) throws Exception
	{
		Logger.info("OhaCtrl.loadApiConfig(" + modelName + ", " + bLoadUrl + ", " + configUrl + ")");
		if (configUrl == null)
		{
			String strUrl;
			if (!modelName.startsWith("&")) {
				if (bLoadUrl) {
					if (com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")) {
						strUrl = "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator;
					} else {
						strUrl = "http://www.vendor.example/OHA/OHA_API/" + modelName + "/";
					}
				} else {
					if (com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")) {
						strUrl = "file:///android_asset/ohaApi/oMass" + File.separator;
					} else {
						strUrl = "file:///android_asset/ohaApi/" + modelName + "/";
					}
					String file = strUrl.replace("file:///android_asset/", "") + "Config.html";
					if (!DialogHelper.assetExists(context, file)) {
						if (com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")) {
							strUrl = "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator;
						} else {
							strUrl = "http://www.vendor.example/OHA/OHA_API/" + modelName + "/";
						}
					}
				}
			} else if (bLoadUrl) {
				strUrl = "http://www.vendor.example/OHA/OHA_API" + File.separator;
			} else {
				strUrl = "file:///android_asset/ohaApi" + File.separator;
				String htmlFile = strUrl.replace("file:///android_asset/", "") + "Config.html";
				String jsFile = strUrl.replace("file:///android_asset/", "") + "config.js";
				if (!DialogHelper.assetExists(context, htmlFile) && !DialogHelper.assetExists(context, jsFile)) {
					if (!com.syvimex.oha_api.API.AppConfig.omassEnabled || !modelName.contains("oMass")) {
						modelName = modelName.substring(1);
						strUrl = "http://www.vendor.example/OHA/OHA_API/" + modelName + "/";
					} else {
						strUrl = "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator;
					}
				}
			}
			configUrl = (com.syvimex.oha_api.API.AppConfig.envFolderEnabled && bLoadUrl ? strUrl + com.syvimex.oha_api.API.AppConfig.envName + "/" : strUrl) + "Config.html";
		}
		Logger.info("OhaCtrl.loadApiConfig: before loadConfigNew, _path=" + configUrl + ")");
		ConfigHolder _cHolder = loadConfigNew(configUrl, isCache);
		if (_cHolder == null) {
			Logger.warn("OhaCtrl.loadApiConfig: loadConfigNew return null(404 error), run LoadConfigUrl(" + configUrl + ")");
			_cHolder = LoadConfigUrl(configUrl);
		}
		return _cHolder;
	}

	private ConfigHolder loadConfigNew()
	{
		return loadConfigNew(getNewConfigUrl(configUrl));
	}

	private ConfigHolder loadConfigNew(String configUrl)
	{
		return loadConfigNew(configUrl, false);
	}

	/**
	 * Read model, titles and version from the config.js beside the config url.
	 */
	private ConfigHolder loadConfigNew(String configUrl, boolean isCache)
	{
		Logger.info("OhaCtrl.loadConfigNew(" + configUrl + ")");
		try
		{
			String newConfigUrl = getNewConfigUrl(configUrl);
			Logger.info("OhaCtrl.loadConfigNew(" + newConfigUrl + ")");
			JSONObject obj;
			try {
				if (newConfigUrl.startsWith("file:///android_asset/"))
				{
					String jStr = getJsonObjByAsset(newConfigUrl.substring("file:///android_asset/".length()));
					Logger.info("OhaCtrl.loadConfigNew, read Asset json=" + jStr);
					obj = new JSONObject(jStr);
				}
				else
				{
					Logger.info("OhaCtrl.loadConfigNew, _readJsonByCache=" + isCache);
					if (useNewConfigLoad)
					{
						if (!isCache)
							obj = ((Home) context).getWebCtrlManager().readJson(newConfigUrl);
						else
							obj = ((Home) context).getWebCtrlManager().readJsonByCache(newConfigUrl);
					}
					else if (com.syvimex.oha_api.API.AppConfig.envFolderEnabled)
					{
						obj = ((Home) context).getWebCtrlManager().readJson(newConfigUrl);
					}
					else
					{
						if (!isCache)
							obj = ((Home) context).getWebCtrlManager().readJson(newConfigUrl);
						else
							obj = ((Home) context).getWebCtrlManager().readJsonByCache(newConfigUrl);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				Logger.error("OhaCtrl.loadConfigNew getJsonObj error, Message:" + e1.getMessage());
				throw e1;
			}

			Logger.info("OhaCtrl.loadConfigNew cp1");
			if (obj == null)
				return null;
			ConfigHolder _cHolder = new ConfigHolder();
			_cHolder.models = new String[2];
			_cHolder.models[0] = obj.getString("Model");
			_cHolder.models[1] = obj.getString("PageName");
			Logger.info("OhaCtrl.loadConfigNew read Model/PageName=" + _cHolder.models[0] + "/" + _cHolder.models[1]);

			_cHolder.titles = new String[2];
			final String langStr = LanguageSettings.getLocaleTag(context);
			Logger.info("OhaCtrl.loadConfigNew _langStr=" + langStr);
			JSONObject titles = obj.getJSONObject("Title");
			_cHolder.titles[0] = getStringByLang(titles, langStr);

			JSONObject subtitles = obj.getJSONObject("Subtitle");
			_cHolder.titles[1] = getStringByLang(subtitles, langStr);

			Logger.info("OhaCtrl.loadConfigNew read title/subtitle=" + _cHolder.titles[0] + "/" + _cHolder.titles[1]);

			if (obj.has("Version")) {
				_cHolder.version = obj.getString("Version");
			}

			Logger.info("OhaCtrl.loadConfigNew read Version=" + _cHolder.version);

			try {
				_cHolder.version = obj.getString("DateCode");
				Logger.info("OhaCtrl.loadConfigNew: Update version code:" + _cHolder.version);
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.warn("loadConfigNew: DateCode updateTime dose not exist");
			}
			return _cHolder;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private void loadPageByAsset(String modelName, String configUrl, String softwareUrl) {
		new Thread(new LoadPageByAssetTask(modelName, configUrl, softwareUrl, false)).start();
	}

	private void loadPageByAsset(String modelName, String configUrl, String softwareUrl, boolean useDefault) {
		new Thread(new LoadPageByAssetTask(modelName, configUrl, softwareUrl, useDefault)).start();
	}

	private boolean removeDir(File file) {
		if (!file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				removeDir(files[i]);
			}
		}
		return file.delete();
	}

	private void setPageLock(int pageIdx) {
		PageInfo holder = pageList.get(pageIdx);
		String modelName = holder.modelName;
		if (holder.locked) {
			return;
		}
		for (int i = 0; i < ohaApi.getDevices().size(); i++) {
			ParamList device = (ParamList) ohaApi.getDevices().get(i);
			if (device.key.compareTo(modelName) == 0 && device.enabled) {
				ohaWebInterface.onProgress(pageIdx, device.maxValue);
			}
		}
	}

	public static void setPageUpdateAlert(Context context, boolean isAlert) {
		prefx = context.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE);
		pref_editx = prefx.edit();
		pref_editx.putBoolean("OHASwUpdate", isAlert);
		pref_editx.commit();
	}

	private void showErrPopup(String title, String msg)
	{
		if (AppConfig.showTips) Log.i("TENS", "OhaCtrl.showErrPopup()");
		AlertDialog.Builder _dialog = new AlertDialog.Builder(context);
		_dialog.setIcon(R.drawable.error).setTitle(title).setMessage(msg)
		.setNeutralButton(R.string.backMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

	/**
	 * Run a JavaScript function of the config page and wait up to 5 seconds for its answer.
	 */
	private void startJsCmd(String jsCmdStr) {
		this.jsCmdStr = jsCmdStr;
		jsFuncSemaphore = new Semaphore(0);
		jsCmdThread = new Thread(new Runnable() {

			@Override
			public void run() {
				runJavaCmd(OhaCtrl.this.jsCmdStr, new String[0]);
			}
		});
		jsCmdThread.start();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				jsFuncSemaphore.release();
				jsCmdThread.interrupt();
			}
		}, 5000L);
		try {
			jsFuncSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		timer.cancel();
		timer.purge();
	}

	private void stop() {
		Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "OhaApi.stop()");
		SavePageTable();
	}

	/**
	 * Self test of the UI version manager on one page.
	 */
	private void testUiVersion(int pageIdx) {
		Logger.info("OhaCtrl.testUiVersion(" + pageIdx + ") start");
		int pageId = getPageId(pageIdx);
		PageInfo page = pageList.get(pageIdx);
		ArrayList uiList = versionManager.getUiInfoList(page);
		Logger.info("OhaCtrl.testUiVersion cp, before check UI number, _pageId=" + pageId);
		try {
			if (versionManager.isCurrentLocked(page)) {
				throw new Exception("Current UI is Locked");
			}
			versionManager.setCurrentLock(page, true);
			if (!versionManager.isCurrentLocked(page)) {
				throw new Exception("Error!! Current UI is not set as Locked");
			}
			versionManager.setCurrentLock(page, false);
			if (versionManager.isCurrentLocked(page)) {
				throw new Exception("Error!! Current UI is set as Locked");
			}
			Logger.info("testUiVersion cp 1, list.size()=" + uiList.size() + ", uiNoMax=3");
			if (uiList.size() > 3) {
				Logger.info("testUiVersion cp 1a, UI No.(" + uiList.size() + ") large then 3");
				for (int i = 0; i < uiList.size(); i++) {
					Logger.info("UI with index:" + i + " is Locked? " + versionManager.isLocked(page, ((DeviceInfo) uiList.get(i)).date));
					String msg;
					if (i == 3) {
						Logger.info("Set UI(" + i + ") as Lock,  key=" + ((DeviceInfo) uiList.get(i)).date);
						versionManager.setLock(page, ((DeviceInfo) uiList.get(i)).date, true);
						if (!versionManager.isLocked(page, ((DeviceInfo) uiList.get(i)).date)) {
							throw new Exception("UI with index:" + i + " set lock is fail");
						}
						msg = "Set UI(" + i + ") as Lock,  key=" + ((DeviceInfo) uiList.get(i)).date + ", OK";
					} else {
						Logger.info("Set UI(" + i + ") as Unlock,  key=" + ((DeviceInfo) uiList.get(i)).date);
						versionManager.setLock(page, ((DeviceInfo) uiList.get(i)).date, false);
						if (versionManager.isLocked(page, ((DeviceInfo) uiList.get(i)).date)) {
							throw new Exception("UI with index:" + i + " set unlock is fail");
						}
						msg = "Set UI(" + i + ") as Unlock,  key=" + ((DeviceInfo) uiList.get(i)).date + ", OK";
					}
					Logger.info(msg);
				}
				Logger.info("testUiVersion cp 1b");
				for (int i = 3; i < uiList.size(); i++) {
					boolean removed;
					if (i == 3) {
						if (!versionManager.isLocked(page, ((DeviceInfo) uiList.get(i)).date)) {
							throw new Exception("The last UI must be locked!!");
						}
						Logger.info("Remove UI(" + i + ") with key=" + ((DeviceInfo) uiList.get(i)).date);
						removed = versionManager.removeUi2(page, ((DeviceInfo) uiList.get(i)).date);
						if (removed) {
							throw new Exception("The last UI(" + i + "/" + uiList.size()
									+ ") must be locked, but it is removed!! key=" + ((DeviceInfo) uiList.get(i)).date);
						}
					} else {
						if (versionManager.isLocked(page, ((DeviceInfo) uiList.get(i)).date)) {
							throw new Exception("The UI(" + i + "/" + uiList.size() + ") must not locked!! key="
									+ ((DeviceInfo) uiList.get(i)).date);
						}
						Logger.info("Remove UI(" + i + ") with key=" + ((DeviceInfo) uiList.get(i)).date);
						removed = versionManager.removeUi2(page, ((DeviceInfo) uiList.get(i)).date);
						if (!removed) {
							throw new Exception("The UI is not locked, but it can't be removed!!");
						}
					}
					Logger.info("removeUI(" + pageId + ", " + ((DeviceInfo) uiList.get(i)).date + ") return " + removed);
				}
			}
			Logger.info("testUiVersion cp 2");
			String keyPre0 = ((DeviceInfo) versionManager.getUiInfoList(page).get(0)).date;
			String keyCur = versionManager.getUiInfo(page).date;
			Logger.info("testUiVersion cp 2a, before setUiVersion, KeyCur=" + keyCur + ", KeyPre0=" + keyPre0);
			versionManager.setUiVersion2(page, keyPre0);
			String keyCur2 = versionManager.getUiInfo(page).date;
			String keyPrev = versionManager.getUiInfo(page, keyCur).date;
			Logger.info("testUiVersion cp 2b, after setUiVersion, KeyCur=" + keyCur2 + ", Key for previous CUR="
					+ keyPrev);
			if (keyCur2.compareTo(keyPre0) != 0) {
				throw new Exception("Error!!Current updateTime(" + keyCur2 + ") is not equal prev0 updateTime(" + keyPre0 + ")");
			}
			if (keyPrev.compareTo(keyCur) != 0) {
				throw new Exception("Error!!Prev updateTime(" + keyPrev + ") is not equal to prev Cur updateTime(" + keyCur + ")");
			}
			Logger.info("testUiVersion cp 3, before setUiVersion, from current key=" + keyCur2
					+ " to previous CUR key=" + keyCur);
			versionManager.setUiVersion2(page, keyCur);
			String keyCur3 = versionManager.getUiInfo(page).date;
			String keyPrev2 = versionManager.getUiInfo(page, keyPre0).date;
			Logger.info("testUiVersion cp 3a, after setUiVersion, KeyCur=" + keyCur3 + ", Key for previous CUR="
					+ keyPrev2);
			if (keyCur3.compareTo(keyCur) != 0) {
				Logger.error("Error!!Current updateTime(" + keyCur3 + " is not equal to prev Cur updateTime(" + keyCur);
				throw new Exception("Error!!Current updateTime(" + keyCur3 + " is not equal to prev Cur updateTime(" + keyCur);
			}
			if (keyPrev2.compareTo(keyPre0) != 0) {
				Logger.error("Error!!Prev updateTime(" + keyPrev2 + " is not equal to prev0 updateTime(" + keyPre0);
				throw new Exception("Error!!Prev updateTime(" + keyPrev2 + " is not equal to prev0 updateTime(" + keyPre0);
			}
			Logger.info("testUiVersion OK");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void CheckNetWorkWeak() throws Exception {
		ohaUrlDownload.downloadFile("http://www.vendor.example/OHA/temp.png", context.getFilesDir().getAbsolutePath(), "temp", false);
	}

	public void DownLoadFileToDir(String url, String dir, String fileName, boolean notTemp) throws Exception
	{
		ohaUrlDownload.downloadFile(url, dir, fileName, notTemp);
	}

	public void DownloadHomeBlockIcon(String url) {
	}

	public int GetHaveBdDeviceSize() {
		return ohaApi.countBluetoothDevices();
	}

	public boolean GetIsHaveConnectBluetoothDev()
	{
		try
		{
			return ohaApi.isConnected();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	/**
	 * Read the model name from the config page.
	 * This function is blocked until the model is read.
	 */
	public String[] GetModel() throws Exception
	{
		modelName = null;
		startJsCmd("OHA_GetModel");
		if (modelName[0].compareTo("undefined") == 0)
			throw new Exception("Error!Model can not be read!!");
		return modelName;
	}

	public String GetPageTable() {
		if (pageList != null) {
			return prefs.getString("OHAPageTable", null);
		}
		return "pagelsit null";
	}

	public String[] GetTitle() throws Exception {
		String[] titles = new String[2];
		swTitle = "undefined";
		swSubtitle = "undefined";
		startJsCmd("OHA_GetTitle");
		titles[0] = swTitle;
		titles[1] = swSubtitle;
		if (titles[0].compareTo("undefined") == 0 || titles[1].compareTo("undefined") == 0) {
			throw new Exception("Error!!Title/SubTitle can not be read!!");
		}
		return titles;
	}

	/**
	 *  Get root path of configUrl
	 */
	public String GetUrlRoot(String url)
	{
		int indexLastSlash = url.lastIndexOf("/");
		return url.substring(0, indexLastSlash);
	}

	public String GetVersion() throws Exception {
		softwareVersion = null;
		startJsCmd("OHA_GetVersion");
		if (softwareVersion == null) {
			throw new Exception("Error!!Version can not be read!!");
		}
		return softwareVersion;
	}

	public void LoadPageByApp(int pageId) {
		if (AppConfig.showTips) Log.i("TENS", "LoadPageByApp, start..._pageId = " + pageId);
		if (pageId >= 0) {
			try {
				new Thread(new LoadPageByAppTask(pageId)).start();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	public void LoadPageByZipFile(String zipPath) throws Exception {
		LoadPageByZipFile(zipPath, "/default.html");
	}

	public void LoadPageByZipFile(String zipPath, String softPage) throws Exception {
		int indexLastSlash = zipPath.lastIndexOf("/");
		String unzipPath = ohaUrlDownload.resolvePath("unzip");
		removeDir(new File(unzipPath));
		ohaUrlDownload.unzip2(zipPath.substring(indexLastSlash + 1), zipPath.substring(0, indexLastSlash), unzipPath);
		configUrl = "file://" + unzipPath + "/Config.html";
		softwareUrl = softPage;
		new Thread(rLoadConfigByZipFile).start();
	}

	public String OHA_CMDR(int devId, byte group, byte cmd, int length) throws Exception {
		byte[] bytes;
		if (group == 4 && cmd == 0) {
			bytes = ohaApi.readRegister(devId, group, (byte) 5, length);
		} else {
			bytes = ohaApi.readRegister(devId, group, cmd, length);
		}
		String result = "";
		for (int i = 0; i < bytes.length; i++) {
			if (i != 0) {
				result = result + ":";
			}
			result = result + Integer.toHexString(bytes[i] & 0xff);
		}
		return result;
	}

	public void OHA_CMDW(int devId, byte[] data) throws Exception {
		ohaApi.writeRaw(devId, data);
	}

	public void RecordDevInfo(int devId, String seriousLevel, String msg, boolean isError) {
		RecordDevInfo(devId, seriousLevel, msg, isError, true);
	}

	public void RecordDevInfo(int devId, String seriousLevel, String msg, boolean isError,
			boolean isTrack) {
		RecordDevInfo(devId, seriousLevel, msg, isError, isTrack, false);
	}

	public void RecordDevInfo(int devId, String seriousLevel, String msg, boolean isError,
			boolean isTrack, boolean isTrackOnly) {
		ohaApi.sendDeviceMsgEx(devId, seriousLevel, msg, isError, isTrack, isTrackOnly);
	}

	public void RecordNonDevInfo(String seriousLevel, String msg)
	{
	}

	@SneakyThrows
	public void SetIconDrawable(int pageIndex, Bitmap bitmap)
	{
		String thumbImagePath = ohaUrlDownload.resolvePath(getDirName(pageIndex));
		String defaultpath = thumbImagePath + "/img/icon.png";
		String path = thumbImagePath + com.syvimex.oha_api.API.AppConfig.curDir + "/img/icon.png";
		new File(defaultpath);
		BitmapFactory.decodeResource(context.getResources(), R.drawable.omass);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Device plug out
	 */
	public void SimOhaPlug(int devId, String modelName) {
		ohaApi.handleDetach(devId, modelName);
	}

	public void UpdateConfigOptions(int pageId, boolean isEnabled) {
		PageInfo holder = getPageHolder(pageId);
		if (holder == null) {
			Logger.info("OhaCtrl.UpdateConfigOptions _holder = null return");
			return;
		}
		if (holder.apiUiEnabled && !isEnabled) {
			Logger.info("OhaCtrl.UpdateConfigOptions org ConfigUrl" + holder.configUrl);
			Logger.info("OhaCtrl.UpdateConfigOptions org SoftwareUrl" + holder.softUrl);
			holder.configUrl = OhaConfig.configPageUrl(holder.softUrl, holder.modelName, false);
			holder.softUrl = OhaConfig.defaultPageUrl(holder.softUrl, holder.modelName, false);
			Logger.info("OhaCtrl.UpdateConfigOptions updatedone ConfigUrl" + holder.configUrl);
			Logger.info("OhaCtrl.UpdateConfigOptions updatedone SoftwareUrl" + holder.softUrl);
		}
		holder.apiUiEnabled = isEnabled;
	}

	@SneakyThrows
	public int UpdatePage(String modelName, String pageName, String configUrl, String softUrl, String version, String title, String subtitle) {
		Logger.info("OhaCtrl.UpdatePage start, version=" + version + modelName + ";_softUrl=" + softUrl + ";_configUrl=" + configUrl);
		String[] models = {modelName, pageName};
		int pageIdx;
		if (isNewApi(modelName)) {
			pageIdx = isDeviceExist(modelName, softUrl, configUrl);
		} else {
			pageIdx = GetIdxByConfigUrl(configUrl);
		}
		if (pageIdx < 0) {
			if (com.syvimex.oha_api.API.AppConfig.verbose) {
				Log.i(com.syvimex.oha_api.API.AppConfig.logTag,
						"Update a page that cannot be found in pageList" + modelName + "_softUrl" + softUrl + "_configUrl" + configUrl);
			}
			throw new Exception("Update a page that cannot be found in pageList");
		}
		PageInfo page = pageList.get(pageIdx);
		Logger.info("OhaCtrl.UpdatePage cp0, _page.Version=" + page.version);
		prefsEditor.putString("PrevVer", page.version);
		prefsEditor.putString("PrevTitle", page.title);
		prefsEditor.putString("PrevSubtitle", page.subtitle);
		prefsEditor.commit();
		try {
			page.version = version;
			if (title != null) {
				page.title = title;
			}
			if (subtitle != null) {
				page.subtitle = subtitle;
			}
			if (configUrl != null) {
				page.configUrl = configUrl;
			}
			pageList.set(pageIdx, page);
			File newFile;
			File curFile;
			if (modelName.startsWith("&") && page.apiUiEnabled) {
				newFile = new File(context.getFilesDir(), com.syvimex.oha_api.API.AppConfig.cacheDir + com.syvimex.oha_api.API.AppConfig.newDir);
				curFile = new File(context.getFilesDir(), com.syvimex.oha_api.API.AppConfig.cacheDir + com.syvimex.oha_api.API.AppConfig.curDir);
			} else {
				newFile = new File(context.getFilesDir(), "OhaPage_" + page.pageId + com.syvimex.oha_api.API.AppConfig.newDir);
				curFile = new File(context.getFilesDir(), "OhaPage_" + page.pageId + com.syvimex.oha_api.API.AppConfig.curDir);
			}
			getPageId(pageIdx);
			DeviceInfo curUi = versionManager.getUiInfo(pageList.get(pageIdx));
			File prevFile = new File(versionManager.getPageDir(page), com.syvimex.oha_api.API.AppConfig.prevDir + "_" + curUi.date);
			if (newFile.exists()) {
				if (prevFile.exists()) {
					removeDir(prevFile);
				}
				curFile.renameTo(prevFile);
				Logger.info("OhaCtrl.UpdatePage cp3, _pagePreFile exist?" + prevFile.exists()
						+ ", _pageCurFile exist?" + curFile.exists());
				Logger.info("_pagePrevFile=" + prevFile.getAbsolutePath());
				newFile.renameTo(curFile);
				Logger.info("OhaCtrl.UpdatePage, after rename, _newFile exist?" + newFile.exists());
			}
			ohaLoadIntf.onToggle(pageIdx, true, false);
			Log.i(AppConfig.defaultName, "UpdatePage cp(1)");
			SavePageTable();
			Log.i(AppConfig.defaultName, "UpdatePage cp(2)");
			setDeviceReady(pageIdx);
			setPageLock(pageIdx);
			return pageIdx;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean bIsBdDevice(int devId) {
		return ohaApi.isBluetoothDev(devId);
	}

	public boolean bIsHaveBdDevice() {
		return ohaApi.hasPrimaryDev();
	}

	public boolean bIsHaveDevice() {
		return ohaApi.hasDevices();
	}

	public boolean bIsHavePage()
	{
		return pageList.size() > 0;
	}

	public boolean backToPrev(int pageId) throws Exception {
		File prevFile = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.prevDir);
		if (!prevFile.exists()) {
			return false;
		}
		int pageIdx = -1;
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).pageId == pageId) {
				pageIdx = i;
				break;
			}
		}
		if (pageIdx == -1) {
			throw new Exception("Page Id is in-correct");
		}
		PageInfo page = pageList.get(pageIdx);
		String prevVer = prefs.getString("PrevVer", null);
		String prevTitle = prefs.getString("PrevTitle", null);
		String prevSubtitle = prefs.getString("PrevSubtitle", null);
		if (prevVer == null) {
			throw new Exception("Previous Version does not exist");
		}
		if (prevTitle == null || prevSubtitle == null) {
			throw new Exception("Previous Title/Subtitle does not exist");
		}
		prefsEditor.putString("PrevVer", null);
		prefsEditor.putString("PrevTitle", null);
		prefsEditor.putString("PrevSubtitle", null);
		prefsEditor.putString("NextVer", page.version);
		prefsEditor.putString("NextTitle", page.title);
		prefsEditor.putString("NextSubtitle", page.subtitle);
		prefsEditor.commit();
		page.version = prevVer;
		page.title = prevTitle;
		page.subtitle = prevSubtitle;
		pageList.set(pageIdx, page);
		File curFile = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.curDir);
		File nextFile = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.nextDir);
		if (nextFile.exists()) {
			removeDir(nextFile);
		}
		nextFile.getParentFile().mkdirs();
		curFile.renameTo(nextFile);
		prevFile.renameTo(curFile);
		return true;
	}

	public boolean checkNetwork() {
		if (com.syvimex.oha_api.API.AppConfig.offlineMode) {
			return false;
		}
		if (AppConfig.showTips) Log.i("TENS", "checkNetwork start");
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			if (AppConfig.showTips) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "checkNetwork(true)", Toast.LENGTH_SHORT).show();
					}
				});
			}
			return true;
		}
		if (AppConfig.showTips) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "checkNetwork(false0)", Toast.LENGTH_SHORT).show();
				}
			});
		}
		return false;
	}

	/**
	 * Download the home block list of the current country.
	 */
	public void downloadHomeBlock(boolean forceUpdate, int blockCount) {
		if (mbIsDownloadHoemBlockIng) {
			try {
				ohaLoadIntf.onListLoaded(false, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		mbIsDownloadHoemBlockIng = true;
		new Thread(new BaseTask(forceUpdate, blockCount) {
			@Override
			public void run() {
				try {
					String country = LanguageSettings.getCountryCode(context);
					if (!country.equals("CN") && !country.equals("TW") && !country.equals("US") && !country.equals("KR") && !country.equals("JP")) {
						country = "default";
					}
					URLConnection connection = new URL("http://www.vendor.example/OHA/FirstPage_ver2" + File.separator + country
							+ File.separator + "Config.txt").openConnection();
					connection.setConnectTimeout(1000);
					connection.setReadTimeout(1000);
					connection.connect();
					InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
					BufferedReader br = new BufferedReader(reader);
					String firstLine = br.readLine();
					int verIndex = firstLine.indexOf("Version:");
					if (verIndex < 0) {
						reader.close();
						br.close();
						throw new Exception("Config file version(\"Version:\") is not found, it's must be at 1st line");
					}
					verIndex += 8;
					float version;
					try {
						version = Float.parseFloat(firstLine.substring(verIndex));
					} catch (Exception e) {
						reader.close();
						br.close();
						throw new Exception("Config file version(\"Version:\") format is not correct(" + e.toString()
								+ ")");
					}
					prefs = context.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE);
					prefsEditor = prefs.edit();
					if (version == prefs.getFloat("OHAFuncBlockVer" + country, -1.0F) && !forced) {
						blockList = null;
						reader.close();
						br.close();
						mbIsDownloadHoemBlockIng = false;
						ohaLoadIntf.onListLoaded(false, blockList);
						return;
					}
					blockList = new ArrayList<>();
					while (true) {
						String line = br.readLine();
						if (line == null) {
							break;
						}
						ItemInfo item = new ItemInfo();
						if (line.indexOf("//") != 0) {
							String[] fields = line.split("::");
							if (fields.length < 5) {
								continue;
							}
							item.title = fields[0];
							item.selected = fields[1].compareTo("1") == 0;
							item.score = Float.parseFloat(fields[2]);
							item.iconUrl = fields[3];
							item.url = fields[4];
							// The script of a block is on the next line
							if (fields.length > 5 && fields[5].compareTo("1") == 0) {
								item.summary = br.readLine();
							}
							blockList.add(item);
						}
					}
					reader.close();
					br.close();
					if (!forced && blockList.size() == type) {
						blockList.clear();
						blockList = null;
						mbIsDownloadHoemBlockIng = false;
						ohaLoadIntf.onListLoaded(false, blockList);
						return;
					}
					ohaLoadIntf.onListLoaded(true, blockList);
					prefsEditor.putFloat("OHAFuncBlockVer" + country, version);
					prefsEditor.commit();
					mbIsDownloadHoemBlockIng = false;
				} catch (Exception e) {
					blockList = null;
					mbIsDownloadHoemBlockIng = false;
					try {
						ohaLoadIntf.onListLoaded(false, null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
		if (AppConfig.showTips) Log.i("TENS", "Home.innerObj(0)quit");
	}

	public boolean forwordToNext(int pageId) throws Exception {
		File nextFile = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.nextDir);
		if (!nextFile.exists()) {
			return false;
		}
		int pageIdx = -1;
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).pageId == pageId) {
				pageIdx = i;
				break;
			}
		}
		if (pageIdx == -1) {
			throw new Exception("Page Id is in-correct");
		}
		PageInfo page = pageList.get(pageIdx);
		String nextVer = prefs.getString("NextVer", null);
		String nextTitle = prefs.getString("NextTitle", null);
		String nextSubtitle = prefs.getString("NextSubtitle", null);
		if (nextVer == null) {
			throw new Exception("Next Version does not exist");
		}
		if (nextTitle == null || nextSubtitle == null) {
			throw new Exception("Next Title/Subtitle does not exist");
		}
		prefsEditor.putString("NextVer", null);
		prefsEditor.putString("NextTitle", null);
		prefsEditor.putString("NextSubtitle", null);
		prefsEditor.putString("PrevVer", page.version);
		prefsEditor.putString("PrevTitle", page.title);
		prefsEditor.putString("PrevSubtitle", page.subtitle);
		prefsEditor.commit();
		page.version = nextVer;
		page.title = nextTitle;
		page.subtitle = nextSubtitle;
		pageList.set(pageIdx, page);
		File curFile = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.curDir);
		File prevFile = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.prevDir);
		if (prevFile.exists()) {
			removeDir(prevFile);
		}
		prevFile.getParentFile().mkdirs();
		curFile.renameTo(prevFile);
		nextFile.renameTo(curFile);
		return true;
	}

	public String getConfigUrl(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.configUrl;
	}

	public String getConfigUrlByIdx(int pageIndex)
	{
		if (pageIndex < 0) return null;
		return pageList.get(pageIndex).configUrl;
	}

	public ArrayList<ItemInfo> getHomeBlockList() {
		return blockList;
	}

	public Drawable getIconDrawable(int pageId)
	{
		try {
			String thumbImagePath = ohaUrlDownload.resolvePath(getDirName(pageId));
			String defaultpath = thumbImagePath + "/img/icon.png";
			String path = thumbImagePath + com.syvimex.oha_api.API.AppConfig.curDir + "/img/icon.png";
			File defaultfile = new File(defaultpath);
			if (defaultfile.exists()) {
				File prevFile = new File(path);
				if (prevFile.exists()) {
					removeDir(prevFile);
				}
				prevFile.getParentFile().mkdirs();
				defaultfile.renameTo(prevFile);
			}
			return Drawable.createFromPath(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean getIsEnableApiUi(int pageId) {
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return false;
		return holder.apiUiEnabled;
	}

	public String getLongUrl(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.longUrl;
	}

	public String getModelName(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.modelName;
	}

	public OhaConductor getOhaApi()
	{
		return ohaApi;
	}

	public UrlChannel getOhaBurnIntf() {
		return ohaBurnInterface;
	}

	public int getPageByModel(String[] mList)
	{
		for (int i = 0; i < pageList.size(); i++)
		{
			PageInfo holder = pageList.get(i);
			if (holder.modelName != null)
			{
				int nCmp0 = holder.modelName.compareTo(mList[0]);
				int nCmp1 = holder.pageName.compareTo(mList[1]);
				if (nCmp0 == 0 && nCmp1 == 0)
				{
					return i;
				}
			}
		}
		return -1;
	}

	public int getPageId(int pageIdx)
	{
		PageInfo holder = pageList.get(pageIdx);
		if (holder == null)
			return -1;
		return holder.pageId;
	}

	public int getPageIdByList(int listIndex)
	{
		if (listIndex < pageList.size())
		{
			return pageList.get(listIndex).pageId;
		}
		return -1;
	}

	public int getPageIdxByPageId(int pageId)
	{
		for (int i = 0; i < pageList.size(); i++)
		{
			if (pageList.get(i).pageId == pageId)
			{
				return i;
			}
		}
		return -1;
	}

	public int getPageIdxBySoftUrl(String softUrl)
	{
		for (int i = 0; i < pageList.size(); i++)
		{
			if (pageList.get(i).softUrl.compareToIgnoreCase(softUrl) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	public int getPageIndex() {
		return currentPageIndex;
	}

	public ArrayList<PageInfo> getPageList() {
		return pageList;
	}

	public String getPageName(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.pageName;
	}

	public String getPageVersion(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.version;
	}

	public String getSoftwareUrl(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.softUrl;
	}

	public String getSubtitle(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.subtitle;
	}

	public Drawable getTabIconActDrawable(int pageId) {
		return null;
	}

	public Drawable getTabIconInactDrawable(int pageId) {
		return null;
	}

	public String getTitle(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return holder.title;
	}

	public String[] getTitleArray(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return null;
		return new String[] {holder.title, holder.subtitle};
	}

	public String getUiConfigUrl(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
		{
			Logger.error("OhaCtrl.getUiConfigUrl cp, getPageHolder= null");
			return null;
		}
		if (holder.modelName.startsWith("&"))
		{
			String root = globalCacheExists() ? "http://www.vendor.example/OHA/OHA_API" : "file:///android_asset/ohaApi";
			String modelName = holder.modelName.split(":")[0].substring(1);
			String configUrl = root + File.separator + modelName + File.separator + "Config.html";
			Logger.info("OhaCtrl.getUiConfigUrl cp, _configUrl=" + configUrl);
			return configUrl;
		}
		return getPageHolder(pageId).configUrl;
	}

	public boolean getbIsShowApiView(int pageId)
	{
		PageInfo holder = getPageHolder(pageId);
		if (holder == null)
			return true;
		return holder.apiUiEnabled;
	}

	public boolean globalCacheExists()
	{
		String name = com.syvimex.oha_api.API.AppConfig.cacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir;
		File file = new File(context.getFilesDir(), name);
		Logger.info("OhaCtrl.globalCacheExists, globalCacheConfig=" + file);
		return file.exists();
	}

	void initOhaApi()
	{
		try {
			initPageTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ohaApi = new OhaConductor(context);
		ohaApi.setDeviceListener(new ApiCallback() {

			@Override
			public void onResult(int devId) {
				if (AppConfig.showTips) Log.i("TENS", "OhaCtrl.onDevPlugOut(" + devId + ")");
				String strLog = "API.OhaCtrl.onDevPlugOut(+" + devId + ")";
				RecordDevInfo(devId, "F_EVEN", strLog, true, false);
				isDevPlugged = false;
				hwModelName = null;
				curPlugOutDevId = devId;

				for (int i = 0; i < ohaApi.getDevices().size(); i++) {
					if (((ParamList) ohaApi.getDevices().get(i)).maxValue == curPlugOutDevId) {
						new Thread(new Runnable()
						{
							@Override
							public void run() {
								String[] resultList = new String[1];
								try {
									ohaWebInterface.onHeadersReceived("OHA_Detached", new String[0]);
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									Thread.sleep(100L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								resultList[0] = "D" + curPlugOutDevId;
								try {
									ohaWebInterface.onHeadersReceived("OHA_DevOff", resultList);
									if (AppConfig.showTips) Log.i("TENS", "onDevPlugOut(OHA_DevOff:" + curPlugOutDevId + ")");
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									Thread.sleep(100L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						}).start();
						break;
					}
				}
				ohaPlugListener.onResult(devId);
			}

			@Override
			public void onResult(int devId, String log) {
				String strLog = "API.OhaCtrl.DevCertificationError(+" + devId + ")" + log;
				RecordDevInfo(devId, "F_EVEN", strLog, true, false);
				ohaPlugListener.onResult(devId, log);
			}

			@Override
			public void onResult(int devId, String hwModel, String caller, String ext) {
				if (AppConfig.showTips) Log.i("TENS", "OhaCtrl.initOhaApi.onDevPlugIn start(" + (Looper.myLooper() == Looper.getMainLooper()) + ")");
				String strLog = "API.OhaCtrl.onDevPlugIn(" + devId + "," + hwModel + ")" + caller + ";" + ext;
				if (AppConfig.showTips) Log.i("TENS", strLog);
				RecordDevInfo(devId, "F_EVEN", strLog, true, false);
				if (webLoadTimer != null)
				{
					webSemaphore.release();
					webLoadTimer.cancel();
					webLoadTimer.purge();
				}
				curPlugInDevId = devId;
				isDevPlugged = true;
				Logger.info("OhaCtrl.onDevPlugIn, SerialId=" + ohaApi.readSerialId(devId));
				hwModelName = hwModel;
				while (!AppPreferences.initialTermsAgreed)
				{
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				RecordDevInfo(devId, "A_EVEN", "OHA API wait TermsAgree done", true, false);
				try {
					if (AppConfig.showTips) Log.i("TENS", "OhaCtrl.initOhaApi cp0.");
					softwareUrl = ext;
					RecordDevInfo(devId, "F_EVEN", "OHA API onDevPlugIn ;SoftwareUrl" + softwareUrl, true, false);
					ohaPlugListener.onResult(devId, hwModel, caller, ext);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					RecordDevInfo(devId, "F_EX", "OHA API onDevPlugIn Exception:" + e.toString(), true, false);
				}
			}

			@Override
			public void onResult(int id, boolean enable) {
				((ParamList) ohaApi.getDevices().get(id)).enabled = enable;
				ohaPlugListener.onResult(id, enable);
			}

			@Override
			public void onResult(String msg, String hwModel, String caller) throws Exception {
				Logger.info("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugOut(" + msg + ", " + hwModel + ", " + caller + ")");
				String strLog = "API.OhaCtrl.SubDevPlugOut(+" + curPlugInDevId + "," + msg + ")" + caller + ";" + hwModel;
				RecordDevInfo(curPlugInDevId, "F_EVEN", strLog, true, false);
				if (msg.startsWith("&"))
				{
					String rootUrl = globalCacheExists() ? "http://www.vendor.example/OHA/OHA_API"
							: "file:///android_asset/ohaApi";
					String modelName = msg.split(":")[0].substring(1);
					caller = rootUrl + File.separator + modelName + File.separator + "Config.html";
				}
				ohaPlugListener.onResult(msg, hwModel, caller);
			}

			@Override
			public void onResult(String msg, String content, String hwModel, String caller, String devLabel, String groupName) throws Exception {
				Logger.info("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugIn(" + msg + ", " + content + ", " + hwModel
						+ ", " + caller + ", " + devLabel + ", " + groupName + ")");
				String strLog = "API.OhaCtrl.OhaCtrl.SubDevPlugIn(+" + curPlugInDevId + "," + msg + ")" + hwModel + ";" + content;
				RecordDevInfo(curPlugInDevId, "F_EVEN", strLog, true, false);
				ohaPlugListener.onResult(msg, content, hwModel, caller, devLabel, groupName);
			}
		});
		ohaApi.setEventListener(new ReplyListener() {

			@Override
			public void onReply(String key, String[] values) {
				ohaWebInterface.onHeadersReceived(key, values);
			}
		});
		ohaApi.setSettingListener(ohaAppIntf);
		ohaApi.setStatusListener(ohaApiIntf);
		ohaApi.setSwitchListener(omassApiIntf);
		ohaUrlDownload = new UrlDownloader(context);
	}

	public void initOhaStus()
	{
		new Thread(new Runnable() {

			@Override
			public void run() {
				String[] resultList = new String[3];
				for (int i = 0; i < ohaApi.getDevices().size(); i++) {
					ParamList device = (ParamList) ohaApi.getDevices().get(i);
					resultList[0] = "D" + device.maxValue;
					resultList[1] = "S" + device.key;
					int pageIdx = isDeviceExist(device.key, device.description, device.label);
					if (pageIdx != -1)
					{
						resultList[2] = "S" + escapeJsString(SettingStore.getOhaConfig(pageIdx));
					}
					try {
						if (AppConfig.showTips) Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + device.maxValue + ") cp0");
						ohaWebInterface.onHeadersReceived("OHA_DevReady", resultList);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Set layout and initial interface.
	 */
	protected void initView() {
		OhaApiVersion = 1;
		rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		progContentView = inflater.inflate(R.layout.web_progress_dialog, null);
		mainHandler = new Handler(Looper.getMainLooper());
		prefs = context.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initConfigWebView();
		ohaLoadPageBg = new PageLoader(context);
		ohaLoadPageBg.setListener(new PageListener() {

			@Override
			public void onPageError(int pageId, String softwareUrl) throws Exception {
				DownloadIconNew(pageId, softwareUrl, true);
			}

			@Override
			public void onPageReady(String version, PageInfo holder) {
				try {
					holder.version = version;
					versionManager.createNewUi(holder);
					for (int i = 0; i < pageList.size(); i++) {
						if (pageList.get(i).pageId == holder.pageId)
						{
							Logger.info("OhaCtrl downloadOK() before NotifyUpdate");
							RecordDevInfo(curPlugInDevId, "A_EVEN",
									"ohactrl.downLoadOK=" + holder.modelName + "," + holder.softUrl + "," + holder.configUrl + ",_newVer" + version, true);
							ohaLoadIntf.onRecordSaved(holder.modelName, holder.pageName, holder.softUrl, holder.configUrl,
									pageList.get(i).version, version, holder.title, holder.subtitle);
							if (holder.modelName.startsWith("&") && pageList.get(i).apiUiEnabled)
							{
								curApiVer = version;
								return;
							}
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		initOhaApi();
	}

	public int isDeviceExist(String modelName, String strSoftUrl)
	{
		for (int i = 0; i < pageList.size(); i++)
		{
			PageInfo holder = pageList.get(i);
			if (holder.modelName.compareTo(modelName) == 0 &&
					holder.softUrl.compareTo(strSoftUrl) == 0)
			{
				return i;
			}
			if (strSoftUrl.indexOf("default.html") == -1)
			{
				String strHolderSoftUrl =
						strSoftUrl.lastIndexOf("/") == strSoftUrl.length() - 1 ?
						strSoftUrl + "default.html" :
						strSoftUrl + "/default.html";
				if (holder.modelName.compareTo(modelName) == 0 &&
						holder.softUrl.compareTo(strHolderSoftUrl) == 0)
				{
					return i;
				}
			}
		}
		return -1;
	}

	public int isDeviceExist(String modelName, String strSoftUrl, String strConfigUrl)
	{
		for (int i = 0; i < pageList.size(); i++)
		{
			PageInfo holder = pageList.get(i);
			if (AppConfig.simulationMode && AppConfig.pageLimitEnabled && AppConfig.singlePageMode)
			{
				return i;
			}
			String strHolderModelName = holder.modelName;
			String strHolderSoftUrl = holder.softUrl;
			String strHolderConfigUrl = holder.configUrl;
			if (com.syvimex.oha_api.API.AppConfig.verbose) Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "isDeviceExist pageList = strHolderModelName" + strHolderModelName
					+ ";strHolderSoftUrl" + strHolderSoftUrl
					+ ";_strConfigUrl" + strConfigUrl);
			if (holder.url == null &&
					DataMainList.isSamePage(
							strHolderSoftUrl, strHolderConfigUrl, strHolderModelName,
							strSoftUrl, strConfigUrl, modelName))
			{
				return i;
			}
		}
		if (com.syvimex.oha_api.API.AppConfig.verbose) Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "isDeviceExist = not found:" + String.format("%s,%s,%s", modelName, strSoftUrl, strConfigUrl));
		return -1;
	}

	public boolean isNewApi(String modelName) {
		return modelName.startsWith("&");
	}

	public boolean isPageUpdateAlert() {
		return prefs.getBoolean("OHASwUpdate", false);
	}

	public void launchBtDialog() {
		ohaApi.launchBtDialog();
	}

	/**
	 * Plug in device by model name.
	 * For OHA API
	 */
	public synchronized void loadPageByPlugIn(String modelName, String configUrl, String softUrl) throws InterruptedException {
		String softUrlTmp = softUrl;
		String oha_controller_url = "";
		String json_oha_controller_url = "";
		String newConfigUrl = configUrl;
		Logger.info("OhaCtrl.loadPageByPlugIn start, model=" + modelName + ";_softUrl=" + softUrl + ";_configUrl=" + configUrl);
		boolean bIsoha_controller_on = modelName.startsWith("&");
		boolean showTips = AppConfig.showTips;
		if (showTips)
		{
			mainHandler.post(new BaseTask(softUrl) {

				@Override
				public void run() {
					Toast.makeText(context, "loadPageByPlugIn cp1 _softUrl" + name, Toast.LENGTH_SHORT).show();
				}
			});
		}
		int pageIndex;
		if (AppConfig.ohaConfigEnabled && softUrl.indexOf("api://bg/DM.html") == -1)
		{
			if (showTips)
			{
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, "loadPageByPlugIn cp2", Toast.LENGTH_SHORT).show();
					}
				});
			}
			// Set once the options json has been read
			boolean bIsLoadJsonOK = false;
			OhaConfig ohaConfig = null;
			try {
				ohaConfig = new OhaConfig(context, softUrl, "oha_controller_options.txt");
				if (showTips)
				{
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, "loadPageByPlugIn cp3", Toast.LENGTH_SHORT).show();
						}
					});
				}
				ohaConfig.load();
				if (showTips)
				{
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, "loadPageByPlugIn cp4", Toast.LENGTH_SHORT).show();
						}
					});
				}
				bIsLoadJsonOK = true;
				bIsoha_controller_on = ohaConfig.getBoolean("oha_controller_on");
				if (AppConfig.controllerUrlEnabled)
				{
					oha_controller_url = ohaConfig.getString("oha_controller_url");
					json_oha_controller_url = OhaConfig.configPageUrl(oha_controller_url, modelName, bIsoha_controller_on);
					if (json_oha_controller_url.length() > 0)
						newConfigUrl = json_oha_controller_url;
				}
				if (AppConfig.showTips) Log.i(AppConfig.defaultName, "loadPageByPlugIn oha_controller_on=" + ohaConfig.getBoolean("oha_controller_on"));
				SettingStore.setOhaCtrlOption(ohaConfig.url, ohaConfig.content);
			} catch (Exception e) {
				e.printStackTrace();
				if (showTips)
				{
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, "loadPageByPlugIn cp5", Toast.LENGTH_SHORT).show();
						}
					});
				}
				Log.e(AppConfig.defaultName, "loadPageByPlugIn OhaConfig error cp1:" + e.getMessage());
				if (AppConfig.controllerUrlEnabled && bIsoha_controller_on
						&& (oha_controller_url.length() == 0 || oha_controller_url.indexOf("http://") != 0))
				{
					newConfigUrl = OhaConfig.configPageUrl("", modelName, bIsoha_controller_on);
				}
				if (ohaConfig != null && ohaConfig.content.length() > 0 && bIsLoadJsonOK)
				{
					SettingStore.setOhaCtrlOption(ohaConfig.url, ohaConfig.content);
				}
				Log.e(AppConfig.defaultName, "loadPageByPlugIn OhaConfig error cp2:" + e.getMessage() + ";" + (ohaConfig != null ? ohaConfig.content : null));
			}
			Logger.info("OhaCtrl.loadPageByPlugIn cp1.0");
			Logger.info("OhaCtrl.loadPageByPlugIn cp1.1, _ohaConfig.jStr=" + (ohaConfig != null ? ohaConfig.content : null));
			if (!bIsLoadJsonOK && ohaConfig != null) {
				String strRecordData = SettingStore.getOhaCtrlOption(ohaConfig.url);
				Logger.info("OhaCtrl.loadPageByPlugIn cp2, strRecordData=" + strRecordData);
				if (strRecordData.length() > 0)
				{
					try
					{
						ohaConfig.loadJson(strRecordData);
						bIsLoadJsonOK = true;
						bIsoha_controller_on = ohaConfig.getBoolean("oha_controller_on");
						if (AppConfig.controllerUrlEnabled)
						{
							oha_controller_url = ohaConfig.getString("oha_controller_url");
							json_oha_controller_url = OhaConfig.configPageUrl(oha_controller_url, modelName, bIsoha_controller_on);
							if (json_oha_controller_url.length() > 0)
								newConfigUrl = json_oha_controller_url;
						}
						if (AppConfig.showTips) Log.i(AppConfig.defaultName, "oha_controller_on=" + ohaConfig.getBoolean("oha_controller_on"));
						Logger.info("OhaCtrl.loadPageByPlugIn cp3 bIsoha_controller_on=" + bIsoha_controller_on);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.e(AppConfig.defaultName, "OhaConfig error:" + e.getMessage());
						if (AppConfig.controllerUrlEnabled && ohaConfig != null && bIsoha_controller_on
								&& (oha_controller_url.length() == 0 || oha_controller_url.indexOf("http://") != 0))
						{
							newConfigUrl = OhaConfig.configPageUrl("", modelName, bIsoha_controller_on);
						}
					}
				}
			}
			pageIndex = isDeviceExist(modelName, softUrl, newConfigUrl);
			Logger.info("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx=" + pageIndex);
			int configIdx;
			if (pageIndex != -1)
			{
				if (bIsLoadJsonOK) {
					pageList.get(pageIndex).apiUiEnabled = bIsoha_controller_on;
					if (json_oha_controller_url.length() > 0)
						pageList.get(pageIndex).configUrl = newConfigUrl;
				}
				configIdx = pageIndex;
			}
			else
			{
				configIdx = getNewPageIdx();
			}
			if (bIsLoadJsonOK && ohaConfig.json.length() > 0)
			{
				SettingStore.setOhaConfig(configIdx, ohaConfig.json);
			}
		}
		else
		{
			pageIndex = -1;
		}
		if (showTips)
		{
			mainHandler.post(new BaseTask(modelName) {

				@Override
				public void run() {
					Toast.makeText(context, "loadPageByPlugIn cp6 _modelName:" + name, Toast.LENGTH_SHORT).show();
				}
			});
		}
		if (!modelName.startsWith("&") && !bIsoha_controller_on && softUrl.indexOf("api://bg/DM.html") == -1)
		{
			loadPageByUrl(modelName, newConfigUrl, softUrl, false);
		}
		else
		{
			Logger.info("OhaCtrl.loadPageByPlugIn cp1: " + bIsoha_controller_on + ";softUrl=" + softUrl);
			if (softUrl.indexOf("api://bg/DM.html") == -1)
			{
				if (!bIsoha_controller_on)
				{
					if (softUrl.indexOf(".html") == -1)
					{
						if (pageIndex != -1)
						{
							pageList.get(pageIndex).softUrl = softUrl + "/default.html";
							softwareUrl = softUrl + "/default.html";
							pageList.get(pageIndex).configUrl = softUrl + "/Config.html";
							this.configUrl = softUrl + "/Config.html";
							newConfigUrl = this.configUrl;
						}
						else
						{
							this.configUrl = softUrl + "/Config.html";
							softwareUrl = softUrl + "/default.html";
							newConfigUrl = this.configUrl;
						}
						softUrlTmp = softwareUrl;
					}
					loadPageByUrl(modelName, newConfigUrl, softUrlTmp, bIsoha_controller_on);
				}
				else
				{
					Logger.info("OhaCtrl.loadPageByPlugIn cp1.0: " + "_softUrl=" + softUrl);
					RecordDevInfo(curPlugInDevId, "A_Debug", "HomeManager.loadPageByPlugIn=" + modelName + "," + newConfigUrl + "," + softUrl, true);
					loadPageByAsset(modelName, newConfigUrl, softUrl, bIsoha_controller_on);
				}
			}
			else
			{
				loadPageByAsset(modelName, newConfigUrl, softUrl, bIsoha_controller_on);
			}
		}
		if (AppConfig.ohaConfigEnabled && pageIndex != -1)
		{
			if (AppConfig.showTips) Log.i(AppConfig.defaultName, "wait update: it is not new page");
			return;
		}
		Logger.info("OhaCtrl.loadPageByPlugIn end");
	}

	/**
	 * Plug in device by Url address.
	 */
	public synchronized void loadPageByUrl(String modelName, String configUrl, String softwareUrl, boolean bIsoha_controller_on)
			throws InterruptedException {
		if (AppConfig.showTips) Log.i("TENS", "LoadPageByUrl(" + configUrl + "), start");
		Logger.info("OhaCtrl.loadPageByUrl start");
		if (configUrl.compareTo("NA") == 0) {
			return;
		}
		this.configUrl = configUrl;
		loadPageThread = new Thread(new LoadPageByUrlTask(modelName, configUrl, softwareUrl, bIsoha_controller_on));
		loadPageThread.start();
		if (!com.syvimex.oha_api.API.AppConfig.logEnabled)
		{
			synchronized (lockObj)
			{
				try {
					while (loadPageThread != null)
						lockObj.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		Logger.info("OhaCtrl.loadPageByUrl end");
	}

	public void ohaSetCmd(int devId, int cmd, boolean isGrp, String path) throws Exception {
		ohaApi.sendSetCmd(devId, cmd, isGrp, path);
	}

	public void onDestroy() {
		ohaApi.onDestroy();
		if (ohaLoadPageBg != null)
		{
			ohaLoadPageBg.stopLoading();
		}
		stop();
	}

	public void onPause() {
		ohaApi.pauseAll();
	}

	public void onResume() {
		ohaApi.reset();
	}

	public void removePage(int pageId) {
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).pageId == pageId) {
				removeDir(new File(context.getFilesDir(), "OhaPage_" + pageId));
				pageList.remove(i);
				SavePageTable();
				ohaApi.setStatus(pageId);
				return;
			}
		}
	}

	public void requestBtConnection(String name, String address) {
	}

	/**
	 * Handle the oha:// answers of the config page script.
	 */
	public boolean runCfgUrlCmd(String url) throws Exception {
		if (AppConfig.showTips) Log.i("TENS", "runCfgUrlCmd(" + url + ")");
		// "@_" is an escaped "_" and "@@" an escaped "@"
		String cmd = url.substring(6).replaceAll("@_", String.valueOf('\u0003')).replaceAll("@@", String.valueOf('\u0004'));
		String[] params = cmd.split("_");
		for (int i = 0; i < params.length; i++) {
			params[i] = params[i].replaceAll(String.valueOf('\u0003'), "_");
			params[i] = params[i].replaceAll(String.valueOf('\u0004'), "@");
		}
		int length = params.length;
		if (cmd.startsWith("version")) {
			softwareVersion = null;
			try {
				softwareVersion = params[1];
				if (length > 2) {
					OhaApiVersion = Integer.parseInt(params[2]);
					if (OhaApiVersion > 1) {
						OhaApiVersion = 1;
					}
				} else {
					OhaApiVersion = 0;
				}
			} catch (NumberFormatException e) {
				throw new Exception("OHA API error! illegal parameter is found(" + url + ")");
			}
		} else if (cmd.startsWith("title")) {
			swTitle = "";
			swSubtitle = "";
			checkUrlParamSize(url, length, 3);
			if (AppConfig.showTips) Log.i("TENS", "GetTitle Cmd:after checkUrlParamSize");
			swTitle = URLDecoder.decode(params[1], "UTF-8");
			swSubtitle = URLDecoder.decode(params[2], "UTF-8");
		} else {
			if (!cmd.startsWith("model")) {
				return true;
			}
			modelName = new String[2];
			checkUrlParamSize(url, length, 3);
			modelName[0] = URLDecoder.decode(params[1], "UTF-8");
			modelName[1] = URLDecoder.decode(params[2], "UTF-8");
		}
		jsFuncSemaphore.release();
		return true;
	}

	/**
	 * Call a JavaScript function of the config page.
	 * Parameters starting with 'D' are numbers, with 'S' strings.
	 */
	@JavascriptInterface
	public void runJavaCmd(String funcName, String[] params) {
		String args = "";
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				args = args + "\"\"";
			} else {
				char type = params[i].charAt(0);
				if (type == 'D') {
					args = args + params[i].substring(1);
				} else if (type == 'S') {
					args = args + "\"" + escapeJsString(params[i].substring(1)) + "\"";
				} else {
					Log.e("TENS",
							String.format("OhaCtrl.runJavaCmd fail, Cmd name:%s, Parameter %d is not correct!!%s",
							funcName, Integer.valueOf(i), params[i]));
				}
			}
			if (i < params.length - 1) {
				args = args + ", ";
			}
		}
		scriptJSString = "javascript: " + funcName + "(" + args + ");";
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				configWebView.loadUrl(scriptJSString);
			}
		});
	}

	public void runPolling(boolean isOpen) {
	}

	public String runUrlCmd(int devId, int pageId, String url) throws Exception {
		try {
			Logger.info("OhaCtrl.runUrlCmd(" + devId + ", " + pageId + ", " + url + ")");
			PageInfo pageHolder = getPageHolder(pageId);
			Pattern.compile("oha://setUiVer");
			if (url.compareTo("oha://getUiList") == 0) {
				Logger.info("Get oha://getUiList command");
				return versionManager.getUiListText(pageHolder);
			}
			if (url.startsWith("oha://setCurVer")) {
				url.substring("oha://setCurVer".length());
				DeviceInfo curUi = versionManager.getUiInfo(getPageHolder(pageId));
				return curUi.date + ":" + curUi.version + ":" + (curUi.locked ? "Y" : "N");
			}
			if (url.startsWith("oha://setUiVer")) {
				String key = url.substring("oha://setUiVer".length());
				versionManager.setUiVersion2(pageHolder, key);
				return "OK";
			}
			if (url.startsWith("oha://delUiVer_")) {
				String key = url.substring("oha://delUiVer_".length());
				return String.valueOf(versionManager.removeUi2(pageHolder, key));
			}
			if (url.startsWith("oha://setUiLock_")) {
				String[] params = url.substring("oha://setUiLock_".length()).split(":");
				if (params[0].compareTo("current") == 0) {
					versionManager.setCurrentLock(pageHolder, Boolean.parseBoolean(params[1]));
				} else {
					versionManager.setLock(pageHolder, params[0], Boolean.parseBoolean(params[1]));
				}
				return "OK";
			}
			int pageIdx = getPageIdxByPageId(pageId);
			if (devId == -1) {
				if (pageIdx < 0) {
					return ohaApi.runUrlCmd2(devId, pageIdx, url);
				}
				PageInfo holder = pageList.get(pageIdx);
				return ohaApi.runUrlForDevice(holder, url);
			}
			return ohaApi.runUrlCmd2(devId, pageIdx, url);
		} catch (Exception e) {
			if (AppConfig.showTips) Log.e("TENS", "OhaCtrl.runUrlCmd Error!!(" + url + "), msg:" + e.toString());
			e.printStackTrace();
			throw e;
		}
	}

	public void setBurnData(int pageId, String softUrl, String longUrl, String subtitle, boolean apiUiEnabled) {
		PageInfo holder = getPageHolder(pageId);
		if (holder == null) {
			return;
		}
		holder.softUrl = softUrl;
		holder.longUrl = longUrl;
		holder.subtitle = subtitle;
		holder.apiUiEnabled = apiUiEnabled;
		holder.version = "";
		SavePageTable();
	}

	public void setDeviceLock(String strModelKey, boolean bLocked)
	{
		try {
			for (int i = 0; i < ohaApi.getDevices().size(); i++)
			{
				ParamList item = (ParamList) ohaApi.getDevices().get(i);
				if (item.key.compareTo(strModelKey) == 0)
				{
					item.enabled = bLocked;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tell the pages which devices are ready.
	 */
	public void setDeviceReady(int pageIdx) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception("Error in OhaCtrl.setDeviceReady, can't be run at main thread");
		}
		if (AppConfig.skipDeviceReady) {
			return;
		}
		for (int i = 0; i < ohaApi.getDevices().size(); i++) {
			if (ohaApi.getDevices().size() <= i) {
				return;
			}
			ParamList device = (ParamList) ohaApi.getDevices().get(i);
			int existIdx = isDeviceExist(device.key, device.description, device.label);
			String[] resultList;
			if (AppConfig.subDevSupport && !device.key.startsWith("&")) {
				resultList = new String[2];
			} else {
				resultList = new String[3];
			}
			resultList[0] = "D" + device.maxValue;
			resultList[1] = "S" + device.key;
			if (AppConfig.subDevSupport) {
				if (device.key.startsWith("&")) {
					String collectionStr = device.description;
					int indexLastSlash = collectionStr.lastIndexOf("/");
					int index = collectionStr.lastIndexOf("://");
					// Drop the file name of a url like http://host/dir/config.js
					if (indexLastSlash > 0 && indexLastSlash > index + 3 && collectionStr.lastIndexOf(".") > indexLastSlash) {
						collectionStr = collectionStr.substring(0, collectionStr.lastIndexOf("/"));
					}
					resultList[2] = "S" + escapeJsString(collectionStr);
				}
			} else if (existIdx != -1) {
				resultList[2] = "S" + escapeJsString(SettingStore.getOhaConfig(existIdx));
			}
			try {
				if (AppConfig.showTips) Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + device.maxValue + ") cp1");
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ohaWebInterface.onHeadersReceived("OHA_DevReady", resultList);
				if (AppConfig.showTips) Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + device.maxValue + ") cp2");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setOhaAppIntf(ListListener ohaAppIntf1) {
		this.ohaAppIntf1 = ohaAppIntf1;
	}

	public void setOhaLoadIntf(com.syvimex.OHA.ApiCallback ohaLoadIntf) {
		this.ohaLoadIntf = ohaLoadIntf;
	}

	public void setOhaPlugListener(ApiCallback handler)
	{
		ohaPlugListener = handler;
	}

	public void setOhaWebViewInterface(ResourceCallback ohaWebInterface) {
		this.ohaWebInterface = ohaWebInterface;
	}

	public void setSubtitle(int pageId, String subtitle) {
		PageInfo holder = getPageHolder(pageId);
		if (holder == null) {
			return;
		}
		holder.subtitle = subtitle;
	}

	public void setTitle(int pageId, String title) {
		PageInfo holder = getPageHolder(pageId);
		if (holder == null) {
			return;
		}
		holder.title = title;
	}

	private class ConfigHolder {
		private String[] titles = null;
		private String version = "";
		private String[] models = null;
	}

	private class ConfigRetryException extends Exception {
	}

	private class CheckNewApiTask implements Runnable
	{
		private int pageIndex;
		private String modelName;
		private String configUrl;
		private String softUrl;
		private boolean controllerOn;
		boolean isGlobalCache;

		public CheckNewApiTask(int pageIndex,
				String modelName,
				String configUrl,
				String softUrl,
				boolean controllerOn,
				boolean isGlobalCache) {
			this.pageIndex = pageIndex;
			this.modelName = modelName;
			this.configUrl = configUrl;
			this.softUrl = softUrl;
			this.controllerOn = controllerOn;
			this.isGlobalCache = isGlobalCache;
		}

		@Override
		public void run() {
			Logger.info("OhaCtrl.checkNewApiR(" + pageIndex + "," + modelName + "," + configUrl + "," + softUrl + "," + controllerOn + "," + isGlobalCache
					+ ") start");
			Logger.info("OhaCtrl.checkNewApiR bNetWorkStatus=" + checkNetwork());
			try {
				ConfigHolder _cHolder;
				if (isGlobalCache && (!configUrl.startsWith("http://www.vendor.example/OHA/OHA_API") || configUrl.indexOf("/Test") != -1))
				{
					_cHolder = loadApiConfig(com.syvimex.oha_api.API.AppConfig.retryEnabled ? modelName.split(":")[0] : modelName, true, configUrl);
				}
				else
				{
					_cHolder = loadApiConfig(com.syvimex.oha_api.API.AppConfig.retryEnabled ? modelName.split(":")[0] : modelName, true);
				}
				if (_cHolder == null) {
					throw new Exception("Page cannot be loaded..");
				}
				RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR._cHolder.Version=" + _cHolder.version, true);
				PageInfo oldHolder = pageList.get(pageIndex);
				oldHolder.modelName = modelName;
				oldHolder.pageName = _cHolder.models[1];
				String strVer = _cHolder.version;
				String _lastVer = pageList.get(pageIndex).version;
				if (pageList.get(pageIndex).modelName.startsWith("&") && isGlobalCache)
				{
					_lastVer = curApiVer;
				}
				Logger.info("OhaCtrl.checkNewApiR _lastVersion=" + _lastVer + ", current Version:" + strVer);
				RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR_lastVersion=" + _lastVer + ", current Version:" + strVer, true);
				if (_lastVer.compareTo(strVer) != 0) {
					Logger.info("OhaCtrl.checkNewApiR _lastVersion!=0 ");
					PageInfo newHolder = oldHolder.copy();
					if (_cHolder != null)
					{
						newHolder.configUrl = configUrl;
						newHolder.title = _cHolder.titles[0];
						newHolder.subtitle = _cHolder.titles[1];
						newHolder.version = _cHolder.version;
					}
					ohaLoadPageBg.addPage(strVer, newHolder);
				}
				else
				{
					oldHolder.title = _cHolder.titles[0];
					oldHolder.subtitle = _cHolder.titles[1];
				}
				Logger.info("checkNewApiR,SavePageTable");
				SavePageTable();
				ohaLoadIntf.onLoadError(configUrl, true, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class CheckConfigTask implements Runnable
	{
		private String[] models;
		private ConfigHolder configHolder = null;
		private boolean isNewPage = false;
		private boolean pageLimitReached = false;
		private boolean controllerOn = false;
		private Runnable timeoutTask = new Runnable()
		{
			@Override
			public void run() {
				DialogHelper.showProgress(context);
			}
		};
		private int pageIndex;
		private String configUrl;
		private String softUrl;
		private String modelName;

		public CheckConfigTask(int pageIndex, String modelName, String configUrl, String softUrl, boolean controllerOn) {
			this.pageIndex = pageIndex;
			this.configUrl = configUrl;
			this.softUrl = softUrl;
			this.controllerOn = controllerOn;
			this.modelName = modelName;
		}

		@Override
		public void run() {
			Logger.info("checkConfigR.run() start:configUrl=" + configUrl);
			isNewPage = false;
			try {
				if (pageIndex < 0)
				{
					mainHandler.postDelayed(timeoutTask, 5000L);
					if (controllerOn)
					{
						Logger.warn("OhaCtrl.checkConfigR: checkConfigR 0 mbIsoha_controller_on(" + controllerOn + ")");
						configHolder = loadConfigNew(configUrl);
					}
					if (configHolder == null)
					{
						Logger.warn("OhaCtrl.checkConfigR: checkConfigR 1(" + configUrl + ")");
						configHolder = loadApiConfig(modelName, true, configUrl);
					}
					if (configHolder == null)
					{
						Logger.warn("OhaCtrl.checkConfigR: checkConfigR 2(" + configUrl + ")");
						configHolder = LoadConfigUrl(configUrl);
					}
					mainHandler.removeCallbacks(timeoutTask);
					DialogHelper.dismissProgress();
				}
				else
				{
					if (controllerOn)
					{
						configHolder = loadConfigNew(configUrl);
					}
					if (configHolder == null) {
						Logger.warn("OhaCtrl.checkConfigR: LoadConfigUrl return null(404 error), run LoadConfigUrl(" + configUrl + ")");
						configHolder = loadApiConfig(modelName, true, configUrl);
					}
					if (configHolder == null) {
						configHolder = LoadConfigUrl(configUrl);
					}
				}
				if (AppConfig.showTips) mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, "After load Config.html", Toast.LENGTH_SHORT).show();
					}
				});

				if (configHolder == null) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.configLoadErrMsg), Toast.LENGTH_LONG).show();
						}
					});
					Log.e("TENS", "Config load error!!");
					return;
				}

				models = configHolder.models;
				if (models == null) {
					if (AppConfig.showTips)
						throw new Exception("rLoadConfigByUrl Exception, model name can't be read");
					throw new Exception("Database error(0)!!");
				}

				String version = configHolder.version;
				PageInfo _holder;
				if (pageIndex == -1)
				{
					_holder = new PageInfo();
					_holder.configUrl = configUrl;
					_holder.softUrl = softUrl;
					_holder.title = configHolder.titles[0];
					_holder.subtitle = configHolder.titles[1];
					_holder.modelName = hwModelName == null ? configHolder.models[0] : hwModelName;
					_holder.pageName = configHolder.models[1];
					_holder.apiUiEnabled = controllerOn;
					if (AppConfig.pageLimitEnabled && pageList.size() >= AppConfig.maxPageCount) {
						_holder.pageId = pageList.size();
						pageLimitReached = true;
					}
					else {
						isNewPage = true;
						_holder.pageId = getNewPageIdx();
						if (AppConfig.showTips) Log.d("TENS", "OhaCtrl.checkConfigR _page.PageIdx = " + _holder.pageId);
						pageList.add(_holder);
					}
					pageIndex = pageList.size() - 1;
				}
				else
				{
					_holder = pageList.get(pageIndex);
				}

				if (version == null) {
					if (AppConfig.showTips) Log.e("TENS", "OhaCtrl.rLoadPageByUrl error!!Software version cannot be read");
					throw new Exception("Software version cannot be read!!Please connect with device vendor.");
				}

				String _lastVersion = pageList.get(pageIndex).version;
				Logger.info("OhaCtrl.checkConfigR: LoadConfigUrl cp1 _lastVersion" + _lastVersion + ";_version" + version);
				if (_lastVersion != null && _lastVersion.length() == 0)
				{
					_holder.version = version;
					Logger.info("OhaCtrl.checkConfigR: LoadConfigUrl cp2 _lastVersion" + version + ";_version" + version);
					_lastVersion = version;
				}
				if (pageLimitReached && AppConfig.pageLimitEnabled)
				{
					_holder.version = version;
					pageList.set(pageIndex, _holder);
					ohaLoadIntf.onUpdate(pageIndex, false);
				}
				else if (!isNewPage && !checkUpdate(_lastVersion, version))
				{
					if (configHolder != null)
					{
						_holder.title = configHolder.titles[0];
						_holder.subtitle = configHolder.titles[1];
						ohaLoadIntf.onFinish();
					}
				}
				else if (isNewPage)
				{
					_holder.version = version;
					try
					{
						DownloadIconNew(_holder.pageId, configUrl, false);
					}
					catch (Exception e)
					{
						try
						{
							Logger.error("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew fail");
							Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.oha_api);
							SetIconDrawable(_holder.pageId, icon);
						}
						catch (Exception e1)
						{
							pageList.remove(pageIndex);
							throw e1;
						}
					}
					try
					{
						ohaLoadIntf.onSelect(pageIndex, false);
						versionManager.createUi(_holder, Boolean.valueOf(true));
					}
					catch (Exception e)
					{
						pageList.remove(pageIndex);
						throw e;
					}
					File pendingFile = new File(context.getFilesDir(), "OhaPage_" + _holder.pageId + com.syvimex.oha_api.API.AppConfig.newCacheDir);
					File curFile = new File(context.getFilesDir(), "OhaPage_" + _holder.pageId + com.syvimex.oha_api.API.AppConfig.curCacheDir);
					if (pendingFile.exists()) {
						if (!curFile.exists()) {
							Logger.info("OhaCtrl.checkConfigR _isNewPage=true, current page does not exist:"
									+ curFile.getAbsolutePath());
							curFile.mkdirs();
						} else {
							Logger.info("OhaCtrl.checkConfigR _isNewPage=true, current page exists:"
									+ curFile.getAbsolutePath());
							removeDir(curFile);
						}
						pendingFile.renameTo(curFile);
					}
					pageList.set(pageIndex, _holder);
				}
				else
				{
					PageInfo newHolder = _holder.copy();
					if (configHolder != null)
					{
						newHolder.title = configHolder.titles[0];
						newHolder.subtitle = configHolder.titles[1];
						if (AppConfig.showTips) Log.i("TENS", "LoadPageByUrlRunnable:ohaLoadPageBg.addPage(" + version + ")");
						ohaLoadPageBg.addPage(version, newHolder);
					}
				}
				SavePageTable();
				if (AppConfig.showTips) Log.i("TENS", "checkConfigR :setDeviceReady()");
				setDeviceReady(pageIndex);
				ohaLoadIntf.onLoadError(softUrl, true, null);
				return;
			} catch (InterruptedException e) {
				threadException = new Exception("Page load is interrupted!!");
				e.printStackTrace();
				softwareUrl = softUrl;
				Logger.info("ohaLoadIntf.LoadPageResult fail cp1");
				if (pageIndex >= 0) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (AppConfig.showTips) Log.e("TENS", "checkConfigR exception(" + e.getMessage() + ")");
				threadException = new Exception("Page load is failed!!");
				Logger.info("ohaLoadIntf.LoadPageResult fail cp2");
				if (pageIndex >= 0) {
					return;
				}
			}
			ohaLoadIntf.onLoadError(softwareUrl, false, threadException);
		}
	}

	private class LoadPageByAppTask implements Runnable
	{
		int pageId = -1;

		public LoadPageByAppTask(int pageId) {
			this.pageId = pageId;
		}

		@Override
		public void run()
		{
			checkNetwork();
			RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;_pageId=" + pageId, true);
			PageInfo pageHolder = getPageHolder(pageId);
			if (pageHolder == null)
			{
				if (AppConfig.showTips) Log.e("TENS", "LoadPageByAppR error!!Page index(" + pageId + ") get a null holder!!");
				return;
			}
			PageInfo cloneHolder = pageHolder.copy();
			String modelKey = cloneHolder.modelName.split(":")[0];
			String configUrl = cloneHolder.configUrl;
			if (AppConfig.showTips) Log.i("TENS", "rLoadPageByApp, start");
			isThreadError = false;
			int pageIdx = -1;
			for (int i = 0; i < pageList.size(); i++) {
				if (pageList.get(i).pageId == pageId)
				{
					pageIdx = i;
					break;
				}
			}
			if (com.syvimex.oha_api.API.AppConfig.verbose)
				Log.w(com.syvimex.oha_api.API.AppConfig.logTag, "rLoadPageByApp check point0a");
			try {
				com.syvimex.OHA.ApiCallback callback;
				if (AppPreferences.autoUpdateMode) {
					PageInfo updateHolder = ohaLoadIntf.createSession(
							cloneHolder.modelName,
							cloneHolder.configUrl,
							cloneHolder.softUrl);
					if (updateHolder == null)
					{
						Logger.error("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder is null");
					}
					else
					{
						Logger.info("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + updateHolder.configUrl);
					}
					if (updateHolder != null) {
						RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;UpdatePage", true);
						UpdatePage(
								updateHolder.modelName, updateHolder.pageName, updateHolder.configUrl,
								updateHolder.softUrl, updateHolder.version,
								updateHolder.title, updateHolder.subtitle);
						cloneHolder.version = updateHolder.version;
					}
					else
					{
						RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;_newHolder==null", true);
						callback = ohaLoadIntf;
						callback.onUpdate(pageIdx, false);
					}
				}
				else
				{
					callback = ohaLoadIntf;
					callback.onUpdate(pageIdx, false);
				}
				if (cloneHolder.modelName.startsWith("&"))
				{
					String url = cloneHolder.softUrl;
					if (url.startsWith("api://"))
					{
						url = "file:///android_asset/ohaApi/" + modelKey.substring(1) + "/" + url.substring("api://".length());
					}
					else if (url.contains("goo.gl"))
					{
						if (cloneHolder.longUrl != null && cloneHolder.longUrl.compareTo("null") != 0)
						{
							url = cloneHolder.longUrl;
						}
						else
						{
							url = "";
						}
					}
					if (AppConfig.showTips) Log.i("TENS", "LoadPageByAppR: runJavaCmd(" + url + ")");
					if (pageList.get(pageIdx).apiUiEnabled)
						ohaWebInterface.onResources(pageId, "!" + url, null);
				}
			} catch (Exception e) {
				threadException = e;
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						threadException.printStackTrace();
						Toast.makeText(context,
								"OHA page loading error!!(" + threadException.getMessage() + ")", Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			}
			new Thread(new BaseTask(pageIdx, cloneHolder) {

				@Override
				public void run() {
					try {
						synchronized (syncObj)
						{
							if (checkNetwork())
							{
								String jsonPath = callback.configUrl;
								if (callback.modelName.startsWith("&"))
								{
									jsonPath = "http://www.vendor.example/OHA/OHA_API" + File.separator + "Config.html";
								}
								ConfigHolder _cHolder = loadConfigNew(jsonPath);
								if (_cHolder == null)
								{
									Logger.warn("OhaCtrl.LoadPageByAppR: loadConfigNew return null(404 error), run LoadConfigUrl(" + callback.configUrl + ")");
									_cHolder = LoadConfigUrl(jsonPath);
								}
								if (_cHolder == null)
								{
									Logger.warn("OhaCtrl.LoadPageByAppR: LoadConfigUrl return null(404 error), run LoadConfigUrl(" + callback.configUrl + ")");
									_cHolder = loadApiConfig(jsonPath, true);
								}
								if (_cHolder == null)
								{
									throw new Exception("Config load error!!");
								}
								String version = _cHolder.version;
								String[] title = _cHolder.titles;
								String[] models = _cHolder.models;
								if (version == null) {
									throw new Exception(String.format("FragmentOhaWebCtrl.rLoadPageByApp error!!Software version cannot be read!"));
								}
								softwareUrl = callback.softUrl;
								currentPageIndex = LoadPageByAppTask.this.pageId;
								callback.title = title[0];
								callback.subtitle = title[1];
								if (callback.modelName.compareTo(models[0]) == 0)
								{
									String lastVersion = pageList.get(type).version;
									if (checkUpdate(lastVersion, version)) {
										if (AppConfig.showTips) Log.i("TENS", "LoadPageByAppR:ohaLoadPageBg.addPage(" + version + ")");
										ohaLoadPageBg.addPage(version, callback);
									}
									else
									{
										pageList.get(type).title = callback.title;
										pageList.get(type).subtitle = callback.subtitle;
										ohaLoadIntf.onFinish();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private class LoadPageByUrlTask implements Runnable
	{
		private String modelName = null;
		private String configUrl = null;
		private String softwareUrl = null;
		/**
		 * Index of the page in pageList, -1 for a new page.
		 */
		private int pageIndex = -1;
		private boolean bIsoha_controller_on = false;

		private LoadPageByUrlTask(String modelName, String configUrl, String softwareUrl, boolean bIsoha_controller_on) {
			this.modelName = modelName;
			this.configUrl = configUrl;
			this.softwareUrl = softwareUrl;
			this.bIsoha_controller_on = bIsoha_controller_on;
		}

		@Override
		public void run()
		{
			Logger.info("OhaCtrl.LoadPageByUrlRunnable start");
			boolean bNetWorkStatus = checkNetwork();
			if (AppConfig.showTips) Log.i("TENS", "rLoadPageByUrl, start");
			try
			{
				PageInfo updateHolder = ohaLoadIntf.createSession(modelName, configUrl, softwareUrl);
				if (updateHolder == null)
				{
					Logger.error("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder is null");
				}
				else
				{
					Logger.info("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + updateHolder.configUrl);
				}
				pageIndex = isDeviceExist(modelName, softwareUrl, configUrl);
				if (pageIndex != -1)
				{
					if (AppPreferences.autoUpdateMode)
					{
						if (updateHolder != null)
						{
							UpdatePage(
									updateHolder.modelName, updateHolder.pageName, updateHolder.configUrl,
									updateHolder.softUrl, updateHolder.version,
									updateHolder.title, updateHolder.subtitle);
						}
						else
						{
							ohaLoadIntf.onUpdate(pageIndex, false);
							setDeviceReady(pageIndex);
						}
					}
					else
					{
						if (AppConfig.showTips) Log.i("TENS", "LoadPageByUrlRunnable :cp1");
						ohaLoadIntf.onUpdate(pageIndex, false);
						if (AppConfig.showTips) Log.i("TENS", "LoadPageByUrlRunnable :setDeviceReady()");
						setDeviceReady(pageIndex);
					}
				}
				if (bNetWorkStatus || configUrl.indexOf("file:///android_asset/html/error_page/default") == 0)
				{
					new Thread(new CheckConfigTask(pageIndex, modelName, configUrl, softwareUrl, bIsoha_controller_on)).start();
				}
			} catch (Exception e) {
				threadException = e;
				threadException.printStackTrace();
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (pageIndex != -1)
						{
							pageList.remove(pageIndex);
							SavePageTable();
						}
						Logger.info("ohaLoadIntf.LoadPageResult fail cp0");
						ohaLoadIntf.onLoadError(OhaCtrl.this.softwareUrl, false, threadException);
					}
				});
				e.printStackTrace();
			}
			synchronized (lockObj)
			{
				loadPageThread = null;
				lockObj.notifyAll();
			}
			Logger.info("OhaCtrl.LoadPageByUrlRunnable end");
		}
	}

	private class LoadPageByAssetTask implements Runnable
	{
		private String modelName = null;
		private String modelKey = null;
		private String configUrl = null;
		private String assetPath = null;
		private String resultUrl = null;
		private boolean useDefault = true;

		public LoadPageByAssetTask(String modelName, String configUrl, String softwareUrl, boolean useDefault) {
			this.modelName = modelName;
			if (com.syvimex.oha_api.API.AppConfig.retryEnabled)
			{
				this.modelKey = modelName.split(":")[0];
			}
			this.configUrl = configUrl;
			this.assetPath = softwareUrl;
			this.useDefault = useDefault;
		}

		@Override
		public void run()
		{
			Logger.info("OhaCtrl.loadPageByAssetRunnable start, configUrl=" + configUrl);
			checkNetwork();
			String cfgUrl = configUrl;
			try
			{
				boolean showTips = AppConfig.showTips;
				if (showTips) RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable=" + modelName + "," + cfgUrl + "," + assetPath, true);
				int existIdx = isDeviceExist(modelName, assetPath, configUrl);
				int pageIdx;
				if (existIdx != -1) {
					if (AppConfig.showTips) RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable.GetUpdateHolder=" + modelName + "," + configUrl + "," + assetPath, true);
					PageInfo updateHolder = ohaLoadIntf.createSession(modelName, configUrl, assetPath);
					if (updateHolder == null)
					{
						Logger.error("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null");
					}
					else
					{
						Logger.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + updateHolder.configUrl);
						Logger.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, modelName=" + updateHolder.modelName + "," + modelName);
						curApiVer = updateHolder.version;
					}
					if (AppPreferences.autoUpdateMode)
					{
						if (updateHolder != null)
						{
							try
							{
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.UpdatePage=," + updateHolder.modelName + "," + updateHolder.configUrl, true);
								UpdatePage(
										updateHolder.modelName, updateHolder.pageName, updateHolder.configUrl,
										updateHolder.softUrl, updateHolder.version,
										updateHolder.title, updateHolder.subtitle);
							} catch (Exception e)
							{
								e.printStackTrace();
								RecordDevInfo(curPlugInDevId, "A_EX", "ohactrl.loadPageByAssetRunnable.UpdatePage=Exception" + e.toString() + ",,", true);
								ohaLoadIntf.onUpdate(existIdx, false);
							}
						}
						else
						{
							RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
							ohaLoadIntf.onUpdate(existIdx, false);
							setDeviceReady(existIdx);
						}
					}
					else
					{
						RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage=,,", true);
						ohaLoadIntf.onUpdate(existIdx, false);
						setDeviceReady(existIdx);
					}
					pageIdx = -1;
				}
				else
				{
					String rootUrl = null;
					ConfigHolder cHolder;
					if (useDefault && !configUrl.startsWith("http://www.vendor.example/OHA/OHA_API"))
					{
						cHolder = loadApiConfig(com.syvimex.oha_api.API.AppConfig.retryEnabled ? modelKey : modelName, false, configUrl);
					}
					else if (globalCacheExists())
					{
						cHolder = loadApiConfig(com.syvimex.oha_api.API.AppConfig.retryEnabled ? modelKey : modelName, true, null, true);
						if (cHolder == null)
						{
							cHolder = loadApiConfig(com.syvimex.oha_api.API.AppConfig.retryEnabled ? modelKey : modelName, false);
						}
					}
					else
					{
						cHolder = loadApiConfig(com.syvimex.oha_api.API.AppConfig.retryEnabled ? modelKey : modelName, false);
					}
					if (cHolder == null)
					{
						return;
					}
					PageInfo holder = new PageInfo();
					holder.softUrl = assetPath;
					if (useDefault && !configUrl.startsWith("http://www.vendor.example/OHA/OHA_API"))
					{
						holder.configUrl = configUrl;
					}
					else if (com.syvimex.oha_api.API.AppConfig.retryEnabled)
					{
						if (modelName.startsWith("&"))
						{
							holder.configUrl = globalCacheExists()
									? "http://www.vendor.example/OHA/OHA_API" + File.separator + modelKey.substring(1) + File.separator + "Config.html"
									: com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
									? "file:///android_asset/ohaApi/oMass" + File.separator + "Config.html"
									: "file:///android_asset/ohaApi" + File.separator + modelKey.substring(1) + File.separator + "Config.html";
							if (!DialogHelper.assetExists(context, holder.configUrl.replace("file:///android_asset/", "")))
							{
								holder.configUrl = com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
										? "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator + "Config.html"
										: "http://www.vendor.example/OHA/OHA_API" + File.separator + modelKey.substring(1) + File.separator + "Config.html";
							}
						}
						else
						{
							holder.configUrl = globalCacheExists()
									? "http://www.vendor.example/OHA/OHA_API" + File.separator + modelKey.substring(1) + File.separator + "Config.html"
									: com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
									? "file:///android_asset/ohaApi/oMass" + File.separator + "Config.html"
									: "file:///android_asset/ohaApi" + File.separator + modelKey + File.separator + "Config.html";
							if (!DialogHelper.assetExists(context, holder.configUrl.replace("file:///android_asset/", "")))
							{
								holder.configUrl = com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
										? "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator + "Config.html"
										: "http://www.vendor.example/OHA/OHA_API" + File.separator + modelKey + File.separator + "Config.html";
							}
						}
					}
					else if (modelName.startsWith("&"))
					{
						holder.configUrl = globalCacheExists()
								? "http://www.vendor.example/OHA/OHA_API" + File.separator + modelName.substring(1) + File.separator + "Config.html"
								: com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
								? "file:///android_asset/ohaApi/oMass" + File.separator + "Config.html"
								: "file:///android_asset/ohaApi" + File.separator + modelName.substring(1) + File.separator + "Config.html";
						if (!DialogHelper.assetExists(context, holder.configUrl.replace("file:///android_asset/", "")))
						{
							holder.configUrl = com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
									? "file:///android_asset/ohaApi/oMass" + File.separator + "Config.html"
									: "file:///android_asset/ohaApi" + File.separator + modelName.substring(1) + File.separator + "Config.html";
						}
					}
					else
					{
						holder.configUrl = globalCacheExists()
								? "http://www.vendor.example/OHA/OHA_API" + File.separator + modelName.substring(1) + File.separator + "Config.html"
								: com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
								? "file:///android_asset/ohaApi/oMass" + File.separator + "Config.html"
								: "file:///android_asset/ohaApi" + File.separator + modelName.substring(1) + File.separator + "Config.html";
						if (!DialogHelper.assetExists(context, holder.configUrl.replace("file:///android_asset/", "")))
						{
							holder.configUrl = com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass")
									? "file:///android_asset/ohaApi/oMass" + File.separator + "Config.html"
									: "file:///android_asset/ohaApi" + File.separator + modelName + File.separator + "Config.html";
						}
					}
					holder.apiUiEnabled = useDefault;
					holder.title = cHolder.titles[0];
					holder.subtitle = cHolder.titles[1];
					holder.modelName = modelName;
					holder.pageName = cHolder.models[1];
					holder.version = cHolder.version;

					boolean pageLimitReached;
					if (AppConfig.pageLimitEnabled && pageList.size() >= AppConfig.maxPageCount) {
						holder.pageId = pageList.size();
						holder.version = cHolder.version;
						pageList.set(pageList.size() - 1, holder);
						pageLimitReached = true;
					}
					else {
						holder.pageId = getNewPageIdx();
						if (AppConfig.showTips) Log.d("TENS", "OhaCtrl.loadPageByAssetRunnable _page.PageIdx = " + holder.pageId);
						pageList.add(holder);
						Logger.info("OhaCtrl.loadPageByAssetRunnable, pageList.add(), _page.ConfigUrl=" + holder.configUrl);
						pageLimitReached = false;
					}
					pageIdx = pageList.size() - 1;

					try
					{
						if (com.syvimex.oha_api.API.AppConfig.retryEnabled)
						{
							if (modelKey.startsWith("&"))
							{
								if (com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass"))
								{
									rootUrl = "file:///android_asset/ohaApi/oMass" + File.separator;
								}
								else
								{
									rootUrl = "file:///android_asset/ohaApi/" + modelKey.substring(1) + "/";
								}
								if (!DialogHelper.assetExists(context, rootUrl.replace("file:///android_asset/", "") + "Config.html"))
								{
									if (!com.syvimex.oha_api.API.AppConfig.omassEnabled || !modelName.contains("oMass"))
									{
										if (com.syvimex.oha_api.API.AppConfig.envFolderEnabled)
										{
											if (globalCacheExists() && modelName.startsWith("&"))
											{
												rootUrl = "http://www.vendor.example/OHA/OHA_API/" + modelKey.substring(1) + "/";
											}
											else
											{
												rootUrl = "http://www.vendor.example/OHA/OHA_API/Test/" + modelKey.substring(1) + "/";
											}
										}
										else
										{
											rootUrl = "http://www.vendor.example/OHA/OHA_API/" + modelKey.substring(1) + "/";
										}
									}
									else
									{
										rootUrl = "http://www.vendor.example/OHA/OHA_API/oMass/";
									}
								}
							}
							else
							{
								if (com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass"))
								{
									rootUrl = "file:///android_asset/ohaApi/oMass" + File.separator;
								}
								else
								{
									rootUrl = "file:///android_asset/ohaApi/" + modelKey + "/";
								}
								if (!DialogHelper.assetExists(context, rootUrl.replace("file:///android_asset/", "") + "Config.html"))
								{
									if (!com.syvimex.oha_api.API.AppConfig.omassEnabled || !modelName.contains("oMass"))
									{
										rootUrl = "http://www.vendor.example/OHA/OHA_API/" + modelKey + "/";
									}
									else
									{
										rootUrl = "http://www.vendor.example/OHA/OHA_API/oMass/";
									}
								}
							}
						}
						else if (modelName.startsWith("&"))
						{
							if (com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass"))
							{
								rootUrl = "file:///android_asset/ohaApi/oMass/";
							}
							else
							{
								rootUrl = "file:///android_asset/ohaApi/" + modelName.substring(1) + "/";
							}
							if (!DialogHelper.assetExists(context, rootUrl.replace("file:///android_asset/", "") + "Config.html"))
							{
								if (!com.syvimex.oha_api.API.AppConfig.omassEnabled || !modelName.contains("oMass"))
								{
									rootUrl = "http://www.vendor.example/OHA/OHA_API/" + modelName.substring(1) + "/";
								}
								else
								{
									rootUrl = "http://www.vendor.example/OHA/OHA_API/oMass/";
								}
							}
						}
						else
						{
							if (com.syvimex.oha_api.API.AppConfig.omassEnabled && modelName.contains("oMass"))
							{
								rootUrl = "file:///android_asset/ohaApi/oMass/";
							}
							else
							{
								rootUrl = "file:///android_asset/ohaApi/" + modelName + "/";
							}
							if (!DialogHelper.assetExists(context, rootUrl.replace("file:///android_asset/", "") + "Config.html"))
							{
								if (!com.syvimex.oha_api.API.AppConfig.omassEnabled || !modelName.contains("oMass"))
								{
									rootUrl = "http://www.vendor.example/OHA/OHA_API/" + modelName + "/";
								}
								else
								{
									rootUrl = "http://www.vendor.example/OHA/OHA_API/oMass/";
								}
							}
						}
						DownloadIconNew(holder.pageId, rootUrl, false);
						if (pageLimitReached)
						{
							ohaLoadIntf.onUpdate(pageIdx, false);
						}
						else
						{
							ohaLoadIntf.onSelect(pageIdx, false);
							versionManager.createUi(holder, Boolean.valueOf(true));
						}
						setDeviceReady(pageIdx);
					}
					catch (Exception e)
					{
						pageList.remove(pageIdx);
						throw e;
					}
				}
				if (AppConfig.showTips) Log.i(AppConfig.defaultName, "loadPageByAssetRunnable SavePageTable");
				SavePageTable();
				if (AppConfig.showTips) Log.i(AppConfig.defaultName, "before LoadBgConfigR");
				if (com.syvimex.oha_api.API.AppConfig.retryEnabled)
				{
					if (existIdx >= 0)
					{
						Logger.info("Before LoadBgWebViewR case0, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(existIdx, modelKey, cfgUrl, assetPath, false);
						Logger.info("After LoadBgWebViewR case0");
						if (!AppConfig.simulationMode)
						{
							Logger.info("After LoadBgWebViewR case0.1");
							new Thread(new CheckNewApiTask(existIdx, modelName, cfgUrl, assetPath, false, useDefault)).start();
						}
					}
					else
					{
						Logger.info("Before LoadBgWebViewR case1, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(pageIdx, modelKey, cfgUrl, assetPath, true);
						Logger.info("After LoadBgWebViewR case1");
						if (!AppConfig.simulationMode)
						{
							new Thread(new CheckNewApiTask(pageIdx, modelName, cfgUrl, assetPath, true, useDefault)).start();
						}
					}
				}
				else
				{
					Thread thread;
					if (existIdx >= 0)
					{
						Logger.info("Before LoadBgWebViewR case2, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(existIdx, modelName, cfgUrl, assetPath, false);
						Logger.info("After LoadBgWebViewR case2");
						thread = new Thread(new CheckNewApiTask(existIdx, modelName, cfgUrl, assetPath, false, useDefault));
					}
					else
					{
						Logger.info("Before LoadBgWebViewR case3, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(pageIdx, modelName, cfgUrl, assetPath, true);
						Logger.info("After LoadBgWebViewR case3");
						thread = new Thread(new CheckNewApiTask(pageIdx, modelName, cfgUrl, assetPath, true, useDefault));
					}
					thread.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Logger.info("OhaCtrl.loadPageByAssetRunnable end, globalCacheExists=" + globalCacheExists());
		}
	}
}
