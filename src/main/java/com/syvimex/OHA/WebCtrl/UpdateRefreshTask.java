/*
 * Refreshes the background web view. It stops the current load, works out the current and soft
 * URLs, and hands them to the owner's shared UrlResolver. The resolver's callbacks load pages and
 * update the title. They map the DM marker or an empty URL to a bundled DM page, and reload the
 * resolved URL when it differs from what is shown. For a service page they start a thread that
 * sends OHA_DevReady. The service-page flag and owner id live in webCtrlState.
 */
package com.syvimex.OHA.WebCtrl;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.UrlResolver;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

class UpdateRefreshTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    // Sends OHA_DevReady for the page shown as service page
    class DevReadyTask extends FragmentOhaWebCtrl.BaseWebTask {

        DevReadyTask(String url) {
            UpdateRefreshTask.this.owner.super(url);
        }

        public void run() {
            // The third argument starts as the stored URL. It becomes the escaped session key
            // without sub-device support, or the escaped folder of that URL for & models.
            String[] args = new String[3];
            args[0] = "D" + ((Home) owner.context).homeManager.focusedPageId;
            args[1] = "S" + owner.modelName;
            args[2] = "S" + this.strValue;
            if (!AppConfig.subDevSupport) {
                args[2] = "S" + owner.sessionKey.replace("\"", "\\\"");
            } else if (owner.modelName.startsWith("&")) {
                String mstrSubDevUserId = owner.getUrlFolder(this.strValue).replace("\"", "\\\"");
                args[2] = "S" + mstrSubDevUserId;
            }
            try {
                owner.runJavaCmd("OHA_DevReady", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    UpdateRefreshTask(FragmentOhaWebCtrl ctrl, boolean flag) {
        ctrl.super(flag);
        this.owner = ctrl;
    }

    public void run() {
        String strNewUrl;
        boolean needLoadNewUrl = this.bValue;
        if (this.owner.alertLoading != null && this.owner.alertLoading.isShowing()) {
            this.owner.alertLoading.dismiss();
        }
        this.owner.bgWebView.stopLoading();
        strNewUrl = this.owner.bgWebView.getUrl();
        Logger.info("FragmentOhaWebCtrl updateUrl strNewUrl cp1 :" + strNewUrl);
        Logger.info("FragmentOhaWebCtrl updateUrl strNewUrl cp2 :" + strNewUrl);
        // A null current URL falls back to softUrl and is logged as an A_EX event.
        if (strNewUrl == null) {
            strNewUrl = this.owner.softUrl;
            this.owner.logEvent("A_EX", "updateUrl:strNewUrl=null,mstrSoftUrl=" + this.owner.softUrl, false);
        }
        String strSoftUrl;
        // Order matters. Any asset page except the default error page sets both URLs to the DM
        // marker. Otherwise a DM soft URL sets only strSoftUrl. Otherwise the default error page
        // is replaced by softUrl, and anything else keeps strNewUrl.
        if (strNewUrl.indexOf(this.owner.assetRoot) == 0 && strNewUrl.indexOf("file:///android_asset/html/error_page/default") != 0) {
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
        // The resolver is created once and reused; later runs only update its URLs through
        // setUrls.
        if (this.owner.urlResolver == null) {
            this.owner.urlResolver = new UrlResolver(this.owner.context, this.owner.modelName, strSoftUrl, strNewUrl);
        }
        ((Home) this.owner.context).webCtrlState.svcPage.ownerId = this.owner.ohaId;
        this.owner.urlResolver.setUrls(strNewUrl, this.owner.modelName, strSoftUrl);
        // While a resolve is in progress, this refresh ends after updating the URLs and starts no
        // second resolve.
        if (this.owner.urlResolver.isBusy()) {
            return;
        }
        this.owner.urlResolver.resolve(new UrlResolver.Callback() {
            @Override
            public void loadUrl(String realUrl) {
                String url = realUrl;
                if (url.equals("OHA Platform DM") || url.equals("")) {
                    if (com.syvimex.oha_api.API.AppConfig.omassEnabled && owner.modelName.contains("oMass")) {
                        url = "file:///android_asset/ohaApi/oMass/" + "api://bg/DM.html".substring("api://".length());
                    } else {
                        url = "file:///android_asset/ohaApi/" + owner.modelName.substring(1) + "/" + "api://bg/DM.html".substring("api://".length());
                    }
                }
                owner.bgWebView.loadUrl(url);
            }

            @Override
            public void onResolved(final boolean success, final String realUrl) {
                if (success) {
                    String mTitle = owner.bgWebView.getTitle();
                    boolean bError = realUrl.indexOf("OHA Platform DM") == 0 || realUrl.equals("");
                    owner.bgWebView_ctrl.ResetPageFinished();
                    String finalUrl;
                    if (realUrl.indexOf(owner.assetRoot) != 0 && realUrl.indexOf("api://bg/DM.html") != 0 && !bError) {
                        finalUrl = realUrl;
                    } else {
                        finalUrl = "";
                        mTitle = owner.subtitle;
                        String strSoftUrlFile;
                        if (com.syvimex.oha_api.API.AppConfig.omassEnabled && owner.modelName.contains("oMass")) {
                            String omassDmUrl = "file:///android_asset/ohaApi/oMass/" + "api://bg/DM.html".substring("api://".length());
                            strSoftUrlFile = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html";
                            String subSoftUrl = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html".replace("file:///android_asset/", "");
                            if (!DialogHelper.assetExists(owner.context, subSoftUrl)) {
                                strSoftUrlFile = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html".replace("/OHA_Controller", "");
                            }
                        } else {
                            strSoftUrlFile = "file:///android_asset/ohaApi/" + owner.modelName.substring(1) + "/" + "api://bg/DM.html".substring("api://".length());
                        }
                        String curUrl = owner.bgWebView.getUrl();
                        // The fallback loads only if the current URL does not already contain it,
                        // so a repeated refresh keeps the page already shown.
                        if (owner.bgWebView != null && curUrl != null && curUrl.indexOf(strSoftUrlFile) == -1) {
                            owner.currentIsErrorPage = false;
                            owner.bgWebView.loadUrl(strSoftUrlFile);
                        }
                    }
                    owner.apiCallback.onTitleChanged(owner.ohaId, owner.title, mTitle);
                    boolean mbSvcPage = ((Home) owner.context).webCtrlState.svcPage.isSvcPage;
                    String curLocalUrl = owner.bgWebView.getUrl();
                    // An error-page flag clears the controller's CurrentUrl and resets itself.
                    if (owner.currentIsErrorPage) {
                        owner.bgWebView_ctrl.CurrentUrl = "";
                        owner.currentIsErrorPage = false;
                    }
                    // Reloads the resolved URL when a non-error result does not contain the
                    // current URL, and always for a service page. bForceRefresh is set and
                    // subtitle cleared first.
                    if ((curLocalUrl != null && !bError && realUrl.indexOf(curLocalUrl) == -1) || mbSvcPage) {
                        owner.bForceRefresh = true;
                        owner.subtitle = "";
                        if (owner.currentIsErrorPage) {
                            owner.bgWebView_ctrl.SetIsSaveCache(true);
                        }
                        owner.bgWebView.loadUrl(realUrl);
                        Logger.info("FragmentOhaWebCtrl updateUrl cp0" + realUrl);
                    }
                    // DevReady is sent on its own thread and gets the URL read before the reload
                    // above.
                    if (mbSvcPage) {
                        new Thread(new DevReadyTask(curLocalUrl)).start();
                    }
                }
            }

            // The resolver reports the service-page state here, and it is stored with this owner's
            // id.
            @Override
            public void setSvcPage(boolean showReady) {
                ((Home) owner.context).webCtrlState.svcPage.isSvcPage = showReady;
                ((Home) owner.context).webCtrlState.svcPage.ownerId = owner.ohaId;
            }
        });
    }
}
