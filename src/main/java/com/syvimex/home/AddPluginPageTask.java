/*
 * Adds a plugin page to Home as a new tab once it passes two gates. When ads and the session flag
 * are off, the pro flag is unsaved and the manager reports a pro plugin, the flag is saved and the
 * manager reloads. The model and URL then decide whether the page is rejected, registered or
 * passed on. In every other case it is registered through addPageWithDefaults with Home's
 * pageType, and a false result ends the task. Accepted pages become a PageItem whose tab index is
 * persisted before the page is initialised and the tabs are updated.
 */
package com.syvimex.home;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.syvimex.oha_api.bluetooth.AppPreferences;

class AddPluginPageTask extends Home.PageAddTask {
    final Home home;

    AddPluginPageTask(Home home, int pageId, String modelName, String pageName, String title, String subtitle, Drawable icon,
            Drawable selectedIcon, Drawable disabledIcon, boolean enabled, String softwareUrl) {
        home.super(pageId, modelName, pageName, title, subtitle, icon, selectedIcon, disabledIcon, enabled, softwareUrl);
        this.home = home;
    }

    @Override
    public void run() {
    	boolean addPluginSucess = true;
        if (!AppConfig.disableAds && !AppConfig.sessionValid && !AppPreferences.haveOmassPro
                && home.homeManager.hasProPlugin()) {
            AppPreferences.setHaveOmassPro(true);
            home.homeManager.reload();
            // indexOf returns 0 only when softwareUrl begins with "NA", and such a page is
            // rejected. The oMass version block still runs before the rejection is acted on at the
            // end.
            if (this.softwareUrl.indexOf("NA") == 0) {
                home.showPage(0, false);
                addPluginSucess = false;
            }
            else if (this.pageName.compareTo("Official") == 0 && this.modelName.equals("oMass"))
            {
                // Inside this branch only the Official oMass page registers through
                // addPageWithDefaults. The "&oMass" case and any other model skip registration and
                // go on to build the tab.
                home.showPage(0, false);
                if(!home.homeManager.addPageWithDefaults((byte)(home.pageType)))
                {
                    if(AppConfig.showTips)Log.d("TENS","mHomeManager.AddPage return already had this page！");
                    return;
                }
            }
            else if(this.modelName.equals("&oMass"))
            {
                home.showPage(0, false);
            }
        }
        else if(!home.homeManager.addPageWithDefaults((byte)(home.pageType)))
        {
            if(AppConfig.showTips)Log.d("TENS","mHomeManager.AddPage return already had this page！");
            return;
        }
        
	    if(this.modelName != null && (this.modelName.equals("oMass") || this.modelName.equals("&oMass")))
	    {
	    	// The certificate version is cached on HomeManager for every oMass or "&oMass" page,
	    	// whether or not the list is loading.
	    	HomeManager.cachedVersion = home.homeManager.omassCtrl.getCertVersion();
	    	
	    	// While the list is loading, an oMass device reporting "N/A", a non-numeric version
	    	// or a version below 0.95 is rejected.
	    	if(DataMainList.isLoading && (HomeManager.cachedVersion.equals("N/A") || isVersionBelow(HomeManager.cachedVersion, 0.95)))
	    		addPluginSucess = false;
	
	    }
	
	    if(!addPluginSucess)
	    {
	        home.showPage(0, false);
	        return;
	    }

    	DataMainList.PageItem pageItem = new DataMainList.PageItem();
        // tabId is the fragment count taken before this page is added.
        pageItem.tabId = home.fragments.size();
        pageItem.type = 2;
        pageItem.pageId = this.pageId;
        pageItem.modelName = this.modelName;
        pageItem.pageName = this.pageName;
        pageItem.title = this.title;
        pageItem.subtitle = this.subtitle;
        pageItem.softwareUrl = this.softwareUrl;
        pageItem.configUrl = home.homeManager.pageProvider.getConfigUrl(this.pageId);
        // Only model names starting with "&", such as "&oMass", get a long URL.
        if(this.modelName != null && (this.modelName.indexOf("&") == 0)) {
            pageItem.longUrl = home.homeManager.pageProvider.getLongUrl(this.pageId);
        }

        // addPageItem returns the tab index, which is then persisted under the model name,
        // software URL and page id.
        int tabIndex = home.addPageItem(pageItem);
        AppPreferences.setPageIndex2(this.modelName, this.softwareUrl, this.pageId, tabIndex);

        // If plugin's org url is not set, set plugin's org url
        if(pageItem.softwareUrl.equals("api://bg/DM.html") && AppPreferences.getDevOrgUrl(this.pageId).equals("null")) {
            AppPreferences.setDevOrgUrl(this.pageId, "api://bg/DM.html");
        }

        // If initPage throws, the reload and tab update are skipped. The exception is only
        // printed, and the PageItem already added stays in place.
        try {
            home.initPage(this.pageId);
            home.homeManager.reload();
            home.updateTabs();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the version as a double: "0.9" gives true against 0.95 and "1.0" gives false. Any
     * string that does not parse also gives true.
     */
    private static boolean isVersionBelow(String version, double min) {
        try {
            return Double.parseDouble(version) < min;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
