package com.syvimex.OHA.WebCtrl;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.UrlResolver;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API;

/**
 * Refreshes the page after an update: works out the URLs, then lets UrlResolver load and report
 * the result.
 */
class FragmentOhaWebCtrl$60 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    // Sends OHA_DevReady for the page shown as service page
    class DevReadyTask extends FragmentOhaWebCtrl.BaseWebTask {

        DevReadyTask(String url) {
            FragmentOhaWebCtrl$60.this.owner.super(url);
        }

        public void run() {
            String[] args = new String[3];
            args[0] = "D" + owner.devNo;
            args[1] = "S" + owner.devId;
            // The page URL is the default; it is replaced by a user id when subDevSupport is off
            // or devId starts with "&".
            args[2] = "S" + this.strValue;
            if (!AppConfig.subDevSupport) {
                args[2] = "S" + owner.devInfo.userId.replace("\"", "\\\"");
            } else if (owner.devId.startsWith("&")) {
                String mstrSubDevUserId = owner.getSubDevUserId(this.strValue).replace("\"", "\\\"");
                args[2] = "S" + mstrSubDevUserId;
            }
            try {
                owner.runScript("OHA_DevReady", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    FragmentOhaWebCtrl$60(FragmentOhaWebCtrl ctrl, boolean flag) {
        ctrl.super(flag);
        this.owner = ctrl;
    }

    public void run() {
        String strNewUrl;
        boolean needLoadNewUrl = this.boolValue;
        // Dismisses a showing progress dialog before the refresh starts.
        if (this.owner.progressDialog != null && this.owner.progressDialog.isShowing()) {
            this.owner.progressDialog.dismiss();
        }
        this.owner.prepareUpdate();
        strNewUrl = this.owner.webView.getUrl();
        Logger.info("FragmentOhaWebCtrl updateUrl strNewUrl cp1 :" + strNewUrl);
        Logger.info("FragmentOhaWebCtrl updateUrl strNewUrl cp2 :" + strNewUrl);
        // A null URL falls back to softUrl and reports an A_EX event.
        if (strNewUrl == null) {
            strNewUrl = this.owner.softUrl;
            this.owner.reportEvent("A_EX", "updateUrl:strNewUrl=null,mstrSoftUrl=" + this.owner.softUrl, false);
        }
        String strSoftUrl;
        // DM URLs, except the error page, become "OHA Platform DM"; an error page is replaced by
        // softUrl so it is not resolved itself.
        if (strNewUrl.indexOf(this.owner.dmUrlPrefix) == 0 && strNewUrl.indexOf("file:///android_asset/html/error_page/default") != 0) {
            strSoftUrl = "OHA Platform DM";
            strNewUrl = "OHA Platform DM";
        } else if (this.owner.softUrl.indexOf("api://bg/DM.html") == 0) {
            strSoftUrl = "OHA Platform DM";
        } else if (strNewUrl.indexOf("file:///android_asset/html/error_page/default") == 0) {
            strSoftUrl = this.owner.softUrl;
            strNewUrl = this.owner.softUrl;
        } else {
            strSoftUrl = this.owner.softUrl;
        }
        // Created once with the first URLs; later calls only pass new URLs through setUrls.
        if (this.owner.urlResolver == null) {
            this.owner.urlResolver = new UrlResolver(this.owner.context, this.owner.deviceInfo, strSoftUrl, strNewUrl);
        }
        ((Home) this.owner.context).webCtrlState.svcPage.ownerId = this.owner.ownerId;
        this.owner.urlResolver.setUrls(strNewUrl, this.owner.devId, strSoftUrl);
        // While a resolve is running, this request is dropped and not queued.
        if (this.owner.urlResolver.isBusy()) {
            return;
        }
        this.owner.urlResolver.resolve(new UrlResolver.Callback() {
            @Override
            public void loadUrl(String realUrl) {
                String url = realUrl;
                if (url.equals("OHA Platform DM") || url.equals("")) {
                    if (API.Options.oMassLocal && owner.devId.contains("oMass")) {
                        url = "file:///android_asset/ohaApi/oMass/" + "api://bg/DM.html".substring("api://".length());
                    } else {
                        url = "file:///android_asset/ohaApi/" + owner.devId.substring(1) + "/" + "api://bg/DM.html".substring("api://".length());
                    }
                }
                owner.webView.loadUrl(url);
            }

            @Override
            public void onResolved(final boolean success, final String realUrl) {
                if (success) {
                    String mTitle = owner.webView.getTitle();
                    boolean bError = realUrl.indexOf("OHA Platform DM") == 0 || realUrl.equals("");
                    owner.resetPageState();
                    String finalUrl;
                    // For DM pages and empty results, the title listener gets an empty URL and the
                    // stored pageTitle.
                    if (realUrl.indexOf(owner.dmUrlPrefix) != 0 && realUrl.indexOf("api://bg/DM.html") != 0 && !bError) {
                        finalUrl = realUrl;
                    } else {
                        finalUrl = "";
                        mTitle = owner.pageTitle;
                        String strSoftUrlFile;
                        if (API.Options.oMassLocal && owner.devId.contains("oMass")) {
                            String omassDmUrl = "file:///android_asset/ohaApi/oMass/" + "api://bg/DM.html".substring("api://".length());
                            strSoftUrlFile = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html";
                            String subSoftUrl = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html".replace("file:///android_asset/", "");
                            if (!DialogHelper.assetExists(owner.context, subSoftUrl)) {
                                strSoftUrlFile = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html".replace("/OHA_Controller", "");
                            }
                        } else {
                            strSoftUrlFile = "file:///android_asset/ohaApi/" + owner.devId.substring(1) + "/" + "api://bg/DM.html".substring("api://".length());
                        }
                        String curUrl = owner.webView.getUrl();
                        // Loads the DM file only when the current URL does not already contain it.
                        if (owner.webView != null && curUrl != null && curUrl.indexOf(strSoftUrlFile) == -1) {
                            owner.currentIsErrorPage = false;
                            owner.webView.loadUrl(strSoftUrlFile);
                        }
                    }
                    owner.titleListener.onTitleChanged(finalUrl, mTitle, null);
                    boolean mbSvcPage = ((Home) owner.context).webCtrlState.svcPage.isSvcPage;
                    String curLocalUrl = owner.webView.getUrl();
                    if (owner.currentIsErrorPage) {
                        owner.bgWebViewController.CurrentUrl = "";
                        owner.currentIsErrorPage = false;
                    }
                    // Reloads when the resolved URL does not contain the current one, or always
                    // for a service page.
                    if ((curLocalUrl != null && !bError && realUrl.indexOf(curLocalUrl) == -1) || mbSvcPage) {
                        owner.urlChanged = true;
                        owner.pageTitle = "";
                        if (owner.currentIsErrorPage) {
                            owner.bgWebViewController.SetIsSaveCache(true);
                        }
                        owner.webView.loadUrl(realUrl);
                        Logger.info("FragmentOhaWebCtrl updateUrl cp0" + realUrl);
                    }
                    if (mbSvcPage) {
                        // Sent on a new thread with the URL read before realUrl was loaded.
                        new Thread(new DevReadyTask(curLocalUrl)).start();
                    }
                }
            }

            // Records the service-page flag and owner on the shared Home state.
            @Override
            public void setSvcPage(boolean showReady) {
                ((Home) owner.context).webCtrlState.svcPage.isSvcPage = showReady;
                ((Home) owner.context).webCtrlState.svcPage.ownerId = owner.ownerId;
            }
        });
    }
}
