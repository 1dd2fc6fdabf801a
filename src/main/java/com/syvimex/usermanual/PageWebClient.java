/*
 * Shows a browser overlay on top of a given container: a search bar with suggestions, a background
 * web view for the requested page, and a transparent normal web view that can hold a controller
 * page above it. showWebView attaches the inflated layout, calls initViews and initToolbar, then
 * passes the start text to loadQueryOrUrl, which turns it into a URL or a search query and hands
 * it to loadBackground. loadBackground works on a worker thread. It can load a controller page
 * into the normal view first and then loads the main page, and each wait is on a semaphore that
 * the matching page-finished callback or a 10 second timeout releases. At the end it sends
 * OHA_DevReady. Script requests from both pages are handled inline for toast, body-size and cookie
 * commands, and the rest go to the ApiCallback set through setApiHandler.
 */
package com.syvimex.usermanual;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.WebCtrl.BridgeHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.ScrollWebView;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.Home;
import com.syvimex.home.SearchSuggester;
import com.syvimex.home.SettingStore;
import com.syvimex.oha_api.API.AppConfig;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Semaphore;

// Show web view on demand.
public class PageWebClient {

    /**
     * Cast to Home throughout the class, so the object passed in must be a Home activity or the
     * casts throw ClassCastException.
     */
    Context context;
    /**
     * Bound to the main looper, so worker threads and script bridges use it to run view and Toast
     * work on the UI thread and to schedule the 10 second load timeouts.
     */
    Handler handler;
    /**
     * Wraps backgroundWebView and is created in initBackgroundWebView, so loadBackground and
     * runDevReady need initViews to have run first.
     */
    OhaWebViewCtrl bgWebCtrl = null;
    private ActionBar actionBar;
    private ViewGroup container;
    private View rootView;
    private LayoutInflater inflater;
    /**
     * Set by showWebView and cleared first thing in closeWebView, so a second show while attached
     * returns at once and a second close does nothing.
     */
    public boolean attached = false;
    public boolean isReady = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * closeWebView calls onClose on this inside its try block, so it has to be set before the
     * overlay closes; if it is null the catch skips the rest of the close steps.
     */
    private WebOverlayCallback callback;
    /**
     * Holds the controller page; bodySize commands change its margins, and both loadBackground and
     * the scroll listener change its visibility.
     */
    public WebView normalWebView = null;
    OhaWebViewCtrl normalWebCtrl = null;
    String bodySizeMode = "";
    /**
     * Percent of the web view area taken by the page part in bar modes, e.g. webBottom 1920 with
     * 20 gives a bottomBar top margin of 1920 * 80 / 100 = 1536.
     */
    int barPercent = 20;
    /**
     * When true, scrolling the background page hides or shows normalWebView; the bodySize task
     * sets it.
     */
    boolean hideOnScroll = false;
    /**
     * Gets the same value as hideOnScroll whenever a known body-size mode is applied.
     */
    boolean sizeAdjusted = true;
   
    private RelativeLayout errorLayout = null;
    private TextView settingText = null;
  
    private TextView reloadText = null;
    /**
     * Last URL reported by onReceivedError2; the reload link loads it again.
     */
    String failedUrl = "";
    String baseUrl = "";
    /**
     * Scope given to SettingStore for cookie commands from the normal view; the background view's
     * own handler passes -1 instead.
     */
    int cookieScope = 100;
    /**
     * Result of showWebView's URL or engine choice, passed on to loadQueryOrUrl.
     */
    String loadUrl;

    /**
     * Replaced with a fresh zero-permit semaphore for each controller load; released by the normal
     * view's onWebFinish when the page is finished, or by the timeout task.
     */
    Semaphore pageLoadSemaphore = null;
    /**
     * Points at the semaphore of the latest loadBackground call; an earlier, still-waiting worker
     * is then only woken by its own timeout.
     */
    Semaphore bgLoadSemaphore = null;

    /**
     * Installed on searchView by initToolbar.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        /**
         * Called whenever the text is modified.
         */
        public boolean onQueryTextChange (String queryString) {
            // Empty text hides the list; returning false leaves the default SearchView handling in
            // place.
            if (TextUtils.isEmpty(queryString)) {
                suggestionList.setVisibility(View.INVISIBLE);
                return false;
            }
            // Keeps the raw typed text, which the search branch of loadQueryOrUrl uses as the
            // query.
            currentUrl = queryString;
            Object[] list = suggestionHelper.suggest(queryString, false);
            showSuggestions(list);
            // Raises the list above its sibling views so the web views do not cover it.
            suggestionList.bringToFront();
            suggestionList.setVisibility(View.VISIBLE);
            return false;
        }


        @Override
        public boolean onQueryTextSubmit(String queryString) {
            // Loads first, then records the text when the user manual fragment and its saved-items
            // database both exist; returning true marks the submit as handled.
            loadQueryOrUrl(queryString);
            if (((Home)context).userManualFragment != null)
            {
                if (((Home)context).userManualFragment.savedItemsDb != null)
                    ((Home)context).userManualFragment.savedItemsDb.addSearchText(queryString);
            }
            return true;
        }
    };

    private void loadQueryOrUrl(String queryString)
    {
        // hide virtual keyboard  
        searchView.clearFocus();
        try {
        	// Text with "www" but no "http" gets a scheme added so the URL check can pass.
        	if (queryString.contains("www") && queryString.indexOf("http") == -1)
        	{
        		currentUrl = "http://" + queryString;
        		// Built only to throw MalformedURLException for text without a known protocol,
        		// which sends control to the search branch.
        		URL tmp = new URL(currentUrl);
        	}
        	else
        	{
        		URL tmp = new URL(queryString);
        		currentUrl = queryString;
        	}
            // loadBackground returns at once because its work runs on a thread, so the search
            // state below is cleared while the page is still loading.
            loadBackground("",currentUrl);
            currentUrl = "";
            searchView.setQuery("", false);
            resetSearch();
        } 
        catch (MalformedURLException e) {
            e.printStackTrace();
            // not a URL: build a search engine query
            String googlePrefix = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";
            String googleTag = context.getString(R.string.google_search);
            String baiduPrefix = "http://www.baidu.com/s?wd=";
            String baiduTag = context.getString(R.string.baidu_search);
            Configuration config = context.getResources().getConfiguration();

            // If the text is an engine tag, that engine is used; otherwise the default engine is
            // used unless the locale is CHINA or AppPreferences.inChina is set.
            String prefix = googlePrefix;
           
            if (queryString.equals(baiduTag))
            	prefix = baiduPrefix;
            else if (queryString.equals(googleTag))
        		prefix = googlePrefix;
            else
        	{
    			if (config.locale.equals(Locale.CHINA) || AppPreferences.inChina)
    			{
    				baiduTag = context.getString(R.string.baidu_search);
                    prefix = baiduPrefix;
    			}
    		}

            // currentUrl is added without URL-encoding, so characters like "&" in the text go into
            // the query string as they are.
            loadBackground(prefix,currentUrl);
            currentUrl = "";
            searchView.setQuery("", false);
            resetSearch();
        }
    }

    private void clearState() {
    }
    
    
    
    /**
     * No-op bridge until setJsCallback replaces it; both web view bridges forward only swift() to
     * it.
     */
    private BridgeHandler jsCallback = new BridgeHandler() {
        
    	@Override
        public String readCommand(int pageIndex, byte groupId, byte itemId, int length) {
            return null;
        }

        @Override
        public void writeCommand(int streamId, byte[] array) {

        }

        @Override
        public void swift() {
            
        }

        @Override
        public void onTest(String s) {

        }

        @Override
        public String command(String s) {
            return null;
        }

		@Override
		public void stopPolling() {
			
		}      
    };

    /**
     * Runnable that carries a message and a flag into tasks posted or started later; the bodySize
     * task passes isBackground as autoClose.
     */
    abstract class MessageTask implements Runnable {
        protected String message = null;
        protected boolean autoClose = false;
        protected boolean done = false;
        public MessageTask(String msg) {
            this.message = msg;
        };
        public MessageTask(String msg, boolean mautoClose) {
            this.message = msg;
            this.autoClose = mautoClose;
        };
    }
    /**
     * Handles script requests from the normal web view (onJsRequest passes isBackground false). It
     * returns the string given back to the page: null for commands handled here, a cookie value
     * for cookie reads, and otherwise whatever apiHandler.onWebClick returns. showToast and ohaUI
     * have no return of their own, so they also reach apiHandler.
     */
    public String handleWebClick(boolean isBackground,int pageIndex, String groupId, String itemId, String msg) {
        
        if (com.syvimex.home.AppConfig.showTips) {
        	if (isBackground)
        		Log.i(AppConfig.logTag, pageIndex + "FragmentOhaWebCtrl.onWebClick bg:" + msg);
        	else
        		Log.i(AppConfig.logTag, pageIndex + "usermanual web view.onWebClick normal:" + msg);
        }
        
        // Answered with null and not forwarded to apiHandler.
        if (msg.startsWith("oha://apiTag")) {
        	return null;
        }
        if (msg.startsWith("oha://showToast_")) {
            String[] args = msg.split("_");
            if (args.length >= 2) {
                try {
                    final String text = URLDecoder.decode(args[1], "utf-8");
                    // Posted because the script bridge does not call on the UI thread and Toast
                    // needs a looper thread.
                    handler.post(new MessageTask(text) {
                        @Override
                        public void run() {
                            Toast.makeText(context, this.message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else if (msg.startsWith("oha://bodySize_")) {
        	// Body-size commands from the background page are ignored.
        	if (isBackground) return null;
            String[] args = msg.split("_");
            if (args.length >= 2)
            {
                bodySizeMode = args[1];
                if (args.length >= 3)
                {
                    barPercent = Integer.parseInt(args[2]);
                }
                // Sizing runs on the UI thread. autoClose gets isBackground, which is false here
                // because background requests returned above.
                handler.post(new MessageTask("", isBackground) {
                    @Override
                    public void run() {
                        boolean autoOnHide = false;
                        // an unknown mode only keeps the current margins
                        boolean knownMode = true;
                        ViewGroup.LayoutParams lParams = normalWebView.getLayoutParams();
                        // Starts from the current margins, so an unknown mode reapplies them
                        // unchanged.
                        ViewGroup.MarginLayoutParams mlParams = new ViewGroup.MarginLayoutParams(lParams);
                        int left = mlParams.leftMargin;
                        int top = mlParams.topMargin;
                        int right = mlParams.rightMargin;
                        int bottom = mlParams.bottomMargin;
                        // indexOf(...) == 0 is a prefix test, so "fullscreen" also counts as full.
                        if (bodySizeMode.indexOf("full") == 0)
                        {
                            if (autoClose) return;
                        	// originalMargins and the web* bounds come from the post in
                        	// initNormalWebView, so they are set only after the first layout pass.
                        	left = originalMargins.leftMargin;
                        	top = originalMargins.topMargin;
                        	right = originalMargins.rightMargin;
                        	bottom = originalMargins.bottomMargin;
                        	autoOnHide = false;
                        }
                        else if (bodySizeMode.indexOf("corner") == 0)
                        {
                            autoOnHide = true;
                            // Keeps the view in the bottom-right corner: with webRight 1080 and
                            // webBottom 1920 the left margin is 864 and the top margin is 1536.
                            left = webRight * 8 / 10;
                            top = webBottom * 8 / 10;
                            right = originalMargins.rightMargin;
                            bottom = originalMargins.bottomMargin;
                        }
                        else if (bodySizeMode.indexOf("bottomBar") == 0)
                        {
                            autoOnHide = true;
                            left = originalMargins.leftMargin;
                            top = webBottom * (100 - barPercent) / 100;
                            right = originalMargins.rightMargin;
                            bottom = originalMargins.bottomMargin;
                        }
                        else if (bodySizeMode.indexOf("topBar") == 0)
                        {
                            autoOnHide = true;
                            // webLeft and webTop are the laid-out position of the view, used here
                            // as margins; the bottom margin leaves a strip of (100 - barPercent)
                            // percent at the top.
                            left = webLeft;
                            top = webTop;
                            right = originalMargins.rightMargin;
                            bottom = webBottom * (100 - barPercent) / 100;
                        }
                        else if (bodySizeMode.indexOf("leftBar") == 0)
                        {
                            autoOnHide = true;
                            left = originalMargins.leftMargin;
                            top = originalMargins.topMargin;
                            // Right margin of webRight * (100 - barPercent) / 100, e.g. 1080 with
                            // 20 gives 864, leaving a left strip.
                            right = webRight * (100 - barPercent) / 100;
                            bottom = originalMargins.bottomMargin;
                        }
                        else if (bodySizeMode.indexOf("rightBar") == 0)
                        {
                            autoOnHide = true;
                            // Left margin of webRight * (100 - barPercent) / 100, so the view
                            // keeps the right part of the width.
                            left = webRight * (100 - barPercent) / 100;
                            top = webTop;
                            right = originalMargins.rightMargin;
                            bottom = originalMargins.bottomMargin;
                        }
                        else
                        {
                            knownMode = false;
                        }
                        // full turns hide-on-scroll off, every other known mode turns it on, and
                        // unknown modes leave both flags as they were.
                        if (knownMode)
                        {
                            sizeAdjusted = autoOnHide;
                            hideOnScroll = autoOnHide;
                        }
                        mlParams.setMargins(left, top, right, bottom);
                        // New RelativeLayout params built from the margin copy, so the view's
                        // parent is expected to be a RelativeLayout.
                        RelativeLayout.LayoutParams newlParams = new RelativeLayout.LayoutParams(mlParams);
                        normalWebView.setLayoutParams(newlParams);
                    }
                });

            }
            return null;
        }
    	else if (msg.compareTo("oha://updateUrl") == 0)	
        {
            return null;
        }
        else if (msg.indexOf("oha://cookie") == 0) {
            // the '@' marker keeps empty fields from being dropped by split
            String newMsg = msg.replace("_", "_@");
            String []sublist = newMsg.split("_");
            for (int i = 0; i < sublist.length; i++) {
                sublist[i] = sublist[i].substring(1, sublist[i].length());
                if (com.syvimex.home.AppConfig.showTips)
                    Log.d("oha web view", "cookie sub string " + i + ":" +sublist[i]);
            }
            if (com.syvimex.home.AppConfig.showTips)
                Log.d("oha web view", msg + " : begin");
            // Four parts mean write (key, value) or read (key, default); a read returns the
            // default when the stored text contains "null" anywhere, so a stored "nullable" also
            // returns the default.
            if (sublist.length == 4) {
                if (sublist[1].indexOf("write") == 0) {
                    if (SettingStore.addCookie(isBackground,cookieScope,sublist[2], sublist[3])) {
                        if (com.syvimex.home.AppConfig.showTips)
                            Log.d("oha web view", msg + " : ok");
                    } else {
                        if (com.syvimex.home.AppConfig.showTips)
                            Log.d("oha web view", msg + " : fail");
                    }
                } else if (sublist[1].indexOf("read") == 0) {
                    String value = SettingStore.getCookie(isBackground,cookieScope,sublist[2]);
                    if (com.syvimex.home.AppConfig.showTips)
                        Log.d("oha web view", msg + " : " + value);
                    if (value.indexOf("null") >= 0) {
                        return sublist[3];
                    }
                    else {
                        return value;
                    }
                }
            }
            if (sublist.length == 3) {
                if (sublist[1].indexOf("remove") == 0) {
                    SettingStore.removeCookie(isBackground,cookieScope,sublist[2]);
                }
            }
            if (sublist.length == 2) {
                if (sublist[1].indexOf("removeAll") == 0) {
                    SettingStore.clearCookieKeys(isBackground,cookieScope);
                }
            }
            return null;
        }
        else if(msg.indexOf("oha://ohaUI") == 0)	
        {
            // Only logs for background pages and then falls through to apiHandler.
            if (isBackground)
            {
                if (com.syvimex.home.AppConfig.showTips)
                {
                    Log.d("", "RunDevReadyBg by oha://ohaUI");
                }
            }
        }
        // Forwards with page index -1 and Home's current focused page id; apiHandler has to be set
        // by setApiHandler before pages send requests.
        return apiHandler.onWebClick(-1, ((Home)context).homeManager.focusedPageId, msg);
    }

    //UI handler
    private FragmentOhaWebCtrl.ApiCallback apiHandler;
    
    
 
    SearchView searchView;
    ListView suggestionList;
    ImageView closeButton;
    ImageView forwardButton;
    ImageView backButton;
    ImageView clearButton;
    /**
     * Gives suggestions for typed text; its searchList backs item clicks.
     */
    SearchSuggester suggestionHelper;
    /**
     * The SearchView's internal text field, set in initSearchView and read when an engine
     * suggestion is clicked.
     */
    TextView searchText;

    /**
     * No-op listener until setImageLoadCallback replaces it.
     */
    private ImageLoadCallback webCtrlListener = new ImageLoadCallback() {

        @Override
        public void onImageLoaded(String id, String url, Bitmap bitmap) {

        }
    };

    /**
     * Inflates the layout without attaching it, so views are ready before showWebView but nothing
     * is on screen. The web views and their controllers are set up later by initViews.
     */
    public PageWebClient(Context context) {    	
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_web_ctrl, null);
        closeButton = (ImageView) rootView.findViewById(R.id.id_ivClose);
        forwardButton = (ImageView) rootView.findViewById(R.id.action_forword);
        backButton = (ImageView) rootView.findViewById(R.id.action_backword);
        searchView = (SearchView) rootView.findViewById(R.id.id_searchView);
        suggestionList = (ListView) rootView.findViewById(R.id.lvSearcText);
        suggestionList.setVisibility(View.INVISIBLE);
        suggestionHelper = new SearchSuggester(context);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				suggestionList.setVisibility(View.INVISIBLE);
				
				// The clicked position is looked up in searchList, so that list must match the
				// array last passed to showSuggestions, item for item.
				String currentItem = suggestionHelper.searchList.get(position);
				
				// Clicking an engine entry loads the typed text with that engine: currentUrl gets
				// the field text, the tag fails the URL check, and its prefix is chosen, e.g.
				// typed "abc" gives that engine's prefix + "abc".
				if (currentItem.equals(context.getString(R.string.baidu_search)) || currentItem.equals(context.getString(R.string.google_search)))
				{
					currentUrl = searchText.getText().toString();
					loadQueryOrUrl(currentItem);
				}
				else
				{
					// Other entries are loaded as a URL or a default-engine query.
					currentUrl = currentItem;
					loadQueryOrUrl(currentUrl);                    
		            currentUrl = "";
		            searchView.setQuery("", false);
		            resetSearch();
				}	
			}
        });
        
    }
    
   
 
    /**
     * Has no body; it is called after each load and when the search field loses focus.
     */
    public void resetSearch() {
    }
  /**
   * Notified by closeWebView when the overlay is removed.
   */
  public interface WebOverlayCallback {
        public void onClose();
    }
    /**
     * Same as the four-argument form with isComponent false.
     */
    public  void showWebView(ViewGroup container, String url, String engine) {
    	showWebView(container, url, engine, false);
    }
    /**
     * Attaches the overlay and starts the first load. Plain text with the baidu tag or an empty
     * engine stays searchable, while any other engine gets the default search prefix. For example,
     * url "abc" with engine "" keeps loadUrl "abc", which loadQueryOrUrl then turns into a search.
     */
    public  void showWebView(ViewGroup container, String url, String engine, boolean isComponent) {
    	// Stored before the attached check, so a repeated call while attached still changes it.
    	this.fromBackground = isComponent;

        if (attached)
        {
        	return;
        }
        // Builds new web view controllers on each show; it must come before initToolbar and the
        // backgroundWebView calls below, which use the views it finds.
        initViews();
    	this.container = container;
        attached = true;
        container.addView(rootView);
        baseUrl = url;
        if (!Patterns.WEB_URL.matcher(url).matches()) {
        	if (engine.equals(context.getString(R.string.baidu_search)))
        	{
        		loadUrl = "http://www.baidu.com/s?wd=" + url;
        	}
        	else if (engine.equals(""))
        	{
        		loadUrl = url;
        	}
        	else
        	{
        		loadUrl = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=" + url;
        	}
        	
        	// hasQuery is true only for non-empty text that is not a URL.
        	if (url.equals(""))
        	{
        		hasQuery = false;
        	}
        	else
        	{
        		hasQuery = true;
        	}
        }
        else {
            loadUrl = url;
        }

        initToolbar();
        backgroundWebView.clearHistory();
        backgroundWebView.clearView();
        // Set so that loadQueryOrUrl's search branch uses loadUrl as the query text.
        currentUrl = loadUrl;
        loadQueryOrUrl(loadUrl);

        attached = true;
      
    }
	
	private boolean fromBackground = false;
    /**
     * Set by goBackOrClose just before it closes the overlay.
     */
    boolean closing = false;
    /**
     * Found in initSearchView and null before it runs; it is the same view as searchText.
     */
    EditText searchEditText = null;
    /**
     * Laid-out bounds of normalWebView from the post in initNormalWebView, used as raw margin
     * values by the bodySize modes.
     */
    int webLeft, webTop, webRight, webBottom;
    ViewGroup.MarginLayoutParams originalMargins;
    
    /**
     * Does nothing until initSearchView has found the field; the field's focus listener also calls
     * it when the field gains focus.
     */
    public void focusSearchInput() {
        if (searchEditText != null) {
            searchEditText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchEditText, 0);
        }
    }

    /**
     * Both web view bridges and listeners call this without a null check, so set it before
     * showWebView loads anything.
     */
    public void setApiHandler(FragmentOhaWebCtrl.ApiCallback handler) {
        this.apiHandler = handler;
    }

    public void setJsCallback(BridgeHandler callback) {
        this.jsCallback = callback;
    }

    public void setImageLoadCallback(ImageLoadCallback listener) {
        this.webCtrlListener = listener;
    }
    
    /**
     * Sets up the controller web view; it runs after initBackgroundWebView in initViews.
     */
    void initNormalWebView() {
    	normalWebView = (WebView) rootView.findViewById(R.id.webView_ctrl);
    	
    	// Transparent, so the background page shows wherever the controller page draws nothing.
    	normalWebView.setBackgroundColor(0);
    	
    	// Posted so the bounds and margins are read after layout; read at once they would still be
    	// the values from before layout.
    	normalWebView.post(new Runnable() {
            public void run() {
                webLeft = normalWebView.getLeft();
                webTop = normalWebView.getTop();
                webRight = normalWebView.getRight();
                webBottom = normalWebView.getBottom();
                originalMargins = new ViewGroup.MarginLayoutParams(normalWebView.getLayoutParams());
                
            }
        });
    	// Replaces the detached bar that initBackgroundWebView created; both chrome clients read
    	// this field when progress changes, so both drive the laid-out bar.
    	progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_Horizontal);
    	
    	normalWebCtrl = new OhaWebViewCtrl(context,normalWebView, null, 
    			((Home)context).homeManager.focusedPageId);
    	// Sends device reads and writes from the controller page to apiHandler and forwards
    	// swift() to jsCallback.
    	normalWebCtrl.setJsInterface(new BridgeHandler() 
    		{

            @Override
            public String readCommand(int streamId, byte byte0, byte byte1, int i)  throws Exception {

                return apiHandler.onReadCommand(streamId,byte0, byte1, i);
            }

            @Override
            public void writeCommand(int streamId, byte[] array) throws Exception {
                apiHandler.onWriteCommand(streamId,array);
            }
            
			@Override
			public void swift() {
				jsCallback.swift();
			}

			@Override
			public void onTest(String text) {
				
			}

			@Override
			public String command(String text) {
				return null;
			}

			@Override
			public void stopPolling() {
				
			}
        });
    	normalWebCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
			
			@Override
			@JavascriptInterface
			public void onWebFinish(String url) {
				if (AppConfig.verbose)
                    Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView(" + url + ")");
            // Called on every finish; the semaphore is released only when isPageFinished is true,
            // so the worker in loadBackground waits for the whole page or the timeout.
            apiHandler.onPageLoaded(url);
            if (normalWebCtrl.isPageFinished())
            {
                if (com.syvimex.home.AppConfig.showTips)
                    Log.i(com.syvimex.home.AppConfig.defaultName,"FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
                if (pageLoadSemaphore != null) {
                    pageLoadSemaphore.release();
                }
            }
			}
			
			@Override
			public void onUrlOverride(String url) {
				Intent intent = null;
				// http and https links open through ACTION_VIEW, mailto links through
				// ACTION_SENDTO, and other schemes are ignored; startActivity throws
				// ActivityNotFoundException when no app handles the intent.
				if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0 ) {
					if (url.indexOf("mailto:") != 0) return;
					Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_SENDTO, uri);
				}
				else {

					Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
				}
				context.startActivity(intent);
			}
			
			@Override
			public void onPageStarted2(String url) {
				if (com.syvimex.home.AppConfig.showTips)
                    Log.d("webview", "omass web onWebStart.ApiWebView:" + url);
                apiHandler.onPageStarted(url);
			}
			
			@Override
			public String onJsRequest(int pageIndex, String groupId, String itemId, String msg) {
                // Controller page requests go through handleWebClick with isBackground false.
                return handleWebClick(false,pageIndex, groupId, itemId, msg);
			}
			
			// Script errors are passed to homeManager as an "A_EX" command.
			@Override
			public void onError(String tag, String value, boolean flag) {
                ((Home)context).homeManager.sendCommand("A_EX", value, flag);
			}
			
			@Override
			public void onDownloadFail() {
				
			}
			
			@Override
			public void onCancel() {
				
			}
		});
        normalWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
			
			// Load errors in the controller view are not shown; the error panel is handled by the
			// background view alone.
			@Override
			public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
				
			}
		});
    	
    	// Zoom is off for the controller page; JavaScript, DOM storage and database storage are
    	// on.
    	WebSettings settings = normalWebView.getSettings();
        
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);// 设置允许访问文件数据  
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportZoom(false);  
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false); // 设置显示缩放按钮 
        settings.setUseWideViewPort(true);  
        settings.setLoadWithOverviewMode(true);
       
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(context.getDir("databases", 0).getPath());
        settings.setSaveFormData(true);        
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy whenever one exists, even if it has expired,
        // and uses the network only when there is none.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	normalWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                normalWebCtrl.onProgressChanged(newProgress);
                // Shows the bar once progress starts and hides it at 100.
                if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    
        normalWebView.requestFocus();
        normalWebView.requestFocusFromTouch();
  
    
    }
    /**
     * Set by showWebView; initToolbar reads it.
     */
    boolean hasQuery = false;
    /**
     * Set to null by closeWebView, so goForward, pauseWeb and resumeWeb need the overlay shown
     * again by showWebView, which finds the view anew.
     */
    ScrollWebView backgroundWebView;
    ProgressBar progressBar;
    String currentUrl;
    /**
     * Title of the background page; onReceivedTitle falls back to "Title" when the page gives
     * none.
     */
    String title ="Title";
  
    public void loadBackground(String engine,String url)
    {    	
    	final String finalUrl = engine + url;
    		
    	bgWebCtrl.SetIsSaveCache(false);
    	bgWebCtrl.SetIsSaveCache(false);
    	
        // Starts with no permits and the delayed task releases it after 10000 ms, so the worker
        // waits at most about ten seconds for the main page.
        final Semaphore loadSemaphore = new Semaphore(0);
        final Runnable releaseLoadTask = new Runnable() {
            @Override
            public void run() {
                loadSemaphore.release();
            }
        };
        handler.postDelayed(releaseLoadTask,10000);
        // Published so the background onWebFinish can release this load's semaphore.
        bgLoadSemaphore = loadSemaphore;
        new Thread(new MessageTask(finalUrl) {
            @Override
            public void run() {
                String optionUrl = message;
                if (optionUrl.contains("default.html")){
                    optionUrl = optionUrl.substring(0, optionUrl.lastIndexOf("/"));
                }
                
                try {
                    // Cuts everything before the first "http"; a URL without "http" makes
                    // substring throw, the outer catch then skips both loads, and the wait below
                    // ends only by timeout.
                    OhaConfig ohaconfig = new OhaConfig(context, optionUrl.substring(optionUrl.indexOf("http")), "oha_controller_options.txt");
                    // the model of the plugged-in device, none before a device is plugged in
                    String deviceId = ((Home) context).homeManager.modelName == null ? "" : ((Home) context).homeManager.modelName;
                    // Starting value used only if loading the options fails.
                    boolean ctrlOn = deviceId.startsWith("&");
                    String ctrlUrl = "";
                    boolean ret = false;
                    try {
                        ohaconfig.load();
                        ctrlOn = ohaconfig.getBoolean("oha_controller_on");
                        ret = true;
                        // ctrlUrl is set only in test mode, so outside it the controller branch
                        // below is never taken.
                        if (com.syvimex.home.AppConfig.testMode){
                                ctrlUrl = ohaconfig.getString("oha_controller_url");
                                String pageUrl = OhaConfig.defaultPageUrl(ctrlUrl,deviceId,ctrlOn);
                                if (pageUrl.length() > 0)
                                    ctrlUrl = pageUrl;
                        }
                        if (com.syvimex.home.AppConfig.showTips)
                        {
                            Log.i(com.syvimex.home.AppConfig.defaultName, "oha_controller_on=" + ctrlOn );
                            Log.i(com.syvimex.home.AppConfig.defaultName, "oha_controller_URL=" + ctrlUrl );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(com.syvimex.home.AppConfig.defaultName, e.getMessage());                            
                        if (com.syvimex.home.AppConfig.testMode && ctrlOn && ctrlUrl.length() == 0)
                            ctrlUrl = OhaConfig.defaultPageUrl(ctrlUrl,deviceId,ctrlOn);
                    }

                   
                    // Reset before any load so isPageFinished refers to the coming controller
                    // load.
                    normalWebCtrl.ResetPageFinished();
                    // Requires a loaded options file with oha_controller_on true, a non-empty JSON
                    // text and a controller URL.
                    if (ret && ctrlOn && ohaconfig.json.length() > 0 && ctrlUrl.length() > 0)
                    {
                        // View changes are posted because this runs on the worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (normalWebView != null)
                                    normalWebView.setVisibility(View.VISIBLE);
                            }

                        });
                        // Same wait-with-timeout pattern as the main page, using pageLoadSemaphore
                        // so the normal view's onWebFinish can wake this thread.
                        final Semaphore normalSemaphore = new Semaphore(0);
                        final Runnable releaseNormalLoad = new Runnable() {
                            @Override
                            public void run() {
                                normalSemaphore.release();
                            }
                        };
                        handler.postDelayed(releaseNormalLoad, 10000);
                        pageLoadSemaphore = normalSemaphore;
                        // Model name read before the wait, so the command uses the value from load
                        // time.
                        final String devVersion = ((Home)context).homeManager.modelName;
            			normalWebCtrl.runUrlLoadNetwork(ctrlUrl, false);
                        try {
                            if (com.syvimex.home.AppConfig.showTips)
                                Log.i(com.syvimex.home.AppConfig.defaultName, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                            // Blocks the worker until the controller page finishes or the timeout
                            // fires.
                            normalSemaphore.acquire(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Drops the pending timeout once the wait is over.
                        handler.removeCallbacks(releaseNormalLoad);
                        
                        String []command = new String[3];
                        command[0] = "D" + ((Home)context).homeManager.focusedPageId;
                        command[1] = "S" + devVersion;
                        // Quotes in the options JSON are escaped, e.g. {"a":1} becomes {\"a\":1},
                        // so the text can sit inside a quoted script string.
                        command[2] = "S" + ohaconfig.json.replace("\"", "\\\"");
                        
                        try {
                            if (normalWebCtrl != null) {
                                normalWebCtrl.runJavaCmd("OHA_DevReady", command);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                    }   
                    else {
                        // Without a controller page, the normal view is hidden so the background
                        // page can be used.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (normalWebView != null)
                                    normalWebView.setVisibility(View.INVISIBLE);
                            }

                        });
                    }

                // The main page starts loading only after the controller step has finished or
                // timed out.
                bgWebCtrl.ResetPageFinished();
                bgWebCtrl.runUrlLoadNetwork(message, false);
                }catch(Exception e){
                     e.printStackTrace();
                     if (com.syvimex.home.AppConfig.showTips)
                         Log.i(com.syvimex.home.AppConfig.defaultName,"ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : " + e.toString());
                }
                
                try {
                    if (com.syvimex.home.AppConfig.showTips)
                        Log.i(com.syvimex.home.AppConfig.defaultName,"ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    // Waits for the main page via bgLoadSemaphore or the 10 second timeout.
                    loadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(releaseLoadTask);
                if (com.syvimex.home.AppConfig.showTips)
                    Log.i(com.syvimex.home.AppConfig.defaultName,"ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
                try {
                    // Short pause after the finish before the ready command is sent.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runDevReady();
            }
        }).start();
    }

    /**
     * Sends OHA_DevReady with the focused page id and model name to the background page on its own
     * thread; unlike the controller call, no options JSON is sent.
     */
    void runDevReady() {
        String []command = new String[2];
        command[0] = "D" + ((Home)context).homeManager.focusedPageId;
        command[1] = "S" + ((Home)context).homeManager.modelName;
        new Thread(new CommandTask("OHA_DevReady", command) {
            @Override
            public void run() {
                
                try {
                    if (bgWebCtrl != null)
                        bgWebCtrl.runJavaCmd(this.commandName, this.commandArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
            }
        }).start();
    }
    /**
     * Runnable that carries a script command name and its arguments into a new thread.
     */
    abstract class CommandTask implements Runnable {
        protected String commandName = null;
        protected String []commandArgs = null;
        public CommandTask(String cmd,String [] args) {
            this.commandName = cmd;
            this.commandArgs = args;
        };
    }
    public void showSuggestions(Object[] list) {
    	
        // A new adapter on each call, built on the application context, with the array's items
        // shown through their toString.
        suggestionList.setAdapter(new ArrayAdapter<Object>(context.getApplicationContext(), android.R.layout.simple_expandable_list_item_1, list));
    }

    /**
     * The order matters: the background view is set up before the normal one, whose setup replaces
     * the progressBar field.
     */
    public void initViews() {
        prefs = this.context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        initBackgroundWebView();
        initNormalWebView();
        clearState();
    }

    public void setCallback(WebOverlayCallback callback) {
        this.callback = callback;
    }

	void initBackgroundWebView() {
        backgroundWebView = (ScrollWebView) rootView.findViewById(R.id.webView_ctrl_bg);
        errorLayout = (RelativeLayout)  rootView.findViewById(R.id.rlErrorLayout);
        settingText = (TextView) rootView.findViewById(R.id.tvweb_setting);
        reloadText = (TextView) rootView.findViewById(R.id.tvweb_reload);

        // Opens the system Wi-Fi settings from the error panel.
        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                ((Home) context).startActivityForResult(i, 0);
            }
        });
        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads on the web view directly, and only when the failed URL starts with http.
                if (failedUrl != null && failedUrl.startsWith("http")) {
                    backgroundWebView.loadUrl(failedUrl);
                }
            }
        });
        // Runs after layout so the widths are known; the reload link is widened to the settings
        // link's width when the settings link is wider, and otherwise keeps its own width.
        errorLayout.post(new Runnable() {
            @Override
            public void run() {
                int settingWidth = settingText.getWidth();
                int reloadWidth = reloadText.getWidth();
                if (settingWidth > reloadWidth) {
                    reloadText.setWidth(settingWidth);
                }
                else {
                    reloadText.setWidth(reloadWidth);
                }
            }
        });
        // Not attached to the layout; initNormalWebView later replaces it with the bar from the
        // layout.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        backgroundWebView.setSaveEnabled(true);
        backgroundWebView.setWebChromeClient(new WebChromeClient() {

             @Override
                public void onProgressChanged(WebView view, int newProgress) {
                 if (com.syvimex.home.AppConfig.showTips)
                     Log.d("web", "webview_onProgressChanged:" + newProgress);

                 if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                     progressBar.setVisibility(View.VISIBLE);
                 }
                 progressBar.setProgress(newProgress);
                 progressBar.postInvalidate();
                 if (newProgress == 100) {
                     progressBar.setVisibility(View.GONE);
                 }
                }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A null or empty title is stored as "Title".
                PageWebClient.this.title = title == null || title.length() == 0 ? "Title" : title;
            }
         });
        
        backgroundWebView.requestFocus();
        backgroundWebView.requestFocusFromTouch();
        // Requests focus on touch so key input reaches the page; returning false lets the web view
        // still handle the touch.
        backgroundWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                try{
                    if(backgroundWebView != null){
                        backgroundWebView.requestFocus();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    android.util.Log.e("TAG", "click problem :mwebView_ctrl.onTouch" + e.toString());
                }
                return false;
            }});
        
        bgWebCtrl = new OhaWebViewCtrl(context,backgroundWebView, null, ((Home)context).homeManager.focusedPageId);
        bgWebCtrl.SetIsSaveCache(false);
        // Same bridge as the normal view: reads and writes go to apiHandler, and swift() goes to
        // jsCallback.
        bgWebCtrl.setJsInterface(new BridgeHandler() 
        		{

                @Override
                public String readCommand(int streamId, byte byte0, byte byte1, int i)  throws Exception {

                    return apiHandler.onReadCommand(streamId,byte0, byte1, i);
                }

                @Override
                public void writeCommand(int streamId, byte[] array) throws Exception {
                    apiHandler.onWriteCommand(streamId,array);
                }

    			@Override
    			public void swift() {
    				jsCallback.swift();
    			}

    			@Override
    			public void onTest(String text) {
    				
    			}

    			@Override
    			public String command(String text) {
    				return null;
    			}

    			@Override
    			public void stopPolling() {
    				
    			}
        });
        bgWebCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {

			@Override
			public void onWebFinish(String url) {
				if (AppConfig.verbose)
                    Log.i("TENS", "FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish(" + url + ")");
            // Hides the error panel once a page other than the bundled error page finishes.
            if (!url.startsWith("file:///android_asset/html/error_page/default") && errorLayout.getVisibility() == View.VISIBLE) {
                errorLayout.setVisibility(View.INVISIBLE);
            }
            if (bgWebCtrl.isPageFinished())
            {
                if (com.syvimex.home.AppConfig.showTips)
                    Log.i(com.syvimex.home.AppConfig.defaultName,"ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
                // Wakes the worker in loadBackground that is waiting for this page.
                if (bgLoadSemaphore != null)
                {
                    bgLoadSemaphore.release();
                }
            }
            // about:blank closes the overlay; since closeWebView loads about:blank itself after
            // clearing attached, that second close does nothing.
            if  (url.equals("about:blank"))
            {
                closeWebView();
                ((Home)context).setupActionBar(false);
            }
			}
			
			@Override
			public void onUrlOverride(String url) {
				Intent intent = null;
				if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0 ) {
					if (url.indexOf("mailto:") != 0) return;
					Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_SENDTO, uri);
				}
				else {

					Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
				}
				((Home)context).startActivity(intent);
			}
			
			@Override
			public void onPageStarted2(String url) {
				 if (com.syvimex.home.AppConfig.showTips)
	                    Log.d("webview", "_WebViewController_bg web onWebStart:" + url);
			}
			
			// Handles only updateUrl, showToast and cookie commands inline, with cookies stored
			// under background true and scope -1; bodySize is not handled here, and everything
			// else, toast included, goes to apiHandler.
			@Override
			public String onJsRequest(int pageIndex, String groupId, String itemId, String msg) {
				if (com.syvimex.home.AppConfig.showTips)
                    Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.onWebClick :" + msg);
            
            if (msg.compareTo("oha://updateUrl") == 0)
            {   
                return null;
            }
            else if (msg.startsWith("oha://showToast_")) {
                String[] args = msg.split("_");
                if (args.length >= 2) {
                    try {
                        final String text = URLDecoder.decode(args[1], "utf-8");
                        handler.post(new MessageTask(text) {
                            @Override
                            public void run() {
                                Toast.makeText(context, this.message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            else if (msg.indexOf("oha://cookie") == 0) {
                // the '@' marker keeps empty fields from being dropped by split
                String newMsg = msg.replace("_", "_@");
                // Same "_@" split as in handleWebClick: parts 1 to 3 are the command, key and
                // value or default.
                String []sublist = newMsg.split("_");
                for (int i = 0; i < sublist.length; i++) {
                    sublist[i] = sublist[i].substring(1, sublist[i].length());
                    if (com.syvimex.home.AppConfig.showTips)
                        Log.d("oha web view", "cookie sub string " + i + ":" +sublist[i]);
                }
                if (com.syvimex.home.AppConfig.showTips)
                    Log.d("oha web view", msg + " : begin");
                if (sublist.length == 4) {
                    if (sublist[1].indexOf("write") == 0) {
                        if (SettingStore.addCookie(true,-1,sublist[2], sublist[3])) {
                            if (com.syvimex.home.AppConfig.showTips)
                                Log.d("oha web view", msg + " : ok");
                        } else {
                            if (com.syvimex.home.AppConfig.showTips)
                                Log.d("oha web view", msg + " : fail");
                        }
                    } else if (sublist[1].indexOf("read") == 0) {
                        String value = SettingStore.getCookie(true,-1, sublist[2]);
                        if (com.syvimex.home.AppConfig.showTips)
                            Log.d("oha web view", msg + " : " + value);
                        if (value.indexOf("null") >= 0) {
                            return sublist[3];
                        }
                        else {
                            return value;
                        }

                    }
                }
                if (sublist.length == 3) {
                    if (sublist[1].indexOf("remove") == 0) {
                        SettingStore.removeCookie(true,-1,sublist[2]);
                    }
                }
                if (sublist.length == 2) {
                    if (sublist[1].indexOf("removeAll") == 0) {
                        SettingStore.clearCookieKeys(true,-1);
                    }
                }
                return null;
            }
            return apiHandler.onWebClick(-1, ((Home)context).homeManager.focusedPageId, msg);
			}
			
			@Override
			public void onError(String tag, String value, boolean flag) {
                ((Home)context).homeManager.sendCommand("A_EX", value, flag);
			}
			
			@Override
			public void onDownloadFail() {
				
			}
			
			@Override
			public void onCancel() {
				
			}
		});
        bgWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
			
			@Override
			public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
				// Records the failed URL for the reload link and shows the error panel over the
				// page.
				failedUrl = failingUrl;
                errorLayout.setVisibility(View.VISIBLE);
                // Failures of the bundled error page itself load nothing more, so a missing error
                // page does not start a loop.
                if (failingUrl.indexOf("file:///android_asset/html/error_page/default") != 0) {
                    String country = LanguageSettings.getCountryCode(context);
                    // Only CN and TW keep their own page; for example, country "DE" becomes "en".
                    if (!country.equals("CN") && !country.equals("TW")) {
                        country = "en";
                    }
                    country = country.toLowerCase();
                    String url = "";
                    try{
                        url = URLEncoder.encode(failingUrl, "utf-8");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    String errorURL = String.format("%s_%s.html?URL=%s", "file:///android_asset/html/error_page/default", country, url);
                    if (com.syvimex.home.AppConfig.showTips)
                        Log.d("mass web", "onReceivedError call error page " + errorURL);
                    view.loadUrl(errorURL);
                }
			}
		});
        
        WebSettings settings = backgroundWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);// 设置允许访问文件数据
        settings.setPluginState(WebSettings.PluginState.ON);
        // Pinch zoom is on for the main page, but the on-screen zoom buttons stay hidden.
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true); // 设置显示缩放按钮
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);		// 自适应屏幕

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(context.getDir("databases", 0).getPath());
        settings.setSaveFormData(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
        // Hides the controller view when the page scrolls down and shows it again when it scrolls
        // up. For example, oldY 300 to y 380 hides it, while oldY 400 to y 320 shows it.
        // tabVisible stops repeated hide or show calls.
        backgroundWebView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.OnScrollChangedListener() {
        	boolean tabVisible = true;
            int lastY = 0;

			@Override
			public void onScrollChanged(int x, int y, int oldX, int oldY) {
				if (com.syvimex.home.AppConfig.showTips)
	        		Log.d("webview",String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d",x,y,oldX,oldY));

                if (!hideOnScroll) return;

	            // This branch is taken when the page did not move up by more than 50 px and is at
	            // least 200 px down; everything else takes the show branch.
	            if((oldY - y) <= 50 && y >= 200) {
                    if(tabVisible == false)
	            	    return;
                    if((y - oldY) > 50){
                    	if (com.syvimex.home.AppConfig.showTips)
                    		Log.d("webview",String.format("We Scrolled SetTabViewInVisible"));
                    		DialogHelper.animateView(normalWebView, DialogHelper.AnimationType.TranslateBT);
                            normalWebView.setVisibility(View.GONE);
                            tabVisible = false;
                          return;
                    }
	            } else {
	            	if(tabVisible == true)
                        return;
                    if (com.syvimex.home.AppConfig.showTips)
                        Log.d("webview",String.format("We Scrolled SetTabViewStatus"));
                    DialogHelper.animateView(normalWebView, DialogHelper.AnimationType.Alpha);
                    normalWebView.setVisibility(View.VISIBLE);
                    lastY = y;
                    tabVisible = true;
	            }
			}

			@Override
			public void onScrollLockChanged(boolean isScrollStarted) {
				
			}
        });
        
    }
    
    /**
     * Moves forward only when there is forward history.
     */
    public void goForward() {
        if (backgroundWebView.canGoForward()) {
            backgroundWebView.goForward();
        }
    }
    
    void onInit() {
    }
    /**
     * Changes the platform SearchView through resource ids and reflection on private fields; a
     * missing field is logged and the rest of the setup goes on.
     */
    void initSearchView()
    {

        searchView.setIconified(false);
        searchView.setFocusable(true);
        searchView.clearFocus();
        // Looks up the platform magnifier icon by resource name so it can be shrunk to zero size
        // and hidden.
        int magId = context.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        searchView.setPadding(0, 0, 0, 0);
        ImageView magImage = (ImageView) searchView.findViewById(magId);
        magImage.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams rlParams = magImage.getLayoutParams();
        magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        magImage.setVisibility(View.GONE);
        searchView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                return false;
            }});

        try {
            // Reflects on the private mSearchPlate field to paint the input area white;
            // NoSuchFieldException is logged, and IllegalAccessException is ignored.
            Field mSearchPlate = SearchView.class.getDeclaredField("mSearchPlate");
            mSearchPlate.setAccessible(true);
            LinearLayout mSearchPlateView = (LinearLayout) mSearchPlate.get(searchView);
            mSearchPlateView.setBackgroundColor(Color.WHITE);
        }
        catch(NoSuchFieldException nf)
        {
            nf.printStackTrace();
        }
        catch(IllegalAccessException is) {
        }

        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            int searchCloseTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            clearButton = (ImageView) searchPlate.findViewById(searchCloseTextId);
            clearButton.setImageResource(R.drawable.clear_s);
            ViewGroup.LayoutParams rlParams2 = clearButton.getLayoutParams();
            // search text field
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            searchText = (TextView) searchPlate.findViewById(searchTextId);
            searchText.getLayoutParams();
            if (searchText != null)
            {
                searchText.setLongClickable(true);
                searchText.setTextIsSelectable(true);

                searchText.setTextColor(Color.BLACK);
                searchText.setHintTextColor(Color.GRAY);
                searchText.setGravity(Gravity.LEFT);
                searchText.setGravity(Gravity.CENTER_VERTICAL);
                searchText.setCursorVisible(true);
                searchText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        return false;
                    }});
             }

            // address field
            searchEditText = (EditText) searchPlate.findViewById(searchTextId);
            if (searchEditText != null) {
                searchEditText.setSelection(0);
                // Any exception in this block is swallowed, and the long-click and focus listeners
                // set after the failing step are not installed.
                try {
                    searchEditText.setLongClickable(true);
                    searchEditText.setTextIsSelectable(true);
                    Field hightlight = TextView.class.getDeclaredField("mCursorDrawableRes");
                    hightlight.setAccessible(true);
                    hightlight.set(searchEditText, 0);


                    searchEditText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View v) {
                            return false;
                        }});
                    searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                focusSearchInput();
                            } else {
                                resetSearch();
                            }
                        }
                    });
                }
                catch(Exception e)	{ }
            }
        }
    }

    
    /**
     * Hides the host action bar and sets up the search field and the toolbar buttons; showWebView
     * calls it after initViews.
     */
    public void initToolbar() {
        ((Home)context).hideActionBar();
        actionBar = ((Home)context).getActionBar();
        actionBar.hide();

        initSearchView();
        searchView.setOnQueryTextListener(queryListener);


      if (!hasQuery)
    	  forwardButton.setVisibility(View.INVISIBLE);
      
        onInit();

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();
            }
        });

        forwardButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Goes back in page history, or closes the overlay when there is no history
                    // left.
                    goBackOrClose();
            }
        });        
        
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the overlay and then tells Home to restore its action bar.
                    closeWebView();
                    ((Home)context).setupActionBar(false);
                }
            });
   }
    
    
    /**
     * Returns false when it stepped back in page history and true when it closed the overlay or
     * was not attached, so a back-key handler can tell the cases apart. A step that lands on
     * about:blank closes the overlay as well.
     */
    public boolean goBackOrClose() {
        if (attached) {
            if (backgroundWebView.canGoBack() && !backgroundWebView.getUrl().equals("about:blank")) {
                backgroundWebView.goBack();
                // it might navigate back to about:blank
                if (!backgroundWebView.getUrl().equals("about:blank")) {
                    return false;
                }
            }

            closing = true;
            closeWebView();
            ((Home)context).setupActionBar(false);
        }
        return true;
    }
    /**
     * Clears attached first so repeated calls, such as the one from the about:blank finish, do
     * nothing. It then loads about:blank to leave the current page, drops the web view reference,
     * detaches the layout and shows the action bar. An exception is logged and ends the remaining
     * steps.
     */
    public void closeWebView() {
        if (attached) {
            try{
                  attached = false;
                  callback.onClose();
                  if (backgroundWebView != null)
                  {
                      bgWebCtrl.mbneedClearHistory = true;
                      backgroundWebView.loadUrl("about:blank");
                  }
                  bgWebCtrl.mbneedClearHistory = true;
                  backgroundWebView = null;
                  container.removeView(rootView);

                  actionBar = ((Home)context).getActionBar();
                  actionBar.show();            
             }catch (Exception e){
                 e.printStackTrace();
                 android.util.Log.e("TAG", "click problem :" + e.toString());
             }
        }
    }
    
    /**
     * Passes the activity's pause to the background page; only valid while a page is shown, since
     * closeWebView sets the view to null.
     */
    public void pauseWeb() {
        backgroundWebView.onPause();
    }

    /**
     * Passes the activity's resume to the background page; the same shown-page condition as
     * pauseWeb applies.
     */
    public void resumeWeb() {
        backgroundWebView.onResume();
    }

}
