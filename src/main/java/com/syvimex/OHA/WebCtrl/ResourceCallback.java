/*
 * Callback contract for per-page state changes, load progress, stylesheet URLs found on a page,
 * and received response headers.
 */
package com.syvimex.OHA.WebCtrl;

public interface ResourceCallback {
    void onStateChanged(int pageId, boolean bShow, int msgId);
    void onProgress(int pageId, int iProgress);
    void onResources(int pageId, String pageUrl, String[] cssUrls) throws Exception;
    void onHeadersReceived(String pageUrl, String[] headers);
}
