/*
 * Keeps the home screen's in-memory list of page tabs and keeps it in step with a page provider, a
 * page update store and stored preferences. initPages appends one item for each provider page,
 * plus an optional oMass entry, and sets its tab id, icon, titles, version and favorite flag;
 * reload clears the lists and runs it again, and the add and remove paths call reload after they
 * change anything. isSamePage decides page identity, and findPageId, addPage and openPage use it
 * to find matches or refuse duplicates. Page icons are files under a directory for each page id,
 * resolved through pageStorage. Changes are reported through PageListener, which addPage, openPage
 * and markPageUpdated call without a null check, so setListener must run before them.
 */
package com.syvimex.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dallafen.alpha.R;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.PageInfo;
import com.syvimex.OHA.UrlDownloader;
import com.syvimex.OHA.utility.CityLocator.LocationInfo;
import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main page list
 */
public class DataMainList {
	/**
	 * When true, isSamePage cuts both model names at their first colon before comparing, so
	 * "tv:8080" and "tv:9090" both become "tv" and match.
	 */
	static boolean stripPortEnabled;
	public static int pageCountLimit;

	Context context;
	public PageStatus pageStatus = new PageStatus();

	public List<PageItem> cachedPages = new ArrayList<PageItem>();
	/**
	 * Tab list in display order; each item's tabId is also written to preferences under its model,
	 * software url and page id.
	 */
	public List<PageItem> pages = new ArrayList<PageItem>();
	Home home = null;
	LocationInfo idCounter = new LocationInfo();
	public static boolean isLoading = false, isRefreshing = false;
	int pendingCount = 0;
	protected String pathPrefix = "";
	boolean isDirty = false;
	protected PageUpdateDao pageStore;
	protected UrlDownloader pageStorage;
	PageListener listener;
	OhaCtrl pageProvider;
	UserBehaviorDao tabMap;

	byte defaultStatus = 1;
	public boolean isSortable = false;

	public int pendingPageId = -1,
			lastPageId = -1,
			focusedPageId = -1;
	public String defaultTitle = "", softwareUrl = "", configUrl = "", homeUrl = "",
			version = "", versionInfo = "", lastVersion = "";
	public String title, subtitle, modelName, pageName;
	public int lastSelectedTab = -1;

	PageItem defaultPage = new PageItem(), currentPage = new PageItem();

	public Drawable defaultIcon, activeTabIcon, inactiveTabIcon;
	public boolean isTabVisible = false, isTabEnabled = false, isTabChecked = false;
	public int defaultPageId = -1;
	public boolean isInitialized = false;

	public int defaultType = 0, defaultMode = 2;
	protected int tabWidth, tabHeight;

	protected int minSelectedIndex = -1;
	protected int selectedIndex = -1;
	public boolean isUhomassPage = false;
	long lastSaveTime, lastLoadTime, lastRefreshTime, lastUpdateTime, lastSyncTime;
	String pageTablePrefix = "OhaWebPageTable_";
	/**
	 * Appended to the resolved page directory to build every icon path used by saveIcon,
	 * getPageIcon, hasPageIcon and deletePageIcon.
	 */
	String pageTableSuffix = "/PageTable";

	/**
	 * Page id 5 gives "OhaPage_5", which pageStorage.resolvePath turns into the page's storage
	 * directory.
	 */
	private String buildPageDirName(int pageId){
		return "OhaPage_" + pageId;
	}

	/**
	 * Deletes depth first, so a directory is emptied before its own delete runs; a path that does
	 * not exist returns at once.
	 */
	private void deleteRecursive(File path){
		if (!path.exists()){
			return;
		}

		if (path.isDirectory()){
			for (File child : path.listFiles()){
				deleteRecursive(child);
			}
		}

		path.delete();
	}

	/**
	 * Compares two pages by software url, config url and model name.
	 */
	public static boolean isSamePage(String softwareUrlA, String configUrlA,
			String modelsA, String softwareUrlB, String configUrlB, String modelsB){

		if (stripPortEnabled){
			modelsA = modelsA.split(":")[0];
			modelsB = modelsB.split(":")[0];
		}

		// If either side lacks a software url, config url or model, the pages never count as the
		// same.
		if (softwareUrlA != null && configUrlA != null){
			if (modelsA == null){
				return false;
			}
		} else {
			return false;
		}

		if (softwareUrlB != null && configUrlB != null){
			if (modelsB == null){
				return false;
			}
		} else {
			return false;
		}
		// For "&" models in GMP mode the config urls must also match, after both are normalized to
		// a relative form.
		if (modelsA.startsWith("&") && modelsB.startsWith("&") && ApiConfig.isGmpMode){
			String tCfgURLA = configUrlA;
			String tCfgURLB = configUrlB;

			// When either config url starts with the known remote prefix, the prefix and a leading
			// slash are removed from both, so an absolute url and its relative path compare equal.
			if (tCfgURLA.indexOf("http://www.vendor.example/OHA/OHA_API") == 0
					|| tCfgURLB.indexOf("http://www.vendor.example/OHA/OHA_API") == 0){
				tCfgURLA = tCfgURLA.replace("http://www.vendor.example/OHA/OHA_API"
						+ File.separator, "");
				tCfgURLB = tCfgURLB.replace("http://www.vendor.example/OHA/OHA_API"
						+ File.separator, "");
				if (tCfgURLA.startsWith("/")){
					tCfgURLA = tCfgURLA.substring(1);
				}
				if (tCfgURLB.startsWith("/")){
					tCfgURLB = tCfgURLB.substring(1);
				}
			}

			// Same normalization for config urls that point into the bundled assets.
			if (tCfgURLA.indexOf("file:///android_asset/ohaApi") == 0
					|| tCfgURLB.indexOf("file:///android_asset/ohaApi") == 0){
				tCfgURLA = tCfgURLA.replace("file:///android_asset/ohaApi/", "");
				tCfgURLB = tCfgURLB.replace("file:///android_asset/ohaApi/", "");
			}

			// Both config urls are replaced by one path built from model A. The config check
			// therefore always passes, and only software url and model decide. For example,
			// "&oMass" in GMP mode becomes "OHA_Controller/<subtype>/Config.html".
			if(ApiConfig.unifyConfigUrl){
				String moduleName = modelsA.substring(1);
				if (ApiConfig.isGmpMode && moduleName.equals("oMass")){
					moduleName = "OHA_Controller";
				}

				tCfgURLB = moduleName + "/" + ApiConfig.subtype + "/Config.html";
				tCfgURLA = moduleName + "/" + ApiConfig.subtype + "/Config.html";
			}

			//新的判斷,如果不是同個軟體版,或不同個網址,或不同個model,以下動作
			if (softwareUrlA.compareTo(softwareUrlB) == 0
					&& tCfgURLA.compareTo(tCfgURLB) == 0
					&& modelsA.compareTo(modelsB) == 0){
				return true;
			} else{
				return false;
			}
		} else {
			// Outside that case the config url is ignored, so an equal software url and an equal
			// model are enough.
			if (softwareUrlA.compareTo(softwareUrlB) == 0 
					&& modelsA.compareTo(modelsB) == 0){
				return true;
			} else {
				// Same model but different software url: a "/default.html" suffix is removed from
				// A, and then from B. So "app/default.html" matches "app", and two urls that both
				// carry the suffix are compared after both are cut.
				if(modelsA.compareTo(modelsB) == 0){
					if(softwareUrlA.indexOf("default.html") != -1){
						softwareUrlA = softwareUrlA.replace("/default.html", "");
						if(softwareUrlA.compareTo(softwareUrlB) == 0){
							return true;
						}
					}
					
					if(softwareUrlB.indexOf("default.html") != -1){
						softwareUrlB = softwareUrlB.replace("/default.html", "");
						if(softwareUrlA.compareTo(softwareUrlB) == 0){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public void onPause(){
	}

	/**
	 * Adds no entry while the session is valid, or when a type 0, status 0 item already exists.
	 * This keeps the list to one such entry per build.
	 */
	public void addOMassPage(){
		if (AppConfig.sessionValid){
			return;
		}

		int size = pages.size();
		for (int i = 0; i < size; i++){
			if (pages.get(i).type == 0 && pages.get(i).status == 0){
				return;
			}
		}

		PageItem item = new PageItem();
		Drawable omassIcon = context.getResources().getDrawable(R.drawable.omass);
		Drawable inactiveIcon =
				context.getResources().getDrawable(R.drawable.circle_non_activity);
		Drawable activeIcon = context.getResources().getDrawable(R.drawable.circle_activity);

		item.icon = omassIcon;
		item.activeIcon = activeIcon;
		item.inactiveIcon = inactiveIcon;
		item.type = (byte) 0;
		item.status = (byte) 0;
		item.title = context.getResources().getString(R.string.oMassName);
		item.subtitle = context.getResources().getString(R.string.oMassDiscurss_Pro);
		item.tabId = (byte) AppPreferences.tabOmassProIndex;
		item.isDefault = false;
		item.isFavorite = false;
		item.modelName = "oMass";
		item.pageName = "old_omass";
		item.isReady = false;
		item.isVisible = true;
		// A stored favorite of "null" means none is set yet, so this page becomes the favorite and
		// is saved. A match means synced; any other favorite leaves it unsynced. The id here is
		// model plus page name, for example "oMass_and_old_omass".
		String favoriteId = AppPreferences.getFavoritePage(item.modelName);
		String ohaPageId = item.modelName + "_and_" + item.pageName;
		if (favoriteId.equals(ohaPageId) || favoriteId.equals("null")){
			item.isSynced = true;
			if (favoriteId.equals("null")){
				AppPreferences.saveFavoritePage(item.modelName, ohaPageId);
			}
		} else {
			item.isSynced = false;
		}
		pages.add(item);
		// Records that the entry exists, so the next initPages adds it again.
		AppPreferences.setHaveOmassPro(true);
	}

	/**
	 * initPages only appends, so the lists are cleared first to avoid duplicate items.
	 */
	public void reload(){
		cachedPages.clear();
		pages.clear();
		initPages(true);
	}

	public void refreshTitles(){
		// The copy lets the background thread loop safely while pages changes. The items are
		// shared, though, so titles change in place, and no listener is told.
		final List<PageItem> snapshot = new ArrayList<PageItem>(pages);
		new Thread(new Runnable(){
			public void run(){
				int size = snapshot.size();
				for (int i = 0; i < size; i++){
					PageItem p = snapshot.get(i);
					int pageId = p.pageId;
					if (pageId == -1){
						continue;
					}

					// For "&" models a stored title gives the model name without "&" as the title,
					// for example "&Lamp" gives "Lamp"; otherwise the provider title is used. A
					// stored subtitle is used as it is, and a missing one falls back to the
					// provider.
					if (p.modelName.indexOf("&") == 0){
						String oldTitle = AppPreferences.getPageTitle(p.modelName, pageId);
						String oldSub = AppPreferences.getPageSubTitle(p.modelName, pageId);
						if (!oldTitle.equals("null")){
							p.title = p.modelName.substring(1, p.modelName.length());
						} else {
							p.title = pageProvider.getTitle(pageId);
						}

						if (oldSub.equals("null")){
							p.subtitle = pageProvider.getSubtitle(pageId);
						} else {
							p.subtitle = AppPreferences.getPageSubTitle(p.modelName, pageId);
						}
					} else {
						p.title = pageProvider.getTitle(pageId);
						p.subtitle = pageProvider.getSubtitle(pageId);
					}
				}
			}
		}).start();
	}

	public void setListener(PageListener listener){
		this.listener = listener;
	}

	/**
	 * The byte argument goes into addPage's tabId slot, and the page id comes from defaultPageId.
	 * Everything else comes from the fields, with type 2 and status 0.
	 */
	public boolean addPageWithDefaults(byte pageId){
		return addPage(pageId, (byte) 2, (byte) 0,
				modelName,
				pageName,
				title,
				subtitle,
				configUrl,
				softwareUrl,
				(byte) defaultPageId,
				defaultIcon,
				inactiveTabIcon,
				activeTabIcon);
	}

	/**
	 * Returns false and changes nothing when findPageId already finds a matching page. Otherwise
	 * it appends a ready item with the provider's version for pageId and fires onPageAdded.
	 */
	public boolean addPage(byte tabId, byte type, byte status, String model, String pageName,
			String title, String subTitle, String config, String softwareUrl, byte pageId,
			Drawable icon, Drawable inactiveIcon, Drawable activeIcon){
		if (findPageId(model, softwareUrl, config) != -1){
			return false;
		}

		if (AppConfig.showTips){
			Log.d("tag", String.format("DataMainList AddPage  %s_%s", title, subTitle));
		}

		PageItem item = new PageItem();
		item.tabId = tabId;
		item.type = type;
		item.status = status;
		item.modelName = model;
		item.pageName = pageName;
		item.subtitle = subTitle;
		item.softwareUrl = softwareUrl;
		item.title = title;
		item.subtitle = subTitle;
		item.pageId = pageId;
		item.configUrl = config;
		item.pageVersion = pageProvider.getPageVersion(pageId);
		item.isReady = true;
		item.icon = icon;
		item.activeIcon = activeIcon;
		item.inactiveIcon = inactiveIcon;

		pages.add(item);
		listener.onPageAdded();
		return true;
	}

	public interface PageListener{
		public void onPageAdded();

		public void onDataChanged();
	}

	/**
	 * Writes the bitmap as a PNG into the suffixed icon path, after creating its parent
	 * directories. It never overwrites: an existing file returns false, as does any write failure.
	 * The stream is closed in finally either way.
	 */
	public boolean saveIcon(int pageId, Bitmap bitmap){
		String imgDirName;
		UrlDownloader store = this.pageStorage;

		int v = pageId;
		imgDirName =
				store.resolvePath(buildPageDirName(v)) + pageTableSuffix + ApiConfig.iconDirSuffix
						+ "/img/icon.png";
		File f = new File(imgDirName);
		if (f.exists()){
			return false;
		}
		f.getParentFile().mkdirs();

		FileOutputStream out = null;
		try{
			out = new FileOutputStream(imgDirName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e){
			e.printStackTrace();
			return false;
		} finally{
			try{
				if (out != null)
					out.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		return true;
	}

	public void removeTab(int index, int pageId){

		if (pageId != -1){
			int idxInlist = pageProvider.getPageIdxByPageId(pageId);
			// The page's position in the provider list is looked up from its id. Its configUrl
			// goes into refreshPage's second slot, which matches the model, config, software key
			// order of the other deletePageByKeys calls.
			PageInfo info = pageProvider.getPageList().get(idxInlist);
			String title = info.configUrl;
			String modelName = pageProvider.getModelName(pageId);
			// Resetting the stored title and subtitle to "null" makes the next build use the
			// provider's titles.
			AppPreferences.setPageTitle(modelName, pageId, "null");
			AppPreferences.setPageSubTitle(modelName, pageId, "null");
			if (info.softUrl.indexOf("http://www.partner.example/") == 0){
				isUhomassPage = false;
				AppPreferences.setForGmp(false);
			}

			refreshPage(info.modelName, title, info.softUrl);
		}

		// Forgets the last page when it is the one being removed.
		if (lastPageId == pageId){
			lastPageId = -1;
		}

		// Model and url are read before removal, because index stops pointing at this item
		// afterwards.
		String curModel = pages.get(index).modelName;
		String curSoftwareUrl = pages.get(index).softwareUrl;
		if (pageId != -1){
			if (pageProvider != null){
				pageProvider.removePage(pageId);
			}
			deletePageIcon(pageId);
			pages.remove(index);
			AppPreferences.setPageIndex2(curModel, curSoftwareUrl, pageId, -1);

		} else {
			// An item without a page id is removed only when it is the oMass entry; its flags are
			// then cleared and every remaining tabId is shifted down by one.
			if (curModel.equals("oMass")){
				pages.remove(index);
				AppPreferences.setHaveOmassPro(false);
				AppPreferences.setTabOmassProIndex(-1);
				updatePageIndexes(false);
			}
		}

		// Rebuilding from the provider gives the remaining pages fresh tab ids.
		reload();
		if (AppConfig.showTips){
			Log.d("tag",
					String.format("DataMainList remove TAB %d oha page:%d", index, pageId));
		}
	}

	public void setTabName(String startDate, String newName){
		// Does nothing when no item has that start date.
		int index = tabMap.getItemIndexByStartDate(startDate);
		if (index != -1){
			tabMap.updateDescription(index, newName);
		}

	}

	/**
	 * Returns the matching item's tabId, not its pageId, or -1 when nothing matches. The new page
	 * is passed as side A of isSamePage.
	 */
	public int findPageId(String model, String softwareUrl, String config){
		int size = pages.size();
		for (int i = 0; i < size; i++){
			PageItem item = pages.get(i);
			boolean test = isSamePage(softwareUrl, config, model, item.softwareUrl,
					item.configUrl, item.modelName);
			if (test){
				return item.tabId;
			}
		}
		return -1;
	}

	/**
	 * Only the first matching page is handled. If the store's new version equals the installed
	 * one, ignoring case, the stale store entry is deleted and the page stops updating. An
	 * exception leaves isUpdating true.
	 */
	public void openPage(String modelName, String softUrl, String tgtUrl){
		boolean success = false;
		PageItem page = new PageItem();
		for (int i = 0; i < pages.size(); i++){
			page = pages.get(i);
			if (isSamePage(page.softwareUrl, page.configUrl,
					page.modelName, softUrl, tgtUrl, modelName)){
				success = true;
				page.isUpdating = true;
				try{
					page.cachedVersion = this.pageStore.getNewVersion(modelName, softUrl);

					String oldVer = pageProvider.getPageVersion(page.pageId);
					if (oldVer.equalsIgnoreCase(page.cachedVersion)){
						this.pageStore.deletePageByKeys(page.modelName, page.configUrl,
								page.softwareUrl);
						page.isUpdating = false;
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				break;
			}
		}

		// After the break, page is the matched item. The context must be a Home for the cast to
		// work.
		if (success){
			listener.onDataChanged();
			((Home) context).updateWebCtrlPages(page.modelName, page.softwareUrl,
					page.isUpdating, page.cachedVersion, tgtUrl);
		}
	}

	public void refreshPage(String modelName, String softUrl, String tgtUrl){
		this.pageStore.deletePageByKeys(modelName, softUrl, tgtUrl);
	}

	/**
	 * Adding skips index 0 and raises every other set tabId by one, so [2,3,4] becomes [2,4,5];
	 * removing lowers all of them. A tabId of -1 stays -1 but is still written back.
	 */
	public void updatePageIndexes(boolean isAddPage){
		int iCount = this.pages.size();
		if (isAddPage){
			for (int i = 1; i < iCount; i++){
				if (this.pages.get(i).tabId != -1){
					this.pages.get(i).tabId++;
				}
				AppPreferences.setPageIndex2(this.pages.get(i).modelName,
						this.pages.get(i).softwareUrl,
						this.pages.get(i).pageId,
						this.pages.get(i).tabId);
			}
		} else{
			for (int i = 0; i < iCount; i++){
				if (this.pages.get(i).tabId != -1){
					this.pages.get(i).tabId--;
				}
				AppPreferences.setPageIndex2(this.pages.get(i).modelName,
						this.pages.get(i).softwareUrl,
						this.pages.get(i).pageId,
						this.pages.get(i).tabId);
			}
		}
	}

	/**
	 * With no store, every page counts as cached.
	 */
	protected boolean hasPageCache(String model, String key, String url){
		if (pageStore != null){
			return pageStore.isTitleBarClicked(model, key, url);
		} else{
			return true;
		}
	}

	public void storePage(String modelName, String key, String url){
		try{
			pageStore.markTitleBarClicked(modelName,  key, url);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns without change when the store is missing or closed, for example after release. Tab
	 * numbering starts at 1 with a valid session and push enabled, otherwise at 2. An indexed
	 * oMass entry takes the next slot.
	 */
	void initPages(boolean isLoadFromProvider){
		Home homeActivity = (Home) this.context;
		if (pageStore == null){
			return;
		}

		if (this.pageStore.isClosed()){
			return;
		}

		int tabIndex;
		if (AppConfig.sessionValid && AppConfig.pushEnabled){
			tabIndex = 1;
		} else {
			tabIndex = 2;
		}

		boolean isPageIndexSet = true;
		int everLoadPage = AppPreferences.loadPageIndexes().length;
		// isPageIndexSet turns false only when no page indexes were ever stored and the app
		// version differs from the one checked here.
		if (!(everLoadPage > 0) && !AppPreferences.appVersion.equals("Beta_1.0.70")){
			isPageIndexSet = false;
		}

		if (AppPreferences.haveOmassPro){
			if (AppPreferences.tabOmassProIndex != -1){
				tabIndex++;
			}
			addOMassPage();
		}

		if (this.pageProvider != null){
			int endCount = this.pageProvider.getPageList().size();
			int omassIndex = AppPreferences.tabOmassProIndex;

			for (int index1 = 0; index1 < endCount; index1++){
				PageItem item = new PageItem();
				item.type = (byte) 2;
				item.status = (byte) 0;
				int pageId = this.pageProvider.getPageIdByList(index1);
				item.pageId = (byte) pageId;
				item.isApiEnabled = pageProvider.getIsEnableApiUi(pageId);
				// Icon order: a saved icon on disk, then the provider's drawable, then the bundled
				// default.
				item.icon = hasPageIcon(pageId)
						? getPageIcon(pageId)
						: ((item.icon =
								this.pageProvider.getIconDrawable(pageId)) == null
								? (item.icon =
										this.context.getResources().getDrawable(
												R.drawable.dm_oha))
								: item.icon);
				item.activeIcon = this.pageProvider.getTabIconActDrawable(pageId);
				item.inactiveIcon = this.pageProvider.getTabIconInactDrawable(pageId);
				item.modelName = this.pageProvider.getModelName(pageId);
				item.pageName = this.pageProvider.getPageName(pageId);
				if (item.modelName.indexOf("&") == 0 && pageId != -1){
					String oldTitle = AppPreferences.getPageTitle(item.modelName, pageId);
					String oldSub = AppPreferences.getPageSubTitle(item.modelName, pageId);
					if (oldTitle.equals("null")){
						item.title = this.pageProvider.getTitle(pageId);
					} else {
						item.title = item.modelName.substring(1, item.modelName.length());
					}

					if (!oldSub.equals("null")){
						item.subtitle = AppPreferences.getPageSubTitle(item.modelName,
								pageId);
						// Falls back to the provider when the stored subtitle lookup gives null.
						if (item.subtitle == null){
							item.subtitle = this.pageProvider.getSubtitle(pageId);
						}
					} else{
						item.subtitle = this.pageProvider.getSubtitle(pageId);
					}
					item.longUrl = this.pageProvider.getLongUrl(pageId);
				} else{
					item.title = this.pageProvider.getTitle(pageId);
					item.subtitle = this.pageProvider.getSubtitle(pageId);
				}

				item.softwareUrl = this.pageProvider.getSoftwareUrl(pageId);
				item.configUrl = this.pageProvider.getConfigUrl(pageId);
				if (AppConfig.showTips){
					Log.d("test",
							String.format("DataMainList init:%d_%d_%s;"
									+ item.softwareUrl + ";" + item.configUrl,
									item.pageId, item.tabId, item.title));
				}

				if (pageStore != null){
					// Only pages with a pending store entry are checked. A version equal to the
					// installed one removes the entry, and Home is told the result in both cases.
					if (pageStore.existsByModelAndSoftUrl(item.modelName, item.softwareUrl)){
						item.isUpdating = true;
						try{
							String curVersion =
									this.pageProvider.getPageVersion(pageId);
							item.cachedVersion =
									this.pageStore.getNewVersion(item.modelName,
											item.softwareUrl);
							if (curVersion.equals(item.cachedVersion)){
								this.pageStore.deletePageByKeys(item.modelName,
										item.configUrl, item.softwareUrl);
								item.isUpdating = false;
							}
						} catch (Exception e){
							e.printStackTrace();
						}
						((Home) context).updateWebCtrlPages(item.modelName,
								item.softwareUrl,
								item.isUpdating, item.cachedVersion, item.configUrl);
					}
				}

				item.pageVersion = this.pageProvider.getPageVersion(pageId);

				//save page index relations
				int pageTabIndex = AppPreferences.getPageIndex2(item.modelName, item.softwareUrl, pageId);
				// Falls back to the older key that lacks the software url.
				if (pageTabIndex == -1){
					pageTabIndex = AppPreferences.getPageIndex(item.modelName, pageId);
				}

				// stored indexes are renumbered in list order; otherwise the stored one is kept
				int tindex;
				// With tabIndex starting at 2 and three pages, the pages get 2, 3 and 4, and each
				// is stored. The else branch runs only when pageTabIndex is -1, so such pages get
				// tabId -1 and nothing is stored.
				if (isPageIndexSet || pageTabIndex != -1){
					tindex = tabIndex;
					AppPreferences.setPageIndex2(item.modelName,
							item.softwareUrl,
							pageId, tabIndex);
					tabIndex++;
				} else{
					tindex = pageTabIndex;
				}

				item.tabId = (byte) tindex;
				if (AppConfig.showTips){
					Log.d("test",
							String.format("DataMainList omass:%d_%d_%s",
									item.pageId, item.tabId, item.title));
				}
				item.isReady = true;

				String favoriteId = AppPreferences.getFavoritePage(item.modelName);
				// Unlike addOMassPage, the favorite id here uses the software url, for example
				// "&Lamp_and_" followed by that url.
				String ohaPageId = item.modelName + "_and_" + item.softwareUrl;
				if (favoriteId.equals(ohaPageId) || favoriteId.equals("null")){
					item.isSynced = true;
					if (favoriteId.equals("null")){
						AppPreferences.saveFavoritePage(item.modelName, ohaPageId);
					}
				} else{
					item.isSynced = false;
				}

				this.pages.add(item);
			}
		}
	}

	/**
	 * Among pages sharing the chosen item's model, those with its software url become synced and
	 * are saved as the favorite, and the rest become unsynced. Pages with other models are left
	 * alone.
	 */
	public void updateDuplicateStatus(int index){
		String modelName = pages.get(index).modelName;
		String softwareUrl = pages.get(index).softwareUrl;
		for (int i = 0; i < pages.size(); i++){
			if (pages.get(i).modelName.equals(modelName)){
				if (pages.get(i).softwareUrl.equals(softwareUrl)){
					pages.get(i).isSynced = true;
					String ohaPageId = modelName + "_and_" + pages.get(i).softwareUrl;
					AppPreferences.saveFavoritePage(modelName, ohaPageId);
				} else{
					pages.get(i).isSynced = false;
				}
			}
		}
	}

	/**
	 * One tab entry. In this code, type 2 marks provider pages and type 0 the oMass entry, and a
	 * pageId of -1 means the item has no provider page.
	 */
	public static class PageItem{
		public Byte type = (byte) 2;
		public Byte status = 0;
		public String title = "";
		public String subtitle = "";
		public String modelName = "";
		public String pageName = "";
		public String softwareUrl = "";
		public String longUrl = null;
		public String configUrl = "";
		public Drawable icon = null;
		public Drawable activeIcon = null;
		public Drawable inactiveIcon = null;
		public int tabId = -1;
		public int pageId = -1;
		public boolean isDefault = false;
		public boolean isFavorite = false;
		public boolean isSynced = false;
		public boolean isReady = false;
		public boolean isVisible = true;
		public boolean isUpdating = false;
		public String pageVersion = null;
		public String cachedVersion = null;
		public boolean isApiEnabled = true;
	}

	/**
	 * Same removal as the second half of removeTab, except that lastPageId is always cleared and
	 * stored titles are kept.
	 */
	public void removePageAt(int index){
		lastPageId = -1;
		int pageId = (int) pages.get(index).pageId;
		String curModel = pages.get(index).modelName;
		String curSoftwareUrl = pages.get(index).softwareUrl;

		if (pageId != -1){
			if (pageProvider != null){
				pageProvider.removePage(pageId);
			}
			deletePageIcon(pageId);
			pages.remove(index);
			AppPreferences.setPageIndex2(curModel, curSoftwareUrl, pageId, -1);
		} else{
			if (curModel.equals("oMass")){
				pages.remove(index);
				AppPreferences.setHaveOmassPro(false);
				AppPreferences.setTabOmassProIndex(-1);
				updatePageIndexes(false);
			}
		}

		reload();
		if (AppConfig.showTips){
			Log.d("tag",
					String.format("DataMainList remove TAB %d oha page:%d", index,
							pageId));
		}
	}

	public class PageStatus{
		public boolean enabled = false;
		public int pageId = -1;
		public int mode = 2;
	}

	/**
	 * Every item with this page id is reset to ready, with the shared tab icons and its store
	 * entry deleted. The listener fires only if at least one item matched.
	 */
	public void markPageUpdated(int pageId){
		boolean isSet = false;
		for (int i = 0; i < pages.size(); i++){
			if (pages.get(i).pageId == pageId){
				pages.get(i).type = (byte) 2;
				pages.get(i).status = (byte) 0;
				pages.get(i).isReady = true;
				pages.get(i).activeIcon = activeTabIcon;
				pages.get(i).inactiveIcon = inactiveTabIcon;
				pages.get(i).isUpdating = false;
				try{
					pageStore.deletePageByKeys(pages.get(i).modelName,
							pages.get(i).configUrl, pages.get(i).softwareUrl);
				} catch (Exception e){
					e.printStackTrace();
				}
				isSet = true;
			}
		}
		if (isSet){
			if (AppConfig.showTips){
				Log.d("test", String.format("DataMainList UpdatePage:%d_%s", pageId, title));
			}
			listener.onDataChanged();
		}
	}

	/**
	 * An icon found at the unsuffixed path is moved to the suffixed path, replacing any file
	 * already there, and the drawable is then always loaded from the suffixed path.
	 */
	public Drawable getPageIcon(int pageId){
		UrlDownloader store = this.pageStorage;

		int v = pageId;
		String pageDir = store.resolvePath(buildPageDirName(v)) + pageTableSuffix;
		String s2 = pageDir + "/img/icon.png";
		String s1 = pageDir + ApiConfig.iconDirSuffix + "/img/icon.png";
		File f = new File(s2);
		if (f.exists()){
			File dest = new File(s1);
			if (dest.exists()){
				deleteRecursive(dest);
			}
			dest.getParentFile().mkdirs();
			f.renameTo(dest);
		}
		return Drawable.createFromPath(s1);
	}

	/**
	 * Checks only the suffixed path, which is the one saveIcon writes and getPageIcon reads.
	 */
	public boolean hasPageIcon(int pageId){
		UrlDownloader store = this.pageStorage;

		int v = pageId;
		String pageDir = store.resolvePath(buildPageDirName(v)) + pageTableSuffix;
		String s2 = pageDir + "/img/icon.png";
		String s1 = pageDir + ApiConfig.iconDirSuffix + "/img/icon.png";
		File f = new File(s1);
		if (f.exists()){
			return true;
		}
		return false;
	}

	/**
	 * Deletes only the suffixed icon; nothing happens when it is missing.
	 */
	public void deletePageIcon(int pageId){
		UrlDownloader store = this.pageStorage;

		int v = pageId;
		String pageDir = store.resolvePath(buildPageDirName(v)) + pageTableSuffix;
		String s2 = pageDir + "/img/icon.png";
		String s1 = pageDir + ApiConfig.iconDirSuffix + "/img/icon.png";

		File dest = new File(s1);
		if (dest.exists()){
			deleteRecursive(dest);
		}
	}

	public void removeCachedPage(int pageId){
		pageStore.deletePage(pageId);
	}

	public int getSelectedIndex(){
		return selectedIndex;
	}

	/**
	 * After this call pageStore is null, so initPages returns early and hasPageCache reports true.
	 */
	public void release(){
		pageStore.close();
		pageStore = null;
	}
}
