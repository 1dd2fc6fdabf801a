package com.syvimex.home;

import android.graphics.Bitmap;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

/**
 * Home's answers to a device page tab: the page's device reads and writes and its oha:// commands
 * go to the page manager (OhaCtrl, through HomeManager), its titles to the page table and its log
 * lines to the device log; a page that asks to be loaded is loaded by the page manager.
 */
class WebPageCallback implements FragmentOhaWebCtrl.ApiCallback, FragmentOhaWebCtrl.PageListener {
    final Home home;

    WebPageCallback(Home home) {
        this.home = home;
    }

    /** Hands this to a new page tab. */
    static FragmentOhaWebCtrl attach(Home home, FragmentOhaWebCtrl page) {
        WebPageCallback callback = new WebPageCallback(home);
        page.setApiCallback(callback);
        page.setPageListener(callback);
        return page;
    }

    @Override
    public String onReadCommand(int devId, byte opCode, byte subCode, int timeout) throws Exception {
        return home.homeManager.pageProvider.OHA_CMDR(devId, opCode, subCode, timeout);
    }

    @Override
    public void onWriteCommand(int devId, byte[] command) throws Exception {
        home.homeManager.pageProvider.OHA_CMDW(devId, command);
    }

    @Override
    public String onWebClick(int pageId, int ohaId, String urlParam) {
        return home.homeManager.runUrlCommand(pageId, ohaId, urlParam);
    }

    @Override
    public void onTitleChanged(int ohaId, String title, String subtitle) {
        home.homeManager.setTitleAndSubtitle(ohaId, title, subtitle);
    }

    @Override
    public void onLog(String logKey, String logMessage, boolean bIsForceSave) {
        home.homeManager.sendCommand(logKey, logMessage, bIsForceSave);
    }

    @Override
    public void onPageLoad(int pageId) {
        home.homeManager.pageProvider.LoadPageByApp(pageId);
    }

    @Override
    public void onPageShow(int pageId) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onPageChanged(int pageId) {
    }

    @Override
    public void onProgressChanged(int ohaId, int percent) {
    }

    @Override
    public void onSnapshot(int ohaId, Bitmap bitmap) {
    }

    @Override
    public void onPageFinished(int ohaId, String url) {
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onPageLoaded(String url) {
    }
}
