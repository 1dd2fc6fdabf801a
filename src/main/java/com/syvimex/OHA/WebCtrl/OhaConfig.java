/*
 * Locates, fetches and parses a JSON configuration for the web UI, then serves typed values from
 * it and can push it into a WebView. The constructor or the static helpers derive a config URL
 * from a page URL. load either downloads that URL over HTTP or reads it as an app asset, parses it
 * into a JSONObject, and keeps both the raw and the re-serialized text. For HTTP, the DNS lookup
 * and the GET each run on a worker thread that load waits on for a bounded time; outside release
 * builds, error toasts are posted to the main looper. The getters and passJsonToUi need a
 * successful load or loadJson first.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.logging.Logger;

public class OhaConfig {

	/**
	 * Null until load or loadJson succeeds; the getters and passJsonToUi throw while it is null.
	 */
	private JSONObject config = null;
	public String content = ""; // store server response-part
	/**
	 * Re-serialized from config, so key order and spacing may differ from content; passJsonToUi
	 * embeds this text in a script call.
	 */
	public String json = ""; // json format
	public String url = "";
	/**
	 * Milliseconds for the HTTP client; connectTimeout also caps how long load waits for the whole
	 * fetch thread.
	 */
	public int connectTimeout = 1000;
	public int socketTimeout = 1000; 
	public int poolTimeout = 1000;	
	HttpClient httpClient;
	private Context context;
	/**
	 * Toasts are posted here so they are created on the main thread even when load or the fetcher
	 * runs on a worker thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	boolean debugMode = false;
	
	/**
	 * Sets url to the sibling _filename of the page at _aurlStr. If the input fails the check
	 * below or cannot be parsed, url stays empty, and load then rejects it.
	 */
	public OhaConfig(Context _context,String _aurlStr,String _filename)
	{
		context = _context;
		Logger.info("OhaConfig conductor, softUrl=" + _aurlStr + ", _filename=" + _filename); 
		if(!(_aurlStr.indexOf("http")!= -1 || _aurlStr.indexOf("file:///android_asset")!= -1 || _aurlStr.indexOf("app_gen")!= -1)){
			Logger.error("OhaConfig.load, url format fail urlStr=" + url);
			return;
		}
		// Exactly "app_gen" skips URL parsing and yields a relative path such as app_gen/c.json,
		// which load later reads as an asset.
		if(_aurlStr.compareTo("app_gen") == 0){
			url = _aurlStr +"/"+ _filename;
			return;
		}
		try {
			//例如: 給 http://localhost:8080/abc/d/x.html
			//     path 為 /abc/d/x.html
			//將源頭是x.html換成_filename
			URL aurl = new URL(_aurlStr);		
			String path = aurl.getPath();
			
			//將源頭是x.html換成_filename
			String configPath;
			// Any dot anywhere in the path makes the last segment count as a file name, which is
			// then replaced: /abc/d/x.html with c.json becomes /abc/d/c.json, while /abc/d becomes
			// /abc/d/c.json by appending.
			if(path.contains(".")){
				//最後一個/的index,  x.html ->  X該留下來的index
				int lastSlashIndex = path.lastIndexOf("/"); //x.html 前面
				configPath = path.substring(0,lastSlashIndex+1) + _filename;
			}else{
				configPath = path +"/"+ _filename;
			}
		
			// Only protocol, host and port are carried over, so any query or fragment of the page
			// URL is dropped; a port of -1 keeps the default.
			URL configUrl = new URL(aurl.getProtocol(), aurl.getHost(), aurl.getPort(), configPath);
			url = configUrl.toString();
			Logger.info("OhaConfig conductor end, urlStr=" + url);
			
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			Logger.error("OhaConfig conductor Exception, message="+ e1.getMessage());
		}
	}
	
	/**
	 * Returns the Config.html URL for a page. With useEnv and an empty srcUrlStr it builds the URL
	 * on the vendor server from the app folder name; otherwise it derives it from srcUrlStr.
	 */
	public static String configPageUrl(String srcUrlStr,String appFolderStr,boolean useEnv)
	{
		if(useEnv && srcUrlStr.length() == 0 ){//srcUrlStr 為空 才有必要建立
			// A leading & is stripped. When omassEnabled is set, a folder name containing oMass
			// maps to the shared oMass directory.
			String appFolderStr2 = appFolderStr.startsWith("&")?appFolderStr.substring(1):appFolderStr;
			String httpUrlpath = com.syvimex.oha_api.API.AppConfig.omassEnabled && appFolderStr2.contains("oMass") ? "http://www.vendor.example/OHA/OHA_API/oMass/" :  "http://www.vendor.example/OHA/OHA_API" + File.separator +appFolderStr2+ File.separator;
			
			// With retry enabled, only the part before the first colon is used, and it replaces
			// the folder name only when it starts with &. Otherwise the name from above is kept,
			// colon part included.
			if(com.syvimex.oha_api.API.AppConfig.retryEnabled){
				//取得 ":" 之前的部分
				String primaryAppFolderPath = appFolderStr.split(":")[0];
				if(primaryAppFolderPath.startsWith("&"))
					appFolderStr2 = primaryAppFolderPath.substring(1);
				httpUrlpath = com.syvimex.oha_api.API.AppConfig.omassEnabled && appFolderStr2.contains("oMass") ? "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator :  "http://www.vendor.example/OHA/OHA_API" + File.separator +appFolderStr2+ File.separator;
				
			}
			
			// envName becomes an extra directory level, e.g. .../OHA_API/app/test/Config.html for
			// envName test.
			if(com.syvimex.oha_api.API.AppConfig.envFolderEnabled)
				httpUrlpath+=com.syvimex.oha_api.API.AppConfig.envName+"/";
			
			return httpUrlpath+"Config.html";
		}

		int lastSlashIndex = srcUrlStr.lastIndexOf("/");
		//給的路徑是x.com/x/	
		if(srcUrlStr.endsWith("/"))//srcUrlStr 是否為/結尾
			return srcUrlStr + "Config.html";
		
		//最後的 / 之後有副檔名, 換掉檔名
		if(lastSlashIndex < srcUrlStr.lastIndexOf("."))
			return srcUrlStr.substring(0,lastSlashIndex)+"/Config.html";
		else
			return srcUrlStr + "/" + "Config.html";
	}
	
	/**
	 * Same rules as configPageUrl, but resolves to default.html instead of Config.html.
	 */
	public static String defaultPageUrl(String srcUrlStr,String appFolderStr,boolean useEnv)
	{
		if(useEnv && srcUrlStr.length() == 0 ){//srcUrlStr 為空 才有必要建立
			String appFolderStr2 = appFolderStr.startsWith("&")?appFolderStr.substring(1):appFolderStr;
			String httpUrlpath = com.syvimex.oha_api.API.AppConfig.omassEnabled && appFolderStr2.contains("oMass") ? "http://www.vendor.example/OHA/OHA_API/oMass/" :  "http://www.vendor.example/OHA/OHA_API" + File.separator +appFolderStr2+ File.separator;
			
			if(com.syvimex.oha_api.API.AppConfig.retryEnabled){
				//取得 ":" 之前的部分
				String primaryAppFolderPath = appFolderStr.split(":")[0];
				if(primaryAppFolderPath.startsWith("&"))
					appFolderStr2 = primaryAppFolderPath.substring(1);
				httpUrlpath = com.syvimex.oha_api.API.AppConfig.omassEnabled && appFolderStr2.contains("oMass") ? "http://www.vendor.example/OHA/OHA_API/oMass/" :  "http://www.vendor.example/OHA/OHA_API" + File.separator +appFolderStr2+ File.separator;
				
			}
			
			if(com.syvimex.oha_api.API.AppConfig.envFolderEnabled)
				httpUrlpath+=com.syvimex.oha_api.API.AppConfig.envName+"/";
			
			return httpUrlpath+"default.html";
		}

		int lastSlashIndex = srcUrlStr.lastIndexOf("/");
		//給的路徑是x.com/x/	
		if(srcUrlStr.endsWith("/"))//srcUrlStr 是否為/結尾
			return srcUrlStr + "default.html";
		
		//最後的 / 之後有副檔名, 換掉檔名
		if(lastSlashIndex < srcUrlStr.lastIndexOf("."))
			return srcUrlStr.substring(0,lastSlashIndex)+"/default.html";
		else
			return srcUrlStr + "/" + "default.html";
	
		
	}
	
	/**
	 * Opens url as a path relative to the app's assets; returns null on any IOException.
	 */
	public String readAsset()
	{	        
		try {

			InputStream is = context.getAssets().open(this.url);
			StringBuilder buf=new StringBuilder();
		    BufferedReader in =
		            new BufferedReader(new InputStreamReader(is, "UTF-8"));
		    String str;

		    // readLine drops line breaks, so the lines are joined directly with nothing between
		    // them.
		    while ((str=in.readLine()) != null) {
		      buf.append(str);
		    }
		    in.close();
		   // Html.fromHtml strips markup and decodes entities such as &quot; before the text
		   // reaches the JSON parser.
		   return Html.fromHtml(buf.toString()).toString();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses jsonStr directly, bypassing url; a JSONException leaves the previous config and json
	 * unchanged.
	 */
	public void loadJson(String jsonStr) throws JSONException
	{
		config = new JSONObject(jsonStr);
		json = config.toString();
        if (AppConfig.showTips)
        	Log.i(AppConfig.defaultName , "load String : OHACTRL : " + json);
	}
	
	/**
	 * Beyond the not-loaded check, JSONObject.getInt throws JSONException for a missing key or a
	 * value that cannot be converted to int.
	 */
	public int getInt(String number) throws Exception
	{
		if (null == config)
		{
			throw new Exception("Error!!Config file is not loaded yet, run load first");
		}
		return config.getInt(number);
	}
	
	/**
	 * Fills content, json and config from url. Any failure, checked or not, propagates as the
	 * original throwable through sneakyThrow, with no throws clause needed.
	 */
	public void load()
	{
		try {
			Logger.info("OhaConfig.load, urlStr=" + url);
			// Toasts about DNS and fetch results appear only in non-release builds.
			boolean alertMsg = !AppConfig.releaseBuild;
			// Same acceptance test as the constructor, so an empty url left by a failed
			// constructor fails here.
			if(!(url.indexOf("http")!= -1 || url.indexOf("file:///android_asset")!= -1 || url.indexOf("app_gen")!= -1)){
				Logger.error("OhaConfig.load, url format fail urlStr=" + url);
				throw new Exception("OhaConfig.load, url format fail urlStr=" + url);
			}
			

			if(url.indexOf("http")!= -1) {
				URL aurl = new URL(url);
				try {
					// The name lookup gets one second; an unresolved host aborts load before any
					// HTTP request is made.
					if (!isHostReachable(aurl.getHost())) {
						if (alertMsg)
						{
							mainHandler.post(new BaseTask("")
							{
								@Override
								public void run()
								{
									Toast.makeText(context, "cannot get dns host" + name,
											Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
						throw new Exception("get net host fail");
					} else {
						if (alertMsg)
						{
							mainHandler.post(new BaseTask("")
							{
								@Override
								public void run()
								{
									Toast.makeText(context, "get dns host ok" + name,
											Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}


				// A new client is built on each load with the three timeouts, so changes to the
				// public timeout fields take effect on the next call.
				HttpGet gImageUrl = new HttpGet(url);
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
				HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
			/* 在 httpParams設置 連線池的等待時間 */
				ConnManagerParams.setTimeout(httpParams, poolTimeout);
				httpClient = new DefaultHttpClient(httpParams);
				String jStr = "";
				try {
					Logger.info("OhaConfig.load, jStr start;mtimeoutConnection=" + connectTimeout);
					ConfigFetcher cf = new ConfigFetcher(httpClient,gImageUrl,context);
					Thread cft = new Thread(cf);
					/* 正式run起來, 並且等 thread 執行的秒數結束 */
					cft.start();
					// Waits at most connectTimeout ms (default 1000) for the whole request. If the
					// thread is still running, getResponse returns the empty string, and the parse
					// below then throws.
					cft.join(connectTimeout);

					jStr = cf.getResponse();
					Logger.info("OhaConfig.load, jStr.." + jStr);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("OhaConfig.load, Exception.." + e.toString());
					if (alertMsg)
					{
						mainHandler.post(new BaseTask(e.toString())
						{
							@Override
							public void run()
							{
								Toast.makeText(context, "OhaConfig.load,Exception" + name,
										Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
					throw e;
				}
				content = jStr;
			}else { // open a file from local
				// readAsset returns null when the read fails, and that null is handed to the JSON
				// parser.
				content = readAsset();
			}
			
			try {
				// content is already overwritten at this point, while config and json keep their
				// earlier values if parsing fails.
				config = new JSONObject(content);
				json = config.toString();
			} catch (Exception e) {
		        if (AppConfig.showTips)
		        	Log.e(AppConfig.defaultName , "OHACTRL:Exception=" + e.toString());
		        e.printStackTrace();
				throw e;
			}
	        if (AppConfig.showTips)
	        	Log.i(AppConfig.defaultName , "OHACTRL:" + json);
		} catch (Throwable t) {
			throw OhaConfig.<RuntimeException>sneakyThrow(t);
		}
	}
	
	public boolean getBoolean(String str) throws Exception
	{
		if (null == config)
		{
			throw new Exception("Error!!Config file is not loaded yet, run load first");
		}
		return config.getBoolean(str);
	}	
	
	public String getString(String str) throws Exception
	{
		if (null == config)
		{
			throw new Exception("Error!!Config file is not loaded yet, run load first");
		}
		return config.getString(str);
	}	
	
	
	/**
	 * Calls the page function OHA_CONFIG with json inserted as an object literal, e.g. javascript:
	 * OHA_CONFIG({"a":1});
	 */
	@JavascriptInterface
	public void passJsonToUi(WebView webview) throws Exception {
		
		if (null == config)
		{
			throw new Exception("Error!!Config file is not loaded yet, run load first");
		}
		webview.loadUrl("javascript: OHA_CONFIG(" + json + ");");
	}
	
	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is rethrown as is; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
	
//============================ shared by static funcion ============================// 
	public static boolean isHostReachable(String host) {
		// Resolves host on a helper thread and returns true only if an address arrived within one
		// second. Errors and timeouts both give false, and a slow lookup keeps running in the
		// background.
		boolean found = false;
		try {
			HostResolver hr = new HostResolver(host);
			Thread hrt = new Thread(hr);
			hrt.start();
			hrt.join(1000); // wait 1 seconds for it to finish
			if (hr.getAddress() != null) // it's resolved!
				found = true;
		} catch (Exception e) {
		}
		return found;
	}

	/**
	 * Holds the lookup result; the synchronized accessors make the worker's write visible to the
	 * waiting thread.
	 */
	private static class HostResolver implements Runnable {

		private String hostName;
		private InetAddress address;

		public HostResolver(String hostName) {
			this.hostName = hostName;
		}

		public synchronized InetAddress getAddress() {
			return address;
		}

		public synchronized void setAddress(InetAddress address) {
			this.address = address;
		}

		public void run() {
			try {
				// UnknownHostException leaves address null, which isHostReachable reads as
				// unreachable.
				setAddress(InetAddress.getByName(hostName));
			} catch (UnknownHostException uhe) {
				// Don't need to handle that case, as it means
				// the address stays null--handle that later.
				uhe.printStackTrace();
			}
		}
	}

	/**
	 * Runs one GET on a worker thread and stores the body as text in response. On any failure,
	 * response keeps its empty-string value, and the error is logged and, outside release builds,
	 * shown as a toast.
	 */
	private static class ConfigFetcher implements Runnable {
		boolean showErrors = true; // default value true, release setting is
									// false
		private HttpGet hgm;
		HttpClient httpClient;
		String response = "";
		Handler mainHandler = new Handler(Looper.getMainLooper());
		private Context context;

		public ConfigFetcher(HttpClient client, HttpGet hg,Context _context) {
			httpClient = client;
			context = _context;
			hgm = hg;
			// showErrors follows AppConfig.releaseBuild, matching the alertMsg rule in load.
			if (AppConfig.releaseBuild)
				showErrors = false;
		}

		public synchronized String getResponse() {
			return response;
		}

		public void run() {
			HttpResponse response1;
			try {
				Logger.info("OhaConfig.load, sp1= start execute.." );
				response1 = httpClient.execute(hgm);
				Logger.info("OhaConfig.load, sp2= end execute.." );
				// Any HTTP status is accepted, so the body of an error page is also stored and
				// later handed to the JSON parser.
				response = EntityUtils.toString(response1.getEntity());
			} catch (ConnectionPoolTimeoutException e) {
				// This catch must stay ahead of the ConnectTimeoutException one, because
				// ConnectionPoolTimeoutException is its subclass; reversing them would not
				// compile.
				e.printStackTrace();
				Logger.info("OhaConfig.load, ConnectionPoolTimeoutException.." + e.toString());
				if (showErrors) {
					mainHandler.post(new BaseTask(e.toString()) {
						@Override
						public void run() {
							Toast.makeText(context,
									"ConnectionPoolTimeoutException" + name,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				Logger.info("OhaConfig.load, SocketTimeoutException.." + e.toString());
				if (showErrors) {
					mainHandler.post(new BaseTask(e.toString()) {
						@Override
						public void run() {
							Toast.makeText(context, "SocketTimeoutException:"
									+ name, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				Logger.info("OhaConfig.load, ConnectTimeoutException.." + e.toString());
				if (showErrors) {
					mainHandler.post(new BaseTask(e.toString()) {
						@Override
						public void run() {
							Toast.makeText(context,
									"ConnectTimeoutException:" + name,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				// Catches the remaining exceptions, such as an IOException while reading the
				// entity.
				e.printStackTrace();
				Logger.info("OhaConfig.load, Exception.." + e.toString());
				if (showErrors) {
					mainHandler.post(new BaseTask(e.toString()) {
						@Override
						public void run() {
							Toast.makeText(context, "Exception:" + name,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}

		}

	}

}
